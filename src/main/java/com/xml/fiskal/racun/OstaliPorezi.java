/*
 * Builds the OstaliPor element listing other taxes; each addPorez call creates a named Porez child
 * under the same alias, with rate, base and amount formatted through the Porez setters.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalSoapElement;

public class OstaliPorezi extends FiskalSoapElement {
    public OstaliPorezi(String nsAlias) {
        super("OstaliPor", nsAlias);
    }

    public void addPorez(String naziv, Double stopa, Double osnovica, Double iznos) {

        OstaliPorez porez = new OstaliPorez(nsAlias);
        // Naziv is set before Stopa, Osnovica and Iznos.
        porez.setNaziv(naziv);
        porez.setStopa(stopa);
        porez.setOsnovica(osnovica);
        porez.setIznos(iznos);

        addSoapElement(porez);
    }


}
