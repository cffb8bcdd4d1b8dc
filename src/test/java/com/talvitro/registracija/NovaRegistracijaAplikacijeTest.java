/*
 * Exercises application registration in two ways: from the new-receipt screen while the app is
 * unregistered, and from the parameters screen when no activation key is set. The first test makes
 * sure an archive row exists for the current year. It then starts a GreenMail SMTPS server on port
 * 465 and swaps in a default SSLContext that trusts GreenMail's bundled certificate. It follows
 * the redirect to the registration screen and fills in the premises address. It then expects
 * success, a registered premises, a stored user e-mail and exactly one registration mail. The
 * second test expects the missing-key error and no registration.
 */
package com.talvitro.registracija;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.widget.EditText;

import com.db.Arhiva;
import com.db.PoslovniProstor;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalrenix.FiskalParams;
import com.jalrenix.KrajTestnogRadaTest;
import com.jalrenix.ParamsActivity;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.unosi.NovaRegistracijaAplikacije;
import com.talvitro.unosi.NoviRacun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.security.KeyStore;
import java.util.Calendar;

import javax.mail.internet.MimeMessage;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NovaRegistracijaAplikacijeTest {
	/**
	 * Idles the main looper before the lookup so pending fragment transactions commit; a dialog
	 * shown just before would otherwise not be found yet, and null would be returned.
	 */
	private static DialogFragment dijalog(FragmentActivity a, String tag) {
		shadowOf(Looper.getMainLooper()).idle();
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag(tag);
	}

	/**
	 * Idles again after the click so its effects, such as finishing the activity or showing the
	 * next dialog, have run before the caller's next step.
	 */
	private static void uRedu(FragmentActivity a, String tag) {
		((AlertDialog) dijalog(a, tag).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Types the premises' address and registers; waits for the result dialog. */
	private static String registriraj(NovaRegistracijaAplikacije a) throws Exception {
		// Both tests expect this warning on arrival; if it is absent, dijalog returns null and the
		// click throws.
		uRedu(a, "nema-godine"); // upozorenje
		((EditText) a.findViewById(R.id.edEMailRA)).setText("vlasnik@test.hr");
		((EditText) a.findViewById(R.id.edUlicaRA)).setText("Ilica");
		((EditText) a.findViewById(R.id.edKbrRA)).setText("1");
		((EditText) a.findViewById(R.id.edBrojPosteRA)).setText("10000");
		((EditText) a.findViewById(R.id.edNaseljeRA)).setText("Zagreb");
		((EditText) a.findViewById(R.id.edOpcinaRA)).setText("Zagreb");
		// The result comes asynchronously, so the helper polls until either dialog appears, and
		// then reports which tag it found.
		a.findViewById(R.id.btnRegistracijaA).performClick();
		TestApp.cekaj(() -> dijalog(a, "dialog-ok") != null || dijalog(a, "dialog-error") != null);
		return dijalog(a, "dialog-ok") != null ? "dialog-ok" : "dialog-error";
	}

	@Test
	@ConscryptMode(ConscryptMode.Mode.OFF) // GreenMailov SMTPS traži JDK-ov TLS
	public void registracijaIzNovogRacunaSaljeMail() throws Exception {
		TestApp.prijava();
		// Called only in the first test; the second test skips it and gets the missing activation
		// key error.
		KrajTestnogRadaTest.stanjeKljuca();
		int godina = Calendar.getInstance().get(Calendar.YEAR);
		// The archive row for the current year is created only if it is absent, so existing data
		// is not duplicated.
		if (!Arhiva.godinaPostoji(FiskalParams.readDB, godina)) {
			Arhiva ar = new Arhiva();
			ar.setGodina(godina);
			ar.upisi(FiskalParams.writeDB);
		}

		// poslužitelj prodavatelja mail.vendor.example:465 (SSL); JVM vjeruje GreenMailovu certifikatu
		GreenMail mail = new GreenMail(new ServerSetup(465, "127.0.0.1", ServerSetup.PROTOCOL_SMTPS));
		// Saves the previous default context so the finally block can restore it; otherwise the
		// test trust store would remain for later tests in the same JVM.
		SSLContext stari = SSLContext.getDefault();
		try {
			// Loads the PKCS12 store shipped inside the GreenMail library and uses it only as a
			// trust store.
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(GreenMail.class.getResourceAsStream("/greenmail.p12"), "changeit".toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(ks);
			SSLContext ssl = SSLContext.getInstance("TLS");
			// Null key managers mean the client presents no certificate; only the trusted
			// certificates change.
			ssl.init(null, tmf.getTrustManagers(), null);
			SSLContext.setDefault(ssl);
			// The account name and credentials come from FiskalParams, so the server accepts the
			// login the app makes with them.
			mail.setUser(FiskalParams.KONTO_MAIL_TEST, FiskalParams.getKontoMailParams().getUsername(),
					FiskalParams.getKontoMailParams().getPassword());
			mail.start();

			NoviRacun racun = Robolectric.buildActivity(NoviRacun.class).setup().get();
			// With no registration, NoviRacun shows "nema-ra". Confirming it finishes the screen
			// and starts registration with the intent checked below.
			uRedu(racun, "nema-ra"); // "Aplikacija nije registrirana."
			assertTrue(racun.isFinishing());
			Intent i = shadowOf(racun).getNextStartedActivity();
			assertEquals(NovaRegistracijaAplikacije.class.getName(), i.getComponent().getClassName());
			NovaRegistracijaAplikacije a = Robolectric.buildActivity(NovaRegistracijaAplikacije.class, i).setup().get();
			assertEquals("dialog-ok", registriraj(a));

			assertTrue(PoslovniProstor.getDefault(FiskalParams.readDB).isPrijavljen());
			assertEquals("vlasnik@test.hr", FiskalParams.getEMailKor());
			MimeMessage[] primljeno = mail.getReceivedMessages();
			assertEquals(1, primljeno.length);
			// The mail goes to the test account address, not to the owner's address typed into the
			// form.
			assertEquals(FiskalParams.KONTO_MAIL_TEST, primljeno[0].getAllRecipients()[0].toString());
			assertEquals("12345678903 - Konto DEMO - registracija aplikacije", primljeno[0].getSubject());
			String tijelo = GreenMailUtil.getBody(primljeno[0]);
			// The body joins the postal code and the settlement from two separate fields.
			assertTrue(tijelo, tijelo.contains("Naselje: 10000 Zagreb"));
			assertTrue(tijelo, tijelo.contains("Testna okolina: DA"));

			// Confirming the success dialog closes the registration screen.
			uRedu(a, "dialog-ok");
			assertTrue(a.isFinishing());
		} finally {
			// Runs even when an assertion fails, so the port is freed and the previous SSL context
			// is restored.
			mail.stop();
			SSLContext.setDefault(stari);
		}
	}

	@Test
	public void bezKljucaOdbija() throws Exception {
		TestApp.prijava();
		ParamsActivity params = Robolectric.buildActivity(ParamsActivity.class).setup().get();
		Preference p = params.findPreference("pfPoslovniProstor");
		assertEquals("Registracija aplikacije", p.getTitle());
		// Calls the preference's listener directly instead of clicking the preference list, then
		// takes the intent the listener started.
		p.getOnPreferenceClickListener().onPreferenceClick(p);
		Intent i = shadowOf(params).getNextStartedActivity();
		NovaRegistracijaAplikacije a = Robolectric.buildActivity(NovaRegistracijaAplikacije.class, i).setup().get();
		assertEquals("dialog-error", registriraj(a));
		// Reads the text from the AlertDialog's shadow, which keeps the message that was set on
		// the dialog.
		String poruka = shadowOf((AlertDialog) dijalog(a, "dialog-error").getDialog()).getMessage().toString();
		assertTrue(poruka, poruka.contains("Aktivacijski ključ mora biti zadan!"));
		// The refused registration leaves the default premises unregistered.
		assertFalse(PoslovniProstor.getDefault(FiskalParams.readDB).isPrijavljen());
	}
}
