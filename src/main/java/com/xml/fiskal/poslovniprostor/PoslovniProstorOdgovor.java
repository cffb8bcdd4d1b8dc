/*
 * Wraps the reply to a business premises request, adding nothing to the parsing done by
 * FiskalOdgovor.
 */
package com.xml.fiskal.poslovniprostor;

import com.xml.fiskal.FiskalOdgovor;

import nu.xom.Element;

public class PoslovniProstorOdgovor extends FiskalOdgovor {
    public PoslovniProstorOdgovor(Element soapResponseEl) {
        super(soapResponseEl);
    }

}
