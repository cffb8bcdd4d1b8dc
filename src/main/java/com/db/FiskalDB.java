/*
 * Defines the SQLite schema of the cash register database through Android's SQLiteOpenHelper,
 * moves older files to that schema, and copies the database file for backup and restore. onCreate
 * runs the CREATE constants to build the newest tables. It then seeds tax rates, a placeholder
 * business premises, an admin seller and one parameter. onUpgrade instead walks numbered steps so
 * that an older file reaches the same tables and data. The helper calls only one of the two for a
 * given open, inside a transaction, so an exception that escapes either one rolls back and leaves
 * the stored version unchanged. The static foreign key helpers act on whatever connection is
 * passed in, and backup and restore copy the raw file at getDBPath.
 */
package com.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;

import com.talvitro.FiskalApp;
import com.util.ZipUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;

import org.joda.time.DateTime;

/**
 * The CREATE constants describe the newest schema, and onCreate runs them directly, while
 * onUpgrade must bring an older file to the same tables. A schema change therefore needs a changed
 * constant, a new guarded step and a raised DB_VERSION together.
 */
public class FiskalDB extends SQLiteOpenHelper {

// AD

    private static final String ARHIVA_CREATE = "CREATE TABLE " + "ARHIVA" +
            " (GODINA INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_GODINA_ARHIVA CHECK (Godina <> 0 ) ,"+
            " CONSTRAINT PK_ARHIVA PRIMARY KEY (Godina));";


    /**
     * Articles with a retail price and a tax rate. When foreign keys are enforced, Porez must name
     * a POREZ row, and renumbering a POREZ id cascades to it.
     */
    private static final String ARTIKL_CREATE = "CREATE TABLE " + "ARTIKL ( "+
            "ARTIKL INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_ARTIKL_ARTIKL CHECK (Artikl <> 0 ) ,"+
            "NAZIV VARCHAR (200) DEFAULT '' NOT NULL CONSTRAINT C_NAZIV_ARTIKL CHECK (Naziv <> ''),"+
            "JM  CHAR (3) DEFAULT '' NOT NULL CONSTRAINT C_JM_ARTIKL CHECK (JM <> ''),"+
            "MPCIJENA  DOUBLE PRECISION DEFAULT 0,"+
            "POREZ INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_POREZ_ARTIKL CHECK (Porez <> 0 ) ,"+
            "POVNAK  DOUBLE PRECISION DEFAULT 0,"+
            "CONSTRAINT PK_ARTIKL PRIMARY KEY (Artikl),"+
            "CONSTRAINT SK_POREZ1_ARTIKL FOREIGN KEY (Porez) REFERENCES POREZ ON UPDATE CASCADE);";

    /**
     * Document headers, with a key assigned by AUTOINCREMENT. Godina must exist in ARHIVA once
     * foreign keys are on. Seller name and OIB and the partner name and address columns sit beside
     * the numeric PRODAO and PARTNER ids.
     */
    private static final String DZAGLAV_CREATE = "CREATE TABLE " + "DZAGLAV ( "+
            "DZAGLAV INTEGER PRIMARY KEY " + "AUTOINCREMENT" +" DEFAULT 0 NOT NULL CONSTRAINT C_DZAGLAV_DZAGLAV CHECK (DZaglav <> 0 ) ,"+
            "GODINA INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_GODINA_DZAGLAV CHECK (Godina <> 0 ) ,"+
            "VPDOKUM INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_VPDOKUM_DZAGLAV CHECK (VpDokum <> 0 ) ,"+
            "BROJ INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_BROJ_DZAGLAV CHECK (Broj <> 0 ) ,"+
            "DATUM DATE DEFAULT '01.01.0100' NOT NULL CONSTRAINT C_DATUM_DZAGLAV CHECK (Datum > '01.01.0100') ,"+
            "BROJ1 INTEGER ,"+
            "BROJ2 INTEGER ,"+
            "PRODAO INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_PRODAO_DZAGLAV CHECK (Prodao <> 0 ) ,"+
            "PRODAOIME VARCHAR (30) DEFAULT '' NOT NULL CONSTRAINT C_PRODAOIME_DZAGLAV CHECK (ProdaoIme <> ''),"+
            "PRODAOOIB  CHAR (11) DEFAULT '' NOT NULL CONSTRAINT C_PRODAOOIB_DZAGLAV CHECK (ProdaoOIB <> ''),"+
            "BROJPARAGONA VARCHAR (100) DEFAULT '',"+
            "NACINPLACANJA  CHAR (1) DEFAULT '',"+
            "ZKI  CHAR (32),"+
            "JIR  CHAR (36),"+
            "VRIJEMEOBRADE DATE ," +
            "MPIZNOS  DOUBLE PRECISION DEFAULT 0,"+
            "PARTNER INTEGER ,"+
            "NAZIV VARCHAR (40)," + // naziv pravne osobe ili ime fizičke osobe
            "ADRESA VARCHAR (35)," + // adresa sjedišta pravne osobe ili adresa prebivališta/boravišta fizičke osobe koja obavlja samostalnu djelatnost
            "POSTA VARCHAR (5)," + // poštanski broj sjedišta pravne osobe ili prebivališta/boravišta fizičke osobe
            "MJESTO VARCHAR (30)," + // mjesto sjedišta pravne osobe ili prebivališta/boravišta fizičke osobe
            "PARTNEROIB VARCHAR (11)," +
            "OBRAZACR CHAR (1),"+
            "ISPISAN CHAR (1),"+
            "NAPLATNI VARCHAR (20) NOT NULL CONSTRAINT C_NAPLATNI_DZAGLAV CHECK (Naplatni <> '')," +
            " OZNAKAPP VARCHAR (20) NOT NULL CONSTRAINT C_OZNAKAPP_DZAGLAV CHECK (OznakaPP <> '')," +
            " IZNOSNAPOJNICE DOUBLE PRECISION DEFAULT 0," +
            "FISKNAPOJNICE INTEGER," + // 0 nije fiskalizirana, 1 je fiskalizirana
            "CONSTRAINT SK_ARHIVA1_DZAGLAV FOREIGN KEY (Godina) REFERENCES ARHIVA ON UPDATE CASCADE);";

