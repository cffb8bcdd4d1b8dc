/*
 * Reads the invoice reply: after FiskalOdgovor's own parsing, it looks up the Jir element in the
 * f73 namespace and keeps its text in jir, which stays null when that element is absent.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalOdgovor;

import nu.xom.Element;

public class RacunOdgovor extends FiskalOdgovor {
    public String jir = null;

    public RacunOdgovor(Element soapResponseEl) {
        super(soapResponseEl);
        Element jirEl = soapResponseEl.getFirstChildElement("Jir", "http://www.apis-it.hr/fin/2012/types/f73");

        if (jirEl != null) {
            jir = jirEl.getValue();
        }
    }

}
