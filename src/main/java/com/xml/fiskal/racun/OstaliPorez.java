/*
 * A Porez element that also carries a Naziv property, used by OstaliPorezi for named taxes.
 */
package com.xml.fiskal.racun;

public class OstaliPorez extends Porez {

    public OstaliPorez(String nsAlias) {
        super(nsAlias);
    }

    public void setNaziv(String naziv) {
        addProperty("Naziv", naziv);
    }
}
