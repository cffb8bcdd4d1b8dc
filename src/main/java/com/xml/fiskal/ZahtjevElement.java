/*
 * Base class for signed fiscal requests, holding the request Id, header and message type.
 * createSignature digests the canonical form of the element as it stands, then builds and signs
 * SignedInfo. It appends the resulting Signature as the last child. Order: setId, then the header
 * and all body content, then createSignature, since anything added later is not covered by the
 * digest; tipPoruke must be set before FiskalUtil.SaljiZahtjev reads it.
 */
package com.xml.fiskal;

import com.calnetra.SoapElement;
import com.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;

public class ZahtjevElement extends SoapElement {
	protected String id = null;
	private Zaglavlje zaglavlje = null;
	protected TipFiskalPoruke tipPoruke = null;

	public ZahtjevElement(String name) {
		super(FiskalUtil.NAMESPACE_APIS, name);
		init();
	}

	public ZahtjevElement(String name, String nsAlias) {
		super(FiskalUtil.NAMESPACE_APIS, name, nsAlias);
		init();
	}

	private void init() {

	}

	/**
	 * Sets the Id attribute that the SignedInfo Reference URI points to.
	 */
	public void setId(String id) {
		this.id = id;
		addAttribute("Id", id);
	}

	public Zaglavlje getZaglavlje() {
		return zaglavlje;
	}

	public void setZaglavlje(Zaglavlje zaglavlje) {
		// Appended at once, so the header takes its place after any children already added.
		this.zaglavlje = zaglavlje;

		// Odmah dodaj i u soap objekat.
		addSoapElement(zaglavlje);
	}

	public void generirajZaglavlje() {
		// Reuses this element's namespace alias so the header prefix matches the request's.
		zaglavlje = new Zaglavlje(super.nsAlias);
		zaglavlje.generiraj();
		addSoapElement(zaglavlje);
	}

	private byte[] getDigestBytes() {
		// Hashes the current XML after canonicalization, so the digest matches what a verifier
		// gets after removing the Signature element.
		String message = this.toXML();
		byte[] messageBytes = null;
		try {
			messageBytes = FiskalUtil.CanonizeExcXML(message.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			messageBytes = FiskalUtil.CanonizeExcXML(message.getBytes());
		}

		return FiskalUtil.SHA1Digest(messageBytes);
	}

	public void createSignature(PrivateKey privateKey, X509Certificate certificate) {
		String digestValue = Base64.encode(getDigestBytes());

		// The id field must already be set, or the Reference URI will not point at this element.
		SignedInfo signInfo = new SignedInfo(digestValue, id);

		// Kanonizuj sad potpisani info i potpisi to ...
		String si =  signInfo.toXML();

		byte[] sib = null;
		try {
			// SignedInfo is canonicalized the same way before signing, as the verifier does.
			sib = FiskalUtil.CanonizeExcXML(si.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e1) {
			sib = FiskalUtil.CanonizeExcXML(si.getBytes());
		}

		String signatureValue = null;
		try {
			// On failure nothing is appended and the request cannot be sent unsigned.
			signatureValue = Base64.encode(FiskalUtil.RSASHA1Signature(sib, privateKey));
		} catch (InvalidKeyException e) {
			throw new RuntimeException("Greška potpisivanja - " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			throw new RuntimeException("Greška potpisivanja - " + e.getMessage(), e);
		} catch (SignatureException e) {
			throw new RuntimeException("Greška potpisivanja - " + e.getMessage(), e);
		}

		XMLSignature signature = new XMLSignature(certificate);
		signature.setSignedInfo(signInfo);
		signature.setSignature(signatureValue);

		// Builds the signature's children before it is attached to this request.
		signature.createObject();

		addSoapElement(signature);

	}

	public TipFiskalPoruke getTipPoruke() {
		return tipPoruke;
	}

	public void setTipPoruke(TipFiskalPoruke tipPoruke) {
		this.tipPoruke = tipPoruke;
	}
}
