package com.talvitro.evidencije;

import android.app.Activity;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.*;

import com.db.*;
import com.dialogs.YesNoDialogFragment;
import com.filedialog.FileDialog;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.jalrenix.FiskalParams;
import com.jalrenix.MailParams;
import com.talvitro.*;
import com.talvitro.pregledi.PregledFiskalLogova;
import com.talvitro.pregledi.PregledPromjenaLogova;
import com.xml.fiskal.TipFiskalPoruke;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipInputStream;

import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import static com.talvitro.evidencije.Pomoc.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Administracija -> Nova godina, Backup (i FileDialog), Log promjena, Log fiskalizacije. */
@RunWith(RobolectricTestRunner.class)
public class AdministracijaTest {
	/**
	 * Current calendar year, taken once per test instance; the year-opening checks compare against
	 * it.
	 */
	private final int g = new DateTime().getYear();

	@Before
	public void prijava() throws Exception {
		TestApp.prijava();
		// 75.345 is chosen so that dividing it by the conversion rate 7.53450 gives exactly 10.0
		// in novaGodinaIPreracunUEur.
		artikl(1, "Kava", 75.345, 4);
	}

	private static int cijena(String mpc) {
		// Counts article 1 rows with exactly this price; mpc is concatenated into the SQL, so it
		// must be a numeric literal such as "10.0".
		return broj("SELECT COUNT(*) FROM ARTIKL WHERE ARTIKL = 1 AND MPCIJENA = " + mpc);
	}

	private int arhiva(int godina) {
		return broj("SELECT COUNT(*) FROM ARHIVA WHERE GODINA = " + godina);
	}

	@Test
	public void novaGodinaIPreracunUEur() throws Exception {
		MainMenuActivity m = izbornik();
		// The menu item starts no activity (klik returns null) and shows the confirmation tagged
		// dialog-nova-godina instead.
		assertNull(klik(m, "Administracija", "Nova godina"));
		da(m, "dialog-nova-godina");
		assertEquals("Godina je uspješno zapisana.", ShadowToast.getTextOfLatestToast());
		assertEquals(1, arhiva(g));
		assertEquals("Otvaranje godine " + g, tekst("SELECT OPIS FROM PROMJENE WHERE VRSTAPROMJENE = 'NOVA_GODINA'"));
		// Opening the current year leaves the price at 75.345.
		assertEquals(1, cijena("75.345"));
		klik(m, "Administracija", "Nova godina");
		da(m, "dialog-nova-godina");
		// A second opening of the same year is refused with a toast that names the year.
		assertEquals("Greška prilikom kreiranja godine. Godina " + g + " već postoji u bazi.", ShadowToast.getTextOfLatestToast());

		// potvrda otvaranja 2023. (godina uvođenja eura; stoji u argumentima dijaloga kao iz izbornika)
		YesNoDialogFragment d = YesNoDialogFragment.newInstance("Nova godina", "Otvoriti godinu 2023?");
		d.getArguments().putInt("godina", 2023);
		d.show(m.getSupportFragmentManager(), "dialog-nova-godina");
		da(m, "dialog-nova-godina");
		assertEquals(1, arhiva(2023));
		// Worked number: 75.345 / 7.53450 = 10.0, so article 1 now has price 10.0, and the
		// conversion is logged with the rate to five decimals.
		assertEquals(1, cijena("10.0"));
		assertEquals(1, broj("SELECT COUNT(*) FROM PROMJENE WHERE OPIS = ?", "Preračunavanje MPC u EUR po tečaju konverzije: 7.53450"));
	}

	@Test
	public void novaGodinaTekNakonZakljuckaProsleGodine() throws Exception {
		// The previous year holds three receipts on two days and no till closing report.
		godina(g - 1);
		racun(new DateTime(g - 1, 12, 30, 10, 0), 10.0);
		racun(new DateTime(g - 1, 12, 31, 9, 0), 11.0);
		racun(new DateTime(g - 1, 12, 31, 12, 0), 12.0);
		MainMenuActivity m = izbornik();
		klik(m, "Administracija", "Nova godina");
		String msg = poruka(m, "nezakljuceni-racuni");
		// Receipts are grouped by day into number ranges: the 30th holds receipt 1 and the 31st
		// holds receipts 2 and 3, and each range gets its own instruction.
		assertTrue(msg, msg.contains("Izradite zaključak s datumom 30.12." + (g - 1) + " od broja računa 1 do broja računa 1"));
		assertTrue(msg, msg.contains("Izradite zaključak s datumom 31.12." + (g - 1) + " od broja računa 2 do broja računa 3"));
		// While receipts are unclosed no confirmation is shown, so no year can be opened.
		assertNull(dijalog(m, "dialog-nova-godina"));

		// In this test one closing report dated the 31st at 20:00 is enough for the check to pass,
		// the receipt of the 30th included.
		izvjestaj(VrstaDokumenta.ZAKLJUCAK_KASE, new DateTime(g - 1, 12, 31, 20, 0));
		klik(m, "Administracija", "Nova godina");
		da(m, "dialog-nova-godina");
		assertEquals(1, arhiva(g));
	}

