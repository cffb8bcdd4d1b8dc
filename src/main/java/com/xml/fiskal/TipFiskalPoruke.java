/*
 * Lists the four fiscal message kinds, each with a display name and a one-letter code, and maps a
 * code back to its constant.
 */
package com.xml.fiskal;

public enum TipFiskalPoruke {
    RACUN("Poruka računa", "R"),
    POSLOVNI_PROSTOR("Poruka poslovnog prostora", "P"),
    ECHO("Echo", "E"),
    NAPOJNICA("Napojnica", "N");

    private String oznaka;
    private String naziv;

    private TipFiskalPoruke(String naziv, String oznaka)
    {
        this.oznaka = oznaka;
        this.naziv = naziv;
    }

    public String getOznaka() {
        return oznaka;
    }

    public String getNaziv() {
        return naziv;
    }

    /**
     * Linear scan over values(); an unknown or null code returns null.
     */
    public static TipFiskalPoruke getByOznaka(String oznaka)
    {
        for (TipFiskalPoruke tfp : TipFiskalPoruke.values())
        {
            if (tfp.oznaka.equals(oznaka))
                return tfp;
        }

        return null;
    }

}
