/*
 * Wraps a fiscal service response element and reads its header message id, its header timestamp
 * and any listed errors when it is built. The constructor turns IdPoruke into a UUID and
 * DatumVrijeme into a DateTime, leaving either null when it cannot be parsed, then collects each
 * Greska child of Greske. The error list is never null, so imaGresaka and getGreske work on any
 * instance.
 */
package com.xml.fiskal;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import nu.xom.Element;
import nu.xom.Elements;

import org.joda.time.DateTime;

public class FiskalOdgovor {
    protected nu.xom.Element odgovor = null;
    public UUID uuid = null;
    public DateTime datum = null;
    public List<Greska> greske = null;

    public FiskalOdgovor(nu.xom.Element odgovor)
    {
        greske = new ArrayList<>();
        this.odgovor = odgovor;

        // Precondition: the response has Zaglavlje with IdPoruke and DatumVrijeme children, since
        // each lookup result is used directly.
        nu.xom.Element zaglavljeE = odgovor.getFirstChildElement("Zaglavlje", FiskalUtil.NAMESPACE_APIS);

        nu.xom.Element idPorukeE = zaglavljeE.getFirstChildElement("IdPoruke", FiskalUtil.NAMESPACE_APIS);
        nu.xom.Element datumVrijemeE = zaglavljeE.getFirstChildElement("DatumVrijeme", FiskalUtil.NAMESPACE_APIS);

        String us = idPorukeE.getValue();
        if (us != "") {
            try {
                uuid = UUID.fromString(us);
            }
            catch (IllegalArgumentException e) {
                uuid = null;
            }
        }
        else
            uuid = null;

        try {
            // Uses the same day-first pattern with a literal T that Zaglavlje writes into request
            // headers.
            datum = FiskalUtil.parseDateTime(datumVrijemeE.getValue());
        }
        catch (ParseException e) {
            datum = null;
        }

        nu.xom.Element greskeE = odgovor.getFirstChildElement("Greske", FiskalUtil.NAMESPACE_APIS);
        // Greske is optional; when it is absent the list stays empty and imaGresaka returns false.
        if (greskeE != null) {
            nu.xom.Elements greskaE = greskeE.getChildElements("Greska", FiskalUtil.NAMESPACE_APIS);
            for (int i = 0; i < greskaE.size(); i++) {
                nu.xom.Element ge = greskaE.get(i);
                Greska greska = new Greska(ge);
                greske.add(greska);
            }
        }
    }

    public boolean imaGresaka()
    {
        return (greske.size() > 0);
    }

    public String getGreske()
    {
        String retval = "";
        for (int i = 0; i < greske.size(); i++) {
            Greska g = greske.get(i);
            // Each error becomes one CRLF-terminated line in the form code, colon, message; a
            // missing code or message prints as null, and an empty list yields an empty string.
            retval += g.sifra + ": " + g.poruka + "\r\n";
        }

        return retval;
    }
}
