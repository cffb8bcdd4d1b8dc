/*
 * Drives the mail settings screen, opened from the parameters activity, against a local GreenMail
 * SMTP server that each test starts and the @After hook stops. The first test fills in the form,
 * saves it and checks the stored parameters and the preference summary. It then reopens the screen
 * to see the saved port and sends a test message that must arrive. Last, it sends again while the
 * activity is stopped and expects the success dialog once it resumes. The second test expects a
 * login failure with a wrong password, then a connection error when a receipt is mailed to a port
 * with no listener.
 */
package com.talvitro.ispis;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.EditText;

import com.db.DZaglav;
import com.db.Param;
import com.db.ParamTip;
import com.icegreen.greenmail.util.GreenMail;
import com.jalrenix.FiskalParams;
import com.jalrenix.MailParams;
import com.jalrenix.NacinIspisa;
import com.jalrenix.ParamsActivity;
import com.norsator.mail.MailSetup;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.PregledRacuna;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import javax.mail.internet.MimeMessage;

import static com.talvitro.ispis.IspisPomoc.*;
import static org.junit.Assert.*;

/** Parametri -> E-mail -> MailSetup: postavke pošte i testna poruka. */
@RunWith(RobolectricTestRunner.class)
public class MailSetupTest {
	private GreenMail smtp;

	@After
	public void stop() {
		// The field is null when a test has already stopped the server itself and cleared it.
		if (smtp != null)
			smtp.stop();
	}

	private static MailSetup mailSetup(ParamsActivity params) {
		// Reaches the screen through the "pfEMail" preference, so it receives the same intent the
		// parameters activity builds for it.
		return otvori(MailSetup.class, klikPostavka(params, "pfEMail"));
	}

	/**
	 * The port is passed as text because it goes straight into an EditText. The host is always the
	 * local loopback address.
	 */
	private static void upisi(MailSetup ms, String port, boolean auth, String user, String pass) {
		((EditText) ms.findViewById(R.id.edAdresa)).setText(ADRESA);
		((EditText) ms.findViewById(R.id.etHost)).setText("127.0.0.1");
		((EditText) ms.findViewById(R.id.etPort)).setText(port);
		((EditText) ms.findViewById(R.id.etUser)).setText(user);
		((EditText) ms.findViewById(R.id.etPass)).setText(pass);
		((CheckBox) ms.findViewById(R.id.cbAuth)).setChecked(auth);
	}

	/** "Test" pita za potvrdu i šalje poruku na adresu pošiljatelja; vraća poruku dijaloga ishoda. */
	private static String testnaPoruka(MailSetup ms) throws Exception {
		// The "Test" button first asks for confirmation in "dialog-test", which the next call
		// accepts.
		klikni(ms, R.id.btnTestMail);
		da(ms, "dialog-test");
		// Sending finishes asynchronously. Waiting for either tag ends the wait as soon as the
		// outcome is known, whether it succeeded or failed.
		cekaj(() -> ms.getSupportFragmentManager().findFragmentByTag("dialog-ok") != null
				|| ms.getSupportFragmentManager().findFragmentByTag("dialog-error") != null);
		// Returns the success dialog's text if that dialog exists, otherwise the error dialog's
		// text, so callers compare a single string.
		return ms.getSupportFragmentManager().findFragmentByTag("dialog-ok") != null ? poruka(ms, "dialog-ok") : poruka(ms, "dialog-error");
	}

