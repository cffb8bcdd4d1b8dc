/*
 * Maps one row of the Porez tax-rate table to an object and back. It loads a row by key or from a
 * cursor, and writes it through upisi and izmijeni after validate has checked the fields. Deletion
 * is soft: obrisi refuses a rate used by articles or the configured default, and otherwise only
 * clears the active flag, so the static list queries filter on Aktivan = 1. An optional old
 * snapshot lets getPromjeneString show old and new values.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;

import java.io.Serializable;
import java.util.ArrayList;

public class PoreznaStopa extends DBTablica implements Serializable {

	private static final long serialVersionUID = 1281689489518393051L;
	/**
	 * Table key; it is nullable so validate can detect a missing key, and on update it is filled
	 * from the next free id.
	 */
	private Integer porez = null;
	private VrstaPoreza tipPoreza = null;
	private Double stopa1 = null;
	private Double stopa3 = null;
	private String opis = null;
	private boolean aktivan = true;
	private PoreznaStopa oldPS = null;

	public PoreznaStopa(){}

	public PoreznaStopa(Cursor c) { Fill(c); }

	public PoreznaStopa(SQLiteDatabase db, int sifra)
	{
		// When no row matches, the object keeps its field defaults, with porez null and aktivan
		// true.
		Cursor c = db.rawQuery("SELECT * FROM Porez WHERE Porez = "+sifra, null);
		if(c.moveToFirst())
			Fill(c);
		c.close();
	}

	public PoreznaStopa(Integer porez, VrstaPoreza vp, Double s1, Double s3, String opis)
	{
		this.porez = porez;
		tipPoreza = vp;
		stopa1 = s1;
		stopa3 = s3;
		this.opis = opis;
	}

	public Integer getPorez() { return porez; }
	public void setPorez(Integer porez) { this.porez = porez; }
	public VrstaPoreza getTipPoreza() { return tipPoreza; }
	public void setTipPoreza(VrstaPoreza vp) { tipPoreza = vp; }
	public void setTipPoreza(String code) { tipPoreza = VrstaPoreza.getPoOznaci(code); }
	public Double getStopa1() { return stopa1; }
	public void setStopa1(Double s1) { stopa1 = s1; }
	public Double getStopa3() { return stopa3; }
	public void setStopa3(Double s3) { stopa3 = s3; }
	public String getOpis() { return opis; }
	public void setOpis(String opis) { this.opis = opis; }
	public boolean isAktivan() { return aktivan; }
	public void setAktivan(boolean aktivan) { this.aktivan = aktivan; }

	public PoreznaStopa getOldPS() { return oldPS; }
	public void setOldPS(PoreznaStopa ps) { oldPS = ps; }

	public ContentValues getValues()
	{
		ContentValuesEx cv = new ContentValuesEx();
		cv.put("POREZ", porez);
		// Dereferences tipPoreza, so the type must be set; upisi and izmijeni ensure this by
		// calling validate first.
		cv.put("TIPPOREZA", tipPoreza.getOznaka());
		cv.put("STOPA1", stopa1);
		cv.put("STOPA3", stopa3);
		cv.put("OPIS", opis);
		// The flag is stored as 1 or 0; Fill reads any nonzero value back as active.
		cv.put("AKTIVAN", Integer.valueOf(aktivan ? 1 : 0));

		return cv.getValues();
	} // getValues

	@Override
	public void upisi(SQLiteDatabase db) throws Exception
	{
		validate(true);
		db.insertOrThrow("POREZ", null, getValues());
	} // upisi

	@Override
	public void izmijeni(SQLiteDatabase db) throws Exception
	{
		// validate(false) may assign porez from getSljedeciId, and that must happen before the
		// WHERE clause below is built from it.
		validate(false);
		db.update("POREZ", getValues(), "Porez = "+Integer.toString(porez), null);
	} // izmijeni

	// ne brisemo stope, nego samo postavimo da su neaktivne
	@Override
	public void obrisi(SQLiteDatabase db) throws Exception
	{
		// Both checks run before any change is made; the usage count reads FiskalParams.readDB
		// regardless of the db passed in.
		int uArtiklima = brojStopaUArtiklima();
		if(uArtiklima >= 1) throw new Exception("Porezna stopa se koristi u "+Integer.toString(uArtiklima)+" artikala i ne može se obrisati.");
		if(isDefault()) throw new Exception("Porezna stopa koju želite obrisati je defaultna.");

		// The in-memory flag is cleared too, so the object matches the row after the update.
		aktivan = false;
		db.execSQL("UPDATE POREZ SET Aktivan = 0 WHERE Porez = "+Integer.toString(porez));
	}

	public int brojStopaUArtiklima()
	{
		int ret = 0;
		Cursor c = FiskalParams.readDB.rawQuery("SELECT COUNT(*) FROM Artikl WHERE Porez = "+
				Integer.toString(porez), null);
		if(c.moveToFirst())
			ret = c.getInt(0);
		c.close();
		return ret;
	}

	public boolean isDefault() { return porez == FiskalParams.getDefaultPorStopa(); }

	public void validate(boolean insert) throws Exception
	{
		// On insert a key is mandatory; on update a missing key is replaced by the next id instead
		// of failing.
		if(insert)
		{
			if(porez == null) throw new Exception("Šifra poreza mora biti zadana.");
		}
		else if(porez == null) porez = PoreznaStopa.getSljedeciId();

		if(tipPoreza == null) throw new Exception("Tip poreza mora biti zadan.");

		// Only the POREZNA_STOPA type requires the VAT rate, while the second rate and a non-blank
		// description are required for every type.
		if((tipPoreza == VrstaPoreza.POREZNA_STOPA) && (stopa1 == null))
			throw new Exception("Stopa PDV-a mora biti zadana.");

		if(stopa3 == null)			throw new Exception("Porez na potrošnju mora biti zadan.");
		if((opis == null) || opis.trim().equals("")) throw new Exception("Opis mora biti zadan.");
	} // validate

	private void Fill(Cursor c)
	{
		CursorEx cex = new CursorEx(c);
		porez = cex.getInt("POREZ");
		tipPoreza = VrstaPoreza.getPoOznaci(cex.getString("TIPPOREZA"));
		stopa1 = cex.getDouble("STOPA1");
		stopa3 = cex.getDouble("STOPA3");
		opis = cex.getString("OPIS");
		aktivan = cex.getInt("AKTIVAN") != 0;
	} // Fill

	public String getOpisString()
	{
		// Produces text like "Šifra:3;Opis:X;Vrsta: ...;PDV:...;PPOT:...;", with both rates
		// formatted by FiskalParams.formatPorezPosto.
		String opis = "Šifra:"+Integer.toString(porez)+";";
		opis += "Opis:"+this.opis+";";
		opis += "Vrsta: "+tipPoreza.toString()+";";
		opis += "PDV:"+FiskalParams.formatPorezPosto(stopa1)+";";
		opis += "PPOT:"+FiskalParams.formatPorezPosto(stopa3)+";";
		return opis;
	}

	public String getPromjeneString()
	{
		return (oldPS!=null?"Stare vrijednosti:"+oldPS.getOpisString()+"\n":"")+"Nove vrijednosti:"+getOpisString();
	}

	public static ArrayList<PoreznaStopa> getAktivneStope(SQLiteDatabase db)
	{
		ArrayList<PoreznaStopa> list = new ArrayList<PoreznaStopa>();
		Cursor c = db.rawQuery("SELECT * FROM Porez WHERE Aktivan = 1 ORDER BY Porez", null);
		if(c.moveToFirst())
		{
			do { list.add(new PoreznaStopa(c)); } while(c.moveToNext());
		}
		c.close();
		return list;
	} // getAktivneStope

	public static ArrayList<PoreznaStopa> getStope(int od, int do_, String filter) {
		ArrayList<PoreznaStopa> list = new ArrayList<PoreznaStopa>();
		SQLiteDatabase sdb = FiskalParams.readDB;
		String sql = "SELECT * FROM Porez WHERE Aktivan = 1 ";
		if(filter != null)
		{
			try
			{
				sql += " AND Porez = "+Integer.toString(Integer.valueOf(filter))+" ";
			}
			catch(Exception e)
			{
				// filter nije broj, vracaju se sve aktivne stope
			}
		}
		// Paging works as in the partner list: od 0 and do_ 10 give LIMIT 10 OFFSET 0.
		sql += "ORDER BY Porez LIMIT "+(do_-od)+" OFFSET " + od;
		Cursor cursor = sdb.rawQuery(sql, null);
		if(cursor.moveToFirst())
			do { list.add(new PoreznaStopa(cursor)); } while(cursor.moveToNext());
		cursor.close();
		return list;
	} // getStope

	public static ArrayList<PoreznaStopa> getStopeBezNaknada(SQLiteDatabase db)
	{
		ArrayList<PoreznaStopa> list = new ArrayList<PoreznaStopa>();
		// Returns active rates except those whose TipPoreza code is 'N', in key order.
		Cursor c = db.rawQuery("SELECT * FROM Porez WHERE Aktivan = 1 AND TipPoreza <> 'N' ORDER BY Porez", null);
		if(c.moveToFirst())
			do { list.add(new PoreznaStopa(c)); } while(c.moveToNext());
		c.close();
		return list;
	} // getStopeBezNaknada

	public static int getIdNijeObveznikStope()
	{
		// Returns -1 when no active rate has type code 'V'. If several match, the first row the
		// query returns wins, since there is no ORDER BY.
		int ret = -1;
		Cursor c = FiskalParams.readDB.rawQuery("SELECT Porez FROM Porez WHERE Aktivan = 1 AND "+
				"TipPoreza = 'V'", null);
		if(c.moveToFirst()) ret = c.getInt(0);
		c.close();
		return ret;
	}

	/**
	 * Both delegate to the inherited helper for column Porez of table POREZ; the first always uses
	 * FiskalParams.writeDB, the second uses the database given.
	 */
	public static int getSljedeciId() { return getSljedeciId(FiskalParams.writeDB, "POREZ", "Porez", null); }
	public static int getSljedeciIdDB(SQLiteDatabase db) { return getSljedeciId(db, "POREZ", "Porez", null); }

	public String toString() { return opis; }
} // class PoreznaStopa
