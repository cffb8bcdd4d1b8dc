/*
 * Shared helpers for the printing tests. They store mail and printer settings the way the settings
 * screens do, build receipts with the app's own classes, start a local SMTP server, and drive
 * lists, context menus and dialogs under Robolectric. Most steps run the main looper with idle()
 * after a click, so the dialog or activity it opens exists before the next lookup. The class
 * extends TestApp, so the test classes that import IspisPomoc statically get TestApp's static
 * helpers unqualified too.
 */
package com.talvitro.ispis;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.db.Arhiva;
import com.db.Artikl;
import com.db.DStavke;
import com.db.DZaglav;
import com.db.ParamTip;
import com.db.PoreznaStopa;
import com.db.VrstaDokumenta;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalrenix.FiskalParams;
import com.jalrenix.MailParams;
import com.jalrenix.NacinIspisa;
import com.sylero.params.BtPrinterParams;
import com.sylero.params.CodePage;
import com.sylero.params.JezikIspisa;
import com.sylero.params.NacinKomunikacije;
import com.sylero.params.PrinterParams;
import com.sylero.params.SirinaIspisa;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.EndlessAdapter;
import com.talvitro.pregledi.PregledRacuna;

import org.joda.time.DateTime;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Zajedničko za testove ispisa: ekrani, dijalozi, spremljeni račun, SMTP. */
class IspisPomoc extends TestApp {
	/**
	 * Used as the sender in the mail settings and as the GreenMail user's address.
	 */
	static final String ADRESA = "kasa@test.hr";

	public static void cekaj(Callable<Boolean> gotovo) throws Exception {
		// After TestApp.cekaj returns, the condition is called once more and must hold; otherwise
		// the test fails with "nije dočekano".
		TestApp.cekaj(gotovo);
		assertTrue("nije dočekano", gotovo.call());
	}

	/** GreenMail kao SMTP poslužitelj na 127.0.0.1; s lozinkom traži prijavu korisnika "kasa". */
	static GreenMail smtp(int port, String lozinka) {
		GreenMail g = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		g.start();
		if (lozinka != null) {
			g.setUser(ADRESA, "kasa", lozinka);
			// With a password, user "kasa" is created and sends without a login are refused.
			g.getUserManager().setAuthRequired(true);
		}
		return g;
	}

	/** Postavke pošte kako ih upisuje MailSetup (bez prijave, bez SSL-a). */
	static void posta(int port) {
		// Changes the MailParams object that FiskalParams returns; nothing is written to the
		// database here.
		MailParams mp = FiskalParams.getMailParams();
		mp.setAdresa(ADRESA);
		mp.setServer("127.0.0.1");
		mp.setPort(Integer.toString(port));
		mp.setAutentifikacija(false);
		mp.setSsl(false);
		mp.setTls(false);
	}

	/** Printer za račune kako ga ParamsActivity sprema nakon odabira. */
	static void printer(PrinterParams p, JezikIspisa jezik, SirinaIspisa sirina, CodePage cp) {
		// The type marks these as the receipt printer params. The row is written first and then
		// set in FiskalParams.
		p.setTip(ParamTip.DEFAULT_PRINTER_RACUN_PARAMS);
		p.setJezik(jezik);
		p.setSirina(sirina);
		p.setCodePage(cp);
		p.upisi(FiskalParams.writeDB);
		FiskalParams.setPrinterRacParams(p);
	}

	static BtPrinterParams bt(String adresa, NacinKomunikacije k) {
		// Built with a null type; printer() sets the type before storing it.
		BtPrinterParams p = new BtPrinterParams(FiskalParams.writeDB, null);
		p.setAdresa(adresa);
		p.setKomunikacija(k);
		return p;
	}

	/** Spremljeni račun s dvije stavke (12,50), upisan kao što ga upisuje TaskRacun. */
	static DZaglav racun() throws Exception {
		DZaglav z = noviRacun();
		z.upisi(FiskalParams.writeDB, true);
		return z;
	}

	/** Račun kakav NoviRacun predaje ZavrsiRacun-u: zaglavlje i stavke, još neupisan. */
	static DZaglav noviRacun() throws Exception {
		DZaglav z = new DZaglav();
		z.setDokum(VrstaDokumenta.RACUN);
		z.setProdao(FiskalParams.getProdavac());
		z.setNacinPlacanja(FiskalParams.getDefaultNacinPlac());
		z.setNaplatni(FiskalParams.getOznakaNU());
		z.setOznakaPP(FiskalParams.getPoslovniProstor().getOznaka());
		ArrayList<DStavke> stavke = new ArrayList<DStavke>();
		// Two lines: 2 × 3.75 + 1 × 5.00 = 12.50, the total that the report tests look for.
		stavke.add(stavka("Čaj od šipka", 2, 3.75));
		stavke.add(stavka("Kava", 1, 5.00));
		z.setStavke(stavke);
		DateTime sada = new DateTime();
		// godina otvorena kao u "Administracija -> Nova godina"
		if (!Arhiva.godinaPostoji(FiskalParams.readDB, sada.getYear())) {
			Arhiva g = new Arhiva();
			g.setGodina(sada.getYear());
			g.upisi(FiskalParams.writeDB);
		}
		z.setDatum(sada);
		z.setGodina(sada.getYear());
		// Header totals are computed last, from the lines set above.
		z.izracunajMPIznos();
		return z;
	}

