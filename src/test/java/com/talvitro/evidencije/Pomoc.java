/*
 * Shared Robolectric helpers for the report tests. They open screens by clicking main-menu entries
 * and wait for lists that fill in the background. They also press context-menu items and dialog
 * buttons, and read or seed the database through FiskalParams. The screen helpers call idle after
 * each action, before any result is read. Seeding writes receipts, reports, years, articles and
 * sellers through the app's own model classes, while aktivacija sets the activation flag directly.
 * Several helpers fail with an AssertionError when the wanted menu item, dialog or screen is not
 * there.
 */
package com.talvitro.evidencije;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.*;
import android.widget.*;

import com.db.*;
import com.jalrenix.FiskalParams;
import com.talvitro.*;
import com.talvitro.pregledi.EndlessAdapter;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

import org.joda.time.DateTime;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Zajedničko: izbornik, liste, kontekstni izbornik, dijalozi, baza. */
class Pomoc extends TestApp {
	/** Glavni izbornik, bez upita za dozvole koji šalje pri pokretanju. */
	static MainMenuActivity izbornik() {
		// Builds and sets up the menu activity; clearing its started activities drops the intents
		// it sends on start, so klik's next intent is the one from the clicked item.
		MainMenuActivity m = Robolectric.buildActivity(MainMenuActivity.class).setup().get();
		idle();
		shadowOf(m).clearNextStartedActivities();
		return m;
	}

