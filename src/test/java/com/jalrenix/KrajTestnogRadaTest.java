/*
 * Tests ending test mode through KrajTestnogRada, which ParamsActivity's pfTestniRad preference
 * starts. After confirmation the screen deletes test documents and, if ticked, articles, but keeps
 * customers. It also unregisters the business premises, turns off test mode and the
 * no-fiscalization flag, and makes the settings screen finish with a restart request. Without the
 * key state that stanjeKljuca sets, the screen refuses through its "nema-aktivacijki" dialog and
 * leaves the data alone. The helpers set that state by reflection, fill the database with a few
 * rows and confirm dialogs on the main looper.
 */
package com.jalrenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.widget.CheckBox;

import com.db.Param;
import com.db.ParamTip;
import com.db.PoslovniProstor;
import com.talvitro.R;
import com.talvitro.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KrajTestnogRadaTest {
	/** The state a valid activation key gives after login (no key is made). */
	public static void stanjeKljuca() throws Exception {
		postavi("aktKljuc", "STANJE_KLJUCA");
		postavi("validAktivacija", true);
		FiskalParams.setMaticniOIB("12345678903");
	}

	/**
	 * Writes a private static field of FiskalParams; the null target works only because each field
	 * named here is static.
	 */
	private static void postavi(String polje, Object vrijednost) throws Exception {
		Field f = FiskalParams.class.getDeclaredField(polje);
		f.setAccessible(true);
		f.set(null, vrijednost);
	}

	private static int broj(String tablica) {
		Cursor c = FiskalParams.readDB.rawQuery("SELECT COUNT(*) FROM " + tablica, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** A receipt with one item and a cash closing, an article and a customer. */
	private static void testniPodaci() {
		// One archive year, then two headers that differ only in VPDOKUM; only the 4501 header
		// gets an item row, so two headers and one item exist before deletion.
		SQLiteDatabase db = FiskalParams.writeDB;
		ContentValues cv = new ContentValues();
		cv.put("GODINA", 2025);
		db.insertOrThrow("ARHIVA", null, cv);
		for (int vp : new int[] { 4501, 8501 }) {
			cv = new ContentValues();
			cv.put("GODINA", 2025);
			cv.put("VPDOKUM", vp);
			cv.put("BROJ", 1);
			cv.put("DATUM", "2025-03-01 10:00:00");
			cv.put("PRODAO", 1);
			cv.put("PRODAOIME", "ADMIN");
			cv.put("PRODAOOIB", "12345678903");
			cv.put("NAPLATNI", "1");
			cv.put("OZNAKAPP", "PP1");
			long id = db.insertOrThrow("DZAGLAV", null, cv);
			if (vp == 4501) {
				cv = new ContentValues();
				cv.put("DZAGLAV", id);
				cv.put("STAVKA", 1);
				db.insertOrThrow("DSTAVKE", null, cv);
			}
		}
		// The article takes the first existing tax id, so its tax reference points at a real row.
		Cursor c = db.rawQuery("SELECT POREZ FROM POREZ", null);
		c.moveToFirst();
		cv = new ContentValues();
		cv.put("ARTIKL", 1);
		cv.put("NAZIV", "Kava");
		cv.put("JM", "kom");
		cv.put("POREZ", c.getInt(0));
		c.close();
		// The customer row must survive the deletion, which lets the test tell the cleared tables
		// from the kept one.
		db.insertOrThrow("ARTIKL", null, cv);
		cv = new ContentValues();
		cv.put("PARTNER", 1);
		cv.put("NAZIV", "Kupac d.o.o.");
		db.insertOrThrow("PARTNER", null, cv);
	}

	private static void klikniDa(Activity a, String tag) {
		// Idling first lets the fragment transaction and the dialog's show run, so the tag lookup
		// finds the dialog; idling after the click runs the work the button posts.
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment d = (DialogFragment) ((KrajTestnogRada) a).getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) d.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void krajTestnogRadaBriseTestnePodatke() throws Exception {
		TestApp.prijava();
		stanjeKljuca();
		testniPodaci();
		PoslovniProstor pp = FiskalParams.getPoslovniProstor();
		// Marking the premises as registered gives the deletion something to reset, checked later
		// through isPrijavljen.
		pp.setPrijavljen(true);
		pp.izmijeni(FiskalParams.writeDB);

		ParamsActivity params = Robolectric.buildActivity(ParamsActivity.class).setup().get();
		Preference p = params.findPreference("pfTestniRad");
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Intent i = shadowOf(params).getNextStartedActivity();
		KrajTestnogRada kraj = Robolectric.buildActivity(KrajTestnogRada.class, i).setup().get();
		// With the key state in place, the refusal dialog must not appear.
		assertNull(kraj.getSupportFragmentManager().findFragmentByTag("nema-aktivacijki"));
		((CheckBox) kraj.findViewById(R.id.cbObrisiArtikle)).setChecked(true);
		assertTrue(((CheckBox) kraj.findViewById(R.id.cbFiskaliziratiRacune)).isChecked());
		kraj.findViewById(R.id.btnBrisi).performClick();
		klikniDa(kraj, "brisi-dialog");

		assertEquals(Activity.RESULT_OK, shadowOf(kraj).getResultCode());
		assertTrue(kraj.isFinishing());
		assertEquals(0, broj("DZAGLAV"));
		assertEquals(0, broj("DSTAVKE"));
		assertEquals(0, broj("ARTIKL"));
		assertEquals(1, broj("PARTNER"));
		assertFalse(PoslovniProstor.getDefault(FiskalParams.readDB).isPrijavljen());
		// Both TESTNI_RAD and NE_FISKALIZIRATI_RACUNE end as "0".
		assertEquals("0", Param.getParam(FiskalParams.readDB, ParamTip.TESTNI_RAD));
		assertEquals("0", Param.getParam(FiskalParams.readDB, ParamTip.NE_FISKALIZIRATI_RACUNE));

		// postavke se zatvaraju i traže ponovno pokretanje programa
		shadowOf(params).receiveResult(i, Activity.RESULT_OK, null);
		assertTrue(params.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(params).getResultCode());
		assertTrue(shadowOf(params).getResultIntent().getBooleanExtra("shutdown", false));
	}

	@Test
	public void bezKljucaOdbija() throws Exception {
		TestApp.prijava();
		testniPodaci();
		// stanjeKljuca is not called here, so activation is not valid and the screen opens the
		// refusal dialog at once. Confirming it only closes the screen, leaving both headers and
		// test mode on.
		KrajTestnogRada kraj = Robolectric.buildActivity(KrajTestnogRada.class).setup().get();
		klikniDa(kraj, "nema-aktivacijki");
		assertTrue(kraj.isFinishing());
		assertEquals(2, broj("DZAGLAV"));
		assertTrue(FiskalParams.isTestniRad());
	}
}
