/*
 * Drives the cash-register closing and state reports through their screens under Robolectric. Each
 * test opens a screen from the main menu with the Pomoc helpers and works its fields, pickers,
 * spinners and dialogs. It then checks toasts, dialog messages, print-preview text, bytes received
 * by printer devices, and rows in DZAGLAV and PROMJENE. Setup logs in, opens the current year and
 * writes one cash receipt of 10.0 on 2 January, so every test starts with receipt 1 already
 * issued. Tests that write from a report screen first mark activation as valid through novi. Real
 * spinner selection is switched on before each test and cleared after it.
 */
package com.talvitro.evidencije;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.widget.*;

import com.db.ParamTip;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.stubs.printer.BtPrinterUredjaj;
import com.stubs.printer.UsbPrinterUredjaj;
import com.sylero.params.BtPrinterParams;
import com.sylero.params.CodePage;
import com.sylero.params.JezikIspisa;
import com.sylero.params.NacinKomunikacije;
import com.sylero.params.PrinterParams;
import com.sylero.params.SirinaIspisa;
import com.sylero.params.UsbPrinterParams;
import com.sylero.util.PrintPreview;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.PregledIzvjestajaKase;
import com.talvitro.unosi.NovaKontrolnaTraka;
import com.talvitro.unosi.NoviIzvjestajKase;

import java.nio.charset.StandardCharsets;

import org.joda.time.DateTime;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import static com.db.VrstaDokumenta.STANJE_KASE;
import static com.db.VrstaDokumenta.ZAKLJUCAK_KASE;
import static com.talvitro.evidencije.Pomoc.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Zaključak i stanja (iza provjere aktivacije), Pregled -> Zaključci/Stanja kase, Izvješća. */
@RunWith(RobolectricTestRunner.class)
public class IzvjestajiKaseTest {
	/**
	 * Current calendar year; the fixture dates are built from it so the receipts fall in the year
	 * opened by Pomoc.godina.
	 */
	private final int g = new DateTime().getYear();

	@Before
	public void godina() throws Exception {
		// odabir u spinneru javlja se pri rasporedu ekrana kao na uređaju, a ne odmah iz setSelection
		System.setProperty("robolectric.useRealSpinnerSelection", "true");
		// Login has to come before the receipt, because racun reads the register label, premises
		// and seller from the logged-in FiskalParams state.
		TestApp.prijava();
		Pomoc.godina(g);
		// Receipt 1 of the year, 10.0 in cash; later totals include it, for example 10.0 + 20.5 =
		// 30.5 in zakljucakKase.
		racun(new DateTime(g, 1, 2, 9, 0), 10.0);
	}

	@After
	public void kraj() {
		System.clearProperty("robolectric.useRealSpinnerSelection");
	}

	/**
	 * Marks activation valid, then opens the given item of the "Zaključak i stanja" menu group;
	 * without the first step the screen stops at the activation dialog, as
	 * bezAktivacijeDijalogIZatvaranje shows.
	 */
	private NoviIzvjestajKase novi(String stavka) throws Exception {
		aktivacija(true);
		return ekran(NoviIzvjestajKase.class, "Zaključak i stanja", stavka);
	}

