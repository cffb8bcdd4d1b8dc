/*
 * Builds the Pdv element; each addPDV call adds one Porez child holding rate, base and tax amount,
 * so one Pdv can list several VAT rates.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalSoapElement;

public class PDV extends FiskalSoapElement {
    public PDV() {
        super("Pdv");
    }

    public PDV(String nsAlias) {
        super("Pdv", nsAlias);
    }

    public void addPDV(Double stopa, Double osnovica, Double iznos) {

        Porez porez = new Porez(nsAlias);
        porez.setStopa(stopa);
        porez.setOsnovica(osnovica);
        porez.setIznos(iznos);

        addSoapElement(porez);
    }

}
