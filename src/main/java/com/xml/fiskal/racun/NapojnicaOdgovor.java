package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalOdgovor;

import nu.xom.Element;

public class NapojnicaOdgovor extends FiskalOdgovor {
    public String sifraPoruke = null;
    public String poruka = null;

    public NapojnicaOdgovor(Element soapResponseEl) {
        super(soapResponseEl);
        // PorukaOdgovora and its children are looked up in the f73 namespace. sifraPoruke and
        // poruka stay null when their elements, or PorukaOdgovora itself, are missing.
        Element porukaEl = soapResponseEl.getFirstChildElement("PorukaOdgovora", "http://www.apis-it.hr/fin/2012/types/f73");
        Element sifraPorukeEl = porukaEl == null ? null : porukaEl.getFirstChildElement("SifraPoruke", "http://www.apis-it.hr/fin/2012/types/f73");
        Element porukaTekstEl = porukaEl == null ? null : porukaEl.getFirstChildElement("Poruka", "http://www.apis-it.hr/fin/2012/types/f73");

        if (sifraPorukeEl != null) {
            sifraPoruke = sifraPorukeEl.getValue();
        }
        if (porukaTekstEl != null) {
            poruka = porukaTekstEl.getValue();
        }
    }

}