	/**
	 * Reads any TextView, buttons included; the date and time buttons are read this way to check
	 * the picked values.
	 */
	private static String pole(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Način ispisa "zaslon" i tekst prikazan u PrintPreview. */
	private static String naZaslon(android.support.v4.app.FragmentActivity a, String tag) {
		// Choosing screen output starts PrintPreview, which is built from the screen's next
		// started intent and read from tvPreview.
		odaberi(a, tag, NacinIspisa.ZASLON_UREDJAJA);
		return pole(sljedeci(a, PrintPreview.class), R.id.tvPreview);
	}

	@Test
	public void zakljucakKase() throws Exception {
		// Second receipt, so the closing's range is receipts 1 to 2 and its total is 10.0 + 20.5 =
		// 30.5.
		racun(new DateTime(g, 1, 2, 10, 0), 20.5);
		NoviIzvjestajKase n = novi("Zaključak kase");
		assertEquals("1", pole(n, R.id.edRacuniOd));
		assertEquals("2", pole(n, R.id.edRacuniDo));

		klikni(n, R.id.btnDatum);
		// DatePicker months are zero-based, so month 0 is January and the closing is dated 3
		// January.
		nadji(dijalog(n, "dialog-date").getDialog().getWindow().getDecorView(), DatePicker.class).updateDate(g, 0, 3);
		da(n, "dialog-date");
		klikni(n, R.id.btnVrijeme);
		TimePicker tp = nadji(dijalog(n, "dialog-time").getDialog().getWindow().getDecorView(), TimePicker.class);
		tp.setHour(20);
		tp.setMinute(30);
		da(n, "dialog-time");
		assertEquals("03.01." + g, pole(n, R.id.btnDatum));
		assertEquals("20:30", pole(n, R.id.btnVrijeme));

		klikni(n, R.id.btnUpisi);
		assertEquals("Zaključak kase je upisan!", ShadowToast.getTextOfLatestToast());
		// The written row must carry number 1, receipt range 1 to 2, the summed 30.5 and exactly
		// the date and time chosen in the pickers.
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE VPDOKUM = 8501 AND BROJ = 1 AND BROJ1 = 1 AND BROJ2 = 2 AND MPIZNOS = 30.5 AND DATUM = ?",
				g + "-01-03 20:30:00"));
		// After writing, the screen offers the print-mode dialog; screen output shows the total as
		// 30,50 with a decimal comma.
		odaberi(n, "dialog-izvj", NacinIspisa.ZASLON_UREDJAJA);
		PrintPreview pp = sljedeci(n, PrintPreview.class);
		String txt = pole(pp, R.id.tvPreview);
		assertTrue(txt, txt.contains("ZAKLJUČAK KASE br.: 1") && txt.contains("Ukupno utržak:             30,50"));
		// After going back from the preview, its result is handed to the report screen, which is
		// then expected to be finishing.
		pp.onBackPressed();
		vrati(n, pp);
		assertTrue(n.isFinishing());
	}

	@Test
	public void brojeviRacunaIPrazanIzvjestaj() throws Exception {
		NoviIzvjestajKase n = novi("Zaključak kase");
		// The last issued receipt is 1, so an end of 5 is above the allowed maximum and only the
		// warning appears.
		upisi(n, R.id.edRacuniDo, "5");
		klikni(n, R.id.btnUpisi);
		assertEquals("Maksimalni broj računa mora biti jednak ili manji zadnjem izdanom računu - 1", poruka(n, "upozorenje-max-racun"));
		// An empty end number cannot be turned into a report and ends in the write-error dialog.
		upisi(n, R.id.edRacuniDo, "");
		klikni(n, R.id.btnUpisi);
		assertTrue(poruka(n, "greska-upis").startsWith("Greška prilikom kreiranja izvještaja."));
		// kraj ispod početka, prazan izvještaj odbijen: granica ostaje zadnji izdani račun
		upisi(n, R.id.edRacuniDo, "0");
		klikni(n, R.id.btnUpisi);
		((AlertDialog) dijalog(n, "upozorenje-prazan").getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		// Declining the empty-report warning writes nothing; with end 1 the closing over receipt 1
		// is written and is the only one.
		upisi(n, R.id.edRacuniDo, "1");
		klikni(n, R.id.btnUpisi);
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE VPDOKUM = 8501"));

		// bez novih računa: prazno stanje se upisuje, prazan zaključak ne
		n = novi("Stanje kase");
		// After the closing up to receipt 1, the state report starts at 2 even though no receipt 2
		// exists.
		assertEquals("2", pole(n, R.id.edRacuniOd));
		klikni(n, R.id.btnUpisi);
		da(n, "upozorenje-prazan");
		assertEquals("Stanje kase je upisano!", ShadowToast.getTextOfLatestToast());
		// The empty state is stored with a start of 2 above an end of 1.
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE VPDOKUM = 9501 AND BROJ1 = 2 AND BROJ2 = 1"));
		n = novi("Zaključak kase");
		// A new closing would again end at receipt 1, which the first closing already covers, so
		// it is refused and the count stays at 1.
		klikni(n, R.id.btnUpisi);
		da(n, "upozorenje-prazan");
		assertEquals("Greška prilikom upisa. Opis: Zaključak se ne može upisati. Već postoji zaključak do računa 1. Provjerite upisane zaključke u Pregled->Zaključci kasa.",
				poruka(n, "greska-upis"));
		assertEquals(1, broj("SELECT COUNT(*) FROM DZAGLAV WHERE VPDOKUM = 8501"));
	}

	/** Printer za izvještaje kako ga sprema ParamsActivity (CPCL: kontrolna traka ide na CPCL i PCL). */
	private static void printer(PrinterParams p) {
		// CPCL at width 40 with WIN1250; the params are written to the database and also set as
		// the current printer in FiskalParams.
		p.setJezik(JezikIspisa.CPCL);
		p.setSirina(SirinaIspisa.SIRINA_40);
		p.setCodePage(CodePage.WIN1250);
		p.upisi(FiskalParams.writeDB);
		FiskalParams.setPrinterOstaloParams(p);
	}

	/** Printer nije spreman: ispis se nastavlja kad korisnik uključi Bluetooth ili dopusti USB printer. */
	@Test
	@Config(shadows = UsbPrinterUredjaj.class)
	public void ispisNakonUkljucenjaBluetoothaIDozvoleZaUsb() throws Exception {
		// Bluetooth device that records the bytes it receives; the params point at its address
		// with SSP communication.
		BtPrinterUredjaj btp = new BtPrinterUredjaj("Epson", "00:11:22:33:44:55");
		BtPrinterParams bt = new BtPrinterParams(FiskalParams.writeDB, ParamTip.DEFAULT_PRINTER_PARAMS);
		bt.setAdresa(btp.uredjaj.getAddress());
		bt.setKomunikacija(NacinKomunikacije.SSP);
		printer(bt);
		// With the adapter off, choosing the printer asks the user to enable Bluetooth instead of
		// printing at once.
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		btp.cekajVezu(false);
		NoviIzvjestajKase n = novi("Zaključak kase");
		klikni(n, R.id.btnUpisi);
		odaberi(n, "dialog-izvj", NacinIspisa.PRINTER);
		// The enable request is the screen's next started activity; answering it with RESULT_OK
		// after turning the adapter on lets the print go ahead.
		Intent upit = shadowOf(n).getNextStartedActivity();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, upit.getAction());
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		shadowOf(n).receiveResult(upit, Activity.RESULT_OK, null);
		cekaj(n::isFinishing);
		// Bytes are decoded as ISO-8859-1 and only the ASCII start of the heading is matched,
		// since the Č is written in the WIN1250 code page.
		assertTrue(new String(btp.primljeno(), StandardCharsets.ISO_8859_1).contains("ZAKLJU"));

		// USB device with the same vendor and product ids as the params below; the permission
		// answer comes later through usbDozvola.
		UsbDevice d = UsbPrinterUredjaj.prikljuci(1208, 514, false);
		UsbPrinterParams usb = new UsbPrinterParams(FiskalParams.writeDB, ParamTip.DEFAULT_PRINTER_PARAMS);
		usb.setVendorId(1208);
		usb.setProductId(514);
		printer(usb);
		// A new receipt 2 makes the state report non-empty, so no empty-report warning comes
		// before the print-mode dialog.
		racun(new DateTime(g, 1, 2, 11, 0), 5.0);
		n = novi("Stanje kase");
		klikni(n, R.id.btnUpisi);
		odaberi(n, "dialog-izvj", NacinIspisa.PRINTER);
		// The permission answer goes through the screen's field named mPermissionIntent; the two
		// reports below each use their own field.
		usbDozvola(n, "mPermissionIntent", d);
		cekaj(n::isFinishing);
		assertTrue(new String(UsbPrinterUredjaj.primljeno(), StandardCharsets.ISO_8859_1).contains("STANJE"));

		// kontrolna traka i rekapitulacija, svaka sa svojom dozvolom
		String[][] izvjesca = { { "Kontrolna traka", "dialog-kt", "mPermissionIntentKT" },
				{ "Rekapitulacija zaključaka kase", "dialog-rekap", "mPermissionIntentRekap" } };
		// Each report prints to a freshly attached device and is granted permission through the
		// field listed with it.
		for (String[] i : izvjesca) {
			d = UsbPrinterUredjaj.prikljuci(1208, 514, false);
			NovaKontrolnaTraka k = ekran(NovaKontrolnaTraka.class, "Izvješća", i[0]);
			klikni(k, R.id.btnIspis);
			odaberi(k, i[1], NacinIspisa.PRINTER);
			usbDozvola(k, i[2], d);
			// Printing runs in the background, so the USB buffer is polled; the assert names the
			// report if nothing arrived.
			cekaj(() -> UsbPrinterUredjaj.primljeno().length > 0);
			assertTrue(i[0], UsbPrinterUredjaj.primljeno().length > 0);
		}
	}

	@Test
	public void bezAktivacijeDijalogIZatvaranje() throws Exception {
		// Activation is never set in this test, so the check reports it invalid.
		assertFalse(FiskalParams.isValidAktivacija());
		NoviIzvjestajKase n = ekran(NoviIzvjestajKase.class, "Zaključak i stanja", "Zaključak kase");
		assertFalse(n.isFinishing());
		// The screen stays open under the activation dialog; confirming the dialog finishes the
		// screen.
		da(n, "aktivacija-dlg");
		assertTrue(n.isFinishing());
		// Apart from rows with VPDOKUM 4501, the table must be empty, because nothing was written
		// from this screen.
		assertEquals(0, broj("SELECT COUNT(*) FROM DZAGLAV WHERE VPDOKUM <> 4501"));
	}

	/** Zaključak prošle godine, dva ove godine i jedno stanje. */
	private void zakljucci() throws Exception {
		// Opens the previous year before writing into it; its 5.0 receipt and its closing 1 have
		// their own numbering, apart from the current year.
		Pomoc.godina(g - 1);
		racun(new DateTime(g - 1, 12, 30, 10, 0), 5.0);
		izvjestaj(ZAKLJUCAK_KASE, new DateTime(g - 1, 12, 30, 20, 0));
		// Closing 1 of the current year covers the setup's 10.0 receipt; closing 2 covers the 7.5
		// receipt of 3 January, and the state follows it an hour later.
		izvjestaj(ZAKLJUCAK_KASE, new DateTime(g, 1, 2, 20, 0));
		racun(new DateTime(g, 1, 3, 10, 0), 7.5);
		izvjestaj(ZAKLJUCAK_KASE, new DateTime(g, 1, 3, 20, 0));
		izvjestaj(STANJE_KASE, new DateTime(g, 1, 3, 21, 0));
	}

	private static String redak(PregledIzvjestajaKase p, int i, int id) throws Exception {
		// getChildAt counts visible children, so i matches the row position only while the list is
		// scrolled to the top.
		return ((TextView) lista(p).getChildAt(i).findViewById(id)).getText().toString();
	}

	@Test
	public void pregledZakljucakaPoGodiniIspisBrisanjeZadnjeg() throws Exception {
		zakljucci();
		PregledIzvjestajaKase p = ekran(PregledIzvjestajaKase.class, "Pregled", "Zaključci kasa");
		// The current year is shown first, with its two closings newest first: row 0 is closing 2
		// with 7,50.
		assertEquals(2, brojRedaka(p));
		assertEquals("Broj zaključka: 2 (Napl.ur: 1)", redak(p, 0, R.id.tvZakljucak));
		assertEquals("7,50", redak(p, 0, R.id.tvIznos));
		Spinner godine = p.findViewById(R.id.cmbGodina);
		// Index 1 of the year spinner is the previous year, with one closing dated 30 December at
		// 20:00.
		godine.setSelection(1);
		assertEquals(1, brojRedaka(p));
		assertEquals("30.12." + (g - 1) + " 20:00", redak(p, 0, R.id.tvDatum));
		godine.setSelection(0);
		assertEquals(2, brojRedaka(p));

		// Row 1 is closing 1, and printing it to the screen shows its number.
		kontekst(p, 1, R.id.miIspis);
		assertTrue(naZaslon(p, "dialog-izvj").contains("ZAKLJUČAK KASE br.: 1"));
		// samo zadnji zaključak se može obrisati
		assertFalse(kontekst(p, 1, R.id.miBrisanje));
		// Deleting row 0 (closing 2) after confirmation leaves one row, removes it from DZAGLAV
		// and logs one BRISANJE_ZAKLJUCKA change.
		kontekst(p, 0, R.id.miBrisanje);
		da(p, "upit-brisanje");
		assertEquals(1, brojRedaka(p));
		assertEquals(0, broj("SELECT COUNT(*) FROM DZAGLAV WHERE VPDOKUM = 8501 AND GODINA = " + g + " AND BROJ = 2"));
		assertEquals(1, promjene("BRISANJE_ZAKLJUCKA"));
	}

	@Test
	public void brisanjeNijeZaProdavacaNiZaStanja() throws Exception {
		zakljucci();
		PregledIzvjestajaKase s = ekran(PregledIzvjestajaKase.class, "Pregled", "Stanja kase");
		// Only the single state report from zakljucci is listed, and its menu offers no delete.
		assertEquals(1, brojRedaka(s));
		assertFalse(kontekst(s, 0, R.id.miBrisanje));
		// After logging in as a seller, the newest closing offers no delete either, and both
		// closings of the year remain.
		prijavaProdavaca();
		PregledIzvjestajaKase p = ekran(PregledIzvjestajaKase.class, "Pregled", "Zaključci kasa");
		assertFalse(kontekst(p, 0, R.id.miBrisanje));
		assertEquals(2, broj("SELECT COUNT(*) FROM DZAGLAV WHERE VPDOKUM = 8501 AND GODINA = " + g));
	}

	@Test
	public void kontrolnaTrakaIRekapitulacija() throws Exception {
		zakljucci();
		NovaKontrolnaTraka k = ekran(NovaKontrolnaTraka.class, "Izvješća", "Kontrolna traka");
		// zaključci su poredani od najnovijeg
		((Spinner) k.findViewById(R.id.cmbZakOd)).setSelection(1);
		// Index 1 is the older closing 1, so the strip runs from closing 1 to 2; idle lets the
		// selection be delivered before the button is pressed.
		idle();
		klikni(k, R.id.btnIspis);
		// The screen output lists the receipts in the range, including the 7.5 one, and the print
		// logs the range and register label in PROMJENE.
		assertTrue(naZaslon(k, "dialog-kt").contains("7,50"));
		assertEquals("Kontrolna traka od zaključka 1 do 2 za NU 1", tekst("SELECT OPIS FROM PROMJENE WHERE VRSTAPROMJENE = 'KONTROLNA_TRAKA'"));

		// standardni printer: Bluetooth, jezik EPSON; traka su računi u rasponu
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		// These params are only set in memory, not written with upisi, using the EPSON language at
		// width 32.
		BtPrinterUredjaj btp = new BtPrinterUredjaj("Epson", "00:11:22:33:44:55");
		BtPrinterParams bp = new BtPrinterParams(FiskalParams.writeDB, ParamTip.DEFAULT_PRINTER_PARAMS);
		bp.setAdresa(btp.uredjaj.getAddress());
		bp.setKomunikacija(NacinKomunikacije.SSP);
		bp.setJezik(JezikIspisa.EPSON);
		bp.setSirina(SirinaIspisa.SIRINA_32);
		FiskalParams.setPrinterOstaloParams(bp);
		btp.cekajVezu(false);
		klikni(k, R.id.btnIspis);
		odaberi(k, "dialog-kt", NacinIspisa.PRINTER);
		// Printing runs in the background, so the received bytes are polled before the opening
		// bytes and the amount are checked.
		cekaj(() -> new String(btp.primljeno(), StandardCharsets.ISO_8859_1).contains("7,50"));
		String t = new String(btp.primljeno(), StandardCharsets.ISO_8859_1);
		assertTrue(t, t.startsWith("\033t\u0012") && t.contains("7,50"));

		k = ekran(NovaKontrolnaTraka.class, "Izvješća", "Rekapitulacija zaključaka kase");
		((Spinner) k.findViewById(R.id.cmbZakOd)).setSelection(1);
		idle();
		klikni(k, R.id.btnIspis);
		// The recap from closing 1 to 2 sums 10.0 + 7.5 = 17,50 and logs its own PROMJENE entry.
		assertTrue(naZaslon(k, "dialog-rekap").contains("17,50"));
		assertEquals("Rekapitulacija zaključaka kase od 1 do 2 za NU 1", tekst("SELECT OPIS FROM PROMJENE WHERE VRSTAPROMJENE = 'REKAP_ZAKLJUCAKA'"));

		// prošla godina ima svoj zaključak 1: zbroj i napojnice su njegovi, ne ovogodišnjeg zaključka 1
		FiskalParams.writeDB.execSQL("UPDATE DZAGLAV SET IZNOSNAPOJNICE = 1.5 WHERE VPDOKUM = 8501 AND GODINA = ?", new Object[] {g - 1});
		// Year index 1 is the previous year, whose closing 1 holds the 5.0 receipt and the 1.5 tip
		// set just above; reading the current year's closing 1 instead would not give these
		// figures.
		k = ekran(NovaKontrolnaTraka.class, "Izvješća", "Rekapitulacija zaključaka kase");
		((Spinner) k.findViewById(R.id.cmbGodina)).setSelection(1);
		idle();
		klikni(k, R.id.btnIspis);
		String rekap = naZaslon(k, "dialog-rekap");
		assertTrue(rekap, rekap.contains("Ukupno utržak:              5,00"));
		assertTrue(rekap, rekap.contains("Ukupno napojnice:           1,50"));
	}

	@Test
	public void kontrolnaTrakaBezZakljucaka() throws Exception {
		// godina je otvorena, a računa još nema
		FiskalParams.writeDB.delete("DZAGLAV", null, null);
		// Every DZAGLAV row is deleted, the setup's receipt included, so there is no closing to
		// choose; the print button shows the message and nothing is logged.
		NovaKontrolnaTraka k = ekran(NovaKontrolnaTraka.class, "Izvješća", "Kontrolna traka");
		klikni(k, R.id.btnIspis);
		assertEquals("Ne postoje zaključci pa ne možete ništa ispisati!", poruka(k, "dialog-bez-zakljucaka"));
		assertEquals(0, promjene("KONTROLNA_TRAKA"));
	}
}
