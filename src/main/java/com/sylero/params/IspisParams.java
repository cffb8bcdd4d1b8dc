/*
 * Serializable holder for print language, line width and code page, starting as PCL, SIRINA_80 and
 * DOS852.
 */
package com.sylero.params;

import java.io.Serializable;

public class IspisParams implements Serializable {
    private static final long serialVersionUID = -5157554125300270795L;
    private JezikIspisa jezik = null;
    private SirinaIspisa sirina = null;
    private CodePage codePage = null;    
    
    public IspisParams() {
        this.jezik = JezikIspisa.PCL;
        this.sirina = SirinaIspisa.SIRINA_80;
        this.codePage = CodePage.DOS852;
    }

    public JezikIspisa getJezik() {
        return jezik;
    }

    public void setJezik(JezikIspisa jezik) {
        this.jezik = jezik;
    }

    public SirinaIspisa getSirina() {
        return sirina;
    }

    public void setSirina(SirinaIspisa sirina) {
        this.sirina = sirina;
    }

    public CodePage getCodePage() {
        return codePage;
    }

    public void setCodePage(CodePage codePage) {
        this.codePage = codePage;
    }

    public void setKoristiHrvZnakove(boolean b) {
        // True picks the current jezik's default code page, e.g. CPCL gives WIN1250; false picks
        // BEZ_HRVATSKIH_ZNAKOVA. Set jezik first, since a later language change does not update
        // the code page.
        this.codePage = b ? jezik.getDefaultCodePage() : CodePage.BEZ_HRVATSKIH_ZNAKOVA;
    }        
}
