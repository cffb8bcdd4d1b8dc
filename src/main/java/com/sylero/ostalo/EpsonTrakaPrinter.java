/*
 * Builds an Epson strip of receipts. It takes each receipt numbered from zakOd's first number to
 * zakDo's second, in zakOd's register and year, renders it with its own EpsonRacunPrinter, and
 * joins the texts with no separator.
 */
package com.sylero.ostalo;

import com.db.DZaglav;
import com.jalrenix.FiskalParams;
import com.sylero.params.SirinaIspisa;
import com.sylero.racun.EpsonRacunPrinter;

public class EpsonTrakaPrinter extends TxtTrakaPrinter {
    
    public EpsonTrakaPrinter(SirinaIspisa si) {
        super(si);
        PRINTER_EOL = "\r\n";
    }

    @Override
    public void generiraj() {
        int bOd = zakOd.getBroj1();
        int bDo = zakDo.getBroj2();
        int godina = zakOd.getGodina();
        String s = "";
        for (DZaglav r: DZaglav.getRacuniPoBrojuUGodini(bOd, bDo, zakOd.getNaplatni(), godina)) {
            EpsonRacunPrinter rp = new EpsonRacunPrinter(si);
            // Item lines are read from FiskalParams.readDB before the receipt is rendered.
            r.ucitajStavke(FiskalParams.readDB);            
            rp.generirajRacun(r);
            s += rp.getTxt();
        }
        txt = s;
    }
    
}
