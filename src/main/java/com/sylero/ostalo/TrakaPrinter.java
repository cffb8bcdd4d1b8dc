/*
 * Base for printers that output a run of receipts between two closing reports. It holds the start
 * and end reports and makes subclasses supply generiraj and pripremi, which the text subclass uses
 * to check that both bounds are set.
 */
package com.sylero.ostalo;

import com.db.IzvjestajKase;
import com.sylero.util.RawPrinter;

public abstract class TrakaPrinter extends RawPrinter {
    
    protected IzvjestajKase zakOd = null;
    protected IzvjestajKase zakDo = null;

    public IzvjestajKase getZakOd() {
        return zakOd;
    }

    public void setZakOd(IzvjestajKase zakOd) {
        this.zakOd = zakOd;
    }

    public IzvjestajKase getZakDo() {
        return zakDo;
    }

    public void setZakDo(IzvjestajKase zakDo) {
        this.zakDo = zakDo;
    }
    
    public abstract void pripremi() throws Exception;
    
    public abstract void generiraj();
    
    
}