	/** Sustavni birač dokumenata vraća odabrani Uri (dio domaćina). */
	private static void odabir(Activity a, int gumb, String akcija, File f) {
		// Clicks the button, takes the next started activity as the picker request, checks its
		// action and answers RESULT_OK with a file: Uri, as the system picker would; the plain
		// file lets the test read what was written.
		klikni(a, gumb);
		Intent picker = shadowOf(a).getNextStartedActivity();
		assertEquals(akcija, picker.getAction());
		shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
		idle();
	}

	@Test
	public void backupUDokumentIMailom() throws Exception {
		// postavke maila kako ih sprema MailSetup
		MailParams mp = FiskalParams.getMailParams();
		mp.setAdresa("kasa@test.hr");
		mp.setServer("127.0.0.1");
		mp.setPort("3325");
		mp.setSsl(false);
		mp.setTls(false);
		mp.setAutentifikacija(false);
		// GreenMail listens on the host and port just given to MailParams, so the app's SMTP send
		// arrives here; stopping it in finally frees the port even when an assertion fails.
		GreenMail smtp = new GreenMail(new ServerSetup(3325, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		smtp.start();
		try {
			Backup b = ekran(Backup.class, "Administracija", "Backup");
			File kopija = new File(FiskalParams.backupDir, "kopija.db");
			// The target document has to be picked before btnBackup is pressed;
			// backupBezOdabiraIPoOkretanju covers the case with no pick.
			odabir(b, R.id.btnBackOdabir, Intent.ACTION_CREATE_DOCUMENT, kopija);
			klikni(b, R.id.btnBackup);
			da(b, "dialog-backup");
			// The copy is opened read-only as a database of its own and must contain the seeded
			// Kava article.
			SQLiteDatabase db = SQLiteDatabase.openDatabase(kopija.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM ARTIKL WHERE NAZIV = 'Kava'", null));
			db.close();
			assertEquals(1, promjene("BACKUP"));

			// After a backup the e-mail dialog shows the address from MailParams; replacing it
			// checks that the edited address is used rather than the stored one.
			EditText adresa = nadji(dijalog(b, "dialog-mail").getDialog().getWindow().getDecorView(), EditText.class);
			assertEquals("kasa@test.hr", adresa.getText().toString());
			adresa.setText("vlasnik@test.hr");
			da(b, "dialog-mail");
			// The send runs off the main thread, so the looper is pumped until one of the two
			// result dialogs exists; waiting for either ends the loop early on a failure as well.
			TestApp.cekaj(() -> dijalog(b, "dialog-mail-ok") != null || dijalog(b, "dialog-mail-error") != null);
			assertEquals("Mail je uspješno poslan!", poruka(b, "dialog-mail-ok"));
			MimeMessage[] poslano = smtp.getReceivedMessages();
			assertEquals(1, poslano.length);
			assertEquals("Backup podataka od " + FiskalParams.formatDate(new DateTime()), poslano[0].getSubject());
			assertEquals("vlasnik@test.hr", poslano[0].getAllRecipients()[0].toString());
			// The attachment is Backup.zip; its first entry's name ends in backTemp and its bytes
			// must equal the backup file.
			Part prilog = ((Multipart) poslano[0].getContent()).getBodyPart(0);
			assertEquals("Backup.zip", prilog.getFileName());
			ZipInputStream zip = new ZipInputStream(prilog.getInputStream());
			assertTrue(zip.getNextEntry().getName().endsWith("backTemp"));
			assertArrayEquals(Files.readAllBytes(kopija.toPath()), zip.readAllBytes());
		} finally {
			smtp.stop();
		}
	}

	@Test
	public void backupBezOdabiraIPoOkretanju() throws Exception {
		MailParams mp = FiskalParams.getMailParams();
		mp.setServer("127.0.0.1");
		mp.setPort("1");
		// Port 1 makes the later send fail; klik returns the menu's intent for Backup, and the
		// controller is kept so the activity can be recreated.
		ActivityController<Backup> c = Robolectric.buildActivity(Backup.class, klik(izbornik(), "Administracija", "Backup")).setup();
		// no document picked: the copy fails and is not reported as a backup made
		klikni(c.get(), R.id.btnBackup);
		da(c.get(), "dialog-backup");
		// A failed copy shows dialog-backerror, and the e-mail dialog is not offered.
		assertTrue(poruka(c.get(), "dialog-backerror").startsWith("Greška prilikom backupa podataka."));
		assertNull(dijalog(c.get(), "dialog-mail"));

		// the screen turns while the confirmation and then the e-mail dialog are open
		File kopija = new File(FiskalParams.backupDir, "okret.db");
		odabir(c.get(), R.id.btnBackOdabir, Intent.ACTION_CREATE_DOCUMENT, kopija);
		klikni(c.get(), R.id.btnBackup);
		// recreate destroys and rebuilds the activity, as on rotation, while the confirmation is
		// open; the rebuilt dialog must still write to the document picked before.
		c.recreate();
		da(c.get(), "dialog-backup");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(kopija.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, DatabaseUtils.longForQuery(db, "SELECT COUNT(*) FROM ARTIKL WHERE NAZIV = 'Kava'", null));
		db.close();
		// The second recreate happens while the e-mail dialog is open; its confirmation must still
		// start a send, which then fails against port 1.
		c.recreate();
		da(c.get(), "dialog-mail");
		TestApp.cekaj(() -> dijalog(c.get(), "dialog-mail-error") != null);
		assertTrue(poruka(c.get(), "dialog-mail-error").startsWith("Greška prilikom slanja maila."));
	}

	@Test
	public void povratKopijeSamoAdministratorIPotomPrijava() throws Exception {
		File kopija = new File(FiskalParams.backupDir, "kopija.db");
		// The copy is taken directly through FiskalDB before the non-admin seller logs in and
		// article 2 is added, so a restore has to remove both.
		new FiskalDB(FiskalApp.getContext()).backup(kopija);
		prijavaProdavaca();
		artikl(2, "Kasni", 1.0, 4);
		Backup b = ekran(Backup.class, "Administracija", "Backup");
		odabir(b, R.id.btnRestOdabir, Intent.ACTION_OPEN_DOCUMENT, kopija);
		klikni(b, R.id.btnRestore);
		// A non-admin is refused before any restore confirmation is shown.
		assertEquals("Restore može raditi samo administrator!", poruka(b, "dialog-admin"));

		TestApp.prijava();
		MainMenuActivity m = izbornik();
		b = otvori(Backup.class, klik(m, "Administracija", "Backup"));
		odabir(b, R.id.btnRestOdabir, Intent.ACTION_OPEN_DOCUMENT, kopija);
		klikni(b, R.id.btnRestore);
		da(b, "dialog-restore");
		// A successful restore finishes Backup with shutdown=true in its result; vrati hands that
		// result to the menu, which then finishes too.
		assertTrue(shadowOf(b).getResultIntent().getBooleanExtra("shutdown", false));
		vrati(m, b);
		assertTrue(m.isFinishing());
		// nakon iduće prijave baza je ona iz kopije
		TestApp.prijava();
		// Price 75.345, with no article Kasni and no seller Ana, shows that the database now is
		// the copy taken before those were added.
		assertEquals(1, cijena("75.345"));
		assertEquals(0, broj("SELECT COUNT(*) FROM ARTIKL WHERE NAZIV = 'Kasni'"));
		assertEquals(0, broj("SELECT COUNT(*) FROM PRODAO WHERE PRODAOIME = 'Ana'"));
	}

	@Test
	public void fileDialogPopisIOdabir() throws Exception {
		// A new directory name for each run keeps files from earlier runs out of the listing.
		File dir = new File(FiskalParams.backupDir, "fd" + System.nanoTime());
		new File(dir, "stari").mkdirs();
		new File(dir, "backup_1").createNewFile();
		Intent i = new Intent(FiskalApp.getContext(), FileDialog.class).putExtra("START_PATH", dir.getPath());
		FileDialog fd = Robolectric.buildActivity(FileDialog.class, i).setup().get();
		ListView lv = nadji(fd.getWindow().getDecorView(), ListView.class);
		// Here the list holds three rows: the parent entry, then the directory with a trailing
		// slash, then the file.
		assertEquals(3, lv.getCount());
		assertEquals("..", lv.getItemAtPosition(0));
		assertEquals("stari/", lv.getItemAtPosition(1));
		assertEquals("backup_1", lv.getItemAtPosition(2));
		// Clicking the file row finishes the dialog with RESULT_OK and the file's absolute path
		// under RES_FILENAME.
		lv.performItemClick(null, 2, 2);
		assertEquals(Activity.RESULT_OK, shadowOf(fd).getResultCode());
		assertEquals(new File(dir, "backup_1").getAbsolutePath(), shadowOf(fd).getResultIntent().getStringExtra("RES_FILENAME"));

	}

	private static String polje(Activity a, int redak, int id) throws Exception {
		// Reads a TextView from row redak of the screen's list; getChildAt counts laid-out child
		// views, so the row has to be on screen.
		return ((TextView) lista(a).getChildAt(redak).findViewById(id)).getText().toString();
	}

	@Test
	public void logPromjenaPoVrstiIProdavacu() throws Exception {
		PregledPromjenaLogova p = ekran(PregledPromjenaLogova.class, "Administracija", "Log promjena");
		// spinner vrsta promjena koji ekran dodaje pod id 150
		Spinner vrste = p.findViewById(R.id.layout).findViewById(150);
		// The spinner positions follow VrstaPromjene's ordinal order; the admin login from @Before
		// is the only row of this type expected.
		vrste.setSelection(VrstaPromjene.PRIJAVA_USPJESNA.ordinal());
		assertEquals(1, brojRedaka(p));
		assertEquals("Uspješna prijava", polje(p, 0, R.id.tvVrsta));
		assertEquals("Prijava kao korisnik: admin", polje(p, 0, R.id.tvOpis));
		vrste.setSelection(VrstaPromjene.BACKUP.ordinal());
		assertEquals(0, brojRedaka(p));
		vrste.setSelection(VrstaPromjene.PRIJAVA_USPJESNA.ordinal());
		// The search matches the seller, so "ana" finds no row and "ADM" finds the admin's login.
		assertEquals(0, trazi(p, "ana"));
		assertEquals(1, trazi(p, "ADM"));
	}

	private static void fiskal(TipFiskalPoruke tip, int sat, String poslano, String odgovor, Integer zaglav) throws Exception {
		// Writes one fiscalization log row directly: the UUID is "uuid-" plus the type's code,
		// sending is at the given hour on a fixed day, receipt one second later, and zaglav links
		// a receipt header or is null.
		Fiskal f = new Fiskal();
		f.setUUID("uuid-" + tip.getOznaka());
		f.setTip(tip);
		f.setVrijemeSlanja(new DateTime(2025, 3, 4, sat, 0, 0));
		f.setVrijemePrimanja(new DateTime(2025, 3, 4, sat, 0, 1));
		f.setXmlPoslano(poslano);
		f.setXmlOdgovor(odgovor);
		f.setDZaglav(zaglav);
		f.upisi(FiskalParams.writeDB);
	}

	@Test
	public void logFiskalizacije() throws Exception {
		godina(g);
		DZaglav r = racun(new DateTime(), 10.0);
		fiskal(TipFiskalPoruke.RACUN, 10, "<RacunZahtjev/>", "<RacunOdgovor/>", r.getDZaglav());
		// The echo row has no response and no receipt, which leads to the no-response dialog
		// below.
		fiskal(TipFiskalPoruke.ECHO, 11, "<EchoRequest/>", null, null);

		PregledFiskalLogova p = ekran(PregledFiskalLogova.class, "Administracija", "Log fiskalizacije");
		assertEquals(1, promjene("PREGLED_FISKAL_LOGA"));
		assertEquals(2, brojRedaka(p));
		// Here the echo (id 2, hour 11) is listed before the receipt message (id 1, hour 10).
		assertEquals("2 - Echo", polje(p, 0, R.id.tvNaziv));
		assertEquals("1 - Poruka računa (1/NepoznatiPP/1)", polje(p, 1, R.id.tvNaziv));
		// Received time 10:00:01 is one second after sending, as written by fiskal.
		assertEquals("04.03.2025 10:00:01", polje(p, 1, R.id.tvVrPrimanja));
		lista(p).getChildAt(0).findViewById(R.id.btnOdgovor).performClick();
		assertEquals("Ne postoji odgovor za ovaj zahtjev!", poruka(p, "dialog-nema-odgovora"));
		lista(p).getChildAt(1).findViewById(R.id.btnOdgovor).performClick();
		assertEquals("Poruka odgovor:\n<RacunOdgovor/>", poruka(p, "dialog-odgovor"));
		// traži se po broju računa
		assertEquals(1, trazi(p, "1"));
		// Only the receipt message remains, and its UUID ends in the RACUN type's code.
		assertEquals("uuid-R", polje(p, 0, R.id.tvUUID));
	}
}
