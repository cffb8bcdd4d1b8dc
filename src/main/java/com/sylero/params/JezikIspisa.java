/*
 * Printer command languages, each with a stored code, a display name from toString, and the code
 * page used when Croatian characters are enabled; getPoOznaci returns the constant whose code
 * equals the argument, or null when none does, including for null.
 */
package com.sylero.params;

public enum JezikIspisa {
    PCL("PCL", "PCL (HP kompatibilan)", CodePage.DOS852), 
    CPCL("CPCL", "CPCL (ZEBRA kompatibilan)", CodePage.WIN1250), 
    EPSON("EPSON", "EPSON", CodePage.DOS852);
    
    private String oznaka;
    private String naziv;
    private CodePage defaultCodePage;
    
    private JezikIspisa(String oznaka, String naziv, CodePage defaultCodePage) {
        this.oznaka = oznaka;
        this.naziv = naziv;
        this.defaultCodePage = defaultCodePage;
    }
    
    @Override
    public String toString() {
        return naziv;
    }

    public String getOznaka() {
        return oznaka;
    }
    
    public CodePage getDefaultCodePage() {
        return defaultCodePage;
    }
    
    public static JezikIspisa getPoOznaci(String oznaka) {
        for (JezikIspisa j : JezikIspisa.values()) {
            if (j.getOznaka().equals(oznaka)) {
                return j;
            }
        }
        return null;
    }
}
