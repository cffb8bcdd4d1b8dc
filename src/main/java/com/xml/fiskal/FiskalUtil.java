/*
 * Shared helpers for fiscal messaging: date and amount formatting, sending requests over SOAP and
 * logging each exchange, and the canonicalization, digest, signature and gzip routines. The typed
 * Salji methods all end in SaljiZahtjev. It wraps the request in an envelope, records it in a
 * Fiskal row, posts it to the test or production URL, and returns the SOAP body content, which the
 * caller wraps in its response class. ZahtjevElement signs requests with CanonizeExcXML,
 * SHA1Digest and RSASHA1Signature.
 */
package com.xml.fiskal;

import com.db.Fiskal;
import com.jalrenix.FiskalParams;
import com.calnetra.SoapEnvelope;
import com.calnetra.SoapHttp;
import com.xml.fiskal.echo.EchoRequest;
import com.xml.fiskal.echo.EchoResponse;
import com.xml.fiskal.poslovniprostor.PoslovniProstorOdgovor;
import com.xml.fiskal.poslovniprostor.PoslovniProstorZahtjev;
import com.xml.fiskal.racun.NapojnicaOdgovor;
import com.xml.fiskal.racun.NapojnicaZahtjev;
import com.xml.fiskal.racun.RacunOdgovor;
import com.xml.fiskal.racun.RacunZahtjev;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import nu.xom.Builder;
import nu.xom.Document;
import nu.xom.Element;
import nu.xom.ParsingException;
import nu.xom.ValidityException;
import nu.xom.canonical.Canonicalizer;

