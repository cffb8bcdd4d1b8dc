/*
 * Records each fiscal message sent to a server in the FISKAL table: its UUID, send, receive and
 * processing times, message type, production or test flag, the sent and answered XML, and the
 * receipt header it belongs to. The XML is held as plain strings in memory, compressed with
 * ZipUtil when getValues builds a row and decompressed when fill reads one. Static queries return
 * messages newest first in pages, optionally filtered by receipt number, or the messages for one
 * header. getZaglavObj loads the linked header only when first asked.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;
import com.util.ZipUtil;
import com.xml.fiskal.TipFiskalPoruke;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;

import org.joda.time.DateTime;

public class Fiskal extends DBTablica{

	/**
	 * Stays -1 until upisi stores the row id the database assigned; getValues never writes this
	 * column.
	 */
	private int fiskal = -1; //primary key
	private String UUID = null;
	
	private DateTime vrijemeSlanja = null;
	private DateTime vrijemePrimanja = null;
	private DateTime vrijemeObrade = null;
	
	private TipFiskalPoruke tip = null;
	
	private boolean produkcija = false;  //da li je slano na produkciju ili test
	
	private String xmlPoslano = null; //xml koji je bio poslan, u bazi se sprema zipan
	private String xmlOdgovor = null; //odgovor servera (xml), u bazi se sprema zipan
	
	private boolean imaGresku = false; //da li poruka ima gresku
	
	private Integer zaglav = null;
	
	private DZaglav zaglavObj = null;
	
	public Fiskal() {}
	
	public Fiskal(Cursor c){
		fill(c);
	}
	
	/**
	 * A time that fails to parse is caught and leaves its field null. An unzip failure prints its
	 * stack trace and leaves that XML null. An empty or missing message type keeps tip null.
	 */
	private void fill(Cursor c){
		CursorEx cEx = new CursorEx(c);
		
		fiskal = cEx.getInt("FISKAL");
		UUID = cEx.getString("ID");
		
		try{
			vrijemeSlanja = cEx.getDateTime("VRIJEMESLANJA");
		} catch (ParseException e) {}
		
		try{
			vrijemeObrade = cEx.getDateTime("VRIJEMEOBRADE");
		} catch (ParseException e) {}
		
		try{
			vrijemePrimanja = cEx.getDateTime("VRIJEMEPRIMANJA");
		} catch (ParseException e) {}
		
		String oznaka = cEx.getString("TIPPORUKE");
		if(oznaka!=null&&!oznaka.equals("")){
			tip = TipFiskalPoruke.getByOznaka(oznaka);
		}
		
		// Only the marker P means production; any other stored value reads as test.
		produkcija = cEx.getString("PRODUKCIJSKA").equals("P");
		
		
		xmlPoslano = null;
		byte[] xml = cEx.getBytes("PORUKA");
		if(xml!=null){
			try {
				xmlPoslano = ZipUtil.unzipString(xml);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		xmlOdgovor = null;
		xml = cEx.getBytes("ODGOVOR");
		if(xml!=null){
			try {
				xmlOdgovor = ZipUtil.unzipString(xml);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		// Kept as an Integer, and getZaglavObj loads nothing while it is null.
		zaglav = cEx.getInt("DZAGLAV", true);
	}
	
	@Override
	public void upisi(SQLiteDatabase db) throws Exception {
		// insertOrThrow returns the new row id, narrowed to int here, so after a successful write
		// the object carries its own key.
		fiskal = (int) db.insertOrThrow("FISKAL", null, getValues());
	}

	@Override
	public void izmijeni(SQLiteDatabase db) throws Exception {
		
	}

	@Override
	public void obrisi(SQLiteDatabase db) throws Exception {
		
	}
	
	
	private ContentValues getValues(){
		ContentValuesEx values = new ContentValuesEx();
		
		values.put("ID", UUID);
		values.put("VRIJEMESLANJA", vrijemeSlanja, true);
		values.put("VRIJEMEPRIMANJA", vrijemePrimanja, true);
		values.put("VRIJEMEOBRADE", vrijemeObrade, true);
		
		// With no type set, the TIPPORUKE column is left out of the insert, so the table's default
		// for it applies.
		if(tip!=null){
			values.put("TIPPORUKE", tip.getOznaka());
		}
		
		// Writes the same P or T marker that fill reads back.
		values.put("PRODUKCIJSKA", produkcija?"P":"T");
		
		byte[] xml = null;
		// If compression fails, the stack trace is printed and xml stays null, and that null is
		// what gets put for the column instead of the insert being stopped.
		if(xmlPoslano!=null){
			try {
				xml = ZipUtil.zipString(xmlPoslano);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		values.put("PORUKA", xml);
		
		xml = null;
		if(xmlOdgovor!=null){
			try {
				xml = ZipUtil.zipString(xmlOdgovor);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		values.put("ODGOVOR", xml);
		
		values.put("DZAGLAV", zaglav);
		
		return values.getValues();
	}
	
	/******** GETTERI I SETTERI *****/
	
	public int getFiskal() {
		return fiskal;
	}

	public void setFiskal(int fiskal) {
		this.fiskal = fiskal;
	}

	public String getUUID() {
		return UUID;
	}

	public void setUUID(String uUID) {
		UUID = uUID;
	}

	public DateTime getVrijemeSlanja() {
		return vrijemeSlanja;
	}

	public void setVrijemeSlanja(DateTime vrijemeSlanja) {
		this.vrijemeSlanja = vrijemeSlanja;
	}

	public DateTime getVrijemeObrade() {
		return vrijemeObrade;
	}

	public void setVrijemeObrade(DateTime vrijemeObrade) {
		this.vrijemeObrade = vrijemeObrade;
	}

	public TipFiskalPoruke getTip() {
		return tip;
	}

	public void setTip(TipFiskalPoruke tip) {
		this.tip = tip;
	}

	public boolean isProdukcija() {
		return produkcija;
	}

	public void setProdukcija(boolean produkcija) {
		this.produkcija = produkcija;
	}

	public String getXmlPoslano() {
		return xmlPoslano;
	}

	public void setXmlPoslano(String xmlPoslano) {
		this.xmlPoslano = xmlPoslano;
	}

	public String getXmlOdgovor() {
		return xmlOdgovor;
	}

	public void setXmlOdgovor(String xmlOdgovor) {
		this.xmlOdgovor = xmlOdgovor;
	}

	public boolean isImaGresku() {
		return imaGresku;
	}

	public void setImaGresku(boolean imaGresku) {
		this.imaGresku = imaGresku;
	}
	
	public Integer getDZaglav(){
		return zaglav;
	}
	
	public void setDZaglav(Integer zaglav){
		this.zaglav=zaglav;
	}
	
	//dohvati sve fiskal poruke za filter
	public static ArrayList<Fiskal> getFiskal(SQLiteDatabase db, int offset, int to, String filterPB){
		ArrayList<Fiskal> fiskals = new ArrayList<Fiskal>();
		
		//ako je unesen PB filter dohvati PB-ove koji zadovoljavaju
		String sql = "SELECT F.* FROM Fiskal F ";
		// A filter that is blank or not an integer is ignored, its parse exception swallowed, so
		// all messages are listed. A number restricts the list to messages whose header has that
		// Broj.
		if(filterPB!=null&&!filterPB.trim().equals("")){
			try{
				int intPB = Integer.valueOf(filterPB);
				sql = "SELECT F.* FROM Fiskal F JOIN DZAGLAV D ON D.DZaglav = F.DZaglav WHERE D.Broj = "
					+ intPB + " ";
			} catch(Exception ex){}
		}
		//dohvati fiskal poruke u zeljenom rasponu
		sql+="ORDER BY Fiskal DESC LIMIT " + (to-offset) + " OFFSET "
				+ offset;
		// Both base queries end in a space because ORDER BY is appended directly. Rows come newest
		// first by Fiskal id, so offset 0 with to 50 returns the fifty newest.
		Cursor c = db.rawQuery(sql, null);
		if(c.moveToFirst()){
			do{
				fiskals.add(new Fiskal(c));
			} while (c.moveToNext());
		}
		c.close();
		
		return fiskals;
	}
	
	/**
	 * Returns the first matching row, or null when the header has no messages. With several
	 * matches there is no ORDER BY, so which row comes first is left to SQLite.
	 */
	public static Fiskal getPoDZaglav(SQLiteDatabase db, int DZaglav){
		 Cursor c = db.rawQuery("SELECT * FROM Fiskal WHERE DZaglav = "+Integer.toString(DZaglav),null);
		Fiskal f=null;
		if(c.moveToFirst()){

			f= new Fiskal(c);
		}
		
		c.close();
		return f; 
	}

	
	/**
	 * Reads through the shared FiskalParams.readDB rather than a passed database and returns every
	 * message for the header, or an empty list.
	 */
	public static ArrayList<Fiskal> getFiskalZaRacun(int DZaglav){
		SQLiteDatabase db = FiskalParams.readDB;
		ArrayList<Fiskal> fiskals = new ArrayList<Fiskal>();
		Cursor c = db.rawQuery("SELECT * FROM Fiskal WHERE DZaglav = "+Integer.toString(DZaglav),null);
		if(c.moveToFirst()){
			do{
				fiskals.add(new Fiskal(c));
			}while(c.moveToNext());
		}
		c.close();
		return fiskals; 
	}
	public DateTime getVrijemePrimanja() {
		return vrijemePrimanja;
	}

	public void setVrijemePrimanja(DateTime vrijemePrimanja) {
		this.vrijemePrimanja = vrijemePrimanja;
	}

	/**
	 * Loads the header on the first call and caches it; if the lookup yields null, the next call
	 * tries again. setZaglavObj replaces the cached object without touching zaglav.
	 */
	public DZaglav getZaglavObj() {
		if(zaglavObj==null&&zaglav!=null){
			zaglavObj = DZaglav.getRacunPoDZaglav(zaglav);
		}
		return zaglavObj;
	}

	public void setZaglavObj(DZaglav zaglavObj) {
		this.zaglavObj = zaglavObj;
	}
	
}
