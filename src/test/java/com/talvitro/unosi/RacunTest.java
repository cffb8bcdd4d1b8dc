/*
 * Robolectric tests that drive the receipt screens end to end. The helpers set up database rows
 * first (stanje, godina, partner, racun), and stanje must run before any activity is built. Each
 * test then starts NoviRacun and adds lines through NovaStavkaRacuna, finishes the receipt in
 * ZavrsiRacun and follows it to PrintPreview. pokrenut and vrati pass each started Intent and each
 * result between the built activities by hand, and idle drains the main looper after every click.
 * Results are checked as rows in DZAGLAV, DSTAVKE, ARTIKL and FISKAL through broj and tekst. Tests
 * that fiscalize or send mail start TestApp.server() and GreenMail, and stop them in finally.
 */
package com.talvitro.unosi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Spinner;

import com.db.Arhiva;
import com.db.Artikl;
import com.db.DStavke;
import com.db.DZaglav;
import com.db.Fiskal;
import com.db.NacinPlacanja;
import com.db.Partner;
import com.db.PoreznaStopa;
import com.db.PoslovniProstor;
import com.db.VrstaDokumenta;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalrenix.FiskalParams;
import com.jalrenix.MailParams;
import com.stubs.fiskal.FiskalServer;
import com.sylero.util.PrintPreview;
import com.talvitro.ExpandListItem;
import com.talvitro.MainMenuActivity;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.EndlessAdapter;
import com.talvitro.pregledi.OznaciKupca;
import com.talvitro.pregledi.PregledRacuna;
import com.talvitro.pregledi.PregledStavaka;

import org.joda.time.DateTime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.UUID;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** New receipt (NoviRacun -> NovaStavkaRacuna -> ZavrsiRacun -> output), browsing receipts, storno. */
@RunWith(RobolectricTestRunner.class)
public class RacunTest {
	/**
	 * Taken from the clock so that the open year matches receipts written now. GODINA - 1 serves
	 * as a second, older year for the year spinner.
	 */
	static final int GODINA = DateTime.now().getYear();

	/** State the receipt screen checks: open year, OIB from the activation, user's e-mail, premises registered. */
	static void stanje(boolean fiskalizacija) throws Exception {
		// True is used by tests that expect a JIR from the fiscal server. False is used where
		// receipts are expected to be stored with JIR and ZKI both null, as prazanRacun...
		// asserts.
		if (fiskalizacija)
			TestApp.fiskalizacija();
		else
			TestApp.prijava();
		// seller's OIB as entered under Prodavači (the seeded one fails the check digit)
		FiskalParams.writeDB.execSQL("UPDATE PRODAO SET PRODAOOIB = ? WHERE PRODAO = 1", new Object[] { "69435151530" });
		FiskalParams.init("admin", "");
		FiskalParams.setMaticniOIB("12345678903");
		FiskalParams.setEMailKor("vlasnik@test.hr");
		PoslovniProstor pp = FiskalParams.getPoslovniProstor();
		// The flag is set on the object and then written through writeDB by izmijeni, so the
		// database row carries it too.
		pp.setPrijavljen(true);
		pp.izmijeni(FiskalParams.writeDB);
		godina(GODINA);
	}

	/**
	 * Inserts an Arhiva row for year g. stanje opens GODINA, and the browsing test adds GODINA -
	 * 1, so the year spinner has two entries.
	 */
	static void godina(int g) throws Exception {
		Arhiva a = new Arhiva();
		a.setGodina(g);
		a.upisi(FiskalParams.writeDB);
	}

	/** Mail settings as MailSetup stores them, server GreenMail on 3125. */
	static GreenMail mail() {
		// Changes the shared MailParams and returns a GreenMail that is not yet started; the
		// caller must start and stop it. Host and port here must equal the ServerSetup below, or
		// the app would send its mail elsewhere.
		MailParams mp = FiskalParams.getMailParams();
		mp.setAdresa("kasa@test.hr");
		mp.setServer("127.0.0.1");
		mp.setPort("3125");
		mp.setAutentifikacija(false);
		mp.setSsl(false);
		mp.setTls(false);
		return new GreenMail(new ServerSetup(3125, "127.0.0.1", "smtp"));
	}

