/*
 * Drives each fiscal job through the screen or handler a user would use, against the local fiscal
 * server that TestApp.server() starts, and checks the result in the DZAGLAV table, in the fiscal
 * log or in the dialog shown. Before every test, pokreni runs priprema: it turns fiscalization on,
 * sets the company OIB, opens the current year and keeps the started server. Afterwards, zaustavi
 * stops that server unless a test has already stopped it. The static helpers store an unsent
 * receipt, open the receipts list with its rows loaded, fire context-menu items through the
 * activity's own callbacks and read message dialogs by tag.
 */
package com.talvitro.fiskal;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.db.Arhiva;
import com.db.Artikl;
import com.db.DStavke;
import com.db.DZaglav;
import com.db.Fiskal;
import com.db.PoreznaStopa;
import com.db.VrstaDokumenta;
import com.dialogs.MsgDialogFragment;
import com.jalrenix.FiskalParams;
import com.jalrenix.ParamsActivity;
import com.stubs.fiskal.FiskalServer;
import com.talvitro.FiskalizacijaNapojnica;
import com.talvitro.Login;
import com.talvitro.MainActivity;
import com.talvitro.MainMenuActivity;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.dialogs.FiskalDialog;
import com.talvitro.ostalo.ProvjeraZKI;
import com.talvitro.pregledi.DetaljiRacun;
import com.talvitro.pregledi.PregledFiskalLogova;
import com.talvitro.pregledi.PregledRacuna;
import com.talvitro.unosi.NoviPoslovniProstor;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Fiscal jobs against the fiscal service stand-in, each started as the user starts it. */
@RunWith(RobolectricTestRunner.class)
public class FiskalPosloviTest {
	/**
	 * Used as the company setting and as the first field of the ZKI signature input that
	 * provjeraZkiPokazujeZastitniKodRacuna recomputes.
	 */
	static final String OIB = "12345678903";
	/**
	 * Lowercase hex UUID in 8-4-4-4-12 groups; JIR values and message ids are matched against it.
	 */
	static final String UUID_RE = "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

	/**
	 * Set per test by pokreni; a test that stops the server early also sets this to null, so
	 * zaustavi does not stop it a second time.
	 */
	FiskalServer server;

	@Before
	public void pokreni() throws Exception {
		server = priprema();
	}

	@After
	public void zaustavi() {
		if (server != null)
			server.stop();
	}

	/** Fiscalization on with the test certificate, the year open, the stand-in running. */
	static FiskalServer priprema() throws Exception {
		TestApp.fiskalizacija();
		// the OIB a valid activation key would have left in place (init clears it without a key)
		FiskalParams.setMaticniOIB(OIB);
		// the year opened as "Administracija -> Nova godina" does
		Arhiva g = new Arhiva();
		g.setGodina(new DateTime().getYear());
		g.upisi(FiskalParams.writeDB);
		// The server starts last, after the settings and the year are in place, and is returned so
		// pokreni can keep it for zaustavi.
		return TestApp.server();
	}

	/** A receipt of one line stored by the app's classes without fiscalizing it. */
	static DZaglav racun(DateTime datum) throws Exception {
		// The article is built in memory with id 0 and a retail price of 12.5; with the quantity 2
		// set below, the receipt totals 25.00, the amount that the ZKI and tip tests rely on.
		Artikl a = new Artikl();
		a.setArtikl(0);
		a.setNaziv("Kava");
		a.setJM("kom");
		a.setMPC(12.5);
		// Picks the active tax rate equal to the default one; if several match the last wins, and
		// if none match the article gets no rate.
		for (PoreznaStopa ps : PoreznaStopa.getAktivneStope(FiskalParams.readDB))
			if (ps.getPorez() == FiskalParams.getDefaultPorStopa())
				a.setPoreznaStopa(ps);
		DStavke s = new DStavke();
		s.setArtikl(a);
		s.setIzlaz(2.0);
		// Line amounts are computed here, before the header totals are taken from the lines at
		// izracunajMPIznos.
		s.izracunajIznose();
		DZaglav z = new DZaglav();
		z.setDokum(VrstaDokumenta.RACUN);
		ArrayList<DStavke> st = new ArrayList<>();
		st.add(s);
		z.setStavke(st);
		z.setProdao(FiskalParams.getProdavac());
		z.setNacinPlacanja(FiskalParams.getDefaultNacinPlac());
		z.setNaplatni(FiskalParams.getOznakaNU());
		z.setOznakaPP(FiskalParams.getPoslovniProstor().getOznaka());
		// Totals come from the line before the date, year and validation; upisi then stores the
		// row without a fiscal send, so JIR stays null until a test sends it.
		z.izracunajMPIznos();
		z.setDatum(datum);
		z.setGodina(datum.getYear());
		z.validate();
		z.upisi(FiskalParams.writeDB, true);
		return z;
	}

