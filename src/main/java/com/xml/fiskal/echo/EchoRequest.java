/*
 * Builds the echo request element under the tns alias, with a text as its only content and an
 * xsi:schemaLocation attribute pointing at the f73 schema, and tags it as an ECHO message.
 */
package com.xml.fiskal.echo;

import com.xml.fiskal.TipFiskalPoruke;
import com.xml.fiskal.ZahtjevElement;

import nu.xom.Attribute;

public class EchoRequest extends ZahtjevElement {
    public EchoRequest() {
        this("Ovo je testna poruka");
        setTipPoruke(TipFiskalPoruke.ECHO);
    }

    public EchoRequest(String tekst) {
        super("EchoRequest", "tns");
        setTipPoruke(TipFiskalPoruke.ECHO);

        // The text becomes the element's content; the no-argument constructor supplies a fixed
        // test message.
        appendChild(tekst);
        addNamespaceDeclaration("xsi", "http://www.w3.org/2001/XMLSchema-instance");
        addAttribute(new Attribute("xsi:schemaLocation", "http://www.w3.org/2001/XMLSchema-instance", "http://www.apis-it.hr/fin/2012/types/f73 FiskalizacijaSchema.xsd "));
    }

}