    /**
     * Non-unique index for lookups by year, document type and number; nothing in DZAGLAV_CREATE
     * makes this triple unique.
     */
    private static final String DZAGLAV_INDEX_1 = "CREATE INDEX DZAGLAV1 ON DZAGLAV(Godina, Vpdokum, Broj);";

    /**
     * Document lines keyed by header and line number. Besides the article id, each line stores its
     * own name, unit, price and tax rate fields and the amounts derived from them, including the
     * four rabat totals that step 18 introduced.
     */
    private static final String DSTAVKE_CREATE = "CREATE TABLE " + "DSTAVKE (" +
            "DZAGLAV INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_DZAGLAV_DSTAVKE CHECK (DZaglav <> 0 ) ,"+
            "STAVKA INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_STAVKA_DSTAVKE CHECK (Stavka <> 0 ) ,"+
            "ARTIKL INTEGER CONSTRAINT C_ARTIKL_DSTAVKE CHECK (Artikl <> 0 )," +
            "NAZIV VARCHAR (200) DEFAULT ''," +
            "JM  CHAR (3) DEFAULT ''," +
            "MPCIJENA  DOUBLE PRECISION DEFAULT 0," +
            "POVNAK  DOUBLE PRECISION DEFAULT 0," +
            "POREZ INTEGER DEFAULT 0," +
            "TIPPOREZA  CHAR (1) DEFAULT ''," +
            "STOPA1  DOUBLE PRECISION DEFAULT 0," +
            "STOPA3  DOUBLE PRECISION DEFAULT 0," +
            "OPIS VARCHAR (80) DEFAULT ''," +
            "IZLAZ  DOUBLE PRECISION DEFAULT 0," +
            "MPIZNOSPP  DOUBLE PRECISION DEFAULT 0," +
            "IZNPOVNAK  DOUBLE PRECISION DEFAULT 0," +
            "RABAT  DOUBLE PRECISION DEFAULT 0," +
            "IMPRABAT  DOUBLE PRECISION DEFAULT 0," +
            "MPIZNOS  DOUBLE PRECISION DEFAULT 0," +
            "IPOREZ  DOUBLE PRECISION DEFAULT 0," +
            " IZNOSBP  DOUBLE PRECISION DEFAULT 0," +
            "IPOREZ1  DOUBLE PRECISION DEFAULT 0," +
            "IPOREZ3  DOUBLE PRECISION DEFAULT 0," +
            "IZNOSBPRABAT DOUBLE PRECISION DEFAULT 0," +
            "IPOREZRABAT DOUBLE PRECISION DEFAULT 0," +
            "IPOREZ1RABAT DOUBLE PRECISION DEFAULT 0," +
            "IPOREZ3RABAT DOUBLE PRECISION DEFAULT 0," +
            "CONSTRAINT PK_DSTAVKE PRIMARY KEY (DZaglav,Stavka)," +
            "CONSTRAINT SK_DZAGLAV1_DSTAVKE FOREIGN KEY (DZaglav) REFERENCES DZAGLAV ON UPDATE CASCADE);";

    /**
     * Fiscalization message log with send, receive and processing times, an error code and an
     * error text. Request and response are zipped blobs since step 6, and DZAGLAV here is a plain
     * column with no foreign key.
     */
    private static final String FISKAL_CREATE = "CREATE TABLE " + "FISKAL ( " +
           "FISKAL INTEGER PRIMARY KEY " + "AUTOINCREMENT" + "," +
           "ID  CHAR (36) DEFAULT '' NOT NULL CONSTRAINT C_UUID_FISKAL CHECK (ID <> '')," +
           "TIPPORUKE  CHAR (1) DEFAULT '' NOT NULL CONSTRAINT C_TIPPORUKE_FISKAL CHECK (TipPoruke <> '')," +
           "PRODUKCIJSKA  CHAR (1) DEFAULT '' NOT NULL CONSTRAINT C_PRODUKCIJSKA_FISKAL CHECK (Produkcijska <> '')," +
           "VRIJEMESLANJA DATE NOT NULL ," +
           "VRIJEMEPRIMANJA DATE NOT NULL, " +
           "VRIJEMEOBRADE DATE, " +
           "PORUKA BLOB," +
           "ODGOVOR BLOB," +
           "GRESKA  CHAR (4),"+
           "GRESKAPORUKA TEXT,"+
           "DZAGLAV INTEGER);";

// ORG

