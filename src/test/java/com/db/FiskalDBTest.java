/*
 * Tests the FiskalDB database helper under Robolectric. After TestApp.prijava, a fresh database
 * must hold starting rows and an admin user. A hand-built version 1 file must be upgraded to
 * version 24 with each article keeping its tax. A restore from a missing backup must fail without
 * touching the live file. The version 1 builder writes and closes its file before FiskalDB opens
 * it, so the helper takes the upgrade path rather than the create path.
 */
package com.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;
import com.talvitro.FiskalApp;
import com.talvitro.TestApp;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FiskalDBTest {
	/**
	 * Reads the single COUNT(*) row and closes the cursor before returning, so repeated calls in
	 * one test leave no cursor open.
	 */
	private static int broj(SQLiteDatabase db, String tablica) {
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM " + tablica, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	@Test
	public void novaBazaImaPocetneRetkeIAdministratora() throws Exception {
		TestApp.prijava();
		// Any positive number of tax rows passes, while the premises table must hold exactly one
		// row.
		assertTrue(broj(FiskalParams.readDB, "POREZ") > 0);
		assertEquals(1, broj(FiskalParams.readDB, "POSLOVNIPROSTOR"));
		// The admin account answers to an empty password, while an unknown name and a wrong
		// password both end in UnknownUserException.
		Prodao admin = Prodao.getProdavac("admin", "");
		assertTrue(admin.isAdmin());
		assertEquals("ADMIN", FiskalParams.getProdavac().getIme());
		assertThrows(UnknownUserException.class, () -> Prodao.getProdavac("nepoznat", ""));
		assertThrows(UnknownUserException.class, () -> Prodao.getProdavac("admin", "kriva"));
	}

	/** A version 1 database, as the first release left it: POREZ without AKTIVAN, DZAGLAV and DSTAVKE without later columns. */
	private static void bazaVerzije1(File f) {
		// The databases directory may not exist yet in a fresh sandbox, and openOrCreateDatabase
		// cannot create a file there without it.
		f.getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(f, null);
		db.execSQL("CREATE TABLE ARHIVA (GODINA INTEGER NOT NULL PRIMARY KEY)");
		db.execSQL("CREATE TABLE POREZ (POREZ INTEGER NOT NULL PRIMARY KEY, TIPPOREZA CHAR(1) NOT NULL, STOPA1 DOUBLE PRECISION, STOPA3 DOUBLE PRECISION, OPIS VARCHAR(80))");
		db.execSQL("CREATE TABLE ARTIKL (ARTIKL INTEGER NOT NULL PRIMARY KEY, NAZIV VARCHAR(200) NOT NULL, JM CHAR(3) NOT NULL, MPCIJENA DOUBLE PRECISION, "
				+ "POREZ INTEGER NOT NULL CHECK (Porez <> 0), POVNAK DOUBLE PRECISION, FOREIGN KEY (Porez) REFERENCES POREZ ON UPDATE CASCADE)");
		db.execSQL("CREATE TABLE DZAGLAV (DZAGLAV INTEGER PRIMARY KEY AUTOINCREMENT, GODINA INTEGER, VPDOKUM INTEGER, BROJ INTEGER, DATUM DATE, BROJ1 INTEGER, BROJ2 INTEGER, "
				+ "PRODAO INTEGER, PRODAOIME VARCHAR(30), PRODAOOIB CHAR(11), BROJPARAGONA VARCHAR(100), NACINPLACANJA CHAR(1), ZKI CHAR(32), JIR CHAR(36), VRIJEMEOBRADE DATE, "
				+ "MPIZNOS DOUBLE PRECISION, PARTNER INTEGER, NAZIV VARCHAR(40), ADRESA VARCHAR(35), POSTA VARCHAR(5), MJESTO VARCHAR(30), PARTNEROIB VARCHAR(11), OBRAZACR CHAR(1), ISPISAN CHAR(1))");
		db.execSQL("CREATE TABLE DSTAVKE (DZAGLAV INTEGER, STAVKA INTEGER, ARTIKL INTEGER, NAZIV VARCHAR(200), JM CHAR(3), MPCIJENA DOUBLE PRECISION, POVNAK DOUBLE PRECISION, "
				+ "POREZ INTEGER, TIPPOREZA CHAR(1), STOPA1 DOUBLE PRECISION, STOPA3 DOUBLE PRECISION, OPIS VARCHAR(80), IZLAZ DOUBLE PRECISION, MPIZNOSPP DOUBLE PRECISION, "
				+ "IZNPOVNAK DOUBLE PRECISION, RABAT DOUBLE PRECISION, IMPRABAT DOUBLE PRECISION, MPIZNOS DOUBLE PRECISION, IPOREZ DOUBLE PRECISION, IZNOSBP DOUBLE PRECISION, "
				+ "IPOREZ1 DOUBLE PRECISION, IPOREZ3 DOUBLE PRECISION, PRIMARY KEY (DZaglav, Stavka))");
		// Tax ids are the array index plus one, so the article below with tax 5 points at
		// opisi[4], "PDV 25%", which the upgrade test expects to survive.
		String[] opisi = { "PDV 0%", "PDV 10%", "PDV 22%", "PDV 23%", "PDV 25%", "PDV 25%, PPOT 3%", "Oslobođeno poreza", "Povratna naknada" };
		for (int i = 0; i < opisi.length; i++)
			db.execSQL("INSERT INTO POREZ VALUES (?, 'P', 0, 0, ?)", new Object[] { i + 1, opisi[i] });
		db.execSQL("INSERT INTO ARTIKL VALUES (1, 'Kava', 'kom', 10.0, 5, 0)");
		// Stamping version 1 and closing the file makes the helper treat it as an old database to
		// upgrade, not an empty one to create.
		db.setVersion(1);
		db.close();
	}

	@Test
	public void nadogradnjaOdPrveVerzijeZadrzavaPorezeArtikala() throws Exception {
		// Uses the same path FiskalDB opens by name, so the helper finds the version 1 file
		// already in place.
		File f = FiskalApp.getContext().getDatabasePath(FiskalDB.DB_NAME);
		bazaVerzije1(f);
		SQLiteDatabase db = new FiskalDB(FiskalApp.getContext()).getWritableDatabase();
		// getWritableDatabase runs the upgrade, and the stored version must then read 24.
		assertEquals(24, db.getVersion());
		// The join proves that article 1 still references the tax row described "PDV 25%" after
		// the upgrade.
		Cursor c = db.rawQuery("SELECT P.OPIS FROM ARTIKL A JOIN POREZ P ON P.POREZ = A.POREZ WHERE A.ARTIKL = 1", null);
		assertTrue(c.moveToFirst());
		assertEquals("PDV 25%", c.getString(0));
		c.close();
		db.close();
	}

	@Test
	public void povratIzNepostojeceKopijeNeBriseBazu() throws Exception {
		TestApp.prijava();
		FiskalDB baza = new FiskalDB(FiskalApp.getContext());
		// Records the live file's length before the attempt; an equal length afterwards shows the
		// failed restore neither deleted nor truncated the database.
		long duljina = new File(baza.getDBPath()).length();
		assertThrows(IOException.class, () -> baza.restore(new File(FiskalParams.backupDir, "nema.db")));
		assertEquals(duljina, new File(baza.getDBPath()).length());
	}
}
