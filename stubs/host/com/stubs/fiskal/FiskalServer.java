/*
 * Stand-in for the Croatian tax administration's fiscal SOAP service (CIS, FiskalizacijaService),
 * which can't be reached from here. Test use only: HTTPS (TLS 1.2) on 127.0.0.1, SOAP 1.1,
 * answers EchoRequest, RacunZahtjev, NapojnicaZahtjev and PoslovniProstorZahtjev the way the
 * app's reply parsers (FiskalOdgovor and its subclasses) read them. Errors come back as
 * Greske/Greska with HTTP 200, never as a soap:Fault.
 */
package com.stubs.fiskal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class FiskalServer {
	public static final String NAMESPACE_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
	public static final String NAMESPACE_APIS = "http://www.apis-it.hr/fin/2012/types/f73";
	public static final String NAMESPACE_DSIG = "http://www.w3.org/2000/09/xmldsig#";

	private static final DateTimeFormatter DATUM_VRIJEME = DateTimeFormatter.ofPattern("dd.MM.uuuu'T'HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
	private static final DateTimeFormatter DATUM = DateTimeFormatter.ofPattern("dd.MM.uuuu").withResolverStyle(ResolverStyle.STRICT);
	private static final Pattern OIB = Pattern.compile("\\d{11}");
	private static final Pattern IZNOS = Pattern.compile("-?\\d+\\.\\d{2}");
	private static final Pattern NACIN_PLAC = Pattern.compile("[GKTO]");
	private static final Pattern ZAST_KOD = Pattern.compile("[0-9a-fA-F]{32}");

	private final HttpsServer server;
	private final ExecutorService executor;
	// IdPoruke already received
	private final Set<String> primljeneIdPoruke = ConcurrentHashMap.newKeySet();

	private FiskalServer(HttpsServer server, ExecutorService executor) {
		this.server = server;
		this.executor = executor;
	}

	/**
	 * Starts on 127.0.0.1:port; the key store holds the server key (key password = store password).
	 */
	public static FiskalServer start(int port, KeyStore serverKeyStore, char[] password) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(serverKeyStore, password);
		SSLContext ssl = SSLContext.getInstance("TLSv1.2");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
			@Override
			public void configure(HttpsParameters params) {
				SSLParameters sp = getSSLContext().getDefaultSSLParameters();
				sp.setProtocols(new String[] { "TLSv1.2" });
				params.setSSLParameters(sp);
			}
		});

		ExecutorService executor = Executors.newCachedThreadPool();
		FiskalServer fs = new FiskalServer(https, executor);
		HttpHandler h = fs::obradi;
		https.createContext("/FiskalizacijaServiceTest", h);
		https.createContext("/FiskalizacijaService", h);
		https.setExecutor(executor);
		https.start();
		return fs;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/**
	 * args: keystore path (PKCS12), password, optional port (default 8449).
	 */
	public static void main(String[] args) throws Exception {
		char[] lozinka = args[1].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[0])) {
			ks.load(in, lozinka);
		}
		int port = args.length > 2 ? Integer.parseInt(args[2]) : 8449;
		start(port, ks, lozinka);
		System.out.println("Fiskal stand-in na https://127.0.0.1:" + port + "/FiskalizacijaServiceTest i /FiskalizacijaService");
	}

	private void obradi(HttpExchange ex) throws IOException {
		byte[] odgovor;
		int status = 200;
		try {
			byte[] zahtjev = ex.getRequestBody().readAllBytes();
			odgovor = odgovori(zahtjev);
			if (odgovor == null) {
				status = 400;
				odgovor = "Nepoznat zahtjev".getBytes(StandardCharsets.UTF_8);
			}
		}
		catch (Exception e) {
			status = 400;
			odgovor = ("Neispravan zahtjev: " + e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", status == 200 ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(status, odgovor.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(odgovor);
		}
	}

	/**
	 * Returns the reply envelope, or null when the Body holds no known request.
	 */
	byte[] odgovori(byte[] zahtjev) throws Exception {
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(zahtjev));

		Element body = prvoDijete(doc.getDocumentElement(), NAMESPACE_SOAP, "Body");
		Element el = body == null ? null : prvoDijete(body, null, null);
		if (el == null)
			return null;

		String naziv = el.getLocalName();
		String sadrzaj;
		if (naziv.equals("EchoRequest"))
			sadrzaj = "<tns:EchoResponse xmlns:tns=\"" + NAMESPACE_APIS + "\">" + esc(el.getTextContent()) + "</tns:EchoResponse>";
		else if (naziv.equals("RacunZahtjev"))
			sadrzaj = odgovor(el, "RacunOdgovor");
		else if (naziv.equals("NapojnicaZahtjev"))
			sadrzaj = odgovor(el, "NapojnicaOdgovor");
		else if (naziv.equals("PoslovniProstorZahtjev"))
			sadrzaj = odgovor(el, "PoslovniProstorOdgovor");
		else
			return null;

		String env = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "<soap:Envelope xmlns:soap=\"" + NAMESPACE_SOAP + "\"><soap:Body>"
				+ sadrzaj
				+ "</soap:Body></soap:Envelope>";
		return env.getBytes(StandardCharsets.UTF_8);
	}

	/**
	 * Signed request: checks signature, IdPoruke and fields, then builds the *Odgovor element.
	 */
	private String odgovor(Element el, String nazivOdgovora) {
		List<String[]> greske = new ArrayList<>();

		Element zaglavlje = prvoDijete(el, NAMESPACE_APIS, "Zaglavlje");
		Element idE = zaglavlje == null ? null : prvoDijete(zaglavlje, NAMESPACE_APIS, "IdPoruke");
		String idPoruke = idE == null ? "" : idE.getTextContent();

		if (!potpisIspravan(el)) {
			greske.add(new String[] { "s004", "Neispravan digitalni potpis." });
		}
		else {
			if (zaglavlje == null)
				greske.add(new String[] { "s001", "Poruka nije u skladu s XML shemom: nedostaje Zaglavlje." });
			else if (!jeUUID(idPoruke))
				greske.add(new String[] { "s001", "Poruka nije u skladu s XML shemom: IdPoruke nije ispravan UUID." });
			else if (!primljeneIdPoruke.add(idPoruke))
				greske.add(new String[] { "s002", "Poruka s istim IdPoruke (" + idPoruke + ") je već zaprimljena." });

			if (greske.isEmpty())
				provjeriPolja(el, greske);

			// napojnica na računu starijem od dva dana
			if (greske.isEmpty() && nazivOdgovora.equals("NapojnicaOdgovor")) {
				Element racun = prvoDijete(el, NAMESPACE_APIS, "Racun");
				Element dat = racun == null ? null : prvoDijete(racun, NAMESPACE_APIS, "DatVrijeme");
				if (dat != null && LocalDateTime.parse(dat.getTextContent(), DATUM_VRIJEME).isBefore(LocalDateTime.now().minusDays(2)))
					greske.add(new String[] { "s009", "Datum izdavanja računa je za više od dva dana manji od trenutnog datuma." });
			}
		}

		StringBuilder sb = new StringBuilder();
		sb.append("<tns:").append(nazivOdgovora).append(" xmlns:tns=\"").append(NAMESPACE_APIS).append("\">");
		sb.append("<tns:Zaglavlje><tns:IdPoruke>").append(esc(idPoruke)).append("</tns:IdPoruke>");
		sb.append("<tns:DatumVrijeme>").append(LocalDateTime.now().format(DATUM_VRIJEME)).append("</tns:DatumVrijeme></tns:Zaglavlje>");

		if (greske.isEmpty()) {
			if (nazivOdgovora.equals("RacunOdgovor"))
				sb.append("<tns:Jir>").append(UUID.randomUUID()).append("</tns:Jir>");
			else if (nazivOdgovora.equals("NapojnicaOdgovor"))
				sb.append("<tns:PorukaOdgovora><tns:SifraPoruke>p002</tns:SifraPoruke><tns:Poruka>Napojnica je uspješno zaprimljena.</tns:Poruka></tns:PorukaOdgovora>");
		}
		else {
			sb.append("<tns:Greske>");
			for (String[] g : greske)
				sb.append("<tns:Greska><tns:SifraGreske>").append(g[0]).append("</tns:SifraGreske><tns:PorukaGreske>")
						.append(esc(g[1])).append("</tns:PorukaGreske></tns:Greska>");
			sb.append("</tns:Greske>");
		}
		sb.append("</tns:").append(nazivOdgovora).append(">");
		return sb.toString();
	}

	/**
	 * Enveloped signature of the request, checked against the certificate in its KeyInfo.
	 */
	private static boolean potpisIspravan(Element el) {
		try {
			Element sig = prvoDijete(el, NAMESPACE_DSIG, "Signature");
			if (sig == null)
				return false;
			// The signature is checked only against the certificate the request carries, so a
			// request signed with any key passes here. The real CIS service also requires a
			// certificate issued for fiscalization.
			Element certE = (Element) sig.getElementsByTagNameNS(NAMESPACE_DSIG, "X509Certificate").item(0);
			byte[] der = Base64.getMimeDecoder().decode(certE.getTextContent());
			X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));

			if (el.hasAttributeNS(null, "Id"))
				el.setIdAttributeNS(null, "Id", true);
			DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), sig);
			// rsa-sha1 is refused under secure validation
			ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			return XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * Format checks on every APIS element of the request.
	 */
	private static void provjeriPolja(Element el, List<String[]> greske) {
		// Only the element names listed below get a pattern check. The real service validates the
		// whole request against its XML schema, so missing or misplaced elements are not reported
		// here.
		NodeList sve = el.getElementsByTagNameNS(NAMESPACE_APIS, "*");
		for (int i = 0; i < sve.getLength(); i++) {
			Element e = (Element) sve.item(i);
			String n = e.getLocalName();
			String v = e.getTextContent();
			String greska = null;
			switch (n) {
			case "Oib":
			case "OibOper":
			case "OibPrimateljaRacuna":
				if (!OIB.matcher(v).matches())
					greska = "OIB mora imati 11 znamenki";
				break;
			case "DatumVrijeme":
			case "DatVrijeme":
				if (!jeDatum(v, DATUM_VRIJEME))
					greska = "datum mora biti oblika dd.MM.yyyyTHH:mm:ss";
				break;
			case "DatumPocetkaPrimjene":
				if (!jeDatum(v, DATUM))
					greska = "datum mora biti oblika dd.MM.yyyy";
				break;
			case "IznosUkupno":
			case "Osnovica":
			case "Iznos":
			case "Stopa":
			case "IznosOslobPdv":
			case "IznosMarza":
			case "IznosNePodlOpor":
			case "IznosN":
			case "iznosNapojnice":
				if (!IZNOS.matcher(v).matches())
					greska = "iznos mora imati dvije decimale (npr. 0.00)";
				break;
			case "NacinPlac":
			case "nacinPlacanjaNapojnice":
				if (!NACIN_PLAC.matcher(v).matches())
					greska = "način plaćanja mora biti G, K, T ili O";
				break;
			case "ZastKod":
				if (!ZAST_KOD.matcher(v).matches())
					greska = "zaštitni kod mora imati 32 heksadecimalna znaka";
				break;
			default:
				break;
			}
			if (greska != null)
				greske.add(new String[] { "s001", "Poruka nije u skladu s XML shemom: " + n + " '" + v + "' - " + greska + "." });
		}
	}

	private static boolean jeDatum(String v, DateTimeFormatter f) {
		try {
			if (f == DATUM)
				LocalDate.parse(v, f);
			else
				LocalDateTime.parse(v, f);
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	private static boolean jeUUID(String s) {
		try {
			return UUID.fromString(s).toString().equalsIgnoreCase(s);
		}
		catch (Exception e) {
			return false;
		}
	}

	/**
	 * First child element; null ns/name match any.
	 */
	private static Element prvoDijete(Element e, String ns, String name) {
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n.getNodeType() != Node.ELEMENT_NODE)
				continue;
			if ((ns == null || ns.equals(n.getNamespaceURI())) && (name == null || name.equals(n.getLocalName())))
				return (Element) n;
		}
		return null;
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
