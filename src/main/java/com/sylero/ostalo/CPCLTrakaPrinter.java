/*
 * Builds a CPCL strip of receipts. It loads from the database each receipt numbered from zakOd's
 * first number to zakDo's second, in zakOd's register and year, renders each one with a fresh
 * CPCLRacunPrinter, and joins their texts with no separator.
 */
package com.sylero.ostalo;

import com.db.DZaglav;
import com.jalrenix.FiskalParams;
import com.sylero.params.SirinaIspisa;
import com.sylero.racun.CPCLRacunPrinter;

public class CPCLTrakaPrinter extends TxtTrakaPrinter {
    
    public CPCLTrakaPrinter(SirinaIspisa si) {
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
            CPCLRacunPrinter rp = new CPCLRacunPrinter(si);
            r.ucitajStavke(FiskalParams.readDB);
            rp.generirajRacun(r);
            s += rp.getTxt();
        }
        txt = s;
    }
    
}
