/*
 * Checks the "O nama" and "Donacije" screens opened from the main menu built in the Before method
 * after login. For KontoAbout it checks the version line and image, and that the licence and
 * access-rights screens it opens are view-only: they close with no next screen and store no
 * acceptance. Donacije opened from the menu closes without leading anywhere else.
 */
package com.talvitro;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenix.FiskalParams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** "O nama" -> KontoAbout and "Donacije": texts, images and where their buttons lead. */
@RunWith(RobolectricTestRunner.class)
public class OnamaTest {
	/**
	 * Built fresh for each test after TestApp.prijava, so both tests start from a logged-in menu.
	 */
	private MainMenuActivity menu;

	@Before
	public void prijava() throws Exception {
		TestApp.prijava();
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
	}

	@Test
	public void oNama() throws Exception {
		Intent i = MainMenuTest.klikni(menu, "O nama");
		KontoAbout about = Robolectric.buildActivity(KontoAbout.class, i).setup().get();
		// The version line is "Verzija: " followed by FiskalParams.formatVerzija().
		assertEquals("Verzija: " + FiskalParams.formatVerzija(), ((TextView) about.findViewById(R.id.tvVerzija)).getText().toString());
		assertNotNull(((ImageView) about.findViewById(R.id.placanje2)).getDrawable());

		// licencni ugovor i prava pristupa samo za pregled: ništa se ne bilježi
		LoginTest.ocisti();
		// The shared list was cleared just before this, so the Intent read next is the one btnLU
		// starts.
		about.findViewById(R.id.btnLU).performClick();
		i = shadowOf(about).getNextStartedActivity();
		LicencniUgovor lu = Robolectric.buildActivity(LicencniUgovor.class, i).setup().get();
		// In view-only mode the reject button is gone and the accept button reads "U redu";
		// pressing it only closes the screen and leaves isLuPrihvacen false.
		assertEquals(View.GONE, lu.findViewById(R.id.btnOdbaci).getVisibility());
		Button u = lu.findViewById(R.id.btnPrihvati);
		assertEquals("U redu", u.getText().toString());
		u.performClick();
		assertTrue(lu.isFinishing());
		assertNull(shadowOf(lu).getNextStartedActivity());
		assertFalse(FiskalParams.isLuPrihvacen());

		about.findViewById(R.id.btnIPP).performClick();
		i = shadowOf(about).getNextStartedActivity();
		PravaPristupa pp = Robolectric.buildActivity(PravaPristupa.class, i).setup().get();
		assertEquals(View.GONE, pp.findViewById(R.id.btnOdbaciPP).getVisibility());
		pp.findViewById(R.id.btnPrihvatiPP).performClick();
		assertTrue(pp.isFinishing());
		assertNull(shadowOf(pp).getNextStartedActivity());
		assertFalse(FiskalParams.isPravaPristupaPrihvacen());

		about.findViewById(R.id.btnIzlaz).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void donacijeIzIzbornika() throws Exception {
		Intent i = MainMenuTest.klikni(menu, "Donacije");
		Donacije d = Robolectric.buildActivity(Donacije.class, i).setup().get();
		assertNotNull(((ImageView) d.findViewById(R.id.placanje)).getDrawable());
		d.findViewById(R.id.btnIzlazPlacanje).performClick();
		assertTrue(d.isFinishing());
		// Unlike the donation screen reached through login, this one starts no menu when closed.
		assertNull(shadowOf(d).getNextStartedActivity());
	}
}
