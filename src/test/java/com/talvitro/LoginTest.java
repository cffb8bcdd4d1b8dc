/*
 * Drives the Login activity under Robolectric. prijavi types the credentials and presses the
 * button. It then waits for the background init to end in success, a rejection note or a warnings
 * dialog, confirms any warnings and returns the next screen's Intent. The tests follow that Intent
 * through LicencniUgovor, PravaPristupa, Donacije and MainMenuActivity. They check which
 * acceptance flags and counters are stored, since these change the path of the next login.
 */
package com.talvitro;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.db.Param;
import com.db.ParamTip;
import com.jalrenix.FiskalParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Log in: Login -> FiskalParams.init -> licence, access rights, donations or the menu. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

	@Before
	public void bezSesije() {
		// alive is a static field, so without this reset a session from an earlier test would
		// carry into this one.
		FiskalParams.alive = false;
	}

	/** Drops the Intents started so far (the list is the application's, shared by all screens). */
	static void ocisti() {
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null);
	}

	/** Types the name and password, presses Prijava, waits for InitTask and goes on past the warnings. */
	static Intent prijavi(Login login, String user, String pass) throws Exception {
		// Clearing first means the Intent returned at the end belongs to this login and not to an
		// earlier screen.
		ocisti();
		((EditText) login.findViewById(R.id.edUsername)).setText(user);
		((EditText) login.findViewById(R.id.edPassword)).setText(pass);
		login.findViewById(R.id.btnLogin).performClick();
		TextView napomena = login.findViewById(R.id.tvNapomena);
		FragmentManager fm = login.getSupportFragmentManager();
		// The three outcomes of the background init: the activity finishes on success, a note
		// appears in tvNapomena on rejection, or a warnings dialog waits for confirmation.
		TestApp.cekaj(() -> login.isFinishing() || napomena.length() > 0 || fm.findFragmentByTag("warnings-dialog") != null);
		DialogFragment upozorenja = (DialogFragment) fm.findFragmentByTag("warnings-dialog");
		// Confirming the warnings lets the login go on to its next screen, as the user would.
		if (upozorenja != null)
			klik(upozorenja, DialogInterface.BUTTON_POSITIVE);
		// Returns null when the login was rejected, since nothing is started then.
		return shadowOf(login).getNextStartedActivity();
	}

	static void klik(DialogFragment f, int gumb) {
		((AlertDialog) f.getDialog()).getButton(gumb).performClick();
		// Runs what the button's handler posts to the main looper before the caller checks the
		// result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static Login login() {
		return Robolectric.buildActivity(Login.class).setup().get();
	}

	static String sljedeci(Intent i) {
		// Null-safe, so tests can compare the result directly with a class name or with null.
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void prvaPrijavaLicencaPravaIzbornik() throws Exception {
		Login login = login();
		Intent i = prijavi(login, "admin", "");
		// After a successful first login, alive is set, the admin seller is loaded and Login is
		// closing; the first screen is the licence.
		assertTrue(FiskalParams.alive);
		assertEquals("ADMIN", FiskalParams.getProdavac().getIme());
		assertTrue(login.isFinishing());
		assertEquals(LicencniUgovor.class.getName(), sljedeci(i));

		LicencniUgovor lu = Robolectric.buildActivity(LicencniUgovor.class, i).setup().get();
		lu.findViewById(R.id.btnPrihvati).performClick();
		// Accepting the licence stores the flag and moves on to access rights, and accepting those
		// leads to the main menu.
		assertTrue(FiskalParams.isLuPrihvacen());
		i = shadowOf(lu).getNextStartedActivity();
		assertEquals(PravaPristupa.class.getName(), sljedeci(i));

		PravaPristupa pp = Robolectric.buildActivity(PravaPristupa.class, i).setup().get();
		pp.findViewById(R.id.btnPrihvatiPP).performClick();
		assertTrue(FiskalParams.isPravaPristupaPrihvacen());
		i = shadowOf(pp).getNextStartedActivity();
		assertEquals(MainMenuActivity.class.getName(), sljedeci(i));

		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class, i).setup().get();
		assertFalse(menu.isFinishing());
		ExpandableListView elv = menu.findViewById(R.id.elvMainMenu);
		// For admin, the menu shows 7 groups.
		assertEquals(7, elv.getExpandableListAdapter().getGroupCount());
		// prihvaćeno je zapisano: sljedeća prijava ide ravno u izbornik
		assertEquals(MainMenuActivity.class.getName(), sljedeci(prijavi(login(), "admin", "")));
	}

	@Test
	public void odbijenaLicencaSamoZatvara() throws Exception {
		Intent i = prijavi(login(), "admin", "");
		LicencniUgovor lu = Robolectric.buildActivity(LicencniUgovor.class, i).setup().get();
		// Rejecting the licence closes the screen, starts nothing and leaves the flag unset.
		lu.findViewById(R.id.btnOdbaci).performClick();
		assertTrue(lu.isFinishing());
		assertNull(shadowOf(lu).getNextStartedActivity());
		assertFalse(FiskalParams.isLuPrihvacen());
		// bez prihvaćene licence prijava opet vodi na ugovor
		assertEquals(LicencniUgovor.class.getName(), sljedeci(prijavi(login(), "admin", "")));
	}

	@Test
	public void donacijeNakon40Prijava() throws Exception {
		TestApp.prijava();
		// Both acceptances are set first, so the login path reaches the donation counter.
		FiskalParams.setLuPrihvacen(true);
		FiskalParams.setPravaPristupaPrihvacen(true);
		// Worked: from 39, a login raises the counter to 40 and still goes to the menu; the next
		// login, at 40, opens Donacije and resets the counter to "0".
		Param.setParam(FiskalParams.writeDB, ParamTip.PRIKAZ_DONACIJE_BROJAC, "39");
		assertEquals(MainMenuActivity.class.getName(), sljedeci(prijavi(login(), "admin", "")));
		assertEquals("40", Param.getParam(FiskalParams.writeDB, ParamTip.PRIKAZ_DONACIJE_BROJAC));

		Intent i = prijavi(login(), "admin", "");
		assertEquals(Donacije.class.getName(), sljedeci(i));
		assertEquals("0", Param.getParam(FiskalParams.writeDB, ParamTip.PRIKAZ_DONACIJE_BROJAC));
		Donacije d = Robolectric.buildActivity(Donacije.class, i).setup().get();
		// Leaving Donacije on this path goes on to the main menu.
		d.findViewById(R.id.btnIzlazPlacanje).performClick();
		assertTrue(d.isFinishing());
		assertEquals(MainMenuActivity.class.getName(), sljedeci(shadowOf(d).getNextStartedActivity()));
	}

	@Test
	public void pomocNeVodiDalje() throws Exception {
		Login login = login();
		ocisti();
		// Help opens "dialog-help", whose message names the "admin" account in quotes; closing it
		// leaves Login open with no session and no started screen.
		login.findViewById(R.id.btnHelp).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment f = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("dialog-help");
		assertTrue(((TextView) f.getDialog().findViewById(android.R.id.message)).getText().toString().contains("\"admin\""));
		klik(f, DialogInterface.BUTTON_POSITIVE);
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertFalse(FiskalParams.alive);
	}

	@Test
	public void pogresnaPrijava() throws Exception {
		Login login = login();
		TextView napomena = login.findViewById(R.id.tvNapomena);
		// An empty user name gets its own note, while an unknown user and a wrong password get the
		// same message.
		assertNull(prijavi(login, "", ""));
		assertEquals("Korisničko ime NE smije biti prazno!", napomena.getText().toString());
		assertNull(prijavi(login, "nepoznat", ""));
		assertEquals("Korisničko ime ili lozinka nisu točni!", napomena.getText().toString());
		assertNull(prijavi(login, "admin", "kriva"));
		assertEquals("Korisničko ime ili lozinka nisu točni!", napomena.getText().toString());
		assertFalse(login.isFinishing());
		assertFalse(FiskalParams.alive);
		// Odustani, pa novo pokretanje dok proces živi: izbornik vraća na prijavu
		login.findViewById(R.id.btnOdustani).performClick();
		// Cancel finishes Login; a menu opened afterwards with no session finishes at once and
		// starts Login again.
		assertTrue(login.isFinishing());
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertTrue(menu.isFinishing());
		assertEquals(Login.class.getName(), sljedeci(shadowOf(menu).getNextStartedActivity()));
	}
}

