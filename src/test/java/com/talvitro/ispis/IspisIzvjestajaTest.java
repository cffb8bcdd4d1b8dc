/*
 * Prints a till closing from the closings list in three ways: to the on-screen preview, by e-mail
 * through a local GreenMail SMTP server, and to a USB printer in CPCL. It also covers USB
 * permission that arrives only after the print request. The receipt stored first (12.50 in total)
 * is what the closing sums, so that total is looked for in every output. The smtp field lets stop
 * shut the server down even when the test fails partway.
 */
package com.talvitro.ispis;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import com.db.IzvjestajKase;
import com.db.ParamTip;
import com.db.VrstaDokumenta;
import com.icegreen.greenmail.util.GreenMail;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.stubs.printer.UsbPrinterUredjaj;
import com.sylero.params.CodePage;
import com.sylero.params.JezikIspisa;
import com.sylero.params.SirinaIspisa;
import com.sylero.params.UsbPrinterParams;
import com.sylero.util.PrintPreview;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.PregledIzvjestajaKase;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static com.talvitro.ispis.IspisPomoc.*;
import static org.junit.Assert.*;

/** Pregled zaključaka -> kontekstni izbornik "Ispis" -> zaslon, e-mail, printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterUredjaj.class)
public class IspisIzvjestajaTest {
	private GreenMail smtp;

	@After
	public void stop() {
		if (smtp != null)
			smtp.stop();
	}

	/** Zaključak kase upisan kao u NoviIzvjestajKase (raspon računa do zadnjeg izdanog). */
	static IzvjestajKase zakljucak() throws Exception {
		// The constructor takes the premises code, the till code and the document type; totals are
		// computed before upisi stores the closing.
		IzvjestajKase z = new IzvjestajKase(FiskalParams.writeDB, FiskalParams.getPoslovniProstor().getOznaka(), FiskalParams.getOznakaNU(),
				VrstaDokumenta.ZAKLJUCAK_KASE);
		z.setProdao(FiskalParams.getProdavac());
		z.setDatum(new DateTime());
		z.izracunajMPIznos();
		z.upisi(FiskalParams.writeDB);
		return z;
	}

	static PregledIzvjestajaKase pregled() {
		// Opens the list of closings for this till; the report-type extra selects closings.
		return Robolectric.buildActivity(PregledIzvjestajaKase.class, new Intent().putExtra(PregledIzvjestajaKase.PAR_IZVJ, VrstaDokumenta.ZAKLJUCAK_KASE)
				.putExtra(PregledIzvjestajaKase.PAR_NU, FiskalParams.getOznakaNU())).setup().get();
	}

	@Test
	public void zakljucakNaZaslonEmailIPrinter() throws Exception {
		TestApp.prijava();
		racun();
		IzvjestajKase z = zakljucak();
		// The expected total is formatted by the app's own formatter, so the checks match however
		// it writes decimals.
		String ukupno = FiskalParams.formatCijena(12.5);
		PregledIzvjestajaKase pk = pregled();

		ispis(pk, "dialog-izvj", NacinIspisa.ZASLON_UREDJAJA);
		String t = ((TextView) sljedeci(pk, PrintPreview.class).findViewById(R.id.tvPreview)).getText().toString();
		assertTrue(t, redak(t, "Ukupno utržak:", ukupno, ""));

		// The server and the mail settings use the same port; the null password means no login.
		smtp = smtp(3225, null);
		posta(3225);
		ispis(pk, "dialog-izvj", NacinIspisa.E_MAIL);
		email(pk, "email-dialog", "vlasnik@test.hr");
		cekaj(() -> smtp.getReceivedMessages().length == 1);
		MimeMessage m = smtp.getReceivedMessages()[0];
		// The subject is the short name, fixed text and the closing's number; body part 0 holds
		// the report text.
		assertEquals(FiskalParams.getSkraceniNaziv() + " - zaključak kase " + z.getBrojDokumenta(), m.getSubject());
		t = ((MimeMultipart) m.getContent()).getBodyPart(0).getContent().toString();
		assertTrue(t, redak(t, "Ukupno utržak:", ukupno, ""));

		// standardni printer (za izvještaje): USB, CPCL
		UsbPrinterUredjaj.prikljuci(1208, 514, true);
		// Stored as DEFAULT_PRINTER_PARAMS and set as the printer for other documents, which
		// serves reports, unlike the receipt printer that IspisPomoc.printer sets.
		UsbPrinterParams p = new UsbPrinterParams(FiskalParams.writeDB, ParamTip.DEFAULT_PRINTER_PARAMS);
		p.setVendorId(1208);
		p.setProductId(514);
		p.setJezik(JezikIspisa.CPCL);
		p.setSirina(SirinaIspisa.SIRINA_40);
		p.setCodePage(CodePage.WIN1250);
		p.upisi(FiskalParams.writeDB);
		FiskalParams.setPrinterOstaloParams(p);
		ispis(pk, "dialog-izvj", NacinIspisa.PRINTER);
		cekaj(() -> UsbPrinterUredjaj.primljeno().length > 0);
		t = new String(UsbPrinterUredjaj.primljeno(), StandardCharsets.ISO_8859_1);
		// The output must start with the two CPCL setup lines and contain the total row, whose
		// label is split by font commands.
		assertTrue(t, t.startsWith("! U1 SETLF 2\r\n! U1 SETLP 7 0 24\r\n")
				&& redak(t, "utr! U1 SETLP DEJAVUSA.CPF 0 24\r\n\u009e! U1 SETLP 7 0 24\r\nak:", ukupno, ""));

		// printer not yet allowed: printing resumes once the user allows it
		UsbDevice usb = UsbPrinterUredjaj.prikljuci(1208, 514, false);
		ispis(pk, "dialog-izvj", NacinIspisa.PRINTER);
		assertEquals(0, UsbPrinterUredjaj.primljeno().length);
		usbDozvola(pk, "mPermissionIntent", usb);
		cekaj(() -> UsbPrinterUredjaj.primljeno().length > 0);
	}
}
