/*
 * Collects fees: each addNaknada call builds a Naknada under the same alias, sets its name and
 * formatted amount, and adds it as a child.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalSoapElement;

public class Naknade extends FiskalSoapElement {

    public Naknade(String nsAlias) {
        super("Naknade", nsAlias);
    }

    public void addNaknada(String naziv, Double iznos) {

        Naknada naknada = new Naknada(nsAlias);
        naknada.setNaziv(naziv);
        naknada.setIznos(iznos);

        addSoapElement(naknada);
    }
}
