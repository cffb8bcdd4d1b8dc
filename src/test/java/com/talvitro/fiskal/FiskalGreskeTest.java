/*
 * Checks how the app reports refusals from the fiscal server and failures on the way to it. The
 * cases are a wrong OIB, no connection, later submission at login with retry, skip and abort,
 * results arriving after a screen is recreated, a failed mail send, a late tip, a broken signature
 * and a repeated message id. Each test starts the server through priprema and stops it afterwards,
 * unless the test has already stopped it and cleared the field. Where a screen is recreated,
 * AsyncTask work is held in a queue and run afterwards, so its result arrives at the new activity.
 * Outcomes are read back from receipt columns, dialog messages and the fiscal log.
 */
package com.talvitro.fiskal;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.ListView;

import com.db.DZaglav;
import com.db.Fiskal;
import com.jalrenix.FiskalParams;
import com.jalrenix.MailParams;
import com.jalrenix.NacinIspisa;
import com.norsator.racuntask.dialogs.NaknadnaPrijavaGreska;
import com.stubs.fiskal.FiskalServer;
import com.talvitro.FiskalizacijaNapojnica;
import com.talvitro.Login;
import com.talvitro.MainMenuActivity;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.PregledRacuna;
import com.xml.fiskal.FiskalUtil;
import com.xml.fiskal.Zaglavlje;
import com.xml.fiskal.poslovniprostor.AdresniPodatak;
import com.xml.fiskal.poslovniprostor.PoslovniProstor;
import com.xml.fiskal.poslovniprostor.PoslovniProstorOdgovor;
import com.xml.fiskal.poslovniprostor.PoslovniProstorZahtjev;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayDeque;

import nu.xom.Element;

import static com.talvitro.fiskal.FiskalPosloviTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Refusals of the fiscal service stand-in and failures on the way, as the app shows them. */
@RunWith(RobolectricTestRunner.class)
public class FiskalGreskeTest {
	/**
	 * Set to null when a test stops the server itself, so zaustavi does not stop it a second time.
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

	@Test
	public void odbijeniIliNeposlaniRacunOstajeBezJira() throws Exception {
		// With company OIB 1234 the request fails the schema check, and the receipt stays without
		// a JIR.
		DZaglav z = racun(new DateTime());
		FiskalParams.setMaticniOIB("1234");
		PregledRacuna p = pregledRacuna(1);
		assertTrue(kontekst(p, 0, R.id.miFiskalizacija));
		String msg = cekajPoruku(p, "dialog-fiskal-error");
		assertTrue(msg, msg.contains("Greške prijave: s001: Poruka nije u skladu s XML shemom: Oib '1234' - OIB mora imati 11 znamenki."));
		assertNull(stupac(z, "JIR"));

		// The OIB is restored before the second try, so only the stopped server can make it fail,
		// and it does so with an IO error.
		server.stop();
		server = null;
		FiskalParams.setMaticniOIB(OIB);
		p = pregledRacuna(1);
		assertTrue(kontekst(p, 0, R.id.miFiskalizacija));
		msg = cekajPoruku(p, "dialog-fiskal-error");
		assertTrue(msg, msg.contains("Provjerite konekciju na Internet. IO greška - "));
		assertNull(stupac(z, "JIR"));
		// both attempts are in the fiscal log, the second without a reply
		assertEquals(2, Fiskal.getFiskalZaRacun(z.getDZaglav()).size());
	}

	/**
	 * Waits until the later-submission error dialog reports the given offset, then returns that
	 * dialog.
	 */
	static NaknadnaPrijavaGreska greska(Login l, int offset) throws Exception {
		TestApp.cekaj(() -> {
			Fragment f = l.getSupportFragmentManager().findFragmentByTag("dialog-prijava-error");
			return f != null && ((NaknadnaPrijavaGreska) f).getZadnjiOffset() == offset;
		});
		return (NaknadnaPrijavaGreska) l.getSupportFragmentManager().findFragmentByTag("dialog-prijava-error");
	}

