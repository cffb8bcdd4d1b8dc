/*
 * Wraps an echo reply by keeping the full text value of the given response element.
 */
package com.xml.fiskal.echo;

import nu.xom.Element;

public class EchoResponse {
    public String tekst = null;

    public EchoResponse(Element responseEl) {
        tekst = responseEl.getValue();
    }
}
