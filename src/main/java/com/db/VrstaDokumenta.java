/*
 * Document kinds, each owning a block of document numbers just above its id.
 */
package com.db;

import java.io.Serializable;

public enum VrstaDokumenta implements Serializable {
    RACUN("Račun", 4500),
    ZAKLJUCAK_KASE("Zaključak kase", 8500),
    STANJE_KASE("Stanje kase", 9500);

    private String naziv;
    private int id;


    VrstaDokumenta(String naziv, int id) {
        this.naziv = naziv;
        this.id = id;
    }

    public String getNaziv() {
        return naziv;
    }

    public int getID() {
        return id;
    }

    public int getMinBroj() {
        return id + 1;
    }

    public int getMaxBroj() {
        return id + 499;
    }

    /**
     * Finds the kind whose block holds the number. For example, 4501 gives RACUN and 8600 gives
     * ZAKLJUCAK_KASE, while a number outside every block, such as 6000, gives null.
     */
    public static VrstaDokumenta getByID(int id) {
        for (VrstaDokumenta vd : values()) {
            if (id >= vd.id + 1 && id <= vd.id + 500) {
                return vd;
            }
        }
        return null;
    }
}
