/*
 * Covers printing when the printer cannot be used: Bluetooth off, no receipt printer set, and a
 * USB printer that lacks permission or is not attached. Each test logs in through TestApp, stores
 * printer settings with the IspisPomoc helpers, and prints from the receipts list or from
 * ZavrsiRacun. It then checks the bytes the printer device object received, the ISPISAN column,
 * the activity result or the error dialog text. UsbPrinterUredjaj is installed as a Robolectric
 * shadow for the whole class.
 */
package com.talvitro.ispis;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.ListView;

import com.db.DZaglav;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.stubs.printer.BtPrinterUredjaj;
import com.stubs.printer.UsbPrinterUredjaj;
import com.sylero.params.CodePage;
import com.sylero.params.JezikIspisa;
import com.sylero.params.NacinKomunikacije;
import com.sylero.params.SirinaIspisa;
import com.sylero.params.UsbPrinterParams;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.PregledIzvjestajaKase;
import com.talvitro.pregledi.PregledRacuna;
import com.talvitro.unosi.ZavrsiRacun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.nio.charset.StandardCharsets;

import static com.talvitro.ispis.IspisPomoc.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Ispis kad printer nije spreman: Bluetooth isključen, printer nije zadan ili nije spojen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterUredjaj.class)
public class GreskeIspisaTest {

	/** Ekran traži uključivanje Bluetootha (sustavski upit s REQUEST_ENABLE). */
	static Intent trazenoUkljucenje(Activity a) {
		// Asserts that the next started activity is the system request to enable Bluetooth, and
		// returns it so the test can answer it with receiveResult.
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, i.getAction());
		return i;
	}

	@Test
	public void bluetoothIskljucenTraziUkljucenje() throws Exception {
		TestApp.prijava();
		FiskalParams.setMaticniOIB("12345678903");
		ShadowBluetoothAdapter adapter = shadowOf(BluetoothAdapter.getDefaultAdapter());
		// The adapter is off from the start, so each print attempt first asks for it to be
		// enabled.
		adapter.setEnabled(false);
		BtPrinterUredjaj btp = new BtPrinterUredjaj("Epson", "00:11:22:33:44:55");
		printer(bt(btp.uredjaj.getAddress(), NacinKomunikacije.SSP), JezikIspisa.EPSON, SirinaIspisa.SIRINA_32,
				CodePage.DOS852);

		// ponovni ispis: korisnik odbije uključiti Bluetooth, ništa se ne ispisuje
		DZaglav r = racun();
		PregledRacuna pr = pregledRacuna();
		btp.cekajVezu(false);
		ispis(pr, "dialog-ni", NacinIspisa.PRINTER);
		// Refusing the request must leave ISPISAN empty and send nothing to the printer.
		shadowOf(pr).receiveResult(trazenoUkljucenje(pr), Activity.RESULT_CANCELED, null);
		idle();
		assertEquals("", ispisan(r));
		assertEquals(0, btp.primljeno().length);

		// završetak računa: korisnik uključi Bluetooth, račun se upiše i ispiše
		ZavrsiRacun zr = Robolectric.buildActivity(ZavrsiRacun.class,
				new Intent().putExtra(ZavrsiRacun.PAR_RACUN, noviRacun()).putExtra(ZavrsiRacun.PAR_NI, NacinIspisa.PRINTER)).setup().get();
		ListView lv = lista(zr, R.id.lvPreferences);
		// Clicking the first preference row and confirming ispis-dialog starts the print; the
		// enable request comes up, and the adapter is switched on before the answer RESULT_OK is
		// given.
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		da(zr, "ispis-dialog");
		Intent upit = trazenoUkljucenje(zr);
		adapter.setEnabled(true);
		shadowOf(zr).receiveResult(upit, Activity.RESULT_OK, null);
		cekaj(zr::isFinishing);
		// The receipt must be stored (RACUN_UPISAN), and the printed bytes, read as ISO-8859-1 so
		// each byte maps to one char, must contain the item name.
		assertTrue(shadowOf(zr).getResultIntent().getBooleanExtra(ZavrsiRacun.RACUN_UPISAN, false));
		String s = new String(btp.primljeno(), StandardCharsets.ISO_8859_1);
		assertTrue(s, s.contains("un: 2/") && s.contains("Kava"));
	}

	@Test
	public void usbPrinterBezDozvoleIspisujeKadJeKorisnikDopusti() throws Exception {
		TestApp.prijava();
		FiskalParams.setMaticniOIB("12345678903");
		// The device is attached without permission, so confirming the print leaves ZavrsiRacun
		// open until usbDozvola grants permission through the screen's mPermissionIntent.
		UsbDevice d = UsbPrinterUredjaj.prikljuci(1208, 514, false);
		UsbPrinterParams p = new UsbPrinterParams(FiskalParams.writeDB, null);
		p.setVendorId(1208);
		p.setProductId(514);
		printer(p, JezikIspisa.EPSON, SirinaIspisa.SIRINA_32, CodePage.DOS852);

		ZavrsiRacun zr = Robolectric.buildActivity(ZavrsiRacun.class,
				new Intent().putExtra(ZavrsiRacun.PAR_RACUN, noviRacun()).putExtra(ZavrsiRacun.PAR_NI, NacinIspisa.PRINTER)).setup().get();
		ListView lv = lista(zr, R.id.lvPreferences);
		lv.performItemClick(lv.getChildAt(0), 0, 0);
		da(zr, "ispis-dialog");
		assertFalse(zr.isFinishing());
		usbDozvola(zr, "mPermissionIntent", d);
		cekaj(zr::isFinishing);
		String s = new String(UsbPrinterUredjaj.primljeno(), StandardCharsets.ISO_8859_1);
		assertTrue(s, s.contains("Kava"));
	}

	@Test
	public void printerNijeZadanIliNijeSpojen() throws Exception {
		TestApp.prijava();
		// Printing a stored receipt with no receipt printer set must show the init error in
		// dialog-print-greska.
		racun();
		PregledRacuna pr = pregledRacuna();
		ispis(pr, "dialog-ni", NacinIspisa.PRINTER);
		assertEquals("Greška prilikom inicijalizacije printera. [java.lang.Exception]: Nemate zadan printer za račune. Postavite printer na "
				+ "Administracija->Parametri->Printer za račune pa nakon toga ispišite račun.", poruka(pr, "dialog-print-greska"));

		// zadan USB printer koji nije priključen
		UsbPrinterParams p = new UsbPrinterParams(FiskalParams.writeDB, null);
		p.setVendorId(1208);
		p.setProductId(514);
		printer(p, JezikIspisa.EPSON, SirinaIspisa.SIRINA_32, CodePage.DOS852);
		// The params now point to a USB device that was never attached, which gives a different
		// message.
		ispis(pr, "dialog-ni", NacinIspisa.PRINTER);
		assertEquals("USB printer nije trenutno spojen. Spojite ga pa ponovno probajte printati.", poruka(pr, ""));

		// No report printer is set either, so printing a till closing from its own list gives its
		// own message.
		IspisIzvjestajaTest.zakljucak();
		PregledIzvjestajaKase pk = IspisIzvjestajaTest.pregled();
		ispis(pk, "dialog-izvj", NacinIspisa.PRINTER);
		assertEquals("Nemate zadan printer za izvještaje! Potrebno je ići na Administracija->Parametri i tamo zadati printer.",
				poruka(pk, "dialog-printer"));
	}
}