	/**
	 * Reads one column of this receipt's DZAGLAV row as text straight from the database, so tests
	 * see what the app stored rather than the in-memory object. The column name is put into the
	 * SQL text, while the id is bound as a parameter; the row is expected to exist.
	 */
	static String stupac(DZaglav z, String stupac) {
		Cursor c = FiskalParams.readDB.rawQuery("SELECT " + stupac + " FROM DZAGLAV WHERE DZaglav = ?",
				new String[] { Integer.toString(z.getDZaglav()) });
		c.moveToFirst();
		String v = c.getString(0);
		c.close();
		return v;
	}

	/** Receipts list as "Pregled -> Računi" opens it, with its rows loaded. */
	static PregledRacuna pregledRacuna(int redaka) throws Exception {
		Intent i = new Intent().putExtra(PregledRacuna.PAR_NU, FiskalParams.getOznakaNU()).putExtra(PregledRacuna.PAR_BEZ_JIRA, false);
		i.setClassName("com.talvitro", PregledRacuna.class.getName());
		PregledRacuna p = Robolectric.buildActivity(PregledRacuna.class, i).setup().get();
		ListView lv = p.findViewById(R.id.lvStavke);
		// Waits until at least redaka rows are loaded and the last wanted one is not null; for
		// redaka 1 this means a count of at least 1 and item 0 present. Layout is forced in each
		// round, so the list has child views for kontekst's getChildAt.
		TestApp.cekaj(() -> {
			raspored(lv);
			return lv.getAdapter().getCount() > redaka - 1 && lv.getAdapter().getItem(redaka - 1) != null;
		});
		return p;
	}

	static void raspored(View v) {
		// An exact 480×800 measure followed by layout makes the ListView create child views for
		// the rows that fit.
		v.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		v.layout(0, 0, 480, 800);
	}

	/** Long press on a list row and a click on the context menu item, through the screen's own handlers; false when the item is disabled. */
	static boolean kontekst(FragmentActivity a, int pozicija, int stavka) {
		ListView lv = a.findViewById(R.id.lvStavke);
		ContextMenuBuilder m = new ContextMenuBuilder(a);
		// The menu info carries the row view, position and id as a long press would, and is
		// attached to the menu before onCreateContextMenu so the screen can read it.
		AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(lv.getChildAt(pozicija), pozicija, lv.getItemIdAtPosition(pozicija));
		m.setCurrentMenuInfo(info);
		a.onCreateContextMenu(m, lv, info);
		MenuItem mi = m.findItem(stavka);
		// The && skips onContextItemSelected for a disabled item, so false means either the item
		// was off or the handler did not consume it.
		return mi.isEnabled() && a.onContextItemSelected(mi);
	}

	/** Text of the message dialog shown under the tag, or null. */
	static String poruka(FragmentActivity a, String tag) {
		// Scans every fragment for a MsgDialogFragment with this tag and reads its "msg" argument;
		// returns null when none is shown, so tests can also assert that a dialog is absent.
		for (Fragment f : a.getSupportFragmentManager().getFragments())
			if (f instanceof MsgDialogFragment && tag.equals(f.getTag()))
				return f.getArguments().getString("msg");
		return null;
	}

