package com.sylero.izvjestaji;

import com.norsator.bluetooth.PCLDokument;
import com.sylero.params.SirinaIspisa;

public class PCLIzvjestajPrinter extends TxtIzvjestajPrinter {
    
    public PCLIzvjestajPrinter(SirinaIspisa si) {
        super(si);
        PRINTER_EOL = "\r\n";
    }
    
    @Override
    public void generiraj() {
        // The superclass text becomes the payload of one PCL document ending in a form feed. txt
        // is then replaced by the whole document.
        super.generiraj(); //sklopi txt korištenjem podatkovnog modela        
        //sad imaš ispisom .txt, ali treba ti .txt digniti na razinu PCL-a...
        PCLDokument pclDok = new PCLDokument();
        pclDok.setSymbolset("\033(17U"); //symbolset sa šumnicima
        pclDok.setWeight(0);
        pclDok.dodajRaw(txt); //spoji svoj txt u payload
        pclDok.setFormFeed();
        txt = pclDok.getDokument();
    }   
    
}
