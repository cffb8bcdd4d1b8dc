/*
 * Builds and sends two sample fiscalization requests: a plain echo message, and an invoice request
 * that is filled field by field, given a protective code and signed with the supplied key and
 * certificate before FiskalUtil sends it. Both senders print any transport or parsing exception
 * and return null instead of a response.
 */
package com.talvitro;

import com.db.NacinPlacanja;
import com.xml.fiskal.FiskalUtil;
import com.xml.fiskal.echo.EchoRequest;
import com.xml.fiskal.echo.EchoResponse;
import com.xml.fiskal.racun.Naknade;
import com.xml.fiskal.racun.OstaliPorezi;
import com.xml.fiskal.racun.PDV;
import com.xml.fiskal.racun.PNP;
import com.xml.fiskal.racun.Racun;
import com.xml.fiskal.racun.RacunOdgovor;
import com.xml.fiskal.racun.RacunZahtjev;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.security.cert.X509Certificate;
import java.util.Date;

import nu.xom.ParsingException;

import org.apache.http.client.ClientProtocolException;

public class Test {

	/**
	 * Returns null when sending or parsing the echo reply fails, since each exception is only
	 * printed.
	 */
	public static EchoResponse SendEchoRequest(){
		EchoRequest eReq = new EchoRequest("Testna poruka!");
		
		EchoResponse e = null;
		try {
			e = FiskalUtil.SaljiEchoZahtjev(eReq, true);
			
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		} catch (ParsingException e1) {
			e1.printStackTrace();
		}
		
		return e;
	}
	
	public static RacunOdgovor saljiRacun(X509Certificate certifikat, PrivateKey privateKey){
		
		RacunZahtjev racZah = new RacunZahtjev("tns");
		
		//Set ID attribute of the request.
		racZah.setId("RacunZahtjev");
		
		//Generate header.
		racZah.generirajZaglavlje();
		
		//Create invoice.
		Racun racun = new Racun("tns");
		
		//Set tax identification number.
		racun.setOib("12345678901");
		
		//Tell fiscal system whether the company's VAT is or isn't active.
		racun.setUSustavuPDV(true);
		
		//Set invoice issue time.
		racun.setDatumIzdavanja(new Date());
		
		//Use 'oznaka slijednosti'.
		racun.setOznakaSlijednosti(true);
		
		//Set invoice number.
		racun.setBrojRacuna("123456789", "POSL1", "12");
		
		PDV pdv = new PDV("tns");
		
		Double stopaPDV = 25.0;
		
		//Add VAT entry: rate, base amount, tax amount.
		pdv.addPDV(stopaPDV, 10d, 2.5d);
		
		Double nulaPDV = 0.0;
		
		pdv.addPDV(10d, 10d, 1d);
		
		pdv.addPDV(nulaPDV, 10d, nulaPDV);

		racun.setPDV(pdv);
		
		PNP pnp = new PNP("tns");
		
		// The same rate, base and amount order as the VAT entries fits these numbers: 3% of 10 is
		// 0.3.
		pnp.addPDV(3.0, 10d, 0.3);
		
		racun.setPNP(pnp);
	
		OstaliPorezi op = new OstaliPorezi("tns");
		
		// Name, then rate, base and amount: 15% of 10 is 1.5.
		op.addPorez("Porez na luksuz", 15d, 10d, 1.5d);
		
		racun.setOstaliPorezi(op);
		racun.setIznosOslobodjenja(12d);
		racun.setIznosOporMarze(13d);
		
		Naknade nak = new Naknade("tns");
		
		nak.addNaknada("Povratna naknada", 1d);
		
		racun.setNaknade(nak);

		// The total is set directly; nothing here sums the entries above.
		racun.setUkupno(30d);
		
		racun.setNacinPlacanja(NacinPlacanja.KARTICA);
		
		racun.setOibOperatera("01234567890");
		
		// If generating the protective code fails, the exception is only printed, and the request
		// is still completed, signed and sent.
		try {
			racun.generirajZastitniKod(privateKey);
		} catch (InvalidKeyException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (SignatureException e) {
			e.printStackTrace();
		}
		
		//Set other invoice details if needed.
		racun.setNaknadnaDostava(false);
		
		racun.setOznakaParagonRacuna("0123/458/5");
		
		racun.setSpecNamjena("Navedeno kao primjer");

		racZah.setRacun(racun);

		// Signing comes after setRacun, so the invoice is attached before createSignature runs
		// with the same private key.
		racZah.createSignature(privateKey, certifikat);
		
		try {
			return FiskalUtil.SaljiRacunZahtjev(racZah);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ParsingException e) {
			e.printStackTrace();
		}
		
		// Reached only when sending or parsing the reply threw.
		return null;
	}
}