	@Test
	public void naknadnaPrijavaGreskaPonoviPreskociPrekini() throws Exception {
		FiskalParams.setLuPrihvacen(true);
		FiskalParams.setPravaPristupaPrihvacen(true);
		// Three unsent receipts; the offsets below show login submitting them in order, a at 0 and
		// b at 1.
		DZaglav a = racun(new DateTime()), b = racun(new DateTime()), c = racun(new DateTime());

		// without a key the login leaves no company OIB: the stand-in refuses the first receipt
		Login l = prijava();
		gumbDijaloga(l, "warnings-dialog", DialogInterface.BUTTON_POSITIVE);
		// Offset 0: receipt a is refused for the missing OIB.
		NaknadnaPrijavaGreska g = greska(l, 0);
		assertTrue(g.getArguments().getString("msg").startsWith("Greška prilikom prijave računa. "));
		assertTrue(g.getArguments().getString("msg").contains("s001"));
		// skip: on from the next receipt, which is refused as well
		gumbDijaloga(l, "dialog-prijava-error", DialogInterface.BUTTON_NEUTRAL);
		greska(l, 1);
		// retry the same receipt once the OIB is there: it and the rest get a JIR
		FiskalParams.setMaticniOIB(OIB);
		// The retry resends the receipt at offset 1 (b) and goes on to c; a was skipped and keeps
		// no JIR.
		gumbDijaloga(l, "dialog-prijava-error", DialogInterface.BUTTON_POSITIVE);
		TestApp.cekaj(l::isFinishing);
		assertNull(stupac(a, "JIR"));
		assertTrue(stupac(b, "JIR").matches(UUID_RE));
		assertTrue(stupac(c, "JIR").matches(UUID_RE));
		assertEquals(MainMenuActivity.class.getName(), shadowOf(l).getNextStartedActivity().getComponent().getClassName());

		// abort: the program starts, the skipped receipt stays without a JIR
		Login l2 = prijava();
		gumbDijaloga(l2, "warnings-dialog", DialogInterface.BUTTON_POSITIVE);
		greska(l2, 0);
		gumbDijaloga(l2, "dialog-prijava-error", DialogInterface.BUTTON_NEGATIVE);
		TestApp.cekaj(l2::isFinishing);
		assertEquals(MainMenuActivity.class.getName(), shadowOf(l2).getNextStartedActivity().getComponent().getClassName());
		assertNull(stupac(a, "JIR"));
		// Receipt a has one log entry from each login.
		assertEquals(2, Fiskal.getFiskalZaRacun(a.getDZaglav()).size());
	}

