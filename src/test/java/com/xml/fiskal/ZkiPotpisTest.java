/*
 * Builds and stores a one-line receipt, then fiscalizes it with DZaglav.prijavi against the local
 * FiskalServer. The ZKI is recomputed independently from the user's key in korisnik.p12 and
 * compared with the stored one. The sent request, read back from FISKAL, is then checked with the
 * JDK's XML-DSig API: it must validate with the keystore certificate, and a copy with its total
 * changed must fail.
 */
package com.xml.fiskal;

import com.db.Arhiva;
import com.db.Artikl;
import com.db.DStavke;
import com.db.DZaglav;
import com.db.Fiskal;
import com.db.NacinPlacanja;
import com.db.PoreznaStopa;
import com.db.VrstaDokumenta;
import com.jalrenix.FiskalParams;
import com.stubs.fiskal.FiskalServer;
import com.talvitro.TestApp;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;

import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import static org.junit.Assert.*;

/** ZKI and the XML signature of the receipt request, as DZaglav.prijavi makes and sends them. */
@RunWith(RobolectricTestRunner.class)
public class ZkiPotpisTest {
	/**
	 * The namespace used to find Signature and X509Certificate inside the request.
	 */
	private static final String DSIG = "http://www.w3.org/2000/09/xmldsig#";

	@Test
	public void zkiJeMd5PotpisaIZahtjevJePotpisan() throws Exception {
		TestApp.fiskalizacija();
		// This OIB opens the ZKI input string built below.
		FiskalParams.setMaticniOIB("12345678903");
		// a receipt keeps its time to the minute
		DateTime sada = DateTime.now().withSecondOfMinute(0).withMillisOfSecond(0);
		Arhiva god = new Arhiva();
		god.setGodina(sada.getYear());
		god.upisi(FiskalParams.writeDB);

		// one line: 2 x 12.50 at PDV 25%, 10% discount = 22.50
		Artikl a = new Artikl();
		a.setArtikl(0);
		a.setNaziv("Kava");
		a.setJM("kom");
		a.setMPC(12.5);
		a.setPoreznaStopa(new PoreznaStopa(FiskalParams.readDB, 4));
		DStavke s = new DStavke();
		s.setArtikl(a);
		s.setIzlaz(2);
		s.setRabat(10);
		s.izracunajIznose();
		ArrayList<DStavke> stavke = new ArrayList<>();
		stavke.add(s);

		DZaglav r = new DZaglav();
		r.setDokum(VrstaDokumenta.RACUN);
		r.setStavke(stavke);
		r.setProdao(FiskalParams.getProdavac());
		r.setNacinPlacanja(NacinPlacanja.getPoOznaci("G"));
		r.setNaplatni(FiskalParams.getOznakaNU());
		r.setOznakaPP(FiskalParams.getPoslovniProstor().getOznaka());
		r.setDatum(sada);
		r.setGodina(sada.getYear());
		r.izracunajMPIznos();
		r.upisi(FiskalParams.writeDB, true);

		FiskalServer server = TestApp.server();
		try {
			// The server is stopped right after, so the assertions rely on prijavi having finished
			// its exchange before it returns.
			r.prijavi(false);
		} finally {
			server.stop();
		}

		// ZKI = MD5(RSA-SHA1(OIB + date + number + PP + NU + amount))
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(TestApp.CERTS, "korisnik.p12"))) {
			ks.load(in, TestApp.LOZINKA.toCharArray());
		}
		PrivateKey kljuc = (PrivateKey) ks.getKey("korisnik", TestApp.LOZINKA.toCharArray());
		// The fields are joined with no separators. The date is written as "dd.MM.yyyy HH:mm:ss",
		// and the total uses a dot: 2 x 12.50 = 25.00, minus 10%, gives 22.50.
		String ulaz = "12345678903" + new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(sada.toDate())
				+ r.getBrojDokumenta() + r.getOznakaPP() + r.getNaplatni() + "22.50";
		// RSA signing with SHA1withRSA is deterministic, so the same key and input give the same
		// bytes, and an equal ZKI can be expected.
		Signature sig = Signature.getInstance("SHA1withRSA");
		sig.initSign(kljuc);
		sig.update(ulaz.getBytes(StandardCharsets.UTF_8));
		StringBuilder zki = new StringBuilder();
		// The 16-byte MD5 digest becomes 32 lowercase hex characters.
		for (byte b : MessageDigest.getInstance("MD5").digest(sig.sign()))
			zki.append(String.format("%02x", b));

		DZaglav upisan = DZaglav.getRacunPoDZaglav(r.getDZaglav());
		assertTrue(upisan.getZastitniKod().matches("[0-9a-f]{32}"));
		assertEquals(zki.toString(), upisan.getZastitniKod());
		assertNotNull(upisan.getJir());

		// the request as sent, from the FISKAL table
		String xml = Fiskal.getPoDZaglav(FiskalParams.readDB, r.getDZaglav()).getXmlPoslano();
		assertTrue(xml.contains(zki.toString()));
		assertTrue(potpisIspravan(xml, (X509Certificate) ks.getCertificate("korisnik")));
		// Changing the total breaks the signed digest. Passing null skips the certificate
		// comparison, so only validation decides the result.
		assertFalse(potpisIspravan(xml.replace(">22.50<", ">2.50<"), null));
	}

	/** JDK XML-DSig check of the RacunZahtjev signature with the certificate from its KeyInfo. */
	private static boolean potpisIspravan(String xml, X509Certificate ocekivani) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
		Element zahtjev = (Element) doc.getElementsByTagNameNS(FiskalUtil.NAMESPACE_APIS, "RacunZahtjev").item(0);
		// Without a schema, the parser does not know Id is an ID. Declaring it lets the
		// signature's Reference URI resolve to RacunZahtjev.
		zahtjev.setIdAttributeNS(null, "Id", true);
		Element potpis = (Element) zahtjev.getElementsByTagNameNS(DSIG, "Signature").item(0);
		String der = potpis.getElementsByTagNameNS(DSIG, "X509Certificate").item(0).getTextContent();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
				.generateCertificate(new ByteArrayInputStream(Base64.getMimeDecoder().decode(der)));
		if (ocekivani != null)
			assertEquals(ocekivani, cert);
		DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), potpis);
		// Turned off because secure validation refuses the rsa-sha1 algorithm.
		ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
		return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
	}
}
