/*
 * Builds the AdresniPodatak element of a business premises, which can hold a nested Adresa built
 * from address parts and an OstaliTipoviPP text property.
 */
package com.xml.fiskal.poslovniprostor;

import com.xml.fiskal.FiskalSoapElement;

public class AdresniPodatak extends FiskalSoapElement {
    public AdresniPodatak(String nsAlias) {
        super("AdresniPodatak", nsAlias);
    }

    public AdresniPodatak() {
        super("AdresniPodatak");
    }

    public void setAdresa(String ulica, String kucni_broj, String kucni_broj_dodatak,
                          String broj_poste, String naselje, String opcina) {

        // The nested Adresa takes this element's alias; null parts are left out by
        // Adresa.setAdresa.
        Adresa adresa = new Adresa(nsAlias);
        adresa.setAdresa(ulica, kucni_broj, kucni_broj_dodatak, broj_poste, naselje, opcina);
        addSoapElement(adresa);
    }

    public void setOstaliTipovi(String ostaliTipovi) {
        // Unlike the address parts, this value is not checked for null before addProperty.
        addProperty("OstaliTipoviPP", ostaliTipovi);
    }
}
