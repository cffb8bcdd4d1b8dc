package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalSoapElement;
import com.xml.fiskal.FiskalUtil;

//The Porez element consists of three children:
//Stopa-> The tax rate
// Osnovica -> the tax base or the value of a good on which tax is calculated
// Iznos -> The tax amount

public class Porez extends FiskalSoapElement {
    public Porez() {
        super("Porez");
    }

    public Porez(String nsAlias) {
        super("Porez", nsAlias);
    }

    /**
     * The rate goes through the same formatIznos as the amounts, so it is written like a money
     * value.
     */
    public void setStopa(Double stopa) {
        addProperty("Stopa", FiskalUtil.formatIznos(stopa));
    }

    public void setOsnovica(Double osnovica) {
        addProperty("Osnovica", FiskalUtil.formatIznos(osnovica));
    }

    public void setIznos(Double iznos) {
        addProperty("Iznos", FiskalUtil.formatIznos(iznos));
    }


}
