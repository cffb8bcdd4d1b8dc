/*
 * Turns the plain-text report built by the parent into CPCL printer output: it appends a form
 * feed, wraps each Croatian diacritic letter between a command that switches to a separate font
 * and one that switches back, then prepends the base font setup.
 */
package com.sylero.izvjestaji;

import com.sylero.params.SirinaIspisa;

public class CPCLIzvjestajPrinter extends TxtIzvjestajPrinter {
    
    public CPCLIzvjestajPrinter(SirinaIspisa si) {
        super(si);
        PRINTER_EOL = "\r\n";
    }
    
    @Override
    public void generiraj() {
        super.generiraj(); //sklopi txt korištenjem podatkovnog modela
        
        //dijakritičke znakove ispiši posebnim fontom, pa se vrati na osnovni:
        txt = txt + "\f";
        txt = txt.replaceAll("([čćžđšČĆŽĐŠ])", "! U1 SETLP DEJAVUSA.CPF 0 24" + PRINTER_EOL
                + "$1"
                + "! U1 SETLP 7 0 24" + PRINTER_EOL);        
        
        String postavkaFonta = "! U1 SETLF 2" + PRINTER_EOL;
        String postavke = postavkaFonta + "! U1 SETLP 7 0 24" + PRINTER_EOL;
        txt = postavke + txt;
    }    
    
}
