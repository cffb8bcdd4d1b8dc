package com.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;
import com.talvitro.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class FiskalDBTest {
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
		assertTrue(broj(FiskalParams.readDB, "POREZ") > 0);
		assertEquals(1, broj(FiskalParams.readDB, "POSLOVNIPROSTOR"));
		Prodao admin = Prodao.getProdavac("admin", "");
		assertTrue(admin.isAdmin());
		assertEquals("ADMIN", FiskalParams.getProdavac().getIme());
		assertThrows(UnknownUserException.class, () -> Prodao.getProdavac("nepoznat", ""));
		assertThrows(UnknownUserException.class, () -> Prodao.getProdavac("admin", "kriva"));
	}
}