	/** Klik na stavku izbornika; vraća Intent koji je pokrenula (ili null). */
	static Intent klik(MainMenuActivity m, String grupa, String stavka) {
		ExpandableListView elv = m.findViewById(R.id.elvMainMenu);
		ExpandableListAdapter a = elv.getExpandableListAdapter();
		// Group and child names are matched against the adapter's ExpandListGroup and
		// ExpandListItem objects, and the first matching pair is clicked.
		for (int g = 0; g < a.getGroupCount(); g++) {
			if (!((ExpandListGroup) a.getGroup(g)).ime.equals(grupa))
				continue;
			for (int c = 0; c < a.getChildrenCount(g); c++) {
				if (!((ExpandListItem) a.getChild(g, c)).ime.equals(stavka))
					continue;
				// performItemClick takes a flat list position, so the packed group and child
				// position is converted first.
				int poz = elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c));
				elv.performItemClick(null, poz, 0);
				idle();
				// Null when the click starts nothing; ekran passes the result to otvori, which
				// needs a non-null intent.
				return shadowOf(m).getNextStartedActivity();
			}
		}
		throw new AssertionError("Nema stavke " + grupa + " -> " + stavka);
	}

	static <T extends Activity> T otvori(Class<T> c, Intent i) {
		// Checks that the intent targets the expected screen, then builds that screen from the
		// same intent so its extras reach the activity.
		assertEquals(c.getName(), i.getComponent().getClassName());
		T a = Robolectric.buildActivity(c, i).setup().get();
		idle();
		return a;
	}

	/** Ekran otvoren iz glavnog izbornika. */
	static <T extends Activity> T ekran(Class<T> c, String grupa, String stavka) {
		return otvori(c, klik(izbornik(), grupa, stavka));
	}

	/** Traženje kroz edFilter i btnFilter; vraća broj redaka. */
	static int trazi(Activity a, String tekst) throws Exception {
		upisi(a, R.id.edFilter, tekst);
		klikni(a, R.id.btnFilter);
		return brojRedaka(a);
	}

	/** Ekran koji je a pokrenuo. */
	static <T extends Activity> T sljedeci(Activity a, Class<T> c) {
		return otvori(c, shadowOf(a).getNextStartedActivity());
	}

	static void upisi(Activity a, int id, String tekst) {
		((EditText) a.findViewById(id)).setText(tekst);
	}

	/** Čeka da lista učita sve retke (EndlessAdapter puni u pozadini). */
	static ListView lista(Activity a) throws Exception {
		ListView lv = a.findViewById(R.id.lvStavke);
		// Polls at most 200 times with 20 ms sleeps, about 4 s in all, until the EndlessAdapter
		// shows every row of its wrapped adapter; on timeout the list is returned as it is.
		for (int i = 0; i < 200; i++) {
			idle();
			EndlessAdapter ea = (EndlessAdapter) lv.getAdapter();
			// The adapter can still be null before the screen has set it.
			if (ea != null && ea.getCount() == ea.getWrappedAdapter().getCount())
				break;
			Thread.sleep(20);
		}
		return lv;
	}

	static int brojRedaka(Activity a) throws Exception {
		// Counts the rows of the wrapped adapter, not of the EndlessAdapter itself.
		return ((EndlessAdapter) lista(a).getAdapter()).getWrappedAdapter().getCount();
	}

	/** Dugi pritisak na redak i dodir stavke kontekstnog izbornika; false ako nije ponuđena. */
	static boolean kontekst(Activity a, int redak, int stavka) throws Exception {
		ListView lv = lista(a);
		// Selecting the row scrolls it into view; the child index is then taken relative to the
		// first visible position.
		lv.setSelection(redak);
		idle();
		assertTrue(lv.getChildAt(redak - lv.getFirstVisiblePosition()).performLongClick());
		idle();
		// The context menu is the latest AlertDialog, and its list items are the MenuItems
		// themselves.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView izbor = d.getListView();
		for (int i = 0; i < izbor.getCount(); i++) {
			MenuItem mi = (MenuItem) izbor.getItemAtPosition(i);
			// A disabled item counts as not offered, the same as a missing one.
			if (mi.getItemId() == stavka && mi.isEnabled()) {
				izbor.performItemClick(izbor.getChildAt(i), i, i);
				idle();
				return true;
			}
		}
		// The unused menu is closed before returning false.
		d.dismiss();
		idle();
		return false;
	}

	static DialogFragment dijalog(FragmentActivity a, String tag) {
		// Idles first so the tagged dialog fragment can be found; returns null when no such dialog
		// is shown.
		idle();
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	static String poruka(FragmentActivity a, String tag) {
		DialogFragment d = dijalog(a, tag);
		assertNotNull("nema dijaloga " + tag, d);
		// The message is read from the fragment's "msg" argument, not from the dialog's views.
		return d.getArguments().getString("msg");
	}

	/**
	 * Presses the positive button of the tagged AlertDialog fragment; there is no null check, so a
	 * missing dialog fails with a NullPointerException.
	 */
	static void da(FragmentActivity a, String tag) {
		((AlertDialog) dijalog(a, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	static int broj(String sql, String... args) {
		// Parses the first column of the first row; a query with no rows gives null, and parseInt
		// then throws.
		return Integer.parseInt(tekst(sql, args));
	}

	static String tekst(String sql, String... args) {
		Cursor c = FiskalParams.readDB.rawQuery(sql, args);
		// Null when there is no row; the cursor is closed before returning.
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/** Prijava kao prodavač bez prava administratora. */
	static void prijavaProdavaca() throws Exception {
		// Writes seller 2 and then calls FiskalParams.init with that seller's name and an empty
		// second argument to switch the login.
		Prodao p = new Prodao();
		p.setProdao(2);
		p.setIme("Ana");
		p.setOIB("11111111119");
		p.upisi(FiskalParams.writeDB);
		FiskalParams.init("Ana", "");
	}

	/**
	 * Writes an article with the unit kom; its tax rate object is built from readDB using the
	 * given number.
	 */
	static void artikl(int sifra, String naziv, double mpc, int porez) throws Exception {
		Artikl a = new Artikl();
		a.setArtikl(sifra);
		a.setNaziv(naziv);
		a.setJM("kom");
		a.setMPC(mpc);
		a.setPoreznaStopa(new PoreznaStopa(FiskalParams.readDB, porez));
		a.upisi(FiskalParams.writeDB);
	}

	/** Stanje iza provjere aktivacije (ključ se ne izrađuje). */
	static void aktivacija(boolean valjana) throws Exception {
		// The flag is a private static field, so it is set by reflection with a null receiver, and
		// the real activation check never runs.
		Field f = FiskalParams.class.getDeclaredField("validAktivacija");
		f.setAccessible(true);
		f.setBoolean(null, valjana);
	}

	/** Otvorena godina (ARHIVA). */
	static void godina(int g) throws Exception {
		Arhiva a = new Arhiva();
		a.setGodina(g);
		a.upisi(FiskalParams.writeDB);
	}

	/** Gotovinski račun kroz DZaglav. */
	static DZaglav racun(DateTime datum, double iznos) throws Exception {
		DZaglav z = new DZaglav();
		z.setGodina(datum.getYear());
		z.setDokum(VrstaDokumenta.RACUN);
		// Register label, premises and seller come from the logged-in state, so a login must come
		// first.
		z.setNaplatni(FiskalParams.getOznakaNU());
		z.setOznakaPP(FiskalParams.getPoslovniProstor().getOznaka());
		z.setDatum(datum);
		z.setProdao(FiskalParams.getProdavac());
		z.setNacinPlacanja(NacinPlacanja.GOTOVINA);
		z.setMPIznos(iznos);
		z.upisi(FiskalParams.writeDB);
		return z;
	}

	/** Zaključak ili stanje do zadnjeg računa godine, kroz IzvjestajKase. */
	static IzvjestajKase izvjestaj(VrstaDokumenta v, DateTime datum) throws Exception {
		IzvjestajKase k = new IzvjestajKase(FiskalParams.writeDB, datum.getYear(), FiskalParams.getPoslovniProstor().getOznaka(), FiskalParams.getOznakaNU(), v);
		k.setProdao(FiskalParams.getProdavac());
		k.setDatum(datum);
		// The amount is computed before upisi, so the written report already carries it.
		k.izracunajMPIznos();
		k.upisi(FiskalParams.writeDB);
		return k;
	}

	/** Prvi pogled zadane vrste. */
	static <T extends View> T nadji(View v, Class<T> c) {
		// Searches depth-first with the parent before its children, returning the first match in
		// that order or null.
		if (c.isInstance(v))
			return c.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = nadji(((ViewGroup) v).getChildAt(i), c);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Odabir stavke liste u dijalogu. */
	static void odaberi(FragmentActivity a, String tag, Object stavka) {
		ListView lv = ((AlertDialog) dijalog(a, tag).getDialog()).getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (lv.getItemAtPosition(i).equals(stavka)) {
				lv.performItemClick(lv.getChildAt(i), i, i);
				idle();
				return;
			}
		throw new AssertionError("Nema stavke " + stavka);
	}

	static int promjene(String vrsta) {
		// Counts change-log rows of one kind.
		return broj("SELECT COUNT(*) FROM PROMJENE WHERE VRSTAPROMJENE = ?", vrsta);
	}
}
