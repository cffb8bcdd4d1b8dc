/*
 * Builds the PoslovniProstorZahtjev request element, tagged as a POSLOVNI_PROSTOR message, into
 * which a prepared PoslovniProstor element is placed through setPoslovniProstor.
 */
package com.xml.fiskal.poslovniprostor;

import com.xml.fiskal.TipFiskalPoruke;
import com.xml.fiskal.ZahtjevElement;

public class PoslovniProstorZahtjev extends ZahtjevElement {

    public PoslovniProstorZahtjev() {
        super("PoslovniProstorZahtjev");
        // Both constructors set the message type, so either one yields a tagged request.
        setTipPoruke(TipFiskalPoruke.POSLOVNI_PROSTOR);
    }

    public PoslovniProstorZahtjev(String nsAlias) {
        super("PoslovniProstorZahtjev", nsAlias);
        setTipPoruke(TipFiskalPoruke.POSLOVNI_PROSTOR);
    }

    public void setPoslovniProstor(PoslovniProstor poslovniProstor) {
        addSoapElement(poslovniProstor);
    }

}
