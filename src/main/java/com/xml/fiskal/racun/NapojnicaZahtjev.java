/*
 * Builds the NapojnicaZahtjev request, tagged as a NAPOJNICA message, wrapping a Racun that
 * carries the tip.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.TipFiskalPoruke;
import com.xml.fiskal.ZahtjevElement;

public class NapojnicaZahtjev extends ZahtjevElement {

    public NapojnicaZahtjev(String nsAlias) {
        super("NapojnicaZahtjev", nsAlias);
        setTipPoruke(TipFiskalPoruke.NAPOJNICA);
    }

    public void setRacun(Racun napojnica) {
        addSoapElement(napojnica);
    }

    /**
     * DZaglav is held only as a Java field, not as an XML property, and stays null until
     * setDZaglav is called.
     */
    private Integer DZaglav = null;

    public Integer getDZaglav() {
        return DZaglav;
    }

    public void setDZaglav(Integer DZaglav) {
        this.DZaglav = DZaglav;
    }

}
