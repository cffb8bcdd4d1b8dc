/*
 * Builds one Naknada fee element with a name NazivN and an amount IznosN; Naknade creates one for
 * each fee it is given.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalSoapElement;
import com.xml.fiskal.FiskalUtil;

public class Naknada extends FiskalSoapElement {

    public Naknada(String nsAlias) {
        super("Naknada", nsAlias);
    }

    public void setNaziv(String naziv) {
        addProperty("NazivN", naziv);
    }

    public void setIznos(Double iznos) {
        // The amount is formatted by FiskalUtil.formatIznos.
        addProperty("IznosN", FiskalUtil.formatIznos(iznos));
    }

}
