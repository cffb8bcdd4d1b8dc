package com.db;

public enum TipPoreza {
    /**
     * Each oznaka is a one-letter code that matches the VrstaPoreza code with the same meaning.
     */
    PDV("PDV", "P"), //oporezuje se po poreznoj stopi
    OSLOBODJENO("Oslobođeno poreza", "O"), //"oslobođeno poreza"
    NE_PODLIJEZE("Ne podliježe oporezivanju", "M"), //"ne podliježe oporezivanju"
    NAKNADA("Naknada", "N"); //povratna naknada

    private String naziv;
    private String oznaka;

    TipPoreza(String naziv, String oznaka) {
        this.naziv = naziv;
        this.oznaka = oznaka;
    }

    public String getNaziv() {
        return naziv;
    }

    public String getOznaka() {
        return oznaka;
    }
}
