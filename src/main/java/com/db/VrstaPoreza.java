/*
 * Tax treatments, each with a one-letter code and a label that toString returns.
 */
package com.db;

public enum VrstaPoreza {
    POREZNA_STOPA("P", "Porezna stopa"), //oporezuje se po poreznoj stopi
    POVRATNA_NAKNADA("N", "Povratna naknada"), //povratna naknada
    NE_PODLIJEZE_OPOREZIVANJU("M", "Ne podliježe oporezivanju"), //"ne podliježe oporezivanju"
    OSLOBODJENO_POREZA("O", "Oslobođeno poreza"), //"oslobođeno poreza"
    NIJE_OBVEZNIK("V", "Nije obveznik"),
    OSTALE_PROLAZNE_STAVKE("B", "Ostale prolazne stavke");

    private String oznaka;
    private String opis;

    VrstaPoreza(String oznaka, String opis) {
        this.oznaka = oznaka;
        this.opis = opis;
    }

    @Override
    public String toString() {
        return opis;
    }

    public String getOznaka() {
        return oznaka;
    }

    public String getOpis() {
        return opis;
    }

    /**
     * Linear scan by code; an unknown or null code returns null.
     */
    public static VrstaPoreza getPoOznaci(String oznaka) {
        for (VrstaPoreza vp : values()) {
            if (vp.oznaka.equals(oznaka)) {
                return vp;
            }
        }
        return null;
    }

    /**
     * Builds a new array on each call holding four of the six kinds, in the order listed here,
     * leaving out POVRATNA_NAKNADA and OSTALE_PROLAZNE_STAVKE.
     */
    public static VrstaPoreza[] getValues() {
        return new VrstaPoreza[]{POREZNA_STOPA, NE_PODLIJEZE_OPOREZIVANJU, OSLOBODJENO_POREZA, NIJE_OBVEZNIK};
    }

}
