/*
 * Builds the Napojnica tip element holding the tip amount and the payment method of the tip;
 * Racun.setNapojnica creates it and calls each setter only for a non-null argument.
 */
package com.xml.fiskal.racun;

import com.db.NacinPlacanja;
import com.xml.fiskal.FiskalSoapElement;
import com.xml.fiskal.FiskalUtil;

public class Napojnica extends FiskalSoapElement {
    public Napojnica() {
        super("Napojnica");
    }

    public Napojnica(String nsAlias) {
        super("Napojnica", nsAlias);
    }

    public void setIznosNapojnice(Double napojnica) {
        // These property names start in lowercase, unlike those of the other elements.
        addProperty("iznosNapojnice", FiskalUtil.formatIznos(napojnica));

    }

    public void setNapojnicaNacinPlac(NacinPlacanja nacinPlacanja) {
        // The method is stored as the code returned by NacinPlacanja.getOznaka.
        addProperty("nacinPlacanjaNapojnice", nacinPlacanja.getOznaka());
    }

}