	@Test
	public void postavkeSeSpremajuITestnaPorukaStize() throws Exception {
		TestApp.prijava();
		// Port 3225 with no password argument; the form below leaves authentication unchecked to
		// match.
		smtp = smtp(3225, null);
		ParamsActivity params = Robolectric.buildActivity(ParamsActivity.class).setup().get();

		MailSetup ms = mailSetup(params);
		upisi(ms, "3225", false, "", "");
		// Saving must come before handing the result back, or the summary check below would see
		// the old value.
		klikni(ms, R.id.btnUpisi);
		vrati(params, ms);
		assertEquals(ADRESA, params.findPreference("pfEMail").getSummary());
		assertEquals("127.0.0.1", Param.getParam(FiskalParams.readDB, ParamTip.EMAIL_SERVER));
		assertEquals("3225", Param.getParam(FiskalParams.readDB, ParamTip.EMAIL_PORT));
		// An unchecked authentication box is stored as "0".
		assertEquals("0", Param.getParam(FiskalParams.readDB, ParamTip.EMAIL_AUTENTIFIKACIJA));
		MailParams spremljeno = new MailParams(FiskalParams.readDB);
		assertEquals(ADRESA, spremljeno.getAdresa());
		assertFalse(spremljeno.isSsl());

		// ponovno otvoren ekran pokazuje spremljeno; "Test" šalje poruku koja stiže na poslužitelj
		ms = mailSetup(params);
		// The screen is reopened first, so this proves the saved port is loaded back into the
		// form.
		assertEquals("3225", ((EditText) ms.findViewById(R.id.etPort)).getText().toString());
		assertEquals("Mail uspješno poslan!", testnaPoruka(ms));
		MimeMessage[] primljeno = smtp.getReceivedMessages();
		// Exactly one message: saving sent nothing, and only the test button sent mail.
		assertEquals(1, primljeno.length);
		assertEquals("Mail test", primljeno[0].getSubject());
		// The test message goes to the sender address from the form itself.
		assertEquals(ADRESA, primljeno[0].getAllRecipients()[0].toString());

		// korisnik pošalje testnu poruku i ode u pozadinu prije kraja slanja: ishod vidi kad se vrati
		ActivityController<MailSetup> c = Robolectric.buildActivity(MailSetup.class, klikPostavka(params, "pfEMail")).setup();
		klikni(c.get(), R.id.btnTestMail);
		((AlertDialog) dijalog(c.get(), "dialog-test").getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Pausing, saving state and stopping before the send completes mimics the user leaving the
		// screen.
		c.pause().saveInstanceState(new Bundle()).stop();
		// A second received message proves the send finished while the activity was stopped.
		cekaj(() -> smtp.getReceivedMessages().length == 2);
		c.start().resume();
		// The outcome dialog must still be shown after the restart; it is not lost while the
		// activity was stopped.
		assertEquals("Mail uspješno poslan!", poruka(c.get(), "dialog-ok"));
	}

	/** Poslužitelj odbija: traži prijavu a lozinka je kriva, ili ništa ne sluša; ekran javlja grešku. */
	@Test
	public void posluziteljOdbijaKrivuLozinku() throws Exception {
		TestApp.prijava();
		// This server requires a password, and the form below sends a different one.
		smtp = smtp(3226, "tajna");
		ParamsActivity params = Robolectric.buildActivity(ParamsActivity.class).setup().get();
		MailSetup ms = mailSetup(params);
		upisi(ms, "3226", true, "kasa", "kriva");
		String poruka = testnaPoruka(ms);
		// The expected prefix names the JavaMail exception class that the screen appends to its
		// message.
		assertTrue(poruka, poruka.startsWith("Greška prilikom slanja maila. [javax.mail.AuthenticationFailedException]"));
		// The rejected login means nothing is delivered.
		assertEquals(0, smtp.getReceivedMessages().length);

		// ništa ne sluša na portu: ponovno slanje računa e-mailom javlja grešku, račun ostaje neispisan
		smtp.stop();
		// Cleared so the @After hook does not stop the server a second time.
		smtp = null;
		// The app's mail settings now point at a port where nothing listens.
		posta(3226);
		DZaglav r = racun();
		PregledRacuna pr = pregledRacuna();
		ispis(pr, "dialog-ni", NacinIspisa.E_MAIL);
		email(pr, "email-dialog", "kupac@test.hr");
		// The receipt review uses its own tag, "dialog-mailerror", which differs from the setup
		// screen's "dialog-error".
		cekaj(() -> pr.getSupportFragmentManager().findFragmentByTag("dialog-mailerror") != null);
		poruka = poruka(pr, "dialog-mailerror");
		assertTrue(poruka, poruka.startsWith("Greška prilikom slanja maila! [com.sun.mail.util.MailConnectException]"));
		// An empty flag means the failed send left the receipt unprinted, unlike the "D" a
		// successful output sets.
		assertEquals("", ispisan(r));
	}
}
