/*
 * Records user actions as rows of the PROMJENE table and reads them back. An object built from a
 * kind, user and description is written with upisi, which keeps the returned row id. An object
 * built from a Cursor is filled from that cursor's current row. getValues supplies the columns for
 * both insert and update. getPromjene runs a filtered, paged query and turns each row into an
 * object. Kinds are stored as VrstaPromjene constant names.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;

import com.jalrenix.FiskalParams;

import java.text.ParseException;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Klasa u koju se upisuju sve promjene koje izvrši korisnik
 */
public class Promjene extends DBTablica {
    /**
     * Row id; stays null until upisi or fill sets it, and izmijeni needs it to be set.
     */
    private Integer promjena = null;
    private String korisnik = null;
    private VrstaPromjene vrsta = null;
    /**
     * Only fill sets this, so it is null for objects made with the three-argument constructor or
     * when the stored date cannot be parsed.
     */
    private DateTime datum = null;
    private String opis = null;

    public Promjene(Cursor c) {
        fill(c);
    }

    public Promjene(VrstaPromjene vrsta, String korisnik, String opis) {
        this.vrsta = vrsta;
        this.korisnik = korisnik;
        this.opis = opis;
    }

    @Override
    public void upisi(SQLiteDatabase db) throws Exception {
        // insertOrThrow returns the new row id as a long; the cast to int keeps it for later
        // izmijeni calls.
        promjena = (int) db.insertOrThrow("PROMJENE", null, getValues());
    }

    public void upisiBezExc() {
        try {
            // Writes through the shared FiskalParams.writeDB handle; any exception is caught here,
            // so the caller never receives one.
            upisi(FiskalParams.writeDB);
        } catch (Exception ex) {

        }
    }

    @Override
    public void izmijeni(SQLiteDatabase db) throws Exception {
        // Unboxing promjena throws NullPointerException if the object was never inserted or read.
        // The update writes the same columns as an insert, so the timestamp is renewed too.
        db.update("PROMJENE", getValues(), "Promjene = " + Integer.toString(promjena), null);
    }

    @Override
    public void obrisi(SQLiteDatabase db) throws Exception {

    }

    private ContentValues getValues() {
        ContentValuesEx cv = new ContentValuesEx();
        cv.put("VRSTAPROMJENE", vrsta.name());
        // The timestamp is always the current time, not the datum field, so every insert and every
        // update stamps the moment of writing.
        cv.put("DATUMPROMJENE", new DateTime(), true);
        cv.put("KORISNIK", korisnik);
        cv.put("OPIS", opis);
        return cv.getValues();
    }

    private void fill(Cursor c) {
        CursorEx cx = new CursorEx(c);
        promjena = cx.getInt("PROMJENE");
        korisnik = cx.getString("KORISNIK");
        try {
            datum = cx.getDateTime("DATUMPROMJENE");
        } catch (ParseException pex) { datum = null; }
        // valueOf throws IllegalArgumentException if the stored name matches no VrstaPromjene
        // constant.
        vrsta = VrstaPromjene.valueOf(cx.getString("VRSTAPROMJENE"));
        opis = cx.getString("OPIS");
    }

    public static ArrayList<Promjene> getPromjene(SQLiteDatabase db, int pocetak, int vraci, String korisnik, VrstaPromjene vrstaPromjene) {
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("PROMJENE");
        // Filters are joined with AND. For example, korisnik "Ana" and NOVI_ARTIKL give
        // lower(KORISNIK) LIKE '%ana%' AND VRSTAPROMJENE = 'NOVI_ARTIKL', a case-insensitive
        // substring match on the user. With both null there is no WHERE clause.
        if (korisnik != null) {
            qb.appendWhere("lower(KORISNIK) LIKE ");
            qb.appendWhereEscapeString("%" + korisnik.toLowerCase() + "%");
            if (vrstaPromjene  != null) {
                qb.appendWhere(" AND ");
            }
        }
        if (vrstaPromjene  != null) {
            qb.appendWhere("VRSTAPROMJENE = '" + vrstaPromjene.name() + "'");
        }

        ArrayList<Promjene> promjene = new ArrayList<Promjene>();
        // The limit is "offset, count", so vraci is an exclusive end index. For example, pocetak
        // 20 and vraci 40 give "20, 20", which is the 21st to 40th newest rows.
        Cursor c = qb.query(db, null, null, null, null, null, "DATUMPROMJENE DESC", Integer.toString(pocetak) + ", " + Integer.toString(vraci - pocetak));
        if (c.moveToFirst()) {
            do {
                promjene.add(new Promjene(c));
            } while (c.moveToNext());
        }
        c.close();

        return promjene;
    }

    public Integer getPromjena() {
        return promjena;
    }

    public void setPromjena(Integer promjena) {
        this.promjena = promjena;
    }

    public VrstaPromjene getVrsta() {
        return vrsta;
    }

    public void setVrsta(VrstaPromjene vrsta) {
        this.vrsta = vrsta;
    }

    public String getOpis() {
        return opis;
    }

    public void setOpis(String opis) {
        this.opis = opis;
    }

    public DateTime getDatum() {
        return datum;
    }

    public String getKorisnik() {
        return korisnik;
    }

    public void setKorisnik(String korisnik) {
        this.korisnik = korisnik;
    }
}