	static String cekajPoruku(FragmentActivity a, String tag) throws Exception {
		// Polls until the dialog exists, then reads it once more for the return value.
		TestApp.cekaj(() -> poruka(a, tag) != null);
		return poruka(a, tag);
	}

	static Button gumb(View v, String tekst) {
		// Depth-first search of the view tree for a Button whose text equals tekst; returns the
		// first match in child order, or null when there is none.
		if (v instanceof Button && tekst.contentEquals(((Button) v).getText()))
			return (Button) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				Button b = gumb(((ViewGroup) v).getChildAt(i), tekst);
				if (b != null)
					return b;
			}
		return null;
	}

	@Test
	public void echoTestNaTestnomPosluziteljuIzParametara() throws Exception {
		// The echo preference's own click listener is invoked; the summary keeps the in-progress
		// text until the reply arrives, and the wait below polls for that change.
		ParamsActivity p = Robolectric.buildActivity(ParamsActivity.class).setup().get();
		Preference echo = p.findPreference("pfEchoTestNaTest");
		echo.getOnPreferenceClickListener().onPreferenceClick(echo);
		TestApp.cekaj(() -> !"Slanje zahtjeva u tijeku...".contentEquals(echo.getSummary()));
		assertEquals("Test uspješno izvršen!", echo.getSummary().toString());

		// With the server stopped, the same click must end in a connection error; nulling the
		// field keeps zaustavi from stopping it again.
		server.stop();
		server = null;
		echo.getOnPreferenceClickListener().onPreferenceClick(echo);
		TestApp.cekaj(() -> !"Slanje zahtjeva u tijeku...".contentEquals(echo.getSummary()));
		assertTrue(echo.getSummary().toString(), echo.getSummary().toString().startsWith("Test NIJE uspješno izvršen - [org.apache.http.conn.HttpHostConnectException]"));
	}

	/** Login as admin up to the warnings dialog (no activation key), whose "Nastavi" sends what is pending. */
	static Login prijava() throws Exception {
		// Only the username is entered; the login must reach the warnings dialog, and the wait
		// below requires it.
		Login l = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) l.findViewById(R.id.edUsername)).setText("admin");
		l.findViewById(R.id.btnLogin).performClick();
		TestApp.cekaj(() -> l.getSupportFragmentManager().findFragmentByTag("warnings-dialog") != null);
		return l;
	}

	static void gumbDijaloga(FragmentActivity a, String tag, int gumb) {
		// The tagged fragment's dialog is taken as a framework AlertDialog; a missing tag ends in
		// a NullPointerException.
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		((android.app.AlertDialog) d.getDialog()).getButton(gumb).performClick();
	}

	@Test
	public void prijavaSaljeRacuneBezJiraINeposlaneNapojnice() throws Exception {
		FiskalParams.setLuPrihvacen(true);
		FiskalParams.setPravaPristupaPrihvacen(true);
		// Two receipts: one stored without a JIR, and one fiscalized whose tip is recorded with
		// FISKNAPOJNICE 2. After login, both must go out, and the tip moves to 3.
		DZaglav bezJira = racun(new DateTime());
		DZaglav sNapojnicom = racun(new DateTime());
		sNapojnicom.prijavi(false);
		// a tip whose sending failed, as FiskalizacijaNapojnica leaves it
		sNapojnicom.setIznosNapojnice(3.0);
		sNapojnicom.setFiskNapojnice(2);
		sNapojnicom.izmijeniNapojnice(FiskalParams.writeDB);

		Login l = prijava();
		// The OIB is set again between login and the button press, so the sends that Nastavi
		// triggers run with it.
		FiskalParams.setMaticniOIB(OIB);
		gumbDijaloga(l, "warnings-dialog", DialogInterface.BUTTON_POSITIVE);
		// The login screen finishing marks the end of the pending sends; the columns are read only
		// after that, and MainMenuActivity must be the next screen started.
		TestApp.cekaj(l::isFinishing);
		assertTrue(stupac(bezJira, "JIR").matches(UUID_RE));
		assertEquals("3", stupac(sNapojnicom, "FISKNAPOJNICE"));
		assertEquals(MainMenuActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void racunBezJiraFiskaliziraSeIzPregleda() throws Exception {
		DZaglav z = racun(new DateTime());
		assertNull(stupac(z, "JIR"));
		PregledRacuna p = pregledRacuna(1);
		// The fiscalize item on row 0 must be enabled and handled; the JIR is then polled for,
		// because it is written only when the send completes.
		assertTrue(kontekst(p, 0, R.id.miFiskalizacija));
		TestApp.cekaj(() -> stupac(z, "JIR") != null);
		assertTrue(stupac(z, "JIR").matches(UUID_RE));
		// ZKI is stored as 32 characters, the hex length of an MD5 digest, as recomputed in
		// provjeraZkiPokazujeZastitniKodRacuna.
		assertEquals(32, stupac(z, "ZKI").length());
		assertNull(poruka(p, "dialog-fiskal-error"));
		// with a JIR the item is off
		p = pregledRacuna(1);
		assertFalse(kontekst(p, 0, R.id.miFiskalizacija));
	}

	@Test
	public void napojnicaSeFiskaliziraIzPregleda() throws Exception {
		DZaglav z = racun(new DateTime());
		// The receipt is fiscalized first, which the tip item on the list needs.
		z.prijavi(false);
		PregledRacuna p = pregledRacuna(1);
		assertTrue(kontekst(p, 0, R.id.miFiskNapojnica));
		// The tip screen is built from the intent that the list started for a result.
		Intent i = shadowOf(p).getNextStartedActivityForResult().intent;
		FiskalizacijaNapojnica n = Robolectric.buildActivity(FiskalizacijaNapojnica.class, i).setup().get();
		((EditText) n.findViewById(R.id.edDobIznos)).setText("30,00");
		// Calling the focus-loss listener fills in the tip: 30,00 received minus the 25.00 receipt
		// total gives 5,00.
		n.findViewById(R.id.edDobIznos).getOnFocusChangeListener().onFocusChange(n.findViewById(R.id.edDobIznos), false);
		assertEquals("5,00", ((EditText) n.findViewById(R.id.edIznosNapojnice)).getText().toString());
		// After Upisi the screen must finish with RESULT_OK, with FISKNAPOJNICE 3 and the 5.0 tip
		// stored in the row.
		n.findViewById(R.id.btnUpisi).performClick();
		TestApp.cekaj(n::isFinishing);
		assertEquals(FragmentActivity.RESULT_OK, shadowOf(n).getResultCode());
		assertEquals("3", stupac(z, "FISKNAPOJNICE"));
		assertEquals(5.0, Double.parseDouble(stupac(z, "IZNOSNAPOJNICE")), 0.001);
	}

	@Test
	public void detaljiRacunaILogPokazujuPoslaniIPrimljeniXml() throws Exception {
		DZaglav z = racun(new DateTime());
		// A three-digit OIB makes the first send fail with an s001 error. Together with the
		// successful prijavi(true), the receipt ends up with two logged exchanges.
		FiskalParams.setMaticniOIB("123");
		try {
			z.prijavi(false);
			fail();
		} catch (Exception e) {
			assertTrue(e.getMessage(), e.getMessage().contains("s001"));
		}
		FiskalParams.setMaticniOIB(OIB);
		// The true argument appears in the request as NakDost true, which is checked further down.
		z.prijavi(true);
		PregledRacuna p = pregledRacuna(1);
		assertTrue(kontekst(p, 0, R.id.miDetalji));
		Intent i = shadowOf(p).getNextStartedActivity();
		DetaljiRacun d = Robolectric.buildActivity(DetaljiRacun.class, i).setup().get();
		assertEquals(stupac(z, "JIR"), ((TextView) d.findViewById(R.id.tvJIR)).getText().toString());
		// two exchanges: the list of requests, then the chosen one
		d.findViewById(R.id.btnOdgovor).performClick();
		// Running the main looper shows the FiskalDialog that lists the receipt's exchanges.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		FiskalDialog fd = (FiskalDialog) d.getSupportFragmentManager().findFragmentByTag("dialog-odgovor");
		assertEquals(2, fd.getFiskals().size());
		// The order of the two exchanges is not assumed: the test picks the index whose response
		// contains a Jir element and clicks that index in both dialogs.
		int uspjesni = fd.getFiskals().get(0).getXmlOdgovor().contains("Jir>") ? 0 : 1;
		((android.app.AlertDialog) fd.getDialog()).getListView().performItemClick(null, uspjesni, 0);
		String odgovor = cekajPoruku(d, "dialog-odgovor");
		assertTrue(odgovor, odgovor.startsWith("Poruka odgovora:\n") && odgovor.contains(stupac(z, "JIR")));
		d.findViewById(R.id.btnZahtjev).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		fd = (FiskalDialog) d.getSupportFragmentManager().findFragmentByTag("dialog-poslano");
		((android.app.AlertDialog) fd.getDialog()).getListView().performItemClick(null, uspjesni, 0);
		TestApp.cekaj(() -> poruka(d, "dialog-poslano") != null);
		String zahtjev = poruka(d, "dialog-poslano");
		assertTrue(zahtjev, zahtjev.contains("RacunZahtjev") && zahtjev.contains(stupac(z, "ZKI")) && zahtjev.contains("<tns:NakDost>true"));

		// The fiscal log screen must have at least two rows (item 1 present) before the buttons of
		// its first row are clicked.
		PregledFiskalLogova l = Robolectric.buildActivity(PregledFiskalLogova.class).setup().get();
		ListView lv = l.findViewById(R.id.lvStavke);
		TestApp.cekaj(() -> {
			raspored(lv);
			return lv.getAdapter().getItem(1) != null;
		});
		// getView builds row 0 afresh with its click handlers, separate from the list's own
		// children.
		View red = lv.getAdapter().getView(0, null, lv);
		red.findViewById(R.id.btnPoslano).performClick();
		red.findViewById(R.id.btnOdgovor).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(poruka(l, "dialog-zahtjev").startsWith("Poruka zahtjeva:\n<?xml"));
		assertTrue(poruka(l, "dialog-odgovor").contains("RacunOdgovor"));
	}

	@Test
	public void provjeraZkiPokazujeZastitniKodRacuna() throws Exception {
		// Seconds and milliseconds are zeroed, so the screen's "dd.MM.yyyy HH:mm" text plus ":00"
		// equals the time that went into the stored ZKI.
		DateTime datum = new DateTime().withTime(10, 15, 0, 0);
		String tekst = datum.toString("dd.MM.yyyy HH:mm");
		DZaglav z = racun(datum);
		z.prijavi(false);
		ProvjeraZKI p = Robolectric.buildActivity(ProvjeraZKI.class).setup().get();
		// The screen is expected to prefill the company OIB.
		assertEquals(OIB, ((EditText) p.findViewById(R.id.edOIB)).getText().toString());
		((EditText) p.findViewById(R.id.edDatum)).setText(tekst);
		((EditText) p.findViewById(R.id.edBrRac)).setText(Integer.toString(z.getBrojDokumenta()));
		((EditText) p.findViewById(R.id.edUkIznos)).setText("25.00");
		p.findViewById(R.id.btnGeneriraj).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();

		// Recomputes the ZKI independently. The joined fields are signed with SHA1withRSA using
		// the test certificate's key, the signature is hashed with MD5, and each digest byte
		// becomes two lowercase hex digits; a byte 0x0a, for example, becomes "0a", so 16 bytes
		// give 32 characters.
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(TestApp.CERTS, "korisnik.p12"))) {
			ks.load(in, TestApp.LOZINKA.toCharArray());
		}
		Signature s = Signature.getInstance("SHA1withRSA");
		s.initSign((PrivateKey) ks.getKey("korisnik", TestApp.LOZINKA.toCharArray()));
		s.update((OIB + tekst + ":00" + z.getBrojDokumenta() + z.getOznakaPP() + z.getNaplatni() + "25.00").getBytes("UTF-8"));
		StringBuilder hex = new StringBuilder();
		for (byte b : java.security.MessageDigest.getInstance("MD5").digest(s.sign()))
			hex.append(String.format("%02x", b));
		// Both the stored column and the text of the screen's zki-dialog must equal the recomputed
		// value.
		assertEquals(hex.toString(), stupac(z, "ZKI"));
		assertEquals("ZKI: " + hex, poruka(p, "zki-dialog"));
	}

	@Test
	public void noviPoslovniProstorSePrijavljuje() throws Exception {
		NoviPoslovniProstor n = Robolectric.buildActivity(NoviPoslovniProstor.class).setup().get();
		((EditText) n.findViewById(R.id.edUlica)).setText("Ilica");
		((EditText) n.findViewById(R.id.edKbr)).setText("1");
		((EditText) n.findViewById(R.id.edBrojPoste)).setText("10000");
		((EditText) n.findViewById(R.id.edNaselje)).setText("Zagreb");
		((EditText) n.findViewById(R.id.edOpcina)).setText("Zagreb");
		((EditText) n.findViewById(R.id.edRadnoVr)).setText("Pon-pet 8-16");
		// The opening date is passed through the screen's own date callback, with no picker shown.
		n.onDateSelected(null, new DateTime(2024, 2, 1, 0, 0));
		n.findViewById(R.id.btnPrijaviPP).performClick();
		// The success message is polled for, because it appears only when the send completes.
		assertEquals("Poslovni prostor uspješno je prijavljen!", cekajPoruku(n, "dialog-ok"));
		assertTrue(FiskalParams.getPoslovniProstor().isPrijavljen());
		// The first fiscal log entry returned must contain the address fields in this order in the
		// request and a response without errors.
		Fiskal f = Fiskal.getFiskal(FiskalParams.readDB, 0, 1, null).get(0);
		assertTrue(f.getXmlPoslano(), f.getXmlPoslano().contains("<tns:BrojPoste>10000</tns:BrojPoste><tns:Naselje>Zagreb</tns:Naselje><tns:Opcina>Zagreb</tns:Opcina>"));
		assertTrue(f.getXmlOdgovor(), f.getXmlOdgovor().contains("<tns:PoslovniProstorOdgovor"));
		assertFalse(f.getXmlOdgovor().contains("Greske"));
	}

	@Test
	public void testniEkranSaljeZahtjeveIPokazujeOdgovore() throws Exception {
		MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView rezultat = m.findViewById(R.id.tvResult);
		TextView pp = m.findViewById(R.id.tvPPOdgovor);
		// The reply to the first button is written to tvResult; the wait polls until it is
		// non-empty.
		m.findViewById(R.id.btnReqFINA).performClick();
		TestApp.cekaj(() -> rezultat.length() > 0);
		assertEquals("Rezultat je: Testna poruka!", rezultat.getText().toString());

		// Buttons without ids are found by their text in the window's view tree. Each reply goes
		// to tvPPOdgovor with \r\n line ends, and the receipt reply must end with the JIR line.
		gumb(m.getWindow().getDecorView(), "Prijava poslovnog prostora").performClick();
		TestApp.cekaj(() -> pp.length() > 0);
		assertTrue(pp.getText().toString(), pp.getText().toString().matches("(?s)Datum: \\S+\r\nId poruke:" + UUID_RE + "\r\n"));

		gumb(m.getWindow().getDecorView(), "Slanje računa").performClick();
		TestApp.cekaj(() -> pp.getText().toString().contains("JIR"));
		assertTrue(pp.getText().toString(), pp.getText().toString().matches("(?s).*JIR: " + UUID_RE + "\r\n"));

		// the convert button with no number in the field asks for one
		m.findViewById(R.id.btnReq).performClick();
		// The message is set right away, so no waiting is needed here.
		assertEquals("Upišite broj stupnjeva!", rezultat.getText().toString());
	}
}