import org.apache.http.client.ClientProtocolException;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FiskalUtil {
    public static final String NAMESPACE_SOAP = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String NAMESPACE_APIS = "http://www.apis-it.hr/fin/2012/types/f73";

    public static final String GRESKA_S009 = "s009";

    public static final int CONNECTION_TIMEOUT = 15000;
    public static final int SOCKET_TIMEOUT = 7000;

    public static CharSequence formatDateTime(Date datum)
    {
        // A new SimpleDateFormat on each call; output is day-first with a literal T between date
        // and time, seconds included, in the JVM default time zone.
        return	new SimpleDateFormat("dd.MM.yyyy'T'HH:mm:ss").format(datum);
    }

	public static DateTime parseDateTime(String s) throws ParseException
	{
        // Same pattern as formatDateTime, so a header timestamp written there can be read back
        // here.
        DateTimeFormatter fmt = DateTimeFormat.forPattern("dd.MM.yyyy'T'HH:mm:ss");
        DateTime dt = fmt.parseDateTime(s);

        return dt;
	}

    public static String formatDateTimeQRCode(DateTime datum)
    {
        // Compact QR form: eight date digits, an underscore, then hours and minutes, with no
        // seconds.
        return DateTimeFormat.forPattern("yyyyMMdd_HHmm").print(datum);
    }

    public static String formatIznosQRCode(Double iznos)
    {
        Locale loc = new Locale("hr", "HR");
        DecimalFormatSymbols dfs = new DecimalFormatSymbols(loc);
        dfs.setDecimalSeparator(',');

        // Gives the amount in hundredths with no separator: 12.5 formats as 12,50 and becomes
        // 1250, and 1234.5 becomes 123450 because the pattern has no grouping; any U+2212 minus
        // sign the locale emits is turned into an ASCII hyphen, so -3.4 gives -340.
        String s = new DecimalFormat("0.00", dfs).format(iznos).replace(",", "").replace("\u2212", "-");
        return s;
    }

    public static String formatDate(DateTime datum)
    {
        return	DateTimeFormat.forPattern("dd.MM.yyyy").print(datum);
    }

    public static String formatIznos(Double iznos)
    {
        DecimalFormatSymbols sym = new DecimalFormatSymbols();
        sym.setDecimalSeparator('.');

        // Dot separator, two decimals, no grouping: 1234.5 becomes 1234.50; DecimalFormat rounds
        // half-even, so 0.125 gives 0.12.
        DecimalFormat form = new DecimalFormat("0.00");
        form.setDecimalFormatSymbols(sym);
        // The minus replacement guards against default locales that format negatives with U+2212.
        String sformat = form.format(iznos).toString().replace("\u2212", "-");

        return sformat;
    }

    /**
     * The typed senders differ only in the soapAction and in the response class built from the
     * returned body; they use the configured test flag.
     */
    public static PoslovniProstorOdgovor SaljiPoslovniProstorZahtjev(PoslovniProstorZahtjev zahtjev) throws ClientProtocolException, IOException, ParsingException
    {
        nu.xom.Element odgovor = SaljiZahtjev(zahtjev, "PoslovniProstorZahtjev");
        PoslovniProstorOdgovor retval = new PoslovniProstorOdgovor(odgovor);
        return retval;
    }

    public static RacunOdgovor SaljiRacunZahtjev(RacunZahtjev zahtjev) throws ClientProtocolException, IOException, ParsingException
    {
        nu.xom.Element odgovor = SaljiZahtjev(zahtjev, "RacunZahtjev");
        RacunOdgovor retval = new RacunOdgovor(odgovor);
        return retval;
    }

    public static NapojnicaOdgovor SaljiNapojnicaZahtjev(NapojnicaZahtjev zahtjev) throws ClientProtocolException, IOException, ParsingException
    {
        nu.xom.Element odgovor = SaljiZahtjev(zahtjev, "NapojnicaZahtjev");
        NapojnicaOdgovor retval = new NapojnicaOdgovor(odgovor);
        return retval;
    }

    public static EchoResponse SaljiEchoZahtjev(EchoRequest zahtjev, boolean testniRad) throws ClientProtocolException, IOException, ParsingException
    {
        // Echo passes a full action URI and an explicit test flag instead of
        // FiskalParams.isTestniRad().
        nu.xom.Element odgovor = SaljiZahtjev(zahtjev, "http://www.apis-it.hr/fin/2012/types/f73/EchoRequest", testniRad);
        EchoResponse retval = new EchoResponse(odgovor);
        return retval;
    }

	public static nu.xom.Element SaljiZahtjev(final ZahtjevElement element, String soapAction) throws ClientProtocolException, IOException, ParsingException
	{
		// Picks the target environment from the configured test-mode flag.
		return SaljiZahtjev(element, soapAction, FiskalParams.isTestniRad());
	}

    /**
     * The Fiskal row is filled before sending and written in finally, so a record is stored
     * whether the call returns or throws. Returns the SOAP body content, or null when no response
     * document came back.
     */
    public static nu.xom.Element SaljiZahtjev(final ZahtjevElement element, String soapAction, boolean testniRad) throws ClientProtocolException, IOException, ParsingException
    {
        SoapEnvelope envelope = new SoapEnvelope();
        envelope.setBody(element);

        // Upiši u bazu šta radiš
        Fiskal baza = new Fiskal();

        // Echo rows get a random UUID; every other type takes the message id from its header, so
        // the header must be set before sending.
        if (element.getTipPoruke() != TipFiskalPoruke.ECHO)
            baza.setUUID(element.getZaglavlje().getUUID());
        else
            baza.setUUID(UUID.randomUUID().toString());

        baza.setVrijemeSlanja(new DateTime());
        baza.setTip(element.getTipPoruke());

        baza.setProdukcija(!testniRad);

        // Captured before the request goes out, so the log holds the envelope as sent, signature
        // included.
        baza.setXmlPoslano(envelope.toXMLWithEncoding());

        // upiši d zaglavlje u bazu
        if (element.getTipPoruke() == TipFiskalPoruke.RACUN)
            baza.setDZaglav(((RacunZahtjev) element).getDZaglav());
        else if (element.getTipPoruke() == TipFiskalPoruke.NAPOJNICA)
            baza.setDZaglav(((NapojnicaZahtjev) element).getDZaglav());

        final SoapHttp httpPost;
        String url = null;
        if (testniRad)
            url = FiskalParams.URL_TEST;
        else
            url = FiskalParams.URL_PRODUKCIJA;

        httpPost = new SoapHttp(url, soapAction);

        // On a 5xx reply the SOAP body is read as a fiscal response and its error lines become the
        // listener's text; a null document gives an empty string.
        httpPost.setCustomErrorListener(new SoapHttp.CustomErrorListener() {
            @Override
            public String response5xx(Document response) {
                String errString = new String("");
                if (response == null)
                    return errString;

                Element errorSoapContent = httpPost.getSadrzaj(response.getRootElement());
                FiskalOdgovor err = new FiskalOdgovor(errorSoapContent);
                return err.getGreske();
            }
        });

        Element retval = null;
        try {
            Document soapResp = httpPost.sendRequest(envelope);

            if (soapResp != null) {
                Element soapContent = httpPost.getSadrzaj(soapResp.getRootElement());

                // May be overwritten in finally with the document held by httpPost.
                baza.setXmlOdgovor(soapResp.toXML());

                // Odgovor primljen
                if (element.getTipPoruke() == TipFiskalPoruke.ECHO)
                    baza.setVrijemeObrade(new DateTime());
                else {
                    FiskalOdgovor fo = new FiskalOdgovor(soapContent);
                    baza.setVrijemeObrade(fo.datum);
                }

                retval = soapContent;
            }
        }
        catch (ClientProtocolException e) {
            throw e;
        }
        catch (IOException e) {
            throw e;
        }
        catch (ParsingException e) {
            throw e;
        }
        finally {
            // Logging failures are printed and swallowed so they never hide the request's own
            // result or exception.
            try {
                baza.setVrijemePrimanja(new DateTime());
                if (httpPost.getDocument() != null)
                    baza.setXmlOdgovor(httpPost.getDocument().toXML());

                baza.upisi(FiskalParams.writeDB);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        return retval;
    }

	/**
	 * Writes the root element with exclusive canonicalization, so equal XML gives equal bytes for
	 * digesting and signing. Returns null after printing the error if the input cannot be parsed.
	 */
	public static byte[] CanonizeExcXML(byte data[])
	{
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Canonicalizer can = new Canonicalizer(out, Canonicalizer.EXCLUSIVE_XML_CANONICALIZATION);

        Builder builder = new Builder();

        try {
            // The input is a string with no location, so no base URI is given.
            nu.xom.Document canDoc = builder.build(new String(data, "UTF-8"), null);

            can.write(canDoc.getRootElement());

            out.close();
            return out.toByteArray();
        }
        catch (ValidityException e) {
            e.printStackTrace();
        }
        catch (ParsingException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

		return null;
	}

	/**
	 * SHA-1 over the whole array; the result is 20 bytes.
	 */
	public static byte[] SHA1Digest(byte[] data)
	{
        byte[] digest = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e) {
        }

        md.update(data);
        digest = md.digest();

        return digest;
	}

	/**
	 * Applies the RSA cipher with PKCS#1 padding to the data using the private key; no hashing is
	 * done here, unlike RSASHA1Signature.
	 */
	public static byte[] RSASignature(byte[] data, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, NoSuchPaddingException, IllegalBlockSizeException, BadPaddingException
	{
		Cipher rsa;
		rsa = Cipher.getInstance("RSA/None/PKCS1Padding");
		rsa.init(Cipher.ENCRYPT_MODE, key);
		rsa.update(data);
		return rsa.doFinal();
	}

	/**
	 * Tries the two named providers in turn and then the default lookup; a missing provider only
	 * prints a trace. The signature length equals the key modulus size in bytes.
	 */
	public static byte[] RSASHA1Signature(byte[] data, PrivateKey key) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException
	{
		Signature sig = null;
		try {
			sig = Signature.getInstance("SHA1withRSA", "BKS");
		} catch (NoSuchProviderException e) {
			e.printStackTrace();
		}

		if (sig == null)
		{
			try {
				sig = Signature.getInstance("SHA1withRSA", "PKCS1");
			} catch (NoSuchProviderException e) {
				e.printStackTrace();
			}
		}

		if (sig == null)
		{
			sig = Signature.getInstance("SHA1withRSA");
		}
		sig.initSign(key);
		sig.update(data);
		byte[] signature = sig.sign();

		return signature;
	}

  /**
   * Returns the 16-byte MD5 hash, or null after printing the error if the algorithm is
   * unavailable.
   */
  public static byte[] MD5Digest(byte[] message) {
    try {
      MessageDigest md = MessageDigest.getInstance("MD5");
      md.update(message);
      return md.digest();
    } catch (NoSuchAlgorithmException e) {
      e.printStackTrace();
    }
    return null;
  }

  public static String MD5DigestHex(byte[] message) {
    byte[] digest = MD5Digest(message);
    if (digest==null) return null;
    // Result is 32 lowercase hex characters.
    return BytesToHex(digest);
  }

  /**
   * Two lowercase hex digits per byte, in array order; an empty array gives an empty string.
   */
  public static String BytesToHex(byte[] digest) {
    String retVal = "";
    for (int i = 0; i < digest.length; i++) {
      retVal += hexDigits(digest[i]);
    }
    return retVal;
  }

	private static char[] hextable = { '0', '1', '2', '3', '4', '5', '6', '7',
		'8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

	// returns the two hex digits of a single byte
	private static String hexDigits(final byte data) {
    // Adding 256 and masking with 0xFF maps the signed byte to 0 to 255: byte -1 becomes 255, high
    // and low nibbles 15, so "ff"; byte 10 gives "0a".
    int i = (data + 256);
    return "" + hextable[((i & 0xFF) >> 4) & 0x0F] + hextable[i & 0x0F];
	}
	
    // Gzipuje tekst u niz bajtova
    public static byte[] zip(String text)
    {
        // Uses the platform default charset, as does unzip when decoding, so both must run with
        // the same default.
        byte[] buf = text.getBytes();
        // The text length is only an initial capacity hint.
        ByteArrayOutputStream byteout = new ByteArrayOutputStream(text.length());

        byte[] buf2 = null;
        try {
            GZIPOutputStream gout = new GZIPOutputStream(  new BufferedOutputStream(byteout));
            gout.write(buf);
            // Closing the gzip stream flushes the buffer and writes the gzip trailer; reading
            // byteout before this would give incomplete data.
            gout.close();
        
            buf2 = byteout.toByteArray();

            byteout.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        // Null if compression threw.
        return buf2;
    }

    public static String unzip(byte[] encoded)
    {
        byte[] buf = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(encoded);

        try {
            GZIPInputStream gin = new GZIPInputStream(new BufferedInputStream(bais));

            ByteArrayOutputStream byteout = new ByteArrayOutputStream();

            byte[] b2 = new byte[512];
    
            int r = 0;
            // Copies the decompressed data in 512-byte chunks until read returns -1.
            while ( (r = gin.read(b2))  != -1) {
                byteout.write(b2, 0,r);
            }
            buf = byteout.toByteArray();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        String retval = "";
        // Decoded with the default charset to mirror zip.
        retval = new String(buf);

        return retval;
    }
}
