/*
 * Models a sales item row from ARTIKL joined with its tax rate from POREZ, with loading,
 * validation and insert, update and delete against SQLite. Rows built from a cursor keep a second
 * copy in oldArtikl, so izmijeni can update by the original code and validate can tell whether the
 * code was changed. Static queries read through FiskalParams.readDB, while obrisiSve and the
 * currency conversion write through FiskalParams.writeDB. Both upisi and izmijeni run validate
 * before writing.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;

import java.io.Serializable;
import java.util.ArrayList;

public class Artikl extends DBTablica implements Serializable
{
	private static final long serialVersionUID = 5953945170708984627L;
	private Integer artikl;		//INTEGER
	private String naziv;
	private String jm;			//Jedinična mjera
	private Double mpc;			//Maloprodajna cijena
	private PoreznaStopa poreznaStopa;
	private Double povNak;		//Povratna naknada
	/**
	 * Snapshot of the row as loaded. It is null for items built with the default constructor,
	 * which then update by their current code.
	 */
	private Artikl oldArtikl;  //Podaci o artiklu prije izmjene

	public Artikl()
	{
		artikl = null;
		naziv = null;
		jm = null;
		mpc = null;
		poreznaStopa = null;
		// The refund defaults to 0.00 rather than null, while the other fields start unset and
		// must be filled before validate passes.
		povNak = 0.00;
		oldArtikl = null;
	}

	public Artikl(Cursor cur)
	{
		this.fill(cur);
		// Filling a second instance from the same cursor row gives an independent snapshot, so
		// later setter changes on this object do not alter oldArtikl.
		oldArtikl = new Artikl();
		oldArtikl.fill(cur);
	}

	private void fill(Cursor cur)
	{
		CursorEx cex = new CursorEx(cur);
		artikl = cex.getInt("ARTIKL");
		naziv = cex.getString("NAZIV");
		jm = cex.getString("JM");
		mpc = cex.getDouble("MPCIJENA");
		povNak = cex.getDouble("POVNAK");
		// The tax rate is built from the same joined row, so callers must select the POREZ columns
		// alongside the ARTIKL ones.
		poreznaStopa = new PoreznaStopa(cur);
	}

	public Integer getArtikl() {
		return artikl;
	}

	public void setArtikl(Integer artikl) {
		this.artikl = artikl;
	}

	public String getNaziv() {
		return naziv;
	}

	public void setNaziv(String naziv) {
		this.naziv = naziv;
	}

	public String getJM() {
		return jm;
	}

	public void setJM(String jM) {
		jm = jM;
	}

	public Double getMPC() {
		return mpc;
	}

	public void setMPC(Double mPC) {
		mpc = mPC;
	}

	public PoreznaStopa getPoreznaStopa() {
		return poreznaStopa;
	}

	public void setPoreznaStopa(PoreznaStopa poreznaStopa) {
		this.poreznaStopa = poreznaStopa;
	}

	public Double getPovNak() {
		return povNak;
	}

	public void setPovNak(Double povNak) {
		this.povNak = povNak;
	}

	private ContentValues getValues(boolean uzmiIdArtikla)
	{
		ContentValuesEx cv = new ContentValuesEx();
		// Update passes true as well, so an edited code is written into the ARTIKL column while
		// the WHERE clause still matches the old one.
		if (uzmiIdArtikla)
			cv.put("ARTIKL", this.artikl);
		cv.put("NAZIV", this.naziv);
		cv.put("MPCIJENA", this.mpc);
		// A null refund or tax rate leaves that column out of the statement instead of writing
		// NULL, unlike the other fields, which ContentValuesEx writes as NULL.
		if (this.povNak != null)
			cv.put("POVNAK", this.povNak);
		cv.put("JM", this.jm);
		if (this.poreznaStopa != null)
			cv.put("POREZ", this.poreznaStopa.getPorez());

		return cv.getValues();
	}

	@Override
	public void upisi(SQLiteDatabase db) throws Exception
	{
		validate(true);
		db.insertOrThrow("ARTIKL", null, getValues(true));		
	}

	@Override
	public void izmijeni(SQLiteDatabase db) throws Exception
	{
		validate(false);
        ContentValues values = getValues(true);
		// Matches the row by the code captured at load time: an item loaded as 5 and renumbered to
		// 9 rewrites the row with Artikl = 5 so that it holds Artikl = 9.
		db.update("ARTIKL", values, "Artikl = " +
		Integer.toString(oldArtikl == null ? artikl : oldArtikl.getArtikl()), null);
	}

	@Override
	public void obrisi(SQLiteDatabase db)
	{
		db.delete("ARTIKL", "Artikl = " + Integer.toString(artikl), null);
	}

	public static void obrisiSve()
	{
		FiskalParams.writeDB.delete("ARTIKL", null, null);
	}

	public static ArrayList<Artikl> getArtikli(int start, int kolicina, String filtrString)
	{
		ArrayList<Artikl> result = new ArrayList<Artikl>();
		SQLiteDatabase db = FiskalParams.readDB;
		String[] args = null;

		String query = "SELECT A.*, P.* FROM Artikl A " +
					   "JOIN Porez P ON A.Porez = P.Porez ";
		if (filtrString != null)
		{
			// A filter that parses as an integer matches the code exactly, so "12" gives WHERE
			// A.Artikl = 12. Otherwise NumberFormatException lands in the catch and the text is
			// matched case-insensitively as a substring, so "mlij" becomes LIKE '%mlij%' as a
			// bound argument.
			try
			{
				query += "WHERE A.Artikl = " +
						Integer.toString(Integer.valueOf(filtrString)) + " ";
			}
			catch (Exception e)
			{
				query += "WHERE LOWER(A.Naziv) LIKE LOWER(?)";
				args = new String[] {"%" + filtrString.toLowerCase() + "%"};
			}
		}
		query += "ORDER BY Artikl ";

		// kolicina acts as an end row index, not a count: start 20 and kolicina 40 give LIMIT 20
		// OFFSET 20.
		query += "LIMIT " + (kolicina - start) + " OFFSET " + start;

		Cursor cur = db.rawQuery(query, args);

		if (cur.moveToFirst())
		{
			do
			{
				Artikl a = new Artikl(cur);
				result.add(a);
			} while (cur.moveToNext());
		}
		cur.close();
		return result;		
	}

	public static ArrayList<Artikl> getArtikli(SQLiteDatabase db)
	{
		ArrayList<Artikl> result = new ArrayList<Artikl>();

		String query = "SELECT A.*, P.* FROM Artikl A " +
					   "JOIN Porez P ON A.Porez = P.Porez ";

		query += "ORDER BY Artikl ";

		Cursor cur = db.rawQuery(query, null);
		if (cur.moveToFirst())
		{
			do
			{
				Artikl a = new Artikl(cur);
				result.add(a);
			} while (cur.moveToNext());
		}
		cur.close();
		return result;		
	}

	public static int getSljedeciId(SQLiteDatabase db)
	{
		// Returns one more than the highest existing code, so 41 gives 42.
		return DBTablica.getSljedeciId(db, "ARTIKL", "ARTIKL", null);
	}

	@Override
	public String toString()
	{
		return naziv;
	}

	@Override
	public boolean equals(Object object)
	{
		if (object == null)
			return false;
		Artikl a = (Artikl)object;
		if (!this.jm.equals(a.jm))
			return false;
		if (!this.mpc.equals(a.mpc))
			return false;
		if (!this.naziv.equals(a.naziv))
			return false;
		// Tax rates are compared by their porez id only, and they also match when both are null.
		if (this.poreznaStopa != null && a.poreznaStopa != null)
		{
			if (!(this.poreznaStopa.getPorez().equals(a.poreznaStopa.getPorez())))
				return false;
		}
		else if (!(this.poreznaStopa == null && a.poreznaStopa == null))
			return false;
		if (!this.povNak.equals(a.povNak))
			return false;
		return true;
	}

    public static boolean postojiArtikl(int artikl)
    {
        SQLiteDatabase db = FiskalParams.readDB;
        Cursor cur = db.rawQuery("SELECT COUNT(*) FROM Artikl WHERE Artikl = " + Integer.toString(artikl), null);
        boolean res = false;
        if (cur.moveToFirst() && (cur.getInt(0) > 0))
            res = true;
        cur.close();
        return res;
    }

	public static int getIdPoNazivu(String naziv)
	{
		// Returns -1 when no item has this exact name. If several items share the name, ORDER BY
		// makes the lowest code win.
		int result =-1;
		SQLiteDatabase db = FiskalParams.readDB;
		Cursor cur = db.rawQuery("SELECT Artikl FROM Artikl WHERE Naziv = ? " +
			"ORDER BY Artikl", new String[] {naziv});
		if (cur.moveToFirst())
			result = cur.getInt(0);
		cur.close();
		return result;
	}

	public void validate(boolean provjeriPostojanje) throws Exception
	{
		if (artikl == null)
			throw new Exception("Morate zadati šifru artikla!");

			// On insert the code must be new. On update it is checked only when it differs from
			// the loaded code: renumbering 5 to 9 fails if 9 exists, while keeping 5 skips the
			// query.
			if (provjeriPostojanje || (oldArtikl != null &&
										   oldArtikl.getArtikl().intValue() != artikl.intValue()))
				if (postojiArtikl(artikl))
					throw new Exception("Šifra artikla već postoji!");

		if (naziv == null || naziv.trim().equals(""))
			throw new Exception("Morate zadati naziv artikla!");
		if (jm == null || jm.trim().equals(""))
			throw new Exception("Morate zadati jediničnu mjeru!");
		if (poreznaStopa == null)
			throw new Exception("Morate zadati poreznu stopu!");
		if (mpc == null)
			throw new Exception("Morate zadati maloprodajnu cijenu!");
	}

	public String getPromjeneString()
	{
		String result = "";
		if (oldArtikl != null)
		{
			result += "Stare vrijednosti: " + oldArtikl.getOpisString();
		}

		result += "Nove vrijednosti: ";
		result += getOpisString();
		return result;
	}

	public String getOpisString()
	{
		// Requires a tax rate to be set, because getPorez is called on it. Both prices go through
		// FiskalParams.formatCijena.
		String result = "Šifra=" + this.getArtikl();
		result += ";Naziv=" + naziv;
		result += ";JM=" + jm;
		result += ";Porez=" + poreznaStopa.getPorez();
		result += ";MPC=" + FiskalParams.formatCijena(this.getMPC());
		result += ";PovNak=" + FiskalParams.formatCijena(this.povNak);
		result += ".";
		return result;
	}

	public void setOldArtikl(Artikl oldArt)
	{
		oldArtikl = oldArt;
	}

	public static Artikl getPrviSPoreznomStopom(PoreznaStopa ps)
	{
		SQLiteDatabase db = FiskalParams.readDB;
		// Returns only the lowest-coded item with the given rate, or null when no item uses it.
		Cursor cur = db.rawQuery("SELECT A.*, P.* FROM Artikl A " +
			"JOIN Porez P ON P.Porez = A.Porez " +
			"WHERE A.Porez = " + Integer.toString(ps.getPorez()) + " " +
			"ORDER BY Artikl LIMIT 1 ", null);
		Artikl result = null;
		if (cur.moveToFirst())
			result = new Artikl(cur);
		cur.close();
		return result;
	}

	public void PreracunajMPCizKNuEUR()
	{
		// Converts the retail price of every item returned by getArtikli(readDB) with
		// FiskalParams.PreracunajKNuEUR. It works on those loaded items, not on this instance.
		ArrayList<Artikl> ars = getArtikli(FiskalParams.readDB);
		for (Artikl a : ars)
		{
			// Making each item its own old copy keeps the update keyed to its current code, and it
			// skips the duplicate-code check in validate.
			a.setOldArtikl(a);
			a.setMPC(FiskalParams.PreracunajKNuEUR(a.getMPC()));
			try
			{
				a.izmijeni(FiskalParams.writeDB);
			}
			catch (Exception e)
			{
				// A failed item is only logged and the loop continues, so the remaining items are
				// still converted.
				e.printStackTrace();
			}
		}
	}

}