	private static DStavke stavka(String naziv, double kolicina, double cijena) throws Exception {
		Artikl a = new Artikl();
		a.setArtikl(0);
		a.setNaziv(naziv);
		a.setJM("kom");
		a.setMPC(cijena);
		a.setPovNak(0.0);
		// The last active rate equal to the default wins; if none matches, the article has no
		// rate.
		for (PoreznaStopa ps : PoreznaStopa.getAktivneStope(FiskalParams.readDB))
			if (ps.getPorez() == FiskalParams.getDefaultPorStopa())
				a.setPoreznaStopa(ps);
		DStavke s = new DStavke();
		s.setArtikl(a);
		s.setIzlaz(kolicina);
		s.izracunajIznose();
		return s;
	}

	/** Ima li tekst redak "oznaka, razmaci, iznos" (kraj retka \n ili \r\n), a iza njega poslije. */
	static boolean redak(String t, String oznaka, String iznos, String poslije) {
		// The label and the amount are matched literally, with any number of spaces between them.
		// Then comes \n or \r\n, followed directly by poslie; with an empty poslije the match ends
		// at the line end.
		return Pattern.compile(Pattern.quote(oznaka) + " *" + Pattern.quote(iznos) + "\r?\n" + Pattern.quote(poslije)).matcher(t).find();
	}

	static String ispisan(DZaglav z) {
		// Returns the ISPISAN column as text, or null when the receipt has no row;
		// try-with-resources closes the cursor.
		try (Cursor c = FiskalParams.readDB.rawQuery("SELECT ISPISAN FROM DZAGLAV WHERE DZAGLAV = ?", new String[] { "" + z.getDZaglav() })) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/** Pregled -> Računi za naplatni uređaj. */
	static PregledRacuna pregledRacuna() {
		return Robolectric.buildActivity(PregledRacuna.class, new Intent().putExtra(PregledRacuna.PAR_NU, FiskalParams.getOznakaNU())).setup().get();
	}

	/** Klik na postavku kao što ga PreferenceScreen prosljeđuje; vraća pokrenuti Intent. */
	static Intent klikPostavka(PreferenceActivity a, String kljuc) {
		// The click goes through the preference's own click path with its screen; the started
		// intent is read after the looper has run.
		a.findPreference(kljuc).performClick(a.getPreferenceScreen());
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	static <T extends Activity> T otvori(Class<T> c, Intent i) {
		// Fails before building anything if the intent targets another activity.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	static <T extends Activity> T sljedeci(Activity a, Class<T> c) {
		return otvori(c, shadowOf(a).getNextStartedActivity());
	}

	static void odaberi(Activity a, int spinner, Object vrijednost) {
		Spinner s = a.findViewById(spinner);
		// Items are compared by identity; if several match, the last is selected, and assertSame
		// fails when none matched.
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i) == vrijednost)
				s.setSelection(i);
		assertSame(vrijednost, s.getSelectedItem());
	}

	/** Redak liste (nakon što EndlessAdapter učita podatke i lista se iscrta). */
	static ListView lista(Activity a, int id) throws Exception {
		ListView lv = a.findViewById(id);
		// Up to 200 rounds of 20 ms, about 4 seconds: run the looper, let the shadow add the rows,
		// and stop when the adapter is not an EndlessAdapter or every row of the wrapped adapter
		// has a child view. The list is returned even if that never happens.
		for (int i = 0; i < 200; i++) {
			idle();
			shadowOf(lv).populateItems();
			if (!(lv.getAdapter() instanceof EndlessAdapter) || lv.getChildCount() > 0
					&& lv.getChildCount() == ((EndlessAdapter) lv.getAdapter()).getWrappedAdapter().getCount())
				break;
			Thread.sleep(20);
		}
		return lv;
	}

	/** Dugi pritisak na prvi redak pregleda, "Ispis" u kontekstnom izborniku, pa način ispisa. */
	static void ispis(FragmentActivity a, String tag, NacinIspisa ni) throws Exception {
		ListView lv = lista(a, R.id.lvStavke);
		// The long press on row 0 must be handled; the context menu then shows as the latest
		// AlertDialog.
		assertTrue(lv.getChildAt(0).performLongClick());
		idle();
		ListView izbor = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		// Clicks the item with id miIspis. The print-mode dialog under the tag is then searched
		// for ni by identity.
		for (int i = 0; i < izbor.getCount(); i++)
			if (((MenuItem) izbor.getItemAtPosition(i)).getItemId() == R.id.miIspis)
				izbor.performItemClick(izbor.getChildAt(i), i, izbor.getItemIdAtPosition(i));
		AlertDialog d = (AlertDialog) dijalog(a, tag).getDialog();
		for (int i = 0; i < d.getListView().getCount(); i++)
			if (d.getListView().getItemAtPosition(i) == ni)
				shadowOf(d).clickOnItem(i);
		idle();
	}

	static DialogFragment dijalog(FragmentActivity a, String tag) {
		// Runs the looper first, so a dialog that a click just requested is attached.
		idle();
		DialogFragment d = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
		assertNotNull("nema dijaloga " + tag, d);
		return d;
	}

	static String poruka(FragmentActivity a, String tag) {
		// Unlike a lookup that returns null, this fails when no dialog has the tag.
		return dijalog(a, tag).getArguments().getString("msg");
	}

	static void da(FragmentActivity a, String tag) {
		((AlertDialog) dijalog(a, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** U EmailDialog upisuje adresu i potvrđuje. */
	static void email(FragmentActivity a, String tag, String adresa) {
		AlertDialog d = (AlertDialog) dijalog(a, tag).getDialog();
		((EditText) shadowOf(d).getView()).setText(adresa);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}
}