	@Test
	public void naknadnaPrijavaINapojniceNastavljajuPoOkretanju() throws Exception {
		FiskalParams.setLuPrihvacen(true);
		FiskalParams.setPravaPristupaPrihvacen(true);
		DZaglav a = racun(new DateTime()), n = racun(new DateTime());
		// Receipt n is sent now, so only a waits for later submission; its 3.0 tip is stored with
		// FiskNapojnice 2 and is submitted at login after a.
		n.prijavi(false);
		n.setIznosNapojnice(3.0);
		n.setFiskNapojnice(2);
		n.izmijeniNapojnice(FiskalParams.writeDB);
		ActivityController<Login> c = Robolectric.buildActivity(Login.class).setup();
		((EditText) c.get().findViewById(R.id.edUsername)).setText("admin");
		c.get().findViewById(R.id.btnLogin).performClick();
		TestApp.cekaj(() -> c.get().getSupportFragmentManager().findFragmentByTag("warnings-dialog") != null);
		gumbDijaloga(c.get(), "warnings-dialog", DialogInterface.BUTTON_POSITIVE);
		greska(c.get(), 0);

		// the retried receipt, then the tip, each still running when the screen turns
		FiskalParams.setMaticniOIB(OIB);
		// AsyncTask work goes into this queue instead of running, so each task can be run after a
		// recreate.
		ArrayDeque<Runnable> red = new ArrayDeque<>();
		ShadowPausedAsyncTask.overrideExecutor(red::add);
		gumbDijaloga(c.get(), "dialog-prijava-error", DialogInterface.BUTTON_POSITIVE);
		shadowOf(Looper.getMainLooper()).idle();
		// Runs twice: recreate, run one queued task, then idle the main looper. The first task is
		// the retried receipt and the second is the tip, and each result reaches the recreated
		// screen.
		for (int k = 0; k < 2; k++) {
			c.recreate();
			red.remove().run();
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(stupac(a, "JIR").matches(UUID_RE));
		assertEquals("3", stupac(n, "FISKNAPOJNICE"));
		assertTrue(c.get().isFinishing());
		assertEquals(MainMenuActivity.class.getName(), shadowOf(c.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void ispisPoslijeNeuspjeleFiskalizacijeJavljaSeNakonOkretanja() throws Exception {
		racun(new DateTime());
		FiskalParams.setMaticniOIB("1234");
		// The mail settings are changed so that sending cannot succeed, and the mail error is
		// expected at the end.
		MailParams mp = FiskalParams.getMailParams();
		mp.setServer("127.0.0.1");
		mp.setPort("1");
		mp.setAutentifikacija(false);
		mp.setSsl(false);
		mp.setTls(false);
		ActivityController<PregledRacuna> c = Robolectric.buildActivity(PregledRacuna.class,
				new Intent().putExtra(PregledRacuna.PAR_NU, FiskalParams.getOznakaNU())).setup();
		ListView lv = c.get().findViewById(R.id.lvStavke);
		// Waits until the list has a loaded first item, calling raspored on each poll.
		TestApp.cekaj(() -> {
			raspored(lv);
			return lv.getAdapter().getCount() > 0 && lv.getAdapter().getItem(0) != null;
		});
		assertTrue(kontekst(c.get(), 0, R.id.miFiskalizacija));
		cekajPoruku(c.get(), "dialog-fiskal-error");

		// the receipt by e-mail; the screen turns while the mail is being sent
		assertTrue(kontekst(c.get(), 0, R.id.miIspis));
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog ni = (AlertDialog) ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("dialog-ni")).getDialog();
		// The print-mode dialog lists its modes in NacinIspisa.getList order, so the e-mail item's
		// index is taken from that list.
		shadowOf(ni).clickOnItem(NacinIspisa.getList().indexOf(NacinIspisa.E_MAIL));
		shadowOf(Looper.getMainLooper()).idle();
		ArrayDeque<Runnable> red = new ArrayDeque<>();
		// Queued from here on, so the mail task waits until after the recreate.
		ShadowPausedAsyncTask.overrideExecutor(red::add);
		AlertDialog email = (AlertDialog) ((DialogFragment) c.get().getSupportFragmentManager().findFragmentByTag("email-dialog")).getDialog();
		((EditText) shadowOf(email).getView()).setText("kupac@test.hr");
		email.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The send runs only after the screen is recreated, and its error must still show on the
		// new activity.
		c.recreate();
		red.remove().run();
		assertTrue(cekajPoruku(c.get(), "dialog-mailerror").startsWith("Greška prilikom slanja maila!"));
	}

	@Test
	public void napojnicaNaRacunuStarijemOdDvaDana() throws Exception {
		// Dated three days back, beyond the two days allowed by the s009 refusal; the receipt
		// itself is sent first, so only the tip is refused.
		DZaglav z = racun(new DateTime().minusDays(3));
		z.prijavi(false);
		Intent i = new Intent().putExtra(FiskalizacijaNapojnica.PARAM_ZAGLAV, DZaglav.getRacunPoDZaglav(z.getDZaglav()));
		FiskalizacijaNapojnica n = Robolectric.buildActivity(FiskalizacijaNapojnica.class, i).setup().get();
		((android.widget.EditText) n.findViewById(R.id.edIznosNapojnice)).setText("2,00");
		n.findViewById(R.id.btnUpisi).performClick();
		String msg = cekajPoruku(n, "dialog-napojnica-error");
		assertEquals("s009: Datum izdavanja računa je za više od dva dana manji od trenutnog datuma.\r\n", msg);
		// After the refusal, FISKNAPOJNICE holds 4 and the tip amount of 2.0 is still stored.
		assertEquals("4", stupac(z, "FISKNAPOJNICE"));
		assertEquals(2.0, Double.parseDouble(stupac(z, "IZNOSNAPOJNICE")), 0.001);
	}

	/** A premises request signed as the app signs it. */
	static PoslovniProstorZahtjev zahtjevPP() {
		AdresniPodatak ap = new AdresniPodatak("tns");
		ap.setAdresa("Ilica", "1", null, "10000", "Zagreb", "Zagreb");
		PoslovniProstor pp = new PoslovniProstor("tns");
		pp.setOIB(OIB);
		pp.setOznakaPP(FiskalParams.getPoslovniProstor().getOznaka());
		pp.setAdresniPodatak(ap);
		pp.setRadnoVrijeme("Pon-pet 8-16");
		pp.setDatumPocetka(new DateTime());
		Zaglavlje zg = new Zaglavlje("tns");
		zg.generiraj();
		PoslovniProstorZahtjev ppz = new PoslovniProstorZahtjev("tns");
		ppz.setZaglavlje(zg);
		ppz.setPoslovniProstor(pp);
		ppz.setId("PPZahtjev");
		// Signing comes last, after every field is set, so any later change to the content breaks
		// the signature.
		ppz.createSignature(FiskalParams.getPrivateKey(), FiskalParams.getCert());
		return ppz;
	}

	@Test
	public void losPotpisIPonovljeniIdPorukeSeOdbijaju() throws Exception {
		PoslovniProstorZahtjev ppz = zahtjevPP();
		// Working hours are changed after signing, so the server answers s004 and echoes the
		// request's UUID.
		Element rv = (Element) ppz.query("//*[local-name()='RadnoVrijeme']").get(0);
		rv.removeChildren();
		rv.appendChild("0-24");
		PoslovniProstorOdgovor o = FiskalUtil.SaljiPoslovniProstorZahtjev(ppz);
		assertEquals("s004: Neispravan digitalni potpis.\r\n", o.getGreske());
		assertEquals(ppz.getZaglavlje().getUUID(), o.uuid.toString());

		// A freshly built request is accepted; resending it with the same header UUID gets s002.
		ppz = zahtjevPP();
		assertFalse(FiskalUtil.SaljiPoslovniProstorZahtjev(ppz).imaGresaka());
		// In XOM a node can have only one parent, so the request is detached before it is sent
		// again.
		ppz.detach();
		o = FiskalUtil.SaljiPoslovniProstorZahtjev(ppz);
		assertEquals("s002: Poruka s istim IdPoruke (" + ppz.getZaglavlje().getUUID() + ") je već zaprimljena.\r\n", o.getGreske());
		// the refusal is kept in the fiscal log
		Fiskal f = Fiskal.getFiskal(FiskalParams.readDB, 0, 1, null).get(0);
		assertEquals(ppz.getZaglavlje().getUUID(), f.getUUID());
		assertTrue(f.getXmlOdgovor().contains("<tns:SifraGreske>s002</tns:SifraGreske>"));
	}
}
