/*
 * Builds the XML-DSig SignedInfo block for an enveloped signature over one element. It declares
 * exclusive canonicalization and RSA-SHA1, and a single Reference to the element by Id with two
 * transforms and a SHA-1 digest. ZahtjevElement.createSignature builds it from the request digest,
 * canonicalizes and signs it, then embeds it in XMLSignature.
 */
package com.xml.fiskal;

import com.calnetra.SoapElement;

public class SignedInfo extends SoapElement {
    private static final String ns = "http://www.w3.org/2000/09/xmldsig#";
    private static final String EXC_CANONICALIZATION = "http://www.w3.org/2001/10/xml-exc-c14n#";

    public SoapElement cm = null;
    public SoapElement sm = null;
    public SoapElement ref = null;

    public SignedInfo(String digestValue, String id)
    {
        super(ns, "SignedInfo");

        cm = new SoapElement(ns, "CanonicalizationMethod");
        cm.addAttribute("Algorithm", EXC_CANONICALIZATION);
        addSoapElement(cm);

        sm = new SoapElement(ns, "SignatureMethod");
        sm.addAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#rsa-sha1");
        addSoapElement(sm);

        ref = new SoapElement(ns, "Reference");
        // The id must equal the request's Id attribute, so ZahtjevElement.setId has to run before
        // signing; id abc gives URI #abc.
        ref.addAttribute("URI", "#" + id);

        SoapElement transforms = new SoapElement(ns, "Transforms");

        SoapElement t1 = new SoapElement(ns, "Transform");
        // Order matters: the Signature element is dropped first, then the rest is canonicalized,
        // matching how the digest was taken before the signature was attached.
        t1.addAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#enveloped-signature");

        SoapElement t2 = new SoapElement(ns, "Transform");
        t2.addAttribute("Algorithm", EXC_CANONICALIZATION);

        transforms.addSoapElement(t1);
        transforms.addSoapElement(t2);
        ref.addSoapElement(transforms);

        // Digest method i digest value
        SoapElement digestMethod = new SoapElement(ns, "DigestMethod");
        digestMethod.addAttribute("Algorithm", "http://www.w3.org/2000/09/xmldsig#sha1");
        ref.addSoapElement(digestMethod);
        // digestValue is the Base64 text of the SHA-1 over the canonical request.
        ref.addProperty("DigestValue", digestValue);

        addSoapElement(ref);
    }
}