    private static final String PARAM_CREATE = "CREATE TABLE " + "PARAM ( " +
            "VARIJABLA VARCHAR(50) DEFAULT '' NOT NULL CONSTRAINT C_VARIJABLA_PARAM CHECK (Varijabla <> '')," +
            "VRIJEDNOST TEXT," +
            "CONSTRAINT PK_PARAM PRIMARY KEY (Varijabla));";

    /**
     * FIZICKAOSOBA defaults to 0 here, and steps 23 and 24 add it to files created before it
     * existed.
     */
    private static final String PARTNER_CREATE = "CREATE TABLE " + "PARTNER ( " +
            "PARTNER INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_PARTNER_PARTNER CHECK (Partner <> 0 )," +
            "NAZIV VARCHAR (40) DEFAULT '' NOT NULL CONSTRAINT C_NAZIV_PARTNER CHECK (Naziv <> '')," +
            "ADRESA VARCHAR (35)," +
            "POSTA VARCHAR (5)," +
            "MJESTO VARCHAR (30) DEFAULT ''," +
            "PARTNEROIB VARCHAR (11) DEFAULT ''," +
            "FIZICKAOSOBA INTEGER DEFAULT 0," +
            "CONSTRAINT PK_PARTNER PRIMARY KEY (Partner));";

    /**
     * Tax rates: TipPoreza is a one-character type, and Stopa1 and Stopa3 hold two rates. For
     * example, the 'PDV 13%, PPOT 3%' row written in dodajPorezneStope stores 13.0 and 3.0.
     */
    private static final String POREZ_CREATE = "CREATE TABLE " + "POREZ ( " +
            "POREZ INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_POREZ_POREZ CHECK (Porez <> 0 ) ," +
            "TIPPOREZA  CHAR (1) DEFAULT '' NOT NULL CONSTRAINT C_TIPPOREZA_POREZ CHECK (TipPoreza <> '')," +
            "STOPA1  DOUBLE PRECISION DEFAULT 0,"+
            "STOPA3  DOUBLE PRECISION DEFAULT 0,"+
            "OPIS VARCHAR (80)," +
            "AKTIVAN INTEGER DEFAULT 1, " +
            "CONSTRAINT PK_POREZ PRIMARY KEY (Porez));";

    /**
     * Business premises. OZNAKA is NOT NULL but has no CHECK, so an empty label is accepted. Step
     * 12 copies old rows into this layout by position.
     */
    private static final String PP_CREATE = "CREATE TABLE " + "POSLOVNIPROSTOR ( " +
            "POSLOVNIPROSTOR INTEGER PRIMARY KEY " + "AUTOINCREMENT" + ", " +
            "OZNAKA VARCHAR (20) DEFAULT '' NOT NULL," +
            "ULICA VARCHAR (100)," +
            "KBR VARCHAR (4)," +
            "KBRDOD VARCHAR (4)," +
            "BROJPOSTE VARCHAR (12)," +
            "NASELJE VARCHAR (35)," +
            "OPCINA VARCHAR (35)," +
            "OSTALITIP VARCHAR (100)," +
            "RADNOVRIJEME VARCHAR (1000)," +
            "POCETAKPRIMJENE DATE," +
            "ZATVOREN  CHAR (1) NOT NULL DEFAULT '', " +
            "SPECNAMJENA VARCHAR (1000), " +
            "PRIJAVLJEN INTEGER DEFAULT 0)";

    /**
     * Sellers. LOZINKA is the only column besides the key ones that allows NULL.
     */
    private static final String PRODAO_CREATE = "CREATE TABLE " + "PRODAO ( " +
            "PRODAO INTEGER DEFAULT 0 NOT NULL CONSTRAINT C_PRODAO_PRODAO CHECK (Prodao <> 0 ) ,"+
            "PRODAOIME VARCHAR (30) DEFAULT '' NOT NULL CONSTRAINT C_PRODAOIME_PRODAO CHECK (ProdaoIme <> '')," +
            "LOZINKA VARCHAR (15)," +
            "PRODAOOIB  CHAR (11) DEFAULT '' NOT NULL CONSTRAINT C_PRODAOOIB_PRODAO CHECK (ProdaoOIB <> '')," +
            "PRAVA  CHAR (1) DEFAULT '' NOT NULL CONSTRAINT C_PRAVA_PRODAO CHECK (Prava <> '')," +
            "CONSTRAINT PK_PRODAO PRIMARY KEY (Prodao));";

    /**
     * Change log with an autoincrement key. Step 9 drops and recreates this table.
     */
    private static final String PROMJENE_CREATE = "CREATE TABLE " + "PROMJENE ( "+
            "PROMJENE INTEGER PRIMARY KEY " + "AUTOINCREMENT" + ", " +
            "KORISNIK VARCHAR(30), "+
            "VRSTAPROMJENE VARCHAR (30) DEFAULT '' NOT NULL CONSTRAINT C_VRSTAPROMJENE_PROMJENE CHECK (VrstaPromjene <> '')," +
            "DATUMPROMJENE DATE DEFAULT '01.01.0100' NOT NULL CONSTRAINT C_DATUMPROMJENE_PROMJENE CHECK (DatumPromjene > '01.01.0100' ) ,"+
            "OPIS TEXT);";

