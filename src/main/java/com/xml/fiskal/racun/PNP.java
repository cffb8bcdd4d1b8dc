/*
 * Builds the Pnp element the same way as PDV: each addPDV call adds one Porez child under the same
 * alias, holding rate, base and amount.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalSoapElement;

public class PNP extends FiskalSoapElement {
    public PNP(String nsAlias) {
        super("Pnp", nsAlias);
    }

    public void addPDV(Double stopa, Double osnovica, Double iznos) {

        Porez porez = new Porez(nsAlias);
        porez.setStopa(stopa);
        porez.setOsnovica(osnovica);
        porez.setIznos(iznos);

        addSoapElement(porez);
    }

}
