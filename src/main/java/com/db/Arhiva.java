/*
 * Represents one archived year stored in the ARHIVA table. upisi inserts the year only after
 * godinaPostoji confirms it is not already there, and getArhiva loads all stored years, newest
 * first, as instances whose text form is just the year.
 */
package com.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

public class Arhiva extends DBTablica
{
	/**
	 * Stays -1 until setGodina is called, so an unset instance would be inserted with year -1.
	 */
	private int godina = -1;

	public Arhiva()
	{
	}

	@Override
	public void upisi(SQLiteDatabase db) throws Exception
	{
		// Duplicate years are rejected before the insert: with 2023 already stored, a second upisi
		// for 2023 throws instead of adding a row.
		if (godinaPostoji(db, this.godina))
			throw new Exception("Godina " + this.godina + " već postoji u bazi.");

		ContentValuesEx cv = new ContentValuesEx();
		cv.put("GODINA", this.godina);
		db.insertOrThrow("ARHIVA", null, cv.getValues());
	}

	@Override
	public void izmijeni(SQLiteDatabase db)
	{

	}

	@Override
	public void obrisi(SQLiteDatabase db)
	{

	}

	public int getGodina()
	{
		return this.godina;
	}

	public void setGodina(int godina)
	{
		this.godina = godina;
	}

	public static boolean godinaPostoji(SQLiteDatabase db, int god)
	{
		Cursor cur = db.rawQuery("SELECT COUNT(*) FROM ARHIVA WHERE Godina = " +
		Integer.toString(god), null);
		boolean res = false;
		if (cur.moveToFirst() && (cur.getInt(0) > 0))
			res = true;
		cur.close();
		return res;
	}

	public static ArrayList<Arhiva> getArhiva(SQLiteDatabase db)
	{
		ArrayList<Arhiva> result = new ArrayList<Arhiva>();
		Cursor cur = db.rawQuery("SELECT * FROM Arhiva ORDER BY Godina DESC ", null);
		if (cur.moveToFirst())
		{
			do 
			{
				Arhiva arh = new Arhiva();
				// Reads the first column of SELECT *, so this depends on the year being the
				// table's first column.
				arh.setGodina(cur.getInt(0));
				result.add(arh);
			} while (cur.moveToNext());
		}
		cur.close();
		return result;
	}

	@Override
	public String toString() 
	{
		return Integer.toString(godina);
	}

}
