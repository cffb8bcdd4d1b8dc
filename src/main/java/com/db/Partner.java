/*
 * Maps one row of the Partner table to an object and back. Rows are read either by key through
 * FiskalParams.readDB or from a cursor passed in, and upisi, izmijeni and obrisi write the current
 * fields to the database given. Static helpers list partners, page and filter them, or delete all
 * rows. An optional oldPartner snapshot lets getPromjeneString report an edit as old and new
 * values side by side.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;

import java.io.Serializable;
import java.util.ArrayList;

public class Partner extends DBTablica implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * -1 marks a partner not loaded from the database; the key constructor leaves it at -1 when no
	 * row matches.
	 */
	private int partner = -1;
	private String naziv = null;
	private String adresa = null;
	private String posta = null;
	private String mjesto = null;
	private String oib = null;
	private int fizickaOsoba = 0;

	/**
	 * Holds a copy of the values before an edit, set by callers; getPromjeneString prints it as
	 * the previous values.
	 */
	private Partner oldPartner = null;

	public Partner() {}

	public Partner(int sifra)
	{
		SQLiteDatabase db = FiskalParams.readDB;

		Cursor cursor = db.rawQuery("SELECT * FROM Partner WHERE Partner = " + Integer.toString(sifra), null);
		if(cursor.moveToFirst()){
			this.partner = cursor.getInt(cursor.getColumnIndex("PARTNER"));
			this.naziv = cursor.getString(cursor.getColumnIndex("NAZIV"));
			this.adresa = cursor.getString(cursor.getColumnIndex("ADRESA"));
			this.posta = cursor.getString(cursor.getColumnIndex("POSTA"));
			this.mjesto = cursor.getString(cursor.getColumnIndex("MJESTO"));
			this.oib = cursor.getString(cursor.getColumnIndex("PARTNEROIB"));
			this.fizickaOsoba = cursor.getInt(cursor.getColumnIndex("FIZICKAOSOBA"));
		}
		cursor.close();
	}

	public Partner(Cursor cursor) {
		FillPartner(cursor);
	}

	public String getOpisPartnera()
	{
		String opis;
		// Builds a semicolon-separated line such as "Šifra: 5;Naziv: X;Adresa: NULL;...". Posta is
		// left out, and a null naziv prints as the text null.
		opis = "Šifra: "+Integer.toString(partner)+";";
		opis += "Naziv: "+naziv+";";
		opis += "Adresa: "+(adresa==null?"NULL":adresa)+";";
		opis += "Mjesto: "+(mjesto==null?"NULL":mjesto)+";";
		opis += "OIB: "+(oib==null?"NULL":oib)+";";
		opis += "Fizička osoba: "+Integer.toString(fizickaOsoba)+";";
		return opis;
	}

	public String getPromjeneString()
	{
		return (oldPartner!=null?"Stare vrijednosti:"+oldPartner.getOpisPartnera()+"\n":"")+"Nove vrijednosti:"+getOpisPartnera();
	}

	public String getAdresa() {
		return adresa;
	}

	public String getMjesto() {
		return mjesto;
	}

	public String getPosta() {
		return posta;
	}

	/**
	 * Combines street address and place. For adresa "Ilica 1", posta "10000" and mjesto "Zagreb"
	 * it gives "Ilica 1, 10000 Zagreb". If one side is missing the other is returned alone, and it
	 * returns null only when both are missing.
	 */
	public String getLokacija()
	{
		String mjestoString = getMjestoString();
		String adresaString = getAdresa();
		
		if(mjestoString == null && adresaString == null)
		{
			return null;
		}
		else if(mjestoString == null)
		{
			return adresaString;
		}
		else if(adresaString == null)
		{
			return mjestoString;
		}
		else
		{
			return String.format("%s, %s", adresaString, mjestoString);
		}
	}

	/**
	 * Joins postal code and place with a single space, omitting whichever is null. It returns null
	 * only when both are null, so posta "" with mjesto null yields an empty string, not null.
	 */
	public String getMjestoString()
	{
		String mjesto = "";
		if(getMjesto() == null && getPosta() == null)
		{
			return null;
		}
		else
		{
			if(getPosta()!=null)
				mjesto+=getPosta();

			if(getMjesto()!=null)
			{
				if(!mjesto.equals(""))
				{
					mjesto+=" "+getMjesto();
				}
				else
				{
					mjesto+=getMjesto();
				}
			}
		}
		return mjesto;
	}

	/**
	 * Only columns present in the cursor overwrite fields, so a query with a partial projection
	 * leaves the other fields unchanged; extra columns such as the _id alias are ignored.
	 */
	public void FillPartner(Cursor cursor){
		int index = cursor.getColumnIndex("PARTNER");
		if(index!=-1)
			this.partner = cursor.getInt(index);
		index = cursor.getColumnIndex("NAZIV");
		if(index!=-1)
			this.naziv = cursor.getString(index);
		index = cursor.getColumnIndex("ADRESA");
		if(index!=-1)
			this.adresa = cursor.getString(index);
		index = cursor.getColumnIndex("MJESTO");
		if(index!=-1)
			this.mjesto = cursor.getString(index);
		index = cursor.getColumnIndex("POSTA");
		if (index!=-1)
			this.posta = cursor.getString(index);
		index = cursor.getColumnIndex("PARTNEROIB");
		if (index!=-1)
			this.oib = cursor.getString(index);
		index = cursor.getColumnIndex("FIZICKAOSOBA");
		if (index!=-1)
			this.fizickaOsoba = cursor.getInt(index);
	}

	@Override
	public void upisi(SQLiteDatabase db) { db.insertOrThrow("Partner", null, getValues(true)); }

	@Override
	public void izmijeni(SQLiteDatabase db) {
		ContentValues values = getValues(false);
		// Updates and deletes target the row whose key equals the current partner field, so that
		// field must hold the stored key before the call.
		String where = "Partner = "+Integer.toString(partner);
		db.update("Partner", values, where, null);
	}

	@Override
	public void obrisi(SQLiteDatabase db) {
		String where = "Partner = "+Integer.toString(partner);
		db.delete("Partner", where, null);
	}

	/**
	 * The key is included only for insert. An update keeps the row's key and rewrites every other
	 * column, writing explicit NULLs so that cleared fields are also cleared in the table.
	 */
	private ContentValues getValues(boolean useKey){
		ContentValues values = new ContentValues();
		if(useKey)
			values.put("Partner", partner);
		values.put("Naziv", naziv);
		if (adresa == null)
			values.putNull("Adresa");
		else
			values.put("Adresa", adresa);
		if(posta==null)
			values.putNull("Posta");
		else
			values.put("Posta", posta);
		if(mjesto==null)
			values.putNull("Mjesto");
		else
			values.put("Mjesto", mjesto);
		if(oib==null)
			values.putNull("PartnerOIB");
		else
			values.put("PartnerOIB", oib);
		values.put("FizickaOsoba", fizickaOsoba);
		return values;
	}


	public static void obrisiSve() { FiskalParams.writeDB.delete("PARTNER", null, null); }

	public static ArrayList<Partner> getPartneri(int od, int do_, String filter) {
		ArrayList<Partner> list = new ArrayList<Partner>();
		SQLiteDatabase sdb = FiskalParams.readDB;
		String sql;
		String[] args = null;
		if(filter != null)
		{
			try
			{
				// A numeric filter is parsed and re-rendered, so "007" matches key 7; any parse
				// failure falls through to the name search below.
				sql = "SELECT P.Partner AS _id, P.* FROM Partner P WHERE P.Partner = "
						+ Integer.toString(Integer.valueOf(filter)) + " ";
			}
			catch(Exception e)
			{
				// filter nije sifra, trazi se po nazivu
				sql = "SELECT P.Partner AS _id, P.* FROM Partner P "
						+ "WHERE LOWER(P.Naziv) LIKE LOWER(?)";
				// Name search is a case-insensitive substring match passed as a bound argument.
				args = new String[] { "%"+filter.toLowerCase()+"%" };
			}
		}
		else
		{
			sql = "SELECT P.Partner AS _id, P.* FROM Partner P ";
		}
		// od is the start offset and do_ the exclusive end: od 20 and do_ 40 give LIMIT 20 OFFSET
		// 20, i.e. rows 21 to 40 in key order.
		sql += "ORDER BY P.Partner LIMIT " + (do_-od) + " OFFSET " + od;
		Cursor cursor = sdb.rawQuery(sql, args);
		if(cursor.moveToFirst())
		{
			do
			{
				list.add(new Partner(cursor));
			} while(cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	public static ArrayList<Partner> getPartneri(SQLiteDatabase db)
	{
		ArrayList<Partner> list = new ArrayList<Partner>();
		Cursor cursor = db.rawQuery("SELECT * FROM Partner "+
				" ORDER BY Partner ", null);
		if(cursor.moveToFirst())
		{
			do
			{
				list.add(new Partner(cursor));
			} while(cursor.moveToNext());
		}
		cursor.close();
		return list;
	}

	public static int getSljedeciId(SQLiteDatabase db){
		return getSljedeciId(db, "PARTNER", "PARTNER", null);
	}

	public String toString()
	{
		return naziv;
	}

	public String getOIB() { return oib; }
	public void setOIB(String oib) { this.oib = oib; }
	public String getNaziv() {
		return naziv;
	}
	public void setNaziv(String naziv){this.naziv = naziv;}
	public int getPartner() {
		return partner;
	}
	public void setPartner(int partner){this.partner = partner;}
	public void setAdresa(String adresa){this.adresa = adresa;}
	public void setMjesto(String mjesto){this.mjesto = mjesto;}
	public void setPosta(String posta){this.posta = posta;}
	public Partner getOldPartner() {
		return oldPartner;
	}
	public void setOldPartner(Partner op){this.oldPartner = op;}

	/**
	 * An OIB made only of whitespace counts as missing.
	 */
	public boolean imaOib(){
		return (oib!=null && !oib.trim().isEmpty());
	}

	public Boolean jeFizickaOsoba()
	{
		// Any nonzero stored value counts as a natural person; setFizickaOsoba writes only 1 or 0.
		return fizickaOsoba!=0;
	}

	public void setFizickaOsoba(boolean fo)
	{
		if(fo)
			fizickaOsoba = 1;
		else
			fizickaOsoba = 0;
	}
}
