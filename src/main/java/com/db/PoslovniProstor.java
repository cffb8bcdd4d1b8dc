/*
 * Holds one business premises (its code, address or other-location text, working hours, start date
 * and closed flag), stores it in the POSLOVNIPROSTOR table and reports it to the fiscal service.
 * The setters turn empty text into null, so validate treats blank input as missing. prijavi builds
 * an address block, wraps it with a generated header into a signed request and sends it. Only when
 * the reply has no errors does it mark the row and the object as registered. getDefault loads the
 * row with id 1.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;
import com.xml.fiskal.FiskalUtil;
import com.xml.fiskal.Zaglavlje;
import com.xml.fiskal.poslovniprostor.AdresniPodatak;
import com.xml.fiskal.poslovniprostor.PoslovniProstorOdgovor;
import com.xml.fiskal.poslovniprostor.PoslovniProstorZahtjev;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.text.ParseException;

import org.apache.http.client.ClientProtocolException;
import org.joda.time.DateTime;

public class PoslovniProstor extends DBTablica implements Serializable {
	private static final long serialVersionUID=-1263059202145817709L;

	/**
	 * Stays -1 until upisi stores the id returned by the insert or fill reads it from the row.
	 * izmijeni and prijavi use it to find the row, so with -1 they touch nothing.
	 */
	private int poslovniProstor=-1;
	private String oznaka=null;
	private String ulica=null;
	private String kbr=null;
	private String kbrDod=null;
	private String brojPoste=null;
	private String naselje=null;
	private String opcina=null;
	/**
	 * When set, this text replaces the street address in validate, prijavi and getAdresa.
	 */
	private String ostaliTip=null;
	private String radnoVr=null;
	private DateTime pocetakPrimjene=null;
	private boolean zatvoren;
	private boolean prijavljen=false;
	
	/**
	 * Set in prijavi before the send, so it keeps the last signed request even when sending or the
	 * reply fails.
	 */
	private PoslovniProstorZahtjev poslaniPPZ;
	
	@Override
	public void upisi(SQLiteDatabase db) {
		// insertOrThrow returns the new row id as a long, kept here as int; a failed insert throws
		// instead of returning -1.
		poslovniProstor=(int) db.insertOrThrow("POSLOVNIPROSTOR", null, getValues(true));
	}
	@Override
	public void obrisi(SQLiteDatabase db) {
	}
	@Override
	public void izmijeni(SQLiteDatabase db) {
		String whereClause="POSLOVNIPROSTOR = '"+Integer.toString(poslovniProstor)+"'";
		db.update("POSLOVNIPROSTOR", getValues(false), whereClause, null);
	}
	/**
	 * The id column is not put, so on insert the database assigns it and on update the row keeps
	 * its id.
	 */
	private ContentValues getValues(boolean sljedeci) {
		ContentValuesEx cv=new ContentValuesEx();
		cv.put("OZNAKA", oznaka);
		cv.put("ULICA", ulica);
		cv.put("KBR", kbr);
		cv.put("KBRDOD", kbrDod);
		cv.put("BROJPOSTE", brojPoste);
		cv.put("NASELJE", naselje);
		cv.put("OPCINA", opcina);
		cv.put("OSTALITIP", ostaliTip);
		cv.put("RADNOVRIJEME", radnoVr);
		cv.put("POCETAKPRIMJENE", pocetakPrimjene);
		// Closed is stored as "Z" or an empty string, and fill reads it back by comparing with
		// "Z".
		cv.put("ZATVOREN", zatvoren ? "Z" : "");
		cv.put("PRIJAVLJEN", prijavljen ? 1 : 0);
		return cv.getValues();
	}
	
	public static PoslovniProstor getDefault(SQLiteDatabase db) {
		PoslovniProstor pp=new PoslovniProstor();
		// Row 1 is taken as the default premises.
		String sql="SELECT * FROM POSLOVNIPROSTOR WHERE POSLOVNIPROSTOR = 1";
		Cursor cur=db.rawQuery(sql, null);
		// Returns null when row 1 does not exist; the cursor is closed in both cases.
		if(cur.moveToFirst())
			pp.fill(cur);
		else
			pp=null;
		cur.close();
		return pp;
	}
	private void fill(Cursor cur) {
		DBTablica.CursorEx cEx=new DBTablica.CursorEx(cur);
		poslovniProstor=cEx.getInt("POSLOVNIPROSTOR");
		oznaka=cEx.getString("OZNAKA");
		ulica=cEx.getString("ULICA");
		kbr=cEx.getString("KBR");
		kbrDod=cEx.getString("KBRDOD");
		brojPoste=cEx.getString("BROJPOSTE");
		naselje=cEx.getString("NASELJE");
		opcina=cEx.getString("OPCINA");
		ostaliTip=cEx.getString("OSTALITIP");
		radnoVr=cEx.getString("RADNOVRIJEME");
		
		try {
			// An unparseable stored date leaves the field null, which validate then rejects.
			pocetakPrimjene=cEx.getDate("POCETAKPRIMJENE");
		} catch (ParseException ex) {
			pocetakPrimjene=null;
		}
		
		zatvoren=cEx.getString("ZATVOREN").equals("Z");
		prijavljen=cEx.getInt("PRIJAVLJEN")==1;
	}
	
	/**
	 * Throws on the first missing field, in declaration order. When ostaliTip is set, the street
	 * fields are not required, and kbrDod is never required.
	 */
	public void validate() throws Exception {
		if(oznaka==null)
			throw new Exception("Oznaka poslovnog prostora mora biti zadana!");
		if(ostaliTip==null) {
			if(ulica==null)
				throw new Exception("Morate zadati ime ulice");
			if(kbr==null)
				throw new Exception("Morate zadati kućni broj");
			if(brojPoste==null)
				throw new Exception("Morate zadati broj pošte");
			if(naselje==null)
				throw new Exception("Morate zadati naselje");
			if(opcina==null)
				throw new Exception("Morate zadati općinu");
		}
		if(radnoVr==null)
			throw new Exception("Morate zadati radno vrijeme");
		if(pocetakPrimjene==null)
			throw new Exception("Morate zadati datum početka");
	}
	public void prijavi() throws Exception {
		// Stops before any request is built when no private key has been loaded.
		if(!FiskalParams.isPKCS12Ready())
			throw new Exception("Privatni ključ nije učitan!\n"+
								"Idite na: Parametri->Fiskalizacija i tamo ispunite podatke \"Putanja do certifikata\" i \"Lozinka za certifikat\".");
		AdresniPodatak ap=new AdresniPodatak("tns");
    	// The street address and the other-location text are alternatives; ostaliTip decides which
    	// one is sent.
    	if(ostaliTip==null)
    		ap.setAdresa(ulica, kbr, kbrDod, brojPoste, naselje, opcina);
    	else
    		ap.setOstaliTipovi(ostaliTip);
    	
    	com.xml.fiskal.poslovniprostor.PoslovniProstor pp=new com.xml.fiskal.poslovniprostor.PoslovniProstor("tns");
    	pp.setOIB(FiskalParams.getMaticniOIB());
    	pp.setOznakaPP(oznaka);
    	pp.setAdresniPodatak(ap);
    	pp.setRadnoVrijeme(radnoVr);
    	pp.setDatumPocetka(pocetakPrimjene);
    	if(zatvoren)
    		pp.setOznakaZatvaranja();

    	Zaglavlje zag = new Zaglavlje("tns");
        zag.generiraj();
        
        PoslovniProstorZahtjev ppz=new PoslovniProstorZahtjev("tns");
        ppz.setZaglavlje(zag);
        ppz.setPoslovniProstor(pp);
        ppz.setId("PPZahtjev");
        // Signing is the last change to the request, using the key and certificate from
        // FiskalParams.
        ppz.createSignature(FiskalParams.getPrivateKey(), FiskalParams.getCert());
        this.poslaniPPZ=ppz;

        try {
        	PoslovniProstorOdgovor odg=FiskalUtil.SaljiPoslovniProstorZahtjev(ppz);
            // An error reply throws before the update, so the row stays unregistered.
            if(odg.imaGresaka())
            	throw new Exception("Greške prijave: "+odg.getGreske());
            // Writes through FiskalParams.writeDB, not through a caller's database. The in-memory
            // flag is set only after this update succeeds.
            FiskalParams.writeDB.execSQL("UPDATE POSLOVNIPROSTOR SET Prijavljen = 1 WHERE POSLOVNIPROSTOR = "+Integer.toString(poslovniProstor));
            this.prijavljen=true;
        } catch (ClientProtocolException e) {
        	e.printStackTrace();
        	throw new Exception("Greška klijentskog protokola - "+e.getMessage());
        } catch (SocketTimeoutException e) {
        	e.printStackTrace();
        	throw new Exception("Server timeout problem - "+e.getMessage());
        } catch (IOException e) {
        	e.printStackTrace();
        	throw new Exception("Provjerite konekciju na Internet. IO greška - "+e.getMessage());
        }
	}
	
	/**
	 * Example: ulica "Ilica", kbr "5", kbrDod "A" gives "Ilica 5 A"; with kbr null it gives
	 * "Ilica". Returns null whenever ostaliTip is set.
	 */
	public String getAdresa() {
		if(ostaliTip==null) {
			String str=ulica+(kbr==null ? "" : " "+kbr);
			if(kbrDod!=null)
				return str+" "+kbrDod;
			return str;
		}
		return null;
	}
	public String getOznaka() {
		return oznaka;
	}
	/**
	 * Like the other text setters, this maps "" to null so that validate sees the field as unset.
	 */
	public void setOznaka(String oznaka) {
		if(oznaka==null || oznaka.equals(""))
			this.oznaka=null;
		else
			this.oznaka=oznaka;
	}
	public String getUlica() {
		return ulica;
	}
	public void setUlica(String ulica) {
		if(ulica==null || ulica.equals(""))
			this.ulica=null;
		else
			this.ulica=ulica;
	}
	public String getKbr() {
		return kbr;
	}
	public void setKbr(String kbr) {
		if(kbr==null || kbr.equals(""))
			this.kbr=null;
		else
			this.kbr=kbr;
	}
	public String getKbrDod() {
		return kbrDod;
	}
	public void setKbrDod(String kbrDod) {
		if(kbrDod==null || kbrDod.equals(""))
			this.kbrDod=null;
		else
			this.kbrDod=kbrDod;
	}
	public String getBrojPoste() {
		return brojPoste;
	}
	public void setBrojPoste(String brojPoste) {
		if(brojPoste==null || brojPoste.equals(""))
			this.brojPoste=null;
		else
			this.brojPoste=brojPoste;
	}
	public String getNaselje() {
		return naselje;
	}
	public void setNaselje(String naselje) {
		if(naselje==null || naselje.equals(""))
			this.naselje=null;
		else
			this.naselje=naselje;
	}
	public String getOpcina() {
		return opcina;
	}
	public void setOpcina(String opcina) {
		if(opcina==null || opcina.equals(""))
			this.opcina=null;
		else
			this.opcina=opcina;
	}
	public String getOstaliTip() {
		return ostaliTip;
	}
	public void setOstaliTip(String ostaliTip) {
		if(ostaliTip==null || ostaliTip.equals(""))
			this.ostaliTip=null;
		else
			this.ostaliTip=ostaliTip;
	}
	public String getRadnoVr() {
		return radnoVr;
	}
	public void setRadnoVr(String radnoVr) {
		if(radnoVr==null || radnoVr.equals(""))
			this.radnoVr=null;
		else
			this.radnoVr=radnoVr;
	}
	public DateTime getPocetakPrimjene() {
		return pocetakPrimjene;
	}
	public void setPocetakPrimjene(DateTime pocetakPrimjene) {
		this.pocetakPrimjene=pocetakPrimjene;
	}
	public Boolean isZatvoren() {
		return zatvoren;
	}
	public void setZatvoren(boolean zatvoren) {
		this.zatvoren=zatvoren;
	}
	public int getPoslovniProstor() {
		return poslovniProstor;
	}
	public void setPoslovniProstor(int poslovniProstor) {
		this.poslovniProstor = poslovniProstor;
	}
	public PoslovniProstorZahtjev getPoslaniPPZ() {
		return poslaniPPZ;
	}
	public boolean isPrijavljen() {
		return prijavljen;
	}

	public void setPrijavljen(boolean prijavljen) {
		this.prijavljen = prijavljen;
	}
}
