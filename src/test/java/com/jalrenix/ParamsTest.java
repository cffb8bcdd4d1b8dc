/*
 * Tests ParamsActivity preferences as a user changes them. Each value passes through its
 * preference's change listener and is stored, and FiskalParams.init reads it back after the screen
 * is destroyed; a rejected value shows a toast and leaves the stored value as it was. A content
 * provider registered under the external storage documents authority serves files from
 * TestApp.CERTS. That lets the test pick a certificate, type its password and run the echo test
 * against the server from TestApp.server.
 */
package com.jalrenix;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.provider.OpenableColumns;

import com.db.Param;
import com.db.ParamTip;
import com.stubs.fiskal.FiskalServer;
import com.talvitro.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ParamsTest {
	/** The system document provider the picker hands a content URI from (host's part). */
	public static class Dokumenti extends ContentProvider {
		/**
		 * The authority in the test's content URIs; Robolectric.setupContentProvider must register
		 * the provider under it before the picker result is delivered, or the URI would not
		 * resolve.
		 */
		static final String AUTH = "com.android.externalstorage.documents";

		@Override public boolean onCreate() { return true; }
		/**
		 * Answers any query with one row whose display name is the URI's last path segment, for
		 * example "korisnik.p12".
		 */
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { OpenableColumns.DISPLAY_NAME });
			c.addRow(new Object[] { uri.getLastPathSegment() });
			return c;
		}
		/**
		 * Opens the file of that same name inside TestApp.CERTS read-only; a missing file surfaces
		 * as FileNotFoundException from ParcelFileDescriptor.open.
		 */
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(new File(TestApp.CERTS, uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
		}
		@Override public String getType(Uri uri) { return "application/x-pkcs12"; }
		/**
		 * insert, delete and update change nothing and return no URI and zero rows.
		 */
		@Override public Uri insert(Uri uri, ContentValues v) { return null; }
		@Override public int delete(Uri uri, String s, String[] a) { return 0; }
		@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** As the preference's dialog does on OK: the change listener first, then the value. */
	static void zadaj(ParamsActivity a, String kljuc, Object vrijednost) {
		Preference p = a.findPreference(kljuc);
		// A listener returning false vetoes the change, so nothing is stored, as when a dialog
		// value is rejected.
		if (!p.getOnPreferenceChangeListener().onPreferenceChange(p, vrijednost))
			return;
		// Only text and checkbox preferences are handled: the value must be a String for the first
		// and a Boolean for the second, or the cast fails.
		if (p instanceof EditTextPreference)
			((EditTextPreference) p).setText((String) vrijednost);
		else
			((CheckBoxPreference) p).setChecked((Boolean) vrijednost);
	}

	static void klik(ParamsActivity a, String kljuc) {
		Preference p = a.findPreference(kljuc);
		// Calls the preference's click listener directly rather than through a view, so the
		// preference must have one set.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	@Test
	public void postavkeSeSpremajuIKoristePoslijeZatvaranja() throws Exception {
		TestApp.prijava();
		ActivityController<ParamsActivity> ac = Robolectric.buildActivity(ParamsActivity.class).setup();
		ParamsActivity a = ac.get();
		zadaj(a, "pfEmailKopija", "kopija@test.hr");
		zadaj(a, "pfZagRac", "Obrt Test\nIlica 1");
		assertTrue(a.findPreference("pfFiskaliziratiRacune").isEnabled()); // testni rad
		zadaj(a, "pfFiskaliziratiRacune", true);
		// Once accepted, the email preference shows its stored value as its summary.
		assertEquals("kopija@test.hr", a.findPreference("pfEmailKopija").getSummary());

		// ključ krivog oblika: poruka, aktivacija ostaje neispravna
		zadaj(a, "pfAktKljuc", "abc");
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Aktivacijski ključ nije točan! "));
		assertFalse(FiskalParams.isValidAktivacija());
		// The company OIB stays empty as well.
		assertEquals("", FiskalParams.getMaticniOIB());
		// Destroying the activity before the checks shows the values were already stored and not
		// only held by the screen.
		ac.pause().stop().destroy();

		// Turning fiscalization on is stored as the inverse parameter NE_FISKALIZIRATI_RACUNE set
		// to "0".
		assertEquals("0", Param.getParam(FiskalParams.readDB, ParamTip.NE_FISKALIZIRATI_RACUNE));
		// init reloads the settings for admin from the database and returns its warnings, the
		// first of which reports the bad key.
		ArrayList<String> greske = FiskalParams.init("admin", "");
		assertEquals("Obrt Test\nIlica 1", FiskalParams.getZaglavljeRac());
		assertEquals("kopija@test.hr", FiskalParams.getEmailKopijaRacuna());
		assertTrue(FiskalParams.isFiskaliziratiRacune());
		assertFalse(FiskalParams.isValidAktivacija());
		assertTrue(greske.toString(), greske.get(0).startsWith("Neispravan aktivacijski ključ!"));
	}

	@Test
	public void odbijeneVrijednosti() throws Exception {
		TestApp.prijava();
		ParamsActivity a = Robolectric.buildActivity(ParamsActivity.class).setup().get();
		// An empty short name is rejected and "Konto DEMO" stays; the non-numeric cash amount "x1"
		// below gets the generic error toast.
		zadaj(a, "pfSkraceniNaziv", "");
		assertEquals("Morate zadati skraćeni naziv.", ShadowToast.getTextOfLatestToast());
		assertEquals("Konto DEMO", FiskalParams.getSkraceniNaziv());
		zadaj(a, "pfIznosKasa", "x1");
		assertEquals("Greška u parametru", ShadowToast.getTextOfLatestToast());

		// izvan testnog rada: fiskalizacija se ne mijenja, testni rad se ne vraća
		FiskalParams.setTestniRad(false);
		// A new screen is built after leaving test mode; in it the fiscalization switch is
		// disabled, and pfTestniRad refuses with a toast and starts no activity.
		a = Robolectric.buildActivity(ParamsActivity.class).setup().get();
		assertFalse(a.findPreference("pfFiskaliziratiRacune").isEnabled());
		klik(a, "pfTestniRad");
		assertEquals("Ne možete uključiti testni rad NAKON što ste ga isključili!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	/** Picks the certificate in the document picker. */
	private static void certifikat(ParamsActivity a) throws Exception {
		// The certificate path preference starts an ACTION_OPEN_DOCUMENT picker, and feeding back
		// a content URI stores that URI string itself as the certificate path.
		klik(a, "pfTestCertPutanja");
		Intent odabir = shadowOf(a).getNextStartedActivity();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, odabir.getAction());
		Uri uri = Uri.parse("content://" + Dokumenti.AUTH + "/document/korisnik.p12");
		shadowOf(a).receiveResult(odabir, Activity.RESULT_OK, new Intent().setData(uri));
		assertEquals(uri.toString(), FiskalParams.getCertTestPutanja());
	}

	/** Types the certificate's password; waits for the load. */
	private static void lozinka(ParamsActivity a, String lozinka, boolean ucitan) throws Exception {
		// Keeps the current scheme object. The wait compares by reference, so it ends only once a
		// new object is installed whose https scheme uses port 8449, whether or not the key
		// loaded.
		Object stara = FiskalParams.getScheme();
		zadaj(a, "pfTestCertLozinka", lozinka);
		// ucitajPKCS12 i nova SSL shema na niti
		TestApp.cekaj(() -> FiskalParams.getScheme() != stara && FiskalParams.getScheme().get("https") != null
				&& FiskalParams.getScheme().get("https").getDefaultPort() == 8449);
		// The wrong password also gets a new scheme, so PKCS12 readiness is what tells the two
		// cases apart.
		assertEquals(ucitan, FiskalParams.isPKCS12Ready());
	}

	private static String echo(ParamsActivity a) throws Exception {
		// While the request runs, the summary reads "Slanje zahtjeva u tijeku..."; the wait ends
		// when the result text replaces it.
		Preference p = a.findPreference("pfEchoTestNaTest");
		klik(a, "pfEchoTestNaTest");
		TestApp.cekaj(() -> !"Slanje zahtjeva u tijeku...".equals(p.getSummary()));
		return p.getSummary().toString();
	}

	@Test
	public void certifikatIEchoTest() throws Exception {
		// Registers the provider before anything asks the content resolver for the certificate
		// URI.
		Robolectric.setupContentProvider(Dokumenti.class, Dokumenti.AUTH);
		TestApp.prijava();
		// The server is stopped in finally, so a failed assertion does not leave it running for
		// later tests.
		FiskalServer server = TestApp.server();
		try {
			ParamsActivity a = Robolectric.buildActivity(ParamsActivity.class).setup().get();
			zadaj(a, "pfFiskaliziratiRacune", true);
			certifikat(a);
			lozinka(a, TestApp.LOZINKA, true);
			assertEquals("Test uspješno izvršen!", echo(a));

			// kriva lozinka: ključ se ne učita, echo ne prolazi, prijava javlja grešku
			lozinka(a, "kriva", false);
			// With the wrong password, the echo summary names an exception from javax.net.ssl, and
			// init's warnings ask the user to check the certificate path and password.
			assertTrue(echo(a).startsWith("Test NIJE uspješno izvršen - [javax.net.ssl."));
			ArrayList<String> greske = FiskalParams.init("admin", "");
			assertTrue(greske.toString(), greske.toString().contains("Provjerite putanju certifikata i lozinku!"));
		} finally {
			server.stop();
		}
	}
}
