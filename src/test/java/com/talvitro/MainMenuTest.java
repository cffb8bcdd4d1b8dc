/*
 * Tests MainMenuActivity's expandable list by row name. ime turns a flat row position into its
 * group or item name; klikni taps a row through the list's own click path and returns the started
 * Intent; klikniSve maps every row to the screen it opens. One test checks the full map for the
 * admin after TestApp.fiskalizacija, one checks a non-admin seller and the activation gate on
 * Kasa, and one checks the exit confirmation on Back.
 */
package com.talvitro;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.db.Prodao;
import com.jalrenix.FiskalParams;
import com.jalrenix.ParamsActivity;
import com.talvitro.ostalo.ProvjeraZKI;
import com.talvitro.pregledi.*;
import com.talvitro.unosi.NovaKontrolnaTraka;
import com.talvitro.unosi.NoviIzvjestajKase;
import com.talvitro.unosi.NoviRacun;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Main menu: each item opens its screen, disabled items nothing, Back asks before exit. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {

	@Before
	public void prijava() throws Exception {
		TestApp.prijava();
	}

	/** Name of the list row at flat position p (group or item; without the count in brackets). */
	static String ime(ExpandableListView elv, int p) {
		ExpandableListAdapter ad = elv.getExpandableListAdapter();
		// Converts the flat row index to a packed position, whose type tells a child row from a
		// group row; the name then comes from the matching ExpandListItem or ExpandListGroup.
		long poz = elv.getExpandableListPosition(p);
		int g = ExpandableListView.getPackedPositionGroup(poz);
		String ime = ExpandableListView.getPackedPositionType(poz) == ExpandableListView.PACKED_POSITION_TYPE_CHILD
			? ((ExpandListItem) ad.getChild(g, ExpandableListView.getPackedPositionChild(poz))).ime
			: ((ExpandListGroup) ad.getGroup(g)).ime;
		// Strips a count in brackets, so "Računi bez JIR-a (3)" compares as "Računi bez JIR-a".
		return ime.replaceAll(" \\(\\d+\\)", "");
	}

	/** Taps row p as the user does (the list's click listeners); returns the Intent started, or null. */
	static Intent klikni(MainMenuActivity menu, int p) {
		// The started-activity list is shared, so it is drained before each tap, and the returned
		// Intent belongs to this row alone.
		LoginTest.ocisti();
		((ExpandableListView) menu.findViewById(R.id.elvMainMenu)).performItemClick(null, p, p);
		// Idling runs dialogs or other work the listeners post, such as the new year dialog.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(menu).getNextStartedActivity();
	}

	static Intent klikni(MainMenuActivity menu, String ime) {
		ExpandableListView elv = menu.findViewById(R.id.elvMainMenu);
		// A linear search over the rows shown now; a name that is not found fails the test with an
		// AssertionError carrying that name.
		for (int p = 0; p < elv.getCount(); p++)
			if (ime(elv, p).equals(ime))
				return klikni(menu, p);
		throw new AssertionError(ime);
	}

	/** Taps every row; returns row name -> started screen (null: none). */
	static Map<String, String> klikniSve(MainMenuActivity menu) {
		ExpandableListView elv = menu.findViewById(R.id.elvMainMenu);
		// Map equality ignores order, so LinkedHashMap only keeps a failure message in list order.
		Map<String, String> otvoreno = new LinkedHashMap<>();
		for (int p = 0; p < elv.getCount(); p++) {
			Intent i = klikni(menu, p);
			// A row that starts nothing maps to null, as group rows and disabled items do.
			otvoreno.put(ime(elv, p), i == null ? null : i.getComponent().getClassName());
		}
		return otvoreno;
	}

	@Test
	public void stavkeOtvarajuEkrane() throws Exception {
		// Group rows start nothing, Kasa starts nothing without a valid activation, and "Nova
		// godina" shows a dialog instead of a screen, which is checked after the taps.
		Map<String, Class<?>> ocekivano = new LinkedHashMap<>();
		ocekivano.put("Kasa", null);	// bez valjane aktivacije
		ocekivano.put("Zaključak i stanja", null);
		ocekivano.put("Zaključak kase", NoviIzvjestajKase.class);
		ocekivano.put("Stanje kase", NoviIzvjestajKase.class);
		ocekivano.put("Pregled", null);
		ocekivano.put("Računi", PregledRacuna.class);
		ocekivano.put("Računi bez JIR-a", PregledRacuna.class);
		ocekivano.put("Zaključci kasa", PregledIzvjestajaKase.class);
		ocekivano.put("Stanja kase", PregledIzvjestajaKase.class);
		ocekivano.put("Izvješća", null);
		ocekivano.put("Rekapitulacija zaključaka kase", NovaKontrolnaTraka.class);
		ocekivano.put("Kontrolna traka", NovaKontrolnaTraka.class);
		ocekivano.put("Evidencije", null);
		ocekivano.put("Artikli", PregledArtikala.class);
		ocekivano.put("Kupci", PregledPartnera.class);
		ocekivano.put("Prodavači", PregledProdavaca.class);
		ocekivano.put("Porezne stope", PregledPoreznihStopa.class);
		ocekivano.put("Administracija", null);
		ocekivano.put("Parametri", ParamsActivity.class);
		ocekivano.put("Nova godina", null);	// pita dijalogom
		ocekivano.put("Backup", Backup.class);
		ocekivano.put("Log promjena", PregledPromjenaLogova.class);
		ocekivano.put("Log fiskalizacije", PregledFiskalLogova.class);
		ocekivano.put("Provjera ZKI", ProvjeraZKI.class);
		ocekivano.put("O nama", KontoAbout.class);
		ocekivano.put("Donacije", Donacije.class);
		Map<String, String> ocek = new LinkedHashMap<>();
		// Class objects become class names, so the map compares with the strings klikniSve
		// returns.
		ocekivano.forEach((k, v) -> ocek.put(k, v == null ? null : v.getName()));

		TestApp.fiskalizacija();	// i stavka "Računi bez JIR-a"
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(ocek, klikniSve(menu));
		assertNotNull(menu.getSupportFragmentManager().findFragmentByTag("dialog-nova-godina"));
	}

	@Test
	public void onemoguceneStavkeNeOtvarajuNista() throws Exception {
		// A seller with the next free id, an OIB that passes the check and no admin rights; init
		// logs in as this user, so the menu is built for a non-admin.
		Prodao pero = new Prodao();
		pero.setProdao(Prodao.getSljedeciId(FiskalParams.writeDB));
		pero.setIme("PERO");
		pero.setLozinka("p");
		pero.setOIB("12345678903");
		pero.setProdavac(true);
		pero.upisi(FiskalParams.writeDB);
		FiskalParams.init("PERO", "p");
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		Map<String, String> otvoreno = klikniSve(menu);
		// samo administrator; Kasa bez aktivacije
		for (String ime : new String[] { "Porezne stope", "Parametri", "Nova godina", "Kasa" })
			assertNull(ime, otvoreno.get(ime));
		assertNull(menu.getSupportFragmentManager().findFragmentByTag("dialog-nova-godina"));
		// Items open to every seller still work, as Artikli shows.
		assertEquals(PregledArtikala.class.getName(), otvoreno.get("Artikli"));

		// stanje iza provjere aktivacije postavlja test (ključ se ne izrađuje)
		Field f = FiskalParams.class.getDeclaredField("validAktivacija");
		f.setAccessible(true);
		f.set(null, true);
		// A new menu is built after the flag changes, and its Kasa row now opens NoviRacun.
		menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		assertEquals(NoviRacun.class.getName(), klikniSve(menu).get("Kasa"));
	}

	@Test
	public void natragPitaPrijeIzlaza() throws Exception {
		MainMenuActivity menu = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		// Back shows "exit-dialog": the negative button keeps the menu and the positive one
		// finishes it. Idling before the lookup lets the dialog fragment be added.
		menu.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		DialogFragment d = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("exit-dialog");
		LoginTest.klik(d, DialogInterface.BUTTON_NEGATIVE);
		assertFalse(menu.isFinishing());
		menu.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		d = (DialogFragment) menu.getSupportFragmentManager().findFragmentByTag("exit-dialog");
		LoginTest.klik(d, DialogInterface.BUTTON_POSITIVE);
		assertTrue(menu.isFinishing());
	}
}
