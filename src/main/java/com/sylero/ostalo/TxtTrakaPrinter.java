/*
 * Builds plain text for every receipt numbered from zakOd's first number to zakDo's second, in
 * zakOd's register and year. Each receipt is rendered by a TxtRacunPrinter that uses this strip's
 * line ending, and one extra line ending follows it.
 */
package com.sylero.ostalo;

import com.db.DZaglav;
import com.jalrenix.FiskalParams;
import com.sylero.params.SirinaIspisa;
import com.sylero.racun.TxtRacunPrinter;

public class TxtTrakaPrinter extends TrakaPrinter {
    
    protected SirinaIspisa si;
    
    public TxtTrakaPrinter(SirinaIspisa si) {
        this.si = si;
    }
    
    @Override
    public void generiraj() {
        int bOd = zakOd.getBroj1();
        int bDo = zakDo.getBroj2();
        int godina = zakOd.getGodina();
        String s = "";
        for (DZaglav r: DZaglav.getRacuniPoBrojuUGodini(bOd, bDo, zakOd.getNaplatni(), godina)) {
            TxtRacunPrinter rp = new TxtRacunPrinter(si);
            //račun koristi isti EOL kao i traka
            rp.setPrinterEOL(PRINTER_EOL);
            r.ucitajStavke(FiskalParams.readDB);
            rp.generirajRacun(r);
            s += rp.getTxt() + rp.getPrinterEOL();
        }
        txt = s;
    }
    
    @Override
    public void pripremi() throws Exception {
        if (zakOd == null) {
            throw new Exception("Morate zadati početni zaključak!");
        }
        if (zakDo == null) {
            throw new Exception("Morate zadati završni zaključak!");
        }
    }
    
    
}
