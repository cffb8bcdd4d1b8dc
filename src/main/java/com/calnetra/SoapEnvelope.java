/*
 * Wraps one request element in a SOAP 1.1 Envelope. The Body is created together with the envelope
 * and is appended once, in the constructor.
 */
package com.calnetra;

import nu.xom.Element;

/**
 * SOAP 1.1 Envelope with a single Body holding the request element.
 */
public class SoapEnvelope extends SoapElement {

	public static final String NAMESPACE_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";

	private final SoapElement body = new SoapElement(NAMESPACE_SOAP, "Body", "soapenv");

	public SoapEnvelope() {
		super(NAMESPACE_SOAP, "Envelope", "soapenv");
		appendChild(body);
	}

	/**
	 * The Body is emptied first, so calling this again replaces the request instead of adding a
	 * second one.
	 */
	public void setBody(Element element) {
		body.removeChildren();
		body.appendChild(element);
	}

	public String toXMLWithEncoding() {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + toXML();
	}
}
