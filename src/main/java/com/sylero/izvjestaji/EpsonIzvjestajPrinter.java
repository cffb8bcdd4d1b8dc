package com.sylero.izvjestaji;

import com.sylero.params.SirinaIspisa;

public class EpsonIzvjestajPrinter extends TxtIzvjestajPrinter {
    
    public EpsonIzvjestajPrinter(SirinaIspisa si) {
        super(si);
        PRINTER_EOL = "\r\n";
    }

    @Override
    public void generiraj() {
        super.generiraj(); //sklopi txt korištenjem podatkovnog modela
        //ESC t 18: odabir kodne tablice
        txt = "\033" + "t" + (char) 18 + txt;
        txt += PRINTER_EOL + PRINTER_EOL + PRINTER_EOL + PRINTER_EOL + PRINTER_EOL;        
    }
}