    private static final String PROMJENE_INDEX_1 = "CREATE INDEX PROMJENE1 ON PROMJENE(VrstaPromjene, DatumPromjene);";

    /**
     * getDBPath resolves this same name, so backup and restore touch the file the helper opens.
     */
    public static final String DB_NAME = "KontoKasa";
    /**
     * Raising this makes the helper call onUpgrade with the stored version as oldVersion. Each new
     * step needs a guard of oldVersion below the new value.
     */
    private static final int DB_VERSION = 24;

    public FiskalDB(Context kontekst) {
        super(kontekst, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AD
        db.execSQL(ARHIVA_CREATE);
        // Referenced tables are created ahead of the tables that point at them: ARHIVA and POREZ
        // before ARTIKL and DZAGLAV, and DZAGLAV before DSTAVKE.
        db.execSQL(POREZ_CREATE);
        db.execSQL(ARTIKL_CREATE);
        db.execSQL(DZAGLAV_CREATE);
        db.execSQL(DZAGLAV_INDEX_1);
        db.execSQL(DSTAVKE_CREATE);
        db.execSQL(FISKAL_CREATE);
        // ORG
        db.execSQL(PARAM_CREATE);
        db.execSQL(PARTNER_CREATE);
        db.execSQL(PRODAO_CREATE);
        db.execSQL(PROMJENE_CREATE);
        db.execSQL(PROMJENE_INDEX_1);
        db.execSQL(PP_CREATE);
        // A failure while writing tax rates is swallowed, so the rates written before it stay and
        // creation goes on. dodajPP below has no such guard, and an exception from it aborts
        // onCreate.
        try {
            dodajPorezneStope(db);
        } catch (Exception e) {
        }
        dodajPP(db);
        // Seller creation failures are ignored in the same way as the tax rate failures above.
        try {
            dodajProdavaca(db);
        } catch (Exception e) {
        }
        // A fresh database stores '1' for this parameter, while step 15 of onUpgrade stores '0' in
        // upgraded files. PARAM's primary key forbids a second row with the same name.
        db.execSQL("INSERT INTO PARAM VALUES('" + ParamTip.NE_FISKALIZIRATI_RACUNE.toString() + "', '1')");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and run in ascending order, each one whenever the stored version is
        // below its number. A file at version 20 runs steps 21 to 24, and one at version 1 runs
        // them all. Later steps may rely on tables and columns that earlier steps built in the
        // same call.
        if(oldVersion < 2)
        {
            // AD
            db.execSQL(FISKAL_CREATE);
            // ORG
            db.execSQL(PARAM_CREATE);
            db.execSQL(PARTNER_CREATE);
            db.execSQL(PRODAO_CREATE);
            db.execSQL(PROMJENE_CREATE);
            db.execSQL(PROMJENE_INDEX_1);
        }

        if(oldVersion < 3)
        {
            // Writes ids 1 to 10 through dodajPorezneStope. A failure keeps the rates written
            // before it, and the upgrade continues.
            try {
                dodajPorezneStope(db);
            } catch (Exception e) {
            }
        }

        if(oldVersion < 4)
        {
            db.execSQL(PP_CREATE);
            dodajPP(db);
        }

        // DZAGLAV is rebuilt here because Naplatni and OznakaPP are NOT NULL without a default,
        // which SQLite's ADD COLUMN does not accept.
        if(oldVersion < 5)
        {
            db.execSQL("ALTER TABLE DZAGLAV RENAME TO OldTable");
            db.execSQL(DZAGLAV_CREATE); // sa dodanim PP (Naplatni, OznakaPP)
            // The copy is positional. The old columns fill the leading columns of the new table,
            // the literals '1' and 'KontoPP' fill Naplatni and OznakaPP, and 0 and NULL the tip
            // columns that step 22 adds to older tables, so column order in DZAGLAV_CREATE matters
            // here.
            db.execSQL("INSERT INTO DZAGLAV SELECT *, '1', 'KontoPP', 0, NULL FROM OldTable");
            db.execSQL("DROP TABLE OldTable");
        }

        if(oldVersion < 6)
        {   // Poruka i Odgovor svakog postojećeg zapisa u FISKAL se zipaju u blob
            // A row whose text is NULL, or whose zipping throws, ends with NULL in that column,
            // because the byte array stays null and putNull is written.
            Cursor c = db.rawQuery("SELECT * FROM FISKAL", null);
            if(c.moveToFirst()) do {
                int index;
                byte[] poruka = null, odgovor = null;

                index = c.getColumnIndex("PORUKA");
                if(!c.isNull(index)) {
                    try {
                        poruka = ZipUtil.zipString(c.getString(index));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                index = c.getColumnIndex("ODGOVOR");
                if(!c.isNull(index)) {
                    try {
                        odgovor = ZipUtil.zipString(c.getString(index));
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

                ContentValues cv = new ContentValues();
                if (poruka == null) {
                    cv.putNull("PORUKA");
                }
                else
                    cv.put("PORUKA", poruka);
                if (odgovor == null) {
                    cv.putNull("ODGOVOR");
                }
                else
                    cv.put("ODGOVOR", odgovor);
                // Both columns are written back in one update, keyed by the row's FISKAL id.
                db.update("FISKAL", cv, "FISKAL = " + Integer.toString(c.getInt(c.getColumnIndex("FISKAL"))), null);
            } while(c.moveToNext());
            c.close();
        }

        if(oldVersion < 7)
        {
            // Exceptions from upisi are ignored here and in steps 13, 14, 16 and 23, so a rate
            // that cannot be written does not stop the upgrade.
            PoreznaStopa ps = new PoreznaStopa(8, VrstaPoreza.POREZNA_STOPA,
                    5.0, 0.0, "PDV 5%");
            try {
                ps.upisi(db);
            } catch (Exception e) {
            }
        }

        if(oldVersion < 8)
        {
            // The copy is positional, so FISKAL_CREATE must have the same number and order of
            // columns as the table in the file at this version.
            db.execSQL("ALTER TABLE FISKAL RENAME TO OldFiskal");
            db.execSQL(FISKAL_CREATE);
            db.execSQL("INSERT INTO FISKAL SELECT * FROM OldFiskal");
            db.execSQL("DROP TABLE OldFiskal");
        }

        if(oldVersion < 9)
        {
            // Dropping the table discards every earlier change log row before the new layout is
            // created.
            db.execSQL("DROP TABLE Promjene");
            db.execSQL(PROMJENE_CREATE);
            db.execSQL(PROMJENE_INDEX_1);
        }

        if(oldVersion < 10) // prazne povratne naknade postaju 0
        {
            db.execSQL("UPDATE ARTIKL SET POVNAK = 0.0 WHERE POVNAK IS NULL");
        }

        // Foreign keys are off during the upgrade (enableFK runs after it), so ARTIKL.Porez gets
        // no ON UPDATE CASCADE and is renumbered here beside each POREZ update.
        if(oldVersion < 11)
        {   // pomak id-eva poreza 2..8 za jedan gore, a 9 postaje 2
            // The loop runs from 8 downward so that each id moves into a slot already vacated: 8
            // goes to 9 before 7 goes to 8. An upward loop would carry a row from 2 through every
            // later pass up to 9, and would meet the primary key of the next row.
            for(int i = 8; i >= 2; i--) {
                db.execSQL("UPDATE POREZ SET POREZ = POREZ + 1 WHERE POREZ = " + i);
                db.execSQL("UPDATE ARTIKL SET POREZ = POREZ + 1 WHERE POREZ = ?", new Object[] { i });
            }
            // The loop has emptied id 2, and this pair moves whatever now holds id 9 into it, in
            // POREZ and ARTIKL alike.
            db.execSQL("UPDATE POREZ SET POREZ = 2 WHERE POREZ = 9");
            db.execSQL("UPDATE ARTIKL SET POREZ = 2 WHERE POREZ = 9");
        }

        // Step 4 created the table from PP_CREATE, which already holds PRIJAVLJEN.
        if(oldVersion < 12 && oldVersion >= 4)
        {     // default vrijednost za Prijavljen je 0 (false)
            db.execSQL("ALTER TABLE POSLOVNIPROSTOR RENAME TO OldPP");
            db.execSQL(PP_CREATE);
            // SELECT *, 0 supplies the old columns in order and 0 for PRIJAVLJEN, the last column
            // of PP_CREATE.
            db.execSQL("INSERT INTO POSLOVNIPROSTOR SELECT *, 0 FROM OldPP");
            db.execSQL("DROP TABLE OldPP");
        }

        if(oldVersion < 13)
        {   // porez 1 se briše, ostali se pomiču kako bi se na id 3 upisao PDV 10%, PPOT 3%
            // ARTIKL is shifted by the same amount after every POREZ change, so each article keeps
            // pointing at the same rate row.
            db.execSQL("DELETE FROM POREZ WHERE POREZ = 1");
            db.execSQL("UPDATE POREZ SET POREZ = POREZ - 1");
            db.execSQL("UPDATE ARTIKL SET POREZ = POREZ - 1");
            // Going from 8 down to 3 moves each id into a slot already vacated, ending with id 3
            // empty for the rate written below.
            for(int i = 8; i >= 3; i--) {
                db.execSQL("UPDATE POREZ SET POREZ = POREZ + 1 WHERE POREZ = " + i);
                db.execSQL("UPDATE ARTIKL SET POREZ = POREZ + 1 WHERE POREZ = ?", new Object[] { i });
            }
            PoreznaStopa ps = new PoreznaStopa(3, VrstaPoreza.POREZNA_STOPA, 10.0, 3.0, "PDV 10%, PPOT 3%");
            try {
                ps.upisi(db);
            } catch (Exception e) {
            }
        }

        if(oldVersion < 14)
        {
            PoreznaStopa ps = new PoreznaStopa(9, VrstaPoreza.NIJE_OBVEZNIK, 0.0, 0.0, "Nije obveznik");
            try {
                ps.upisi(db);
            } catch (Exception e) {
            }
        }

        if(oldVersion < 15)
        {
            db.execSQL("INSERT INTO PARAM VALUES('" + ParamTip.NE_FISKALIZIRATI_RACUNE.toString() + "', '0')");
        }

        if(oldVersion < 16)
        {
            PoreznaStopa ps = new PoreznaStopa(10, VrstaPoreza.POREZNA_STOPA, 13.0, 0.0, "PDV 13%");
            try {
                ps.upisi(db);
            } catch (Exception e) {
            }

            ps = new PoreznaStopa(11, VrstaPoreza.POREZNA_STOPA, 13.0, 3.0, "PDV 13%, PPOT 3%");
            try {
                ps.upisi(db);
            } catch (Exception e) {
            }
        }

        if(oldVersion < 17)
        {
            // SQLite accepts this ADD COLUMN because the column has a default.
            db.execSQL("ALTER TABLE POREZ ADD COLUMN AKTIVAN INTEGER DEFAULT 1");
            db.execSQL("UPDATE POREZ SET AKTIVAN = 1");
        }

        // Tells step 19 whether step 18 ran in this call. If it did, DSTAVKE already holds the
        // four rabat columns, and adding them again would fail with a duplicate column error.
        boolean dstavkeNapravljene = false;

        if(oldVersion < 18)
        {
            db.execSQL("ALTER TABLE DSTAVKE RENAME TO DSTAVKE_OLD");
            db.execSQL(DSTAVKE_CREATE);
            // Columns are named on both sides, so this copy does not depend on column order. The
            // four new rabat totals start at 0, and step 19 recomputes the ones that matter.
            db.execSQL("INSERT INTO DSTAVKE (DZaglav, Stavka, Artikl, Naziv, JM, MPCijena, PovNak, Porez, TipPoreza, Stopa1, Stopa3, Opis, " +
                    "Izlaz, MPIznosPP, IznPovNak, Rabat,IMPRabat, MPIznos, IPorez, IznosBP, IPorez1, IPorez3, IznosBPRabat, IPorezRabat, IPorez1Rabat, IPorez3Rabat) " +
                    "SELECT DZaglav, Stavka, Artikl, Naziv, JM, MPCijena, PovNak, Porez, TipPoreza, Stopa1, Stopa3, Opis, Izlaz, MPIznosPP, IznPovNak, Rabat, " +
                    "IMPRabat, MPIznos, IPorez, IznosBP, IPorez1, IPorez3, 0, 0, 0, 0 FROM DSTAVKE_OLD ");
            db.execSQL("DROP TABLE DSTAVKE_OLD");
            dstavkeNapravljene = true;
        }

        if(oldVersion < 19)
        {
            if(!dstavkeNapravljene) {
                db.execSQL("ALTER TABLE DSTAVKE ADD COLUMN IZNOSBPRABAT DOUBLE PRECISION DEFAULT 0 ");
                db.execSQL("ALTER TABLE DSTAVKE ADD COLUMN IPOREZRABAT DOUBLE PRECISION DEFAULT 0");
                db.execSQL("ALTER TABLE DSTAVKE ADD COLUMN IPOREZ1RABAT DOUBLE PRECISION DEFAULT 0");
                db.execSQL("ALTER TABLE DSTAVKE ADD COLUMN IPOREZ3RABAT DOUBLE PRECISION DEFAULT 0");
            }

            // Only lines with a nonzero IMPRabat are recomputed, and the rest keep 0. Each line is
            // rebuilt as a DStavke from the cursor row, its amounts are recalculated by
            // izracunajIznose, and the four rabat values are written back under its (DZaglav,
            // Stavka) key.
            Cursor cursor = db.rawQuery("SELECT * FROM DSTAVKE WHERE IMPRabat <> 0", null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DStavke stavka = new DStavke(cursor);
                        stavka.izracunajIznose();

                        DBTablica.ContentValuesEx cvEx = new DBTablica.ContentValuesEx();
                        cvEx.put("IPorezRabat", stavka.getIPorezRabat());
                        cvEx.put("IznosBPRabat", stavka.getIznosBPRabat());
                        cvEx.put("IPorez1Rabat", stavka.getIznosPDVRabat());
                        cvEx.put("IPorez3Rabat", stavka.getIznosPPRabat());

                        db.update("DSTAVKE", cvEx.getValues(), "DZaglav = " + Integer.toString(stavka.getDZaglav()) +
                                    " AND Stavka = " + Integer.toString(stavka.getStavka()), null);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                // SQLite errors are rethrown unchanged and any other exception is wrapped, so
                // either one leaves onUpgrade and the helper's transaction does not commit.
                if( ex instanceof SQLiteException ) {
                    throw ((SQLiteException) ex);
                }
                throw new RuntimeException("Update nije uspio. " + ex.getMessage());
            }
        }

        if(oldVersion < 20)
        {   // prazni iznosi poreza postaju 0
            db.execSQL("UPDATE DSTAVKE SET IPorez1 = 0.0 WHERE IPorez1 IS NULL");
            db.execSQL("UPDATE DSTAVKE SET IPorez3 = 0.0 WHERE IPorez3 IS NULL");
            db.execSQL("UPDATE DSTAVKE SET IPorez1Rabat = 0.0 WHERE IPorez1Rabat IS NULL");
            db.execSQL("UPDATE DSTAVKE SET IPorez3Rabat = 0.0 WHERE IPorez3Rabat IS NULL");
        }


        /* Promjena kodiranja datuma */
        if(oldVersion < 21)
        {
            // Each date is read with the old decoding and written back with the new one by passing
            // true to put. Every row of each table is rewritten, keyed by its own id.
            Cursor cursor = db.rawQuery("SELECT * FROM DZAGLAV", null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DBTablica.CursorEx cEx = new DBTablica.CursorEx(cursor);

                        Integer dZaglav = cEx.getInt("DZAGLAV");
                        DateTime datum = cEx.getDateTimeOld("DATUM");

                        DBTablica.ContentValuesEx cvEx = new DBTablica.ContentValuesEx();
                        cvEx.put("DATUM", datum, true);

                        db.update("DZAGLAV", cvEx.getValues(), "DZaglav = " + Integer.toString(dZaglav), null);

                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                if( ex instanceof SQLiteException ) {
                    throw ((SQLiteException) ex);
                }
                throw new RuntimeException("Update nije uspio. " + ex.getMessage());
            }

            // FISKAL has three date columns, and all three are converted in the same pass and
            // update.
            cursor = db.rawQuery("SELECT * FROM FISKAL", null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DBTablica.CursorEx cEx = new DBTablica.CursorEx(cursor);

                        Integer fiskal = cEx.getInt("FISKAL");
                        DateTime vrijemeSlanja = cEx.getDateTimeOld("VRIJEMESLANJA");
                        DateTime vrijemeObrade = cEx.getDateTimeOld("VRIJEMEOBRADE");
                        DateTime vrijemePrimanja = cEx.getDateTimeOld("VRIJEMEPRIMANJA");

                        DBTablica.ContentValuesEx cvEx = new DBTablica.ContentValuesEx();
                        cvEx.put("VRIJEMESLANJA", vrijemeSlanja, true);
                        cvEx.put("VRIJEMEOBRADE", vrijemeObrade, true);
                        cvEx.put("VRIJEMEPRIMANJA", vrijemePrimanja, true);

                        db.update("FISKAL", cvEx.getValues(), "Fiskal = " + Integer.toString(fiskal), null);

                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                if( ex instanceof SQLiteException ) {
                    throw ((SQLiteException) ex);
                }
                throw new RuntimeException("Update nije uspio. " + ex.getMessage());
            }

            // PROMJENE rows are converted the same way, and errors are rethrown as in the two
            // loops above.
            cursor = db.rawQuery("SELECT * FROM PROMJENE", null);
            try {
                if (cursor.moveToFirst()) {
                    do {
                        DBTablica.CursorEx cEx = new DBTablica.CursorEx(cursor);

                        Integer promjene = cEx.getInt("PROMJENE");
                        DateTime datumPromjene = cEx.getDateTimeOld("DATUMPROMJENE");

                        DBTablica.ContentValuesEx cvEx = new DBTablica.ContentValuesEx();
                        cvEx.put("DATUMPROMJENE", datumPromjene, true);

                        db.update("PROMJENE", cvEx.getValues(), "Promjene = " + Integer.toString(promjene), null);

                    } while (cursor.moveToNext());
                }
            } catch (Exception ex) {
                if( ex instanceof SQLiteException ) {
                    throw ((SQLiteException) ex);
                }
                throw new RuntimeException("Update nije uspio. " + ex.getMessage());
            }
        }


        // Napojnice
        if(oldVersion < 22)
        {
            // The new column is NULL on every existing row. The update below sets 0 only where
            // VpDokum lies inside the RACUN range, so other document types keep NULL. Below
            // version 5, step 5 already built DZAGLAV with both columns.
            if(oldVersion >= 5) {
                db.execSQL("ALTER TABLE DZAGLAV ADD COLUMN FISKNAPOJNICE INTEGER");
                db.execSQL("ALTER TABLE DZAGLAV ADD COLUMN IZNOSNAPOJNICE DOUBLE PRECISION DEFAULT 0 ");
            }

            // 0 nije fiskalizirana, 1 je fiskalizirana napojnica
            db.execSQL("UPDATE DZAGLAV SET FISKNAPOJNICE = 0 WHERE (FISKNAPOJNICE IS NULL) AND VpDokum >= " +
                    Integer.toString(VrstaDokumenta.RACUN.getMinBroj()) +
                    " AND VpDokum <= " + Integer.toString(VrstaDokumenta.RACUN.getMaxBroj()));

            // IZNOSNAPOJNICE gets the same VpDokum range test, and rows outside the range are left
            // as they are.
            db.execSQL("UPDATE DZAGLAV SET IZNOSNAPOJNICE = 0 WHERE (IZNOSNAPOJNICE IS NULL) AND VpDokum >= " +
                    Integer.toString(VrstaDokumenta.RACUN.getMinBroj()) +
                    " AND VpDokum <= " + Integer.toString(VrstaDokumenta.RACUN.getMaxBroj()));
        }

        if(oldVersion < 23)
        {
            // Below version 2, step 2 created PARTNER from PARTNER_CREATE, which has the column.
            if(oldVersion >= 2)
                db.execSQL("ALTER TABLE PARTNER ADD COLUMN FIZICKAOSOBA INTEGER DEFAULT 0");
            // Sets every partner to 0, including rows whose column was just added.
            db.execSQL("UPDATE PARTNER SET FIZICKAOSOBA = 0");
            // Ostale prolazne stavke
            int newId = PoreznaStopa.getSljedeciIdDB(db);
            // The id comes from PoreznaStopa.getSljedeciIdDB when the step runs, unlike the fixed
            // ids of the other rates.
            PoreznaStopa ps = new PoreznaStopa(newId, VrstaPoreza.OSTALE_PROLAZNE_STAVKE, 0.0, 0.0, "Ostale prolazne stavke");
            try {
                ps.upisi(db);
            } catch (Exception e) {
            }
        }

        if(oldVersion < 24)
        {   // stupac možda već postoji
            try {
                // On a file that step 23 already extended, this ALTER fails with a duplicate
                // column error, and the catch swallows it. For example, an upgrade from version 22
                // runs both steps, and only the first ALTER succeeds.
                db.execSQL("ALTER TABLE PARTNER ADD COLUMN FIZICKAOSOBA INTEGER DEFAULT 0");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the ten rates with ids 1 to 10 in order. The first upisi that throws stops the rest,
     * and its exception goes to the caller.
     */
    private void dodajPorezneStope(SQLiteDatabase db) throws Exception {
        new PoreznaStopa(1, VrstaPoreza.POREZNA_STOPA, 5.0, 0.0, "PDV 5%").upisi(db);
        new PoreznaStopa(2, VrstaPoreza.POREZNA_STOPA, 13.0, 0.0, "PDV 13%").upisi(db);
        new PoreznaStopa(3, VrstaPoreza.POREZNA_STOPA, 13.0, 3.0, "PDV 13%, PPOT 3%").upisi(db);
        new PoreznaStopa(4, VrstaPoreza.POREZNA_STOPA, 25.0, 0.0, "PDV 25%").upisi(db);
        new PoreznaStopa(5, VrstaPoreza.POREZNA_STOPA, 25.0, 3.0, "PDV 25%, PPOT 3%").upisi(db);

        new PoreznaStopa(6, VrstaPoreza.OSLOBODJENO_POREZA, 0.0, 0.0, "Oslobođeno poreza").upisi(db);
        new PoreznaStopa(7, VrstaPoreza.NE_PODLIJEZE_OPOREZIVANJU, 0.0, 0.0, "Ne podliježe oporezivanju").upisi(db);
        new PoreznaStopa(8, VrstaPoreza.POVRATNA_NAKNADA, 0.0, 0.0, "Povratna naknada").upisi(db);
        new PoreznaStopa(9, VrstaPoreza.NIJE_OBVEZNIK, 0.0, 0.0, "Nije obveznik").upisi(db);
        new PoreznaStopa(10, VrstaPoreza.OSTALE_PROLAZNE_STAVKE, 0.0, 0.0, "Ostale prolazne stavke").upisi(db);
    }

    private void dodajPP(SQLiteDatabase db)
    {
        // Writes one open premises labelled NepoznatiPP. Nothing here catches a runtime exception
        // from upisi.
        PoslovniProstor pp = new PoslovniProstor();
        pp.setOznaka("NepoznatiPP");
        pp.setZatvoren(false);
        pp.upisi(db);
    }

    private void dodajProdavaca(SQLiteDatabase db) throws Exception
    {
        // Seller 1, flagged both admin and seller, is the only seller that onCreate writes.
        Prodao prodao = new Prodao();
        prodao.setProdao(1);
        prodao.setAdmin(true);
        prodao.setIme("ADMIN"); // bez lozinke
        prodao.setOIB("12345612345");
        prodao.setProdavac(true);
        prodao.upisi(db, false);
    }

    private void ispraviDatumeDZaglav(DZaglav dzaglav) {
        dzaglav.getDatum();
    }


    /**
     * The same file SQLiteOpenHelper opens for DB_NAME, as FiskalApp's context places it.
     * DB_NAME carries no extension.
     */
    public String getDBPath() {
        return FiskalApp.getContext().getDatabasePath(DB_NAME).getPath();
    }

    // Backup / Restore

    public void backup(File backupFile) throws IOException {
        // Copies the database file byte for byte into backupFile: src.size() bytes from position
        // 0. FileOutputStream creates or truncates backupFile, and a missing database file throws
        // before backupFile is opened.
        String inFileName = getDBPath();
        File dbFile = new File(inFileName);
        FileInputStream fis = new FileInputStream(dbFile);

        FileOutputStream fos = new FileOutputStream(backupFile);
        FileChannel src = fis.getChannel();
        FileChannel dst = fos.getChannel();
        dst.transferFrom(src, 0, src.size());
        src.close();
        dst.close();
        fis.close();
        fos.close();
    }

    public void restore(File backupFile) throws IOException {
        // Open the backup file as the input stream
        InputStream myInput = new FileInputStream(backupFile);

        // Opened only once the backup is open. It truncates the database file first, so a shorter
        // backup leaves no tail of the old contents.
        FileOutputStream myOutput = new FileOutputStream(getDBPath());

        // copy the backup into the database file
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of file, which ends the loop, and each pass writes only the bytes
        // actually read.
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }

        //Close the streams
        myOutput.flush();
        myOutput.close();
        myInput.close();
    }

    public static boolean areFKEnabled(SQLiteDatabase db) {
        Cursor c = db.rawQuery("PRAGMA foreign_keys", null); c.moveToFirst();
        boolean result = (c.getShort(0) == 1);
        c.close();
        return result;
    }

    public static void enableFK(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = ON");
    }
}
