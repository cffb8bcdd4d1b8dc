package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Parametri aplikacije.
 */
public class Param {

    /*
     * Postavi željeni parametar.
     */
    public static void setParam(SQLiteDatabase wdb, ParamTip pt, String vrijednost) {
      // null is stored as an empty string. A stored empty string is later returned as it is, not
      // replaced by the default.
      if(vrijednost == null)
        vrijednost = "";
      else
        vrijednost = vrijednost.trim();

        ContentValues cv = new ContentValues();
        cv.put("VARIJABLA", pt.toString());
        cv.put("VRIJEDNOST", vrijednost);

        // Replace overwrites an existing row only if VARIJABLA is a unique key. Otherwise another
        // row is inserted.
        wdb.replaceOrThrow("PARAM", null, cv);
    }

    /**
     * Vrati vrijednost za traženi parametar ako postoji. Ako ne postoji, vrati defaultnu vrijednost.
     * @param rdb
     * @param pt
     * @return vrijednost parametra
     */
    public static String getParam(SQLiteDatabase rdb, ParamTip pt) {
        String vrijednost = pt.getDefault();

        Cursor c = rdb.rawQuery("SELECT Vrijednost FROM Param WHERE Varijabla = '" + pt.toString() + "'", null);
            // A missing mandatory parameter is written with its default, so rdb must be writable
            // here. Otherwise the default is only returned.
            if(c.moveToFirst())
              vrijednost = c.getString(c.getColumnIndex("VRIJEDNOST"));
            else
              if(pt.isObavezan())
                setParam(rdb, pt, pt.getDefault());

        c.close();
        return vrijednost;
    }

    /**
     * Postoji li vrijednost za traženi parametar?
     * @param rdb
     * @param pt
     * @return true ako postoji.
     */
    public static boolean postojiParam(SQLiteDatabase rdb, ParamTip pt) {
        boolean postoji = false;
        Cursor c = rdb.rawQuery("SELECT COUNT(*) FROM Param WHERE Varijabla = '" + pt.toString() + "'", null);
        if(c.moveToFirst())
          postoji = c.getInt(0) > 0;

        c.close();
        return postoji;
    }

}
