/*
 * Request header element in the fiscal namespace. generiraj fills it with a fresh random UUID as
 * message id and the current local time as DatumVrijeme; getUUID returns that id, which stays null
 * until generiraj runs.
 */
package com.xml.fiskal;

import com.calnetra.SoapElement;

import java.util.Date;
import java.util.UUID;

public class Zaglavlje extends SoapElement {
    private String uuid = null;

    public Zaglavlje()
    {
        super(FiskalUtil.NAMESPACE_APIS, "Zaglavlje");
    }

    public Zaglavlje(String nsAlias)
    {
        super(FiskalUtil.NAMESPACE_APIS, "Zaglavlje", nsAlias);
    }

    public void generiraj()
    {
        // Napravi uuid kao id poruke
        uuid = UUID.randomUUID().toString();

        addProperty("IdPoruke", uuid);

        // Napravi i datum vrijeme ...
        CharSequence format = FiskalUtil.formatDateTime(new Date());
        addProperty("DatumVrijeme", format.toString());
    }
    
    public String getUUID() {
    	return uuid;
    }
}
