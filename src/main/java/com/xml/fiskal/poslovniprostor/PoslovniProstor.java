/*
 * Builds the PoslovniProstor element describing business premises: OIB, premises mark, an
 * AdresniPodatak built elsewhere, working hours, start date, an optional closing mark and an
 * optional specific purpose. Each setter adds one property or child element when called, and
 * PoslovniProstorZahtjev wraps the finished element.
 */
package com.xml.fiskal.poslovniprostor;

import com.xml.fiskal.FiskalSoapElement;
import com.xml.fiskal.FiskalUtil;

import org.joda.time.DateTime;

public class PoslovniProstor extends FiskalSoapElement {
    public PoslovniProstor(String nsAlias) {
        super("PoslovniProstor", nsAlias);
    }

    public PoslovniProstor() {
        super("PoslovniProstor");
    }

    public void setOIB(String oib) {
        addProperty("Oib", oib);
    }

    public void setOznakaPP(String oznakaPP) {
        addProperty("OznPoslProstora", oznakaPP);
    }

    public void setAdresniPodatak(AdresniPodatak adresniPodatak) {
        addSoapElement(adresniPodatak);
    }

    public void setRadnoVrijeme(String radnoVrijeme) {
        addProperty("RadnoVrijeme", radnoVrijeme);
    }

    public void setDatumPocetka(DateTime datumPocetkaPrimjene) {
        // The start date is formatted by FiskalUtil.formatDate, and the toString of that result is
        // what gets stored.
        addProperty("DatumPocetkaPrimjene", FiskalUtil.formatDate(datumPocetkaPrimjene).toString());
    }

    public void setOznakaZatvaranja() {
        // Closing is marked only by adding the fixed value Z; no other value can be set here.
        addProperty("OznakaZatvaranja", "Z");
    }

    public void setSpecificnaNamjena(String specificnaNamjena) {
        // A null purpose leaves SpecNamj out entirely.
        if (specificnaNamjena != null) {
            addProperty("SpecNamj", specificnaNamjena);
        }
    }
}
