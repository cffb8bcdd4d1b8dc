/*
 * Base for table classes that write themselves through upisi, izmijeni and obrisi, plus shared
 * helpers. getSljedeciId derives the next free id from a MAX query. CursorEx reads columns by name
 * and returns null for a missing column. ContentValuesEx builds insert and update values, turning
 * Java null into an explicit SQL NULL and dates into text through FiskalParams.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;

import java.text.ParseException;

import org.joda.time.DateTime;

public abstract class DBTablica 
{
	/**
	 * Handle held for callers through getDB and setDB. The abstract write methods below take their
	 * database as a parameter instead.
	 */
	protected SQLiteDatabase db = null;

	//Vraca sljedeci nepostojeci ID, tj. traži maksimalni postojeći i pribraja 1
	public static int getSljedeciId(SQLiteDatabase db, String tabName, String idColName, String where)
	{
		// The where text is appended verbatim after WHERE, so it must be a complete SQL condition.
		String query = "SELECT MAX(" + idColName + ") AS MAX_VR FROM " + tabName +
					   " ";
		if (where != null)
			query += "WHERE " + where;
		Cursor cur = db.rawQuery(query, null);
		int result = 1;
		// With highest id 41 this returns 42. The initial 1 is kept only if the cursor has no row.
		if (cur.moveToFirst())
			result = 1 + cur.getInt(cur.getColumnIndex("MAX_VR"));
		cur.close();
		return result;	
	}

	public static class CursorEx
	{
		private Cursor cur = null;

		public CursorEx(Cursor cursor)
		{
			cur = cursor;
		}

		public Integer getInt(String colName)
		{
			return getInt(colName, false);
		}

		/**
		 * Without nullable, a SQL NULL is not mapped to null but read through cur.getInt. In that
		 * case only a missing column yields null.
		 */
		public Integer getInt(String colName, boolean nullable)
		{
			int ix = cur.getColumnIndex(colName);
			if (ix != -1)
			{
				if (nullable && cur.isNull(ix))
					return null;
				else
					return cur.getInt(ix);
			}
			else
				return null;
		}

		/**
		 * Unlike getInt, this reader and the ones after it return null both for a missing column
		 * and for a SQL NULL value.
		 */
		public String getString(String colName)
		{
			int ix = cur.getColumnIndex(colName);
			if ((ix == -1) || (cur.isNull(ix)))
				return null;
			return cur.getString(ix);
		}

		public Double getDouble(String colName)
		{
			int ix = cur.getColumnIndex(colName);
			if ((ix == -1) || (cur.isNull(ix)))
				return null;
			else
				return cur.getDouble(ix);
		}

		public DateTime getDate(String colName) throws ParseException
		{
			int ix = cur.getColumnIndex(colName);
			if ((ix == -1) || (cur.isNull(ix)))
				return null;
			else
				return FiskalParams.parseSQLiteDate(cur.getString(ix));
		}

		public DateTime getDateTime(String colName) throws ParseException
		{
			int ix = cur.getColumnIndex(colName);
			if ((ix == -1) || (cur.isNull(ix)))
				return null;
			else
				return FiskalParams.parseSQLiteDateTime(cur.getString(ix));
		}

		public DateTime getDateTimeOld(String colName) throws ParseException
		{
			int ix = cur.getColumnIndex(colName);
			if ((ix == -1) || (cur.isNull(ix)))
				return null;
			else
				return FiskalParams.parseSQLiteDateTimeOld(cur.getString(ix));
		}

		public byte[] getBytes(String colName)
		{
			int ix = cur.getColumnIndex(colName);
			if ((ix == -1) || (cur.isNull(ix)))
				return null;
			else
				return cur.getBlob(ix);
		}

	}
	
	public static class ContentValuesEx
	{
		private ContentValues values;

		public ContentValuesEx()
		{
			values = new ContentValues();
		}

		public ContentValues getValues()
		{
			return values;
		}

		/**
		 * Java null becomes an explicit putNull, so the column is set to NULL rather than left out
		 * of the statement.
		 */
		public void put(String colName, Integer value)
		{
			if (value == null)
			{
				values.putNull(colName);
				return;
			}
			values.put(colName, value);
		}

		public void put(String colName, String value)
		{
			if (value == null)
			{
				values.putNull(colName);
				return;
			}
			values.put(colName, value);
		}

		public void put(String colName, Double value)
		{
			if (value == null)
			{
				values.putNull(colName);
				return;
			}
			values.put(colName, value);
		}

		/**
		 * Plain DateTime values are stored in the date format. The overload below uses the
		 * date-time format when isDateTime is true.
		 */
		public void put(String colName, DateTime value)
		{
			if (value == null)
			{
				values.putNull(colName);
				return;
			}
			values.put(colName, FiskalParams.formatSQLiteDate(value));
		}

		public void put(String colName, DateTime value, boolean isDateTime)
		{
			if (!isDateTime)
			{
				put(colName, value);
				return;
			}
			if (value == null)
			{
				values.putNull(colName);
				return;
			}
			values.put(colName, FiskalParams.formatSQLiteDateTime(value));
		}

		public void put(String colName, byte[] value)
		{
			if (value == null)
			{
				values.putNull(colName);
				return;
			}
			values.put(colName, value);
		}

		public void putNull(String colName)
		{
			values.putNull(colName);
		}
		
	}
	
	public SQLiteDatabase getDB()
	{
		return db;
	}
	
	public void setDB(SQLiteDatabase db)
	{
		this.db = db;
	}
	
	public abstract void upisi(SQLiteDatabase db) throws Exception;
		
	public abstract void izmijeni(SQLiteDatabase db) throws Exception;
	
	public abstract void obrisi(SQLiteDatabase db) throws Exception;
}
