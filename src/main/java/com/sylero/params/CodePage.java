/*
 * Character encodings a printout can use, each with a stored code and a display name returned by
 * toString; getPoOznaci maps a stored code back to its constant, or null for null or unknown
 * codes.
 */
package com.sylero.params;

public enum CodePage {
    WIN1250("WIN1250", "WIN1250"), 
    DOS852("DOS852", "DOS852"),
    BEZ_HRVATSKIH_ZNAKOVA("ASCII", "Bez kvačica");
    
    private String naziv;
    private String oznaka;
    
    private CodePage(String oznaka, String naziv) {
        this.naziv = naziv;
        this.oznaka = oznaka;
    }
    
    @Override
    public String toString() {
        return naziv;
    }

    public String getOznaka() {
        return oznaka;
    }
    
    public static CodePage getPoOznaci(String oznaka) {
        for (CodePage cp : CodePage.values()) {
            if (oznaka != null && cp.getOznaka().equals(oznaka)) return cp;
        }
        return null;
    }
}