	/**
	 * Runs the tasks posted to the main looper, such as fragment commits, adapter filtering and
	 * delivered results, so that their effects are visible before the next assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Every argument is bound as its String.valueOf, because rawQuery takes String arguments; for
	 * example, 7 is bound as "7". The query must return at least one row, since the result of
	 * moveToFirst is not checked before getInt.
	 */
	static int broj(String sql, Object... args) {
		String[] a = new String[args.length];
		for (int i = 0; i < args.length; i++)
			a[i] = String.valueOf(args[i]);
		Cursor c = FiskalParams.readDB.rawQuery(sql, a);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/**
	 * Unlike broj, this returns null when there is no row. It also returns null when the first
	 * column is SQL NULL, as JIR is before fiscalization.
	 */
	static String tekst(String sql) {
		Cursor c = FiskalParams.readDB.rawQuery(sql, null);
		String s = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return s;
	}

	/** The screen the given one started for a result, built from its Intent. */
	static <T extends Activity> T pokrenut(Activity od, Class<T> klasa) {
		// The same start sits in two Robolectric queues, for-result and plain. Popping both stops
		// a start already handled from being seen later by peekNextStartedActivity in cekaj.
		ShadowActivity.IntentForResult ifr = shadowOf(od).getNextStartedActivityForResult();
		shadowOf(od).getNextStartedActivity();
		assertEquals(klasa.getName(), ifr.intent.getComponent().getClassName());
		// setup() creates, starts and resumes the screen from the same Intent, so its extras reach
		// it. The new activity has no link to od; its result goes back only through vrati.
		return Robolectric.buildActivity(klasa, ifr.intent).setup().get();
	}

	/** Hands a finished screen's result back to the one that started it. */
	static void vrati(Activity od, Activity zavrsen) {
		// If the screen refused to close, the assertion message is the latest toast, which usually
		// holds the validation error. receiveResult uses the Intent that started zavrsen to find
		// the request code that onActivityResult receives.
		assertTrue(ShadowToast.getTextOfLatestToast(), zavrsen.isFinishing());
		shadowOf(od).receiveResult(zavrsen.getIntent(), shadowOf(zavrsen).getResultCode(), shadowOf(zavrsen).getResultIntent());
		idle();
	}

	/**
	 * Idles first so that a pending DialogFragment transaction has been committed before the
	 * lookup. The cast requires the fragment's dialog to be an AlertDialog.
	 */
	static AlertDialog dijalog(FragmentActivity a, String tag) {
		idle();
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("nema dijaloga " + tag, d);
		return (AlertDialog) d.getDialog();
	}

	static void gumb(FragmentActivity a, String tag, int koji) {
		dijalog(a, tag).getButton(koji).performClick();
		idle();
	}

	static void klikListe(ListView lv, int i) {
		// Builds the row view through the adapter, with nothing to recycle, and then performs the
		// click. The list's OnItemClickListener gets the same position and id as a real tap, with
		// no layout pass needed.
		lv.performItemClick(lv.getAdapter().getView(i, null, lv), i, lv.getAdapter().getItemId(i));
		idle();
	}

	/** Types into the field and taps the first suggestion in its drop-down. */
	static void izPopisa(AutoCompleteTextView actv, String tekst) throws Exception {
		// setText starts filtering, and idle lets the filtered results post back before the
		// drop-down opens. The typed prefix must make the wanted entry the first suggestion; for
		// example, "Kav" picks Kava.
		actv.setText(tekst);
		idle();
		actv.showDropDown();
		// the suggestions are the list of the popup window the field keeps
		java.lang.reflect.Field f = AutoCompleteTextView.class.getDeclaredField("mPopup");
		f.setAccessible(true);
		ListView lv = ((android.widget.ListPopupWindow) f.get(actv)).getListView();
		klikListe(lv, 0);
	}

	/** NovaStavkaRacuna from the receipt's "+" button, filled and written. */
	static void stavka(NoviRacun nr, String artikl, boolean postojeci, String kolicina, String cijena, String popust, int stopa) throws Exception {
		// With postojeci true, the price and tax come from the chosen article, and cijena and
		// stopa are ignored. With postojeci false, a new name is typed, the tax spinner is set to
		// the last item whose getPorez() equals stopa (no match keeps the default), and cijena is
		// typed with a decimal comma, as in "2,00".
		nr.findViewById(R.id.btnNovaStavka).performClick();
		NovaStavkaRacuna ns = pokrenut(nr, NovaStavkaRacuna.class);
		AutoCompleteTextView actv = ns.findViewById(R.id.actvArtikl);
		if (postojeci)
			izPopisa(actv, artikl);
		else {
			actv.setText(artikl);
			Spinner sp = ns.findViewById(R.id.cmbPorStopa);
			for (int i = 0; i < sp.getCount(); i++)
				if (((PoreznaStopa) sp.getItemAtPosition(i)).getPorez() == stopa)
					sp.setSelection(i);
			((EditText) ns.findViewById(R.id.edCijena)).setText(cijena);
		}
		((EditText) ns.findViewById(R.id.edKolicina)).setText(kolicina);
		((EditText) ns.findViewById(R.id.edPopust)).setText(popust);
		// vrati then asserts that ns is finishing, which is how a line that was accepted shows up.
		ns.findViewById(R.id.btnUpisi).performClick();
		vrati(nr, ns);
	}

	/** "Završi račun" -> ZavrsiRacun. */
	static ZavrsiRacun zavrsi(NoviRacun nr) {
		// On an empty receipt, the screen shows dialog-stavke instead of starting ZavrsiRacun, and
		// pokrenut would fail.
		nr.findViewById(R.id.btnZavrsiRacun).performClick();
		return pokrenut(nr, ZavrsiRacun.class);
	}

	/** Rows of ZavrsiRacun: 0 Ispis, 1 Način plaćanja, 2 Način ispisa, 3 Kupac, 4 Paragon, 5 Natrag. */
	static void pref(ZavrsiRacun zr, int i) {
		klikListe(zr.findViewById(R.id.lvPreferences), i);
	}

	/** A choice in the list dialog of a ListPref row. */
	static void izbor(ZavrsiRacun zr, int red, CharSequence[] vrijednosti, String oznaka) {
		// The values must be in the same order as the dialog's rows. A label that is not found
		// gives -1, and klikListe then fails on getView(-1).
		pref(zr, red);
		int i = java.util.Arrays.asList(vrijednosti).indexOf(oznaka);
		klikListe(dijalog(zr, "my-dialog").getListView(), i);
	}

	/** "Ispis računa" -> "Da"; waits until the task has ended in a started screen or a dialog. */
	static void ispis(ZavrsiRacun zr, String... tagovi) throws Exception {
		// Row 0 opens "ispis-dialog", and its positive button starts the work that cekaj then
		// waits out.
		pref(zr, 0);
		gumb(zr, "ispis-dialog", DialogInterface.BUTTON_POSITIVE);
		cekaj(zr, tagovi);
	}

	/**
	 * The condition holds once zr is finishing, a new activity has been started (for example
	 * PrintPreview), or a fragment with one of the given tags exists. Earlier starts were consumed
	 * by pokrenut, so only new ones count.
	 */
	static void cekaj(ZavrsiRacun zr, String... tagovi) throws Exception {
		TestApp.cekaj(() -> {
			if (zr.isFinishing() || shadowOf(zr).peekNextStartedActivity() != null)
				return true;
			for (String t : tagovi)
				if (zr.getSupportFragmentManager().findFragmentByTag(t) != null)
					return true;
			return false;
		});
	}

	/**
	 * A legal person with partner number 1. The other tests find it by typing "Firma" or filtering
	 * on "firma".
	 */
	static Partner partner() {
		Partner p = new Partner();
		p.setPartner(1);
		p.setNaziv("Firma d.o.o.");
		p.setOIB("94577403194");
		p.setAdresa("Ilica 1");
		p.setPosta("10000");
		p.setMjesto("Zagreb");
		p.setFizickaOsoba(false);
		p.upisi(FiskalParams.writeDB);
		return p;
	}

	@Test
	public void noviRacunSeUpisujeFiskaliziraIspisujeNaZaslonISaljeKopija() throws Exception {
		// Fiscalizing setup, a stored article Kava at 12.50, the partner, a copy address,
		// GreenMail and the fiscal server, all in place before NoviRacun is built.
		stanje(true);
		Artikl kava = new Artikl();
		kava.setArtikl(1);
		kava.setNaziv("Kava");
		kava.setJM("kom");
		kava.setMPC(12.5);
		kava.setPoreznaStopa(new PoreznaStopa(FiskalParams.readDB, 4));
		kava.upisi(FiskalParams.writeDB);
		partner();
		FiskalParams.setEmailKopijaRacuna("kopija@test.hr");
		GreenMail gm = mail();
		gm.start();
		FiskalServer server = TestApp.server();
		try {
			NoviRacun nr = Robolectric.buildActivity(NoviRacun.class).setup().get();
			idle();
			assertFalse(nr.isFinishing());
			// existing article from the list: 2 x 12.50 - 10% = 22.50; new article at 13%: 3 x 2.00 = 6.00
			stavka(nr, "Kav", true, "2", null, "10", 0);
			stavka(nr, "Sok", false, "3", "2,00", "0", 2);
			ZavrsiRacun zr = zavrsi(nr);

			// Row 3 (Kupac) opens OznaciKupca for a result, and the chosen partner comes back
			// through vrati.
			pref(zr, 3);
			com.talvitro.pregledi.OznaciKupca ok = pokrenut(zr, com.talvitro.pregledi.OznaciKupca.class);
			izPopisa(ok.findViewById(R.id.actvKupac), "Firma");
			ok.findViewById(R.id.btnUpisi).performClick();
			vrati(zr, ok);
			// a buyer with an OIB may not pay by transaction account
			izbor(zr, 1, NacinPlacanja.getEntryValues(), "T");
			// The refusal comes from the confirmation dialog itself. After "no", DZAGLAV is still
			// empty, so nothing was written before the check.
			pref(zr, 0);
			assertTrue(shadowOf(dijalog(zr, "ispis-dialog")).getMessage().toString().contains("nije dozvoljen"));
			gumb(zr, "ispis-dialog", DialogInterface.BUTTON_NEGATIVE);
			assertEquals(0, broj("SELECT COUNT(*) FROM DZAGLAV"));
			izbor(zr, 1, NacinPlacanja.getEntryValues(), "K");
			// Row 4 opens the paragon dialog; P-15 later shows up in BROJPARAGONA.
			pref(zr, 4);
			((EditText) dijalog(zr, "paragon-dialog").findViewById(R.id.edBrojParagona)).setText("P-15");
			gumb(zr, "paragon-dialog", DialogInterface.BUTTON_POSITIVE);

			ispis(zr);
			PrintPreview pp = pokrenut(zr, PrintPreview.class);
			String txt = ((android.widget.TextView) pp.findViewById(R.id.tvPreview)).getText().toString();
			String jir = tekst("SELECT JIR FROM DZAGLAV");
			assertNotNull(jir);
			// The total is 22.50 + 6.00 = 28.50, shown with a decimal comma.
			assertTrue(txt, txt.contains("Kava") && txt.contains("Sok") && txt.contains(jir) && txt.contains("28,50"));

			assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE MPIZNOS = 28.5 AND NACINPLACANJA = 'K' AND BROJPARAGONA = 'P-15' AND PARTNEROIB = '94577403194'"));
			// The ZKI is stored as 32 lowercase hex characters.
			assertTrue(tekst("SELECT ZKI FROM DZAGLAV").matches("[0-9a-f]{32}"));
			assertEquals(2, broj("SELECT COUNT(*) FROM DSTAVKE"));
			assertEquals(1, broj("SELECT COUNT(*) FROM DSTAVKE WHERE NAZIV = 'Kava' AND ARTIKL = 1 AND IZLAZ = 2 AND RABAT = 10 AND MPIZNOS = 22.5"));
			assertEquals(1, broj("SELECT COUNT(*) FROM ARTIKL WHERE NAZIV = 'Sok' AND POREZ = 2 AND MPCIJENA = 2"));
			// The DZAGLAV subquery works only because this test stores a single receipt. The first
			// FISKAL row's reply must carry the stored JIR.
			assertTrue(Fiskal.getFiskalZaRacun(broj("SELECT DZAGLAV FROM DZAGLAV")).get(0).getXmlOdgovor().contains(jir));

			// Waits up to 5000 ms for one message. Its first body part, read as UTF-8, is the
			// receipt text checked by oznake80.
			assertTrue(gm.waitForIncomingEmail(5000, 1));
			MimeMessage m = gm.getReceivedMessages()[0];
			assertEquals("kopija@test.hr", m.getAllRecipients()[0].toString());
			oznake80(new String(((MimeMultipart) m.getContent()).getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.UTF_8));

			// back from the preview: printed, the receipt screen starts a new one
			pp.finish();
			vrati(zr, pp);
			vrati(nr, zr);
			// ISPISAN becomes "D" only after the preview result has gone back through ZavrsiRacun
			// to NoviRacun.
			assertEquals("D", tekst("SELECT ISPISAN FROM DZAGLAV"));
			assertEquals(0, ((ListView) nr.findViewById(R.id.lvRacStavke)).getAdapter().getCount());
		} finally {
			// Stopped in finally so that a failed assertion does not leave the fiscal server or
			// port 3125 bound for the next test.
			server.stop();
			gm.stop();
		}
	}

	/** A receipt handed over without a payment method is finished with the default the screen shows. */
	@Test
	public void racunBezNacinaPlacanjaDobivaZadani() throws Exception {
		stanje(false);
		NoviRacun nr = Robolectric.buildActivity(NoviRacun.class).setup().get();
		stavka(nr, "Sok", false, "1", "5,00", "0", 4);
		nr.findViewById(R.id.btnZavrsiRacun).performClick();
		// The Intent is taken by hand instead of through pokrenut so its extra can be changed
		// first. The test relies on the built ZavrsiRacun reading this same DZaglav object.
		Intent i = shadowOf(nr).getNextStartedActivity();
		((DZaglav) i.getSerializableExtra(ZavrsiRacun.PAR_RACUN)).setNacinPlacanja(null);
		ZavrsiRacun zr = Robolectric.buildActivity(ZavrsiRacun.class, i).setup().get();
		ispis(zr);
		pokrenut(zr, PrintPreview.class);
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE NACINPLACANJA = ?", FiskalParams.getDefaultNacinPlac().getOznaka()));
	}

	/** A row edited while the screen is recreated (rotation) is replaced in its place. */
	@Test
	public void izmjenaStavkePrekoOkretanjaEkrana() throws Exception {
		stanje(false);
		ActivityController<NoviRacun> c = Robolectric.buildActivity(NoviRacun.class).setup();
		stavka(c.get(), "Sok", false, "1", "5,00", "0", 4);
		stavka(c.get(), "Kava", false, "1", "2,00", "0", 4);
		ListView lv = c.get().findViewById(R.id.lvRacStavke);
		// Tapping a row opens it for editing in NovaStavkaRacuna.
		lv.getAdapter().getView(0, null, lv).performClick();
		NovaStavkaRacuna ns = pokrenut(c.get(), NovaStavkaRacuna.class);
		// Destroys and rebuilds NoviRacun while the edit screen is open, so the lines must survive
		// through saved state.
		c.recreate();
		((EditText) ns.findViewById(R.id.edKolicina)).setText("3");
		ns.findViewById(R.id.btnUpisi).performClick();
		// The rebuilt activity has no record of the start, so receiveResult cannot match it. The
		// result is delivered directly with REQ_PROMIJENI_STAVKU instead.
		shadowOf(c.get()).callOnActivityResult(NoviRacun.REQ_PROMIJENI_STAVKU, shadowOf(ns).getResultCode(), shadowOf(ns).getResultIntent());
		// Fetched again because c.get() is now the rebuilt activity. Two rows, with Sok at
		// quantity 3 in place 0, show that the line was replaced, not appended.
		lv = c.get().findViewById(R.id.lvRacStavke);
		assertEquals(2, lv.getCount());
		assertEquals("Sok", ((DStavke) lv.getItemAtPosition(0)).getArtikl().getNaziv());
		assertEquals(3.0, ((DStavke) lv.getItemAtPosition(0)).getIzlaz(), 0);
	}

	/** The 80-column receipt labels the buyer's OIB, the ZKI and the total. */
	private static void oznake80(String t) {
		assertTrue(t, t.contains("OIB: 94577403194") && t.contains("ZKI: " + tekst("SELECT ZKI FROM DZAGLAV")));
		// (?s) lets .* cross line breaks. The line must be of the form "   Ukupno za platiti:
		// 28,50 EUR", optionally followed by \r before its newline.
		assertTrue(t, t.matches("(?s).*\\n *Ukupno za platiti: +28,50 EUR\\r?\\n.*"));
	}

	@Test
	public void prazanRacunIStavkaBezNazivaSeOdbijajuBezFiskalizacijeNemaZahtjeva() throws Exception {
		stanje(false);
		NoviRacun nr = Robolectric.buildActivity(NoviRacun.class).setup().get();
		nr.findViewById(R.id.btnZavrsiRacun).performClick();
		// The receipt is refused before ZavrsiRacun is ever started.
		assertEquals("Morate zadati barem jednu stavku računa!", shadowOf(dijalog(nr, "dialog-stavke")).getMessage());
		assertNull(shadowOf(nr).peekNextStartedActivity());

		nr.findViewById(R.id.btnNovaStavka).performClick();
		NovaStavkaRacuna ns = pokrenut(nr, NovaStavkaRacuna.class);
		((EditText) ns.findViewById(R.id.edCijena)).setText("5,00");
		ns.findViewById(R.id.btnUpisi).performClick();
		assertFalse(ns.isFinishing());
		assertEquals("Greška u ulaznim parametrima. Morate zadati naziv artikla!", ShadowToast.getTextOfLatestToast());
		assertEquals(0, broj("SELECT COUNT(*) FROM ARTIKL"));

		stavka(nr, "Sok", false, "1", "5,00", "0", 4);
		ZavrsiRacun zr = zavrsi(nr);
		ispis(zr);
		pokrenut(zr, PrintPreview.class);
		// Without fiscalization, the receipt is stored with JIR and ZKI null and no FISKAL row is
		// written.
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE JIR IS NULL AND ZKI IS NULL AND MPIZNOS = 5"));
		assertEquals(0, broj("SELECT COUNT(*) FROM FISKAL"));
	}

	/** A stored receipt of one line (Kava, 10.00 x kolicina), as the receipt screen leaves it. */
	static DZaglav racun(int godina, String nu, String jir, Partner p, double kolicina) throws Exception {
		// The header total is computed from the line by izracunajMPIznos, after izracunajIznose,
		// so kolicina 2 gives 20.00. The receipt is dated 1 June at 10:00 of godina, paid "G", and
		// a null jir leaves it without a JIR.
		Artikl a = new Artikl();
		a.setArtikl(0);
		a.setNaziv("Kava");
		a.setJM("kom");
		a.setMPC(10.0);
		a.setPoreznaStopa(new PoreznaStopa(FiskalParams.readDB, 4));
		DStavke s = new DStavke();
		s.setArtikl(a);
		s.setIzlaz(kolicina);
		s.izracunajIznose();
		DZaglav r = new DZaglav();
		r.setDokum(VrstaDokumenta.RACUN);
		r.setStavke(new ArrayList<>(Collections.singletonList(s)));
		r.setProdao(FiskalParams.getProdavac());
		r.setNacinPlacanja(NacinPlacanja.getPoOznaci("G"));
		r.setNaplatni(nu);
		r.setOznakaPP(FiskalParams.getPoslovniProstor().getOznaka());
		r.setDatum(new DateTime(godina, 6, 1, 10, 0));
		r.setGodina(godina);
		r.setPartner(p);
		r.setJir(jir);
		r.izracunajMPIznos();
		r.upisi(FiskalParams.writeDB, true);
		return r;
	}

	/** Clicks the main menu entry whose text starts with the given one. */
	static void izbornik(Activity mm, String stavka) {
		// Walks every group and child in adapter order, and the first name with the given prefix
		// wins. A prefix such as "Računi" hits whichever matching entry comes first. The item is
		// clicked by its flat position with a null view.
		ExpandableListView elv = mm.findViewById(R.id.elvMainMenu);
		ExpandableListAdapter ad = elv.getExpandableListAdapter();
		for (int g = 0; g < ad.getGroupCount(); g++)
			for (int c = 0; c < ad.getChildrenCount(g); c++)
				if (((ExpandListItem) ad.getChild(g, c)).ime.startsWith(stavka)) {
					elv.performItemClick(null, elv.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					idle();
					return;
				}
		fail("nema stavke " + stavka);
	}

	/** Rows loaded into a PregledActivity list (the "loading" row not counted). */
	static int redovi(Activity a) throws Exception {
		// Waits only until at least one row has loaded, so it cannot be used where 0 rows are
		// expected, and it does not wait for later pages.
		ListView lv = a.findViewById(R.id.lvStavke);
		TestApp.cekaj(() -> !((EndlessAdapter) lv.getAdapter()).getWrappedAdapter().isEmpty());
		return ((EndlessAdapter) lv.getAdapter()).getWrappedAdapter().getCount();
	}

	/** Device pick in NaplatniUredjajDialog, then the started PregledRacuna. */
	static PregledRacuna uredjaj(Activity mm, String nu) {
		// The dialog rows read "nu - text". Each row whose part before " - " equals nu is clicked,
		// and the screen must then have been started with that PAR_NU.
		AlertDialog d = dijalog((FragmentActivity) mm, "dialog-nu-racun");
		ListView lv = d.getListView();
		for (int i = 0; i < lv.getCount(); i++)
			if (((String) lv.getItemAtPosition(i)).split(" - ")[0].equals(nu))
				klikListe(lv, i);
		Intent i = shadowOf(mm).getNextStartedActivity();
		assertEquals(nu, i.getStringExtra(PregledRacuna.PAR_NU));
		return Robolectric.buildActivity(PregledRacuna.class, i).setup().get();
	}

	@Test
	public void pregledRacunaPoStranicamaGodiniIPretraziSamoBezJira() throws Exception {
		stanje(true);
		godina(GODINA - 1);
		Partner p = partner();
		// Device "1" in GODINA gets 22 receipts. Those with i a multiple of 3 (3, 6, ..., 21) have
		// no JIR, 7 in all, and receipt 5 has the partner. Device "2" adds one more without a JIR,
		// giving the menu's count of 8.
		for (int i = 1; i <= 22; i++)
			racun(GODINA, "1", i % 3 == 0 ? null : "jir-" + i, i == 5 ? p : null, 1);
		racun(GODINA - 1, "1", "jir-stari", null, 1);
		racun(GODINA, "2", null, null, 1);
		MainMenuActivity mm = Robolectric.buildActivity(MainMenuActivity.class).setup().get();

		// several payment devices: the menu asks which
		izbornik(mm, "Računi");
		PregledRacuna pr = uredjaj(mm, "1");
		ListView lv = pr.findViewById(R.id.lvStavke);
		// The first page holds 20 of the 22 rows.
		assertEquals(20, redovi(pr));
		// scrolled to the end: the loading row shown loads the next page
		for (int k = 0; k < 100 && lv.getLastVisiblePosition() < lv.getCount() - 1; k++)
			lv.scrollListBy(100);
		TestApp.cekaj(() -> ((EndlessAdapter) lv.getAdapter()).getWrappedAdapter().getCount() == 22);
		assertEquals(22, lv.getCount());

		Spinner god = pr.findViewById(R.id.cmbGodina);
		// Position 1 is the older year, which holds only the "jir-stari" receipt.
		god.setSelection(1);
		idle();
		assertEquals(1, redovi(pr));
		god.setSelection(0);
		idle();
		((EditText) pr.findViewById(R.id.edFilter)).setText("firma");
		pr.findViewById(R.id.btnFilter).performClick();
		assertEquals(1, redovi(pr));
		assertEquals(5, ((DZaglav) lv.getItemAtPosition(0)).getBrojDokumenta().intValue());

		klikListe(lv, 0);
		PregledStavaka ps = Robolectric.buildActivity(PregledStavaka.class, shadowOf(pr).getNextStartedActivity()).setup().get();
		assertEquals(1, redovi(ps));
		assertEquals("Kava", ((DStavke) ((ListView) ps.findViewById(R.id.lvStavke)).getItemAtPosition(0)).getArtikl().getNaziv());

		izbornik(mm, "Računi bez JIR-a (8)");
		PregledRacuna bez = uredjaj(mm, "1");
		// Picking device "1" leaves its 7 receipts without a JIR, and each listed row is checked
		// for a null JIR.
		assertEquals(7, redovi(bez));
		for (int i = 0; i < 7; i++)
			assertNull(((DZaglav) ((ListView) bez.findViewById(R.id.lvStavke)).getItemAtPosition(i)).getJir());
	}

	@Test
	public void izborUredjajaBezJiraIKupcaPoOkretanju() throws Exception {
		stanje(true);
		Partner p = partner();
		// One receipt without a JIR on each device, so both dialog rows end in count 1.
		racun(GODINA, "1", null, null, 1);
		racun(GODINA, "2", null, null, 1);
		ActivityController<MainMenuActivity> mm = Robolectric.buildActivity(MainMenuActivity.class).setup();
		izbornik(mm.get(), "Računi bez JIR-a");
		// The device dialog must be found again on the rebuilt menu activity.
		mm.recreate();
		ListView lv = dijalog(mm.get(), "dialog-nu-racun").getListView();
		assertEquals("1 - bez JIR-a 1", lv.getItemAtPosition(0));
		assertEquals("2 - bez JIR-a 1", lv.getItemAtPosition(1));

		// the buyer picked in OznaciKupca stays picked when the screen turns
		ActivityController<OznaciKupca> ok = Robolectric.buildActivity(OznaciKupca.class).setup();
		izPopisa(ok.get().findViewById(R.id.actvKupac), "Firma");
		ok.recreate();
		ok.get().findViewById(R.id.btnUpisi).performClick();
		assertTrue(ok.get().isFinishing());
		assertEquals(p.getOIB(), ((Partner) shadowOf(ok.get()).getResultIntent().getSerializableExtra(OznaciKupca.RET_PARTNER)).getOIB());
	}

	@Test
	public void stornoIzPregledaSeUpisujeNegativnoIFiskaliziraSVlastitimJirom() throws Exception {
		stanje(true);
		String jirOrig = UUID.randomUUID().toString();
		// Quantity 2 at 10.00 gives 20.00, with a random UUID as its JIR.
		racun(GODINA, "1", jirOrig, null, 2);
		PregledRacuna pr = Robolectric.buildActivity(PregledRacuna.class, new Intent(RuntimeEnvironment.getApplication(), PregledRacuna.class)
				.putExtra(PregledRacuna.PAR_NU, "1").putExtra(PregledRacuna.PAR_BEZ_JIRA, false)).setup().get();
		assertEquals(1, redovi(pr));
		// long press on the receipt, "Storno računa" from its context menu
		ListView lv = pr.findViewById(R.id.lvStavke);
		// Robolectric shows the context menu as an AlertDialog. Storno is found there by menu id,
		// not by position.
		assertTrue(lv.getChildAt(0).showContextMenu());
		AlertDialog meni = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < meni.getListView().getCount(); i++)
			if (((MenuItem) meni.getListView().getItemAtPosition(i)).getItemId() == R.id.miStorno)
				shadowOf(meni).clickOnItem(i);
		idle();
		// NoviRacun opens for a result, already holding the one line of the receipt being
		// cancelled.
		NoviRacun nr = pokrenut(pr, NoviRacun.class);
		assertEquals(1, ((ListView) nr.findViewById(R.id.lvRacStavke)).getAdapter().getCount());
		ZavrsiRacun zr = zavrsi(nr);

		// stored while the fiscal service is down: the storno has no JIR yet
		ispis(zr, "prijava-error-dialog");
		// The highest DZAGLAV is the storno just written.
		int id = broj("SELECT MAX(DZAGLAV) FROM DZAGLAV");
		assertNull(DZaglav.getRacunPoDZaglav(id).getJir());
		// The server is up only from here, so the positive button's attempt is the one expected to
		// bring a JIR.
		FiskalServer server = TestApp.server();
		try {
			gumb(zr, "prijava-error-dialog", DialogInterface.BUTTON_POSITIVE);
			cekaj(zr);
		} finally {
			server.stop();
		}
		// Results are handed back in reverse order of starting: preview, then ZavrsiRacun, then
		// NoviRacun, then PregledRacuna.
		PrintPreview pp = pokrenut(zr, PrintPreview.class);
		pp.finish();
		vrati(zr, pp);
		vrati(nr, zr);
		vrati(pr, nr);

		DZaglav storno = DZaglav.getRacunPoDZaglav(id);
		// Number 2 follows the cancelled receipt's 1. The amount -20.00 is 2 x 10.00 negated, and
		// its JIR must differ from the first receipt's.
		assertEquals(2, storno.getBrojDokumenta().intValue());
		assertEquals(-20.0, storno.getMPIznos(), 0.001);
		assertNotNull(storno.getJir());
		assertNotEquals(jirOrig, storno.getJir());
		assertEquals(1, broj("SELECT COUNT(*) FROM DSTAVKE WHERE DZAGLAV = ? AND IZLAZ = -2 AND MPIZNOS = -20", id));
		// Index 1 needs at least two FISKAL rows for the storno. The request in the second one
		// must carry the negative total with a dot and two decimals.
		assertTrue(Fiskal.getFiskalZaRacun(id).get(1).getXmlPoslano().contains(">-20.00</tns:IznosUkupno>"));
	}
}
