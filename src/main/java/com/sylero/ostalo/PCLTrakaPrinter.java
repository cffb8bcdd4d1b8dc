package com.sylero.ostalo;

import com.norsator.bluetooth.PCLDokument;
import com.sylero.params.SirinaIspisa;

public class PCLTrakaPrinter extends TxtTrakaPrinter {
    
    public PCLTrakaPrinter(SirinaIspisa si) {
        super(si);
        PRINTER_EOL = "\r\n";
    }
    
    @Override
    public void generiraj() {
        // Builds the plain-text receipts, then wraps them all in one PCL document, so a single
        // form feed ends the whole strip.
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
