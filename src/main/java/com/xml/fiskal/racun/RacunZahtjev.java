/*
 * Builds the RacunZahtjev request, tagged as a RACUN message, wrapping a Racun; DZaglav is an
 * extra integer held only in a Java field, which this class never writes to the XML.
 */
package com.xml.fiskal.racun;

import com.xml.fiskal.TipFiskalPoruke;
import com.xml.fiskal.ZahtjevElement;

public class RacunZahtjev extends ZahtjevElement {

    public RacunZahtjev(String nsAlias) {
        super("RacunZahtjev", nsAlias);
        setTipPoruke(TipFiskalPoruke.RACUN);
    }

    public void setRacun(Racun racun) {
        addSoapElement(racun);
    }

    /**
     * DZaglav stays null until setDZaglav is called.
     */
    private Integer DZaglav = null;

    public Integer getDZaglav() {
        return DZaglav;
    }

    public void setDZaglav(Integer DZaglav) {
        this.DZaglav = DZaglav;
    }
}
