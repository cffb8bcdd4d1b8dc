/*
 * Checks how ZavrsiRacun handles failures during a receipt, and how it recovers. Each test builds
 * a one-item receipt in NoviRacun, finishes it into ZavrsiRacun and makes one step fail. It then
 * presses the retry or skip button on the error dialog and counts rows in the database tables. The
 * three cases are: a fiscal service that does not answer and is then available; e-mail output and
 * its copy failing with the mail server down, after which the copy succeeds; and a paragon dated
 * in a year that is not open, after which the year is opened and fiscal registration is skipped.
 */
package com.talvitro.unosi;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.stubs.fiskal.FiskalServer;
import com.sylero.util.PrintPreview;
import com.talvitro.R;
import com.talvitro.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static com.talvitro.unosi.RacunTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Error dialogs of ZavrsiRacun's receipt task, each with its retry. */
@RunWith(RobolectricTestRunner.class)
public class RacunGreskeTest {

	/**
	 * Shared by all three tests so that each failure starts from the same one-item receipt.
	 */
	private static ZavrsiRacun racun() throws Exception {
		NoviRacun nr = Robolectric.buildActivity(NoviRacun.class).setup().get();
		stavka(nr, "Sok", false, "2", "2,50", "0", 4);
		return zavrsi(nr);
	}

	private static String poruka(ZavrsiRacun zr, String tag) {
		// Reads the message from the AlertDialog's shadow.
		return shadowOf(dijalog(zr, tag)).getMessage().toString();
	}

	@Test
	public void prijavaBezOdgovoraPaPonovoSPosluziteljem() throws Exception {
		// The first and third tests pass true and reach the "prijava-error-dialog"; the e-mail
		// test passes false and never sees it.
		stanje(true);
		ZavrsiRacun zr = racun();
		// the fiscal service does not answer: stored with its ZKI, no JIR
		ispis(zr, "prijava-error-dialog");
		assertTrue(poruka(zr, "prijava-error-dialog").contains("Provjerite konekciju na Internet"));
		// The receipt is saved with its ZKI even though the first send got no JIR.
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE JIR IS NULL AND ZKI IS NOT NULL"));
		// The fiscal server is started only now, so the first attempt had no service to reach; it
		// is stopped in finally even if waiting fails.
		FiskalServer server = TestApp.server();
		try {
			gumb(zr, "prijava-error-dialog", DialogInterface.BUTTON_POSITIVE);
			cekaj(zr);
			pokrenut(zr, PrintPreview.class);
		} finally {
			server.stop();
		}
		// the retry sends again and does not store the receipt twice
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE JIR IS NOT NULL"));
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV"));
		assertEquals(2, broj("SELECT COUNT(*) FROM FISKAL"));
	}

	@Test
	public void ispisEmailomIKopijaNeuspjeliPaKopijaPonovo() throws Exception {
		stanje(false);
		// The mail server is created but not yet started, so connecting to port 3125 fails.
		GreenMail gm = mail();
		FiskalParams.setEmailKopijaRacuna("kopija@test.hr");
		ZavrsiRacun zr = racun();
		izbor(zr, 2, NacinIspisa.getEntryValues(), "E");
		ispis(zr, "dialog-email");
		((EditText) shadowOf(dijalog(zr, "dialog-email")).getView()).setText("kupac@test.hr");
		gumb(zr, "dialog-email", DialogInterface.BUTTON_POSITIVE);
		// mail server down: output fails, then the copy
		cekaj(zr, "ispis-error");
		assertTrue(poruka(zr, "ispis-error").contains("Couldn't connect to host, port: 127.0.0.1, 3125"));
		// The negative button on the output error moves on to sending the copy.
		gumb(zr, "ispis-error", DialogInterface.BUTTON_NEGATIVE);
		cekaj(zr, "ispis-kopije-error");
		assertTrue(poruka(zr, "ispis-kopije-error").contains("3125"));
		// The server is started only before retrying the copy, so only the copy can arrive.
		gm.start();
		try {
			gumb(zr, "ispis-kopije-error", DialogInterface.BUTTON_POSITIVE);
			cekaj(zr);
			// Waits up to 5000 ms for one message, which must be addressed to the copy address.
			assertTrue(gm.waitForIncomingEmail(5000, 1));
			assertEquals("kopija@test.hr", gm.getReceivedMessages()[0].getAllRecipients()[0].toString());
		} finally {
			gm.stop();
		}
		assertTrue(zr.isFinishing());
		Intent rez = shadowOf(zr).getResultIntent();
		// The receipt counts as stored even though the customer's mail failed; ISPISAN stays
		// empty.
		assertTrue(rez.getBooleanExtra(ZavrsiRacun.RACUN_UPISAN, false));
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE ISPISAN = ''"));
	}

	@Test
	public void paragonIzNeotvoreneGodinePaPrijavaPreskocena() throws Exception {
		stanje(true);
		ZavrsiRacun zr = racun();
		pref(zr, 4);
		dijalog(zr, "paragon-dialog").findViewById(R.id.btnDatumRacuna).performClick();
		DatePickerDialog dp = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based, so 5 means 1 June of the previous year.
		dp.updateDate(GODINA - 1, 5, 1);
		dp.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		((EditText) dijalog(zr, "paragon-dialog").findViewById(R.id.edBrojParagona)).setText("P-1");
		gumb(zr, "paragon-dialog", DialogInterface.BUTTON_POSITIVE);

		// the paragon's year is not open: nothing is stored
		ispis(zr, "upis-error-dialog");
		// The previous year is not open yet, so storing fails with a foreign key error; both
		// counts are 0, so 0 + 0 = 0.
		assertTrue(poruka(zr, "upis-error-dialog").contains("FOREIGN KEY"));
		assertEquals(0, broj("SELECT COUNT(*) FROM DZAGLAV") + broj("SELECT COUNT(*) FROM DSTAVKE"));

		// year opened, retry; the fiscal service does not answer, printed without JIR
		godina(GODINA - 1);
		gumb(zr, "upis-error-dialog", DialogInterface.BUTTON_POSITIVE);
		cekaj(zr, "prijava-error-dialog");
		// The negative button skips fiscal registration and goes on to print.
		gumb(zr, "prijava-error-dialog", DialogInterface.BUTTON_NEGATIVE);
		cekaj(zr);
		pokrenut(zr, PrintPreview.class);
		// The year is bound as a parameter, and the row must have no JIR because registration was
		// skipped.
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE GODINA = ? AND BROJPARAGONA = 'P-1' AND JIR IS NULL", GODINA - 1));
		assertEquals(1, broj("SELECT COUNT(*) FROM DSTAVKE"));
	}
}
