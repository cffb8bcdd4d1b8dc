package com.talvitro.ispis;

import android.bluetooth.BluetoothAdapter;
import android.hardware.usb.UsbDevice;
import android.widget.TextView;

import com.db.DZaglav;
import com.icegreen.greenmail.util.GreenMail;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.stubs.printer.BtPrinterUredjaj;
import com.stubs.printer.UsbPrinterUredjaj;
import com.sylero.params.CodePage;
import com.sylero.params.JezikIspisa;
import com.sylero.params.NacinKomunikacije;
import com.sylero.params.SirinaIspisa;
import com.sylero.params.UsbPrinterParams;
import com.sylero.util.PrintPreview;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.PregledRacuna;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

import javax.mail.Part;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import static com.talvitro.ispis.IspisPomoc.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Pregled računa -> kontekstni izbornik "Ispis računa" -> zaslon, e-mail, Bluetooth i USB printer. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterUredjaj.class)
public class IspisRacunaTest {
	private GreenMail smtp;

	@After
	public void stop() {
		if (smtp != null)
			smtp.stop();
	}

	/** Ponovni ispis na printer; čeka da ekran označi račun ispisanim. */
	private static String naPrinter(PregledRacuna pr, DZaglav r, BtPrinterUredjaj bt) throws Exception {
		r.updateIspisan(FiskalParams.writeDB, false);
		UsbPrinterUredjaj.ocisti();
		ispis(pr, "dialog-ni", NacinIspisa.PRINTER);
		cekaj(() -> "D".equals(ispisan(r)));
		return new String(bt != null ? bt.primljeno() : UsbPrinterUredjaj.primljeno(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void ponovniIspisNaZaslonEmailIPrintere() throws Exception {
		TestApp.prijava();
		DZaglav r = racun();
		String ukupno = FiskalParams.formatCijena(12.5) + " " + FiskalParams.getValuta(r.getDatum());
		PregledRacuna pr = pregledRacuna();

		// zaslon: PrintPreview s brojem, stavkama i ukupnim iznosom
		ispis(pr, "dialog-ni", NacinIspisa.ZASLON_UREDJAJA);
		String t = ((TextView) sljedeci(pr, PrintPreview.class).findViewById(R.id.tvPreview)).getText().toString();
		assertTrue(t, t.contains("Račun: " + r.getRacunString()) && t.contains("Čaj od šipka") && t.contains("Kava"));
		assertTrue(t, redak(t, "Ukupno za platiti:", ukupno, ""));
		assertEquals("D", ispisan(r));

		// e-mail: poruka s privitkom racun.txt
		smtp = smtp(3225, null);
		posta(3225);
		r.updateIspisan(FiskalParams.writeDB, false);
		ispis(pr, "dialog-ni", NacinIspisa.E_MAIL);
		email(pr, "email-dialog", "kupac@test.hr");
		cekaj(() -> "D".equals(ispisan(r)));
		MimeMessage m = smtp.getReceivedMessages()[0];
		assertEquals("kupac@test.hr", m.getAllRecipients()[0].toString());
		Part privitak = ((MimeMultipart) m.getContent()).getBodyPart(0);
		assertEquals("racun.txt", privitak.getFileName());
		t = new String(privitak.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertTrue(t, t.contains("Račun: " + r.getRacunString()) && t.contains("Čaj od šipka") && t.contains("Kava"));
		assertTrue(t, redak(t, "Ukupno za platiti:", ukupno, ""));

		// Bluetooth printer (Epson, 80 znakova): serijski port i OBEX (u dva PUT-a od najviše 1024 bajta)
		// daju iste bajtove
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		BtPrinterUredjaj btp = new BtPrinterUredjaj("Epson", "00:11:22:33:44:55");
		String[] bajtovi = new String[2];
		for (NacinKomunikacije k : new NacinKomunikacije[] { NacinKomunikacije.SSP, NacinKomunikacije.OBEX }) {
			printer(bt(btp.uredjaj.getAddress(), k), JezikIspisa.EPSON, SirinaIspisa.SIRINA_80, CodePage.DOS852);
			btp.cekajVezu(k == NacinKomunikacije.OBEX);
			bajtovi[k.ordinal()] = naPrinter(pr, r, btp);
		}
		assertTrue(bajtovi[1], bajtovi[1].length() > 1024);
		assertEquals(bajtovi[0], bajtovi[1]);
		assertTrue(bajtovi[0], bajtovi[0].startsWith("\033t\u0012") && bajtovi[0].contains("\u00acaj od \u00e7ipka"));

		// USB printer u svakom jeziku, s QR kodom fiskaliziranog računa
		FiskalParams.setFiskaliziratiRacune(true);
		UsbPrinterUredjaj.prikljuci(1208, 514, true);
		Object[][] jezici = {
				{ JezikIspisa.CPCL, SirinaIspisa.SIRINA_48, CodePage.WIN1250, "! U1 SETLF 2\r\n! U1 SETLP 7 0 24\r\n",
						"! U1 SETLP DEJAVUSA.CPF 0 24\r\n\u00c8! U1 SETLP 7 0 24\r\naj od ! U1 SETLP DEJAVUSA.CPF 0 24\r\n\u009a! U1 SETLP 7 0 24\r\nipka",
						"! U1 SETBOLD 2\r\nUkupno za platiti:", "! U1 SETBOLD 0\r\n", "\r\nB QR 0 0 M 1\r\nMA,https://" },
				{ JezikIspisa.PCL, SirinaIspisa.SIRINA_80, CodePage.DOS852, "\033(17U\033(s0B", "\u00acaj od \u00e7ipka",
						"\033(s3B" + " ".repeat(41) + "Ukupno za platiti:", "\033(s0B", "https://" },
				{ JezikIspisa.EPSON, SirinaIspisa.SIRINA_40, CodePage.DOS852, "\033t\u0012", "\u00acaj od \u00e7ipka",
						"Ukupno za platiti:", "", "\u001d(k\u0004\u00001A1\u0000\u001d(k\u0003\u00001C\u0005\u001d(k\u0003\u00001E0\u001d(k" },
				{ JezikIspisa.EPSON, SirinaIspisa.SIRINA_32, CodePage.BEZ_HRVATSKIH_ZNAKOVA, "\033t\u0012", "Caj od sipka",
						"Ukupno za platiti:", "", "1P0https://" } };
		for (Object[] j : jezici) {
			UsbPrinterParams p = new UsbPrinterParams(FiskalParams.writeDB, null);
			p.setVendorId(1208);
			p.setProductId(514);
			printer(p, (JezikIspisa) j[0], (SirinaIspisa) j[1], (CodePage) j[2]);
			String s = naPrinter(pr, r, null);
			// ukupni iznos u svom retku, podebljan gdje jezik to radi
			assertTrue(j[0] + ": " + s, s.startsWith((String) j[3]) && s.contains((String) j[4]) && redak(s, (String) j[5], ukupno, (String) j[6]));
			assertTrue(s, s.contains("un: " + r.getRacunString()) && s.contains("Kava") && s.contains((String) j[7]));
		}

		// USB printer not yet allowed: the print asks; once the user allows it, the system hands the
		// device and the grant to the screen's PendingIntent and the receipt prints
		UsbDevice usb = UsbPrinterUredjaj.prikljuci(1208, 514, false);
		ispis(pr, "dialog-ni", NacinIspisa.PRINTER);
		assertEquals(0, UsbPrinterUredjaj.primljeno().length);
		usbDozvola(pr, "mPermissionIntent", usb);
		cekaj(() -> UsbPrinterUredjaj.primljeno().length > 0);
	}
}
