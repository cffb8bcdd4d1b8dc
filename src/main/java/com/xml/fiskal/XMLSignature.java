/*
 * Assembles the Signature element attached to a signed request. The caller sets SignedInfo and the
 * Base64 signature value, then calls createObject. createObject appends SignedInfo, SignatureValue
 * and a KeyInfo built from the certificate, in that order.
 */
package com.xml.fiskal;

import com.calnetra.SoapElement;
import com.util.Base64;

import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class XMLSignature extends SoapElement {
    public static String ns = "http://www.w3.org/2000/09/xmldsig#";
    private SignedInfo signedInfo = null;
    private KeyInfo keyInfo = null;
    private String digest = null;
    private String sig = null;
    private String id = null;
    private X509Certificate cert;

    public XMLSignature(X509Certificate cert)
    {
        super(ns, "Signature");
        this.cert = cert;
    }

    public void setDigest(String digest)
    {
        this.digest = digest;
    }

    public void setSignature(String sig)
    {
        this.sig = sig;
    }

    public void setId(String id)
    {
        this.id = id;
    }

    public void setSignedInfo(SignedInfo si)
    {
        signedInfo = si;
    }

    /**
     * Carries the Base64 DER certificate plus its issuer name and serial number; if encoding
     * fails, X509Data is still added, empty.
     */
    private class KeyInfo extends SoapElement {
        public KeyInfo(X509Certificate cert)
        {
            super(ns, "KeyInfo");

            SoapElement x509Data = new SoapElement(ns, "X509Data");
            try {
                byte[] cd = cert.getEncoded();
                x509Data.addProperty("X509Certificate", Base64.encode(cd));

                SoapElement x509IssuerSerial = new SoapElement(ns, "X509IssuerSerial");

                // Uses the provider's string form of the issuer name, and the serial number in
                // decimal.
                x509IssuerSerial.addProperty("X509IssuerName", cert.getIssuerDN().toString());
                x509IssuerSerial.addProperty("X509SerialNumber", cert.getSerialNumber().toString());

                x509Data.addSoapElement(x509IssuerSerial);
            }
            catch (CertificateEncodingException e) {
                e.printStackTrace();
            }

            addSoapElement(x509Data);
        }
    }

    /**
     * Call once, after setSignedInfo and setSignature; a second call appends the children again.
     */
    public void createObject()
    {
        addSoapElement(signedInfo);
        addProperty("SignatureValue", sig);

        keyInfo = new KeyInfo(cert);
        addSoapElement(keyInfo);
    }
}
