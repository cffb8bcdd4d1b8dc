/*
 * Builds an Adresa element, under a given namespace alias or the default one, from up to six
 * address parts, skipping any part passed as null.
 */
package com.xml.fiskal.poslovniprostor;

import com.xml.fiskal.FiskalSoapElement;

public class Adresa extends FiskalSoapElement {

    /**
     * AdresniPodatak passes its own alias here, so the nested address shares the parent's prefix.
     */
    public Adresa(String nsAlias) {
        super("Adresa", nsAlias);
    }

    public Adresa() {
        super("Adresa");
    }

    /**
     * Only non-null parts are added, in the order Ulica, KucniBroj, KucniBrojDodatak, BrojPoste,
     * Naselje, Opcina.
     */
    public void setAdresa(String ulica, String kucni_broj, String kucni_broj_dodatak,
                          String broj_poste, String naselje, String opcina) {

        if (ulica != null) addProperty("Ulica", ulica);
        if (kucni_broj != null) addProperty("KucniBroj", kucni_broj);
        if (kucni_broj_dodatak != null) addProperty("KucniBrojDodatak", kucni_broj_dodatak);
        if (broj_poste != null) addProperty("BrojPoste", broj_poste);
        if (naselje != null) addProperty("Naselje", naselje);
        if (opcina != null) addProperty("Opcina", opcina);
    }

}
