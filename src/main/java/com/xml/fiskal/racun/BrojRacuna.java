/*
 * Builds the BrRac invoice-number element from three parts: the invoice mark BrOznRac, the
 * premises mark OznPosPr and the payment-device mark OznNapUr. Racun.generirajZastitniKod reads
 * these three properties back when it computes the protective code.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.FiskalSoapElement;

public class BrojRacuna extends FiskalSoapElement {

    public BrojRacuna() {
        super("BrRac");
    }

    public BrojRacuna(String nsAlias) {
        super("BrRac", nsAlias);
    }

    public void setBrojRacuna(String oznakaRacuna) {
        addProperty("BrOznRac", oznakaRacuna);
    }

    public void setOznakaPP(String oznakaPP) {
        addProperty("OznPosPr", oznakaPP);
    }

    public void setOznakaNU(String oznakaNaplatnogUredaja) {
        addProperty("OznNapUr", oznakaNaplatnogUredaja);
    }


}
