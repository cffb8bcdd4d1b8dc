/*
 * Robolectric tests of the record screens for articles, customers, sellers and tax rates, covering
 * adding, searching, editing, deleting, input rules and admin-only rights. Every test logs in as
 * admin and opens a list screen from the main menu. An entry screen is started from the list with
 * btnNovi or a context-menu item, picked up with sljedeci, filled with upisi and saved with
 * btnUpisi. vrati then passes its result back, after which the list shows the change. Each change
 * is checked through row counts or searches on screen, SQL in the database, and promjene counts in
 * the PROMJENE change log.
 */
package com.talvitro.evidencije;

import android.widget.CheckBox;
import android.widget.TextView;

import com.db.Prodao;
import com.jalrenix.FiskalParams;
import com.talvitro.R;
import com.talvitro.TestApp;
import com.talvitro.pregledi.*;
import com.talvitro.unosi.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static com.talvitro.evidencije.Pomoc.*;
import static org.junit.Assert.*;

/** Evidencije -> Artikli, Kupci, Prodavači, Porezne stope: unos, traženje, izmjena, brisanje, pravila i prava. */
@RunWith(RobolectricTestRunner.class)
public class EvidencijeTest {
	@Before
	public void prijava() throws Exception {
		TestApp.prijava();
	}

	private static NoviArtikl noviArtikl(PregledArtikala p, String naziv, String cijena) {
		// Opens NoviArtikl from the list, enters name and price with a decimal comma and saves;
		// the entry screen is returned still open, so callers may enter more items or cancel, and
		// they pass it to vrati themselves.
		klikni(p, R.id.btnNovi);
		NoviArtikl n = sljedeci(p, NoviArtikl.class);
		upisi(n, R.id.edNaziv, naziv);
		upisi(n, R.id.edMPC, cijena);
		klikni(n, R.id.btnUpisi);
		return n;
	}

	private static NoviPartner noviPartner(PregledPartnera p, String naziv, String oib, boolean fizicka) {
		// The fizicka flag sets the natural-person checkbox before saving, which decides whether
		// an empty OIB is accepted, as kupci and kupacNeispravanOibINaziv show.
		klikni(p, R.id.btnNovi);
		NoviPartner n = sljedeci(p, NoviPartner.class);
		upisi(n, R.id.edNaziv, naziv);
		upisi(n, R.id.edOIB, oib);
		((CheckBox) n.findViewById(R.id.cbFizickaOsoba)).setChecked(fizicka);
		klikni(n, R.id.btnUpisi);
		return n;
	}

	@Test
	public void artikli() throws Exception {
		PregledArtikala p = ekran(PregledArtikala.class, "Evidencije", "Artikli");
		// nakon upisa ekran ostaje otvoren i nudi sljedeću šifru
		NoviArtikl n = noviArtikl(p, "Kava", "10,00");
		assertEquals("Artikl uspješno zapisan", ShadowToast.getTextOfLatestToast());
		upisi(n, R.id.edNaziv, "Sok");
		upisi(n, R.id.edMPC, "8,50");
		klikni(n, R.id.btnUpisi);
		// Cancelling finishes the entry screen; both saves before it count, which gives two rows
		// and two NOVI_ARTIKL changes.
		klikni(n, R.id.btnOdustani);
		vrati(p, n);
		assertEquals(2, brojRedaka(p));
		assertEquals(2, promjene("NOVI_ARTIKL"));
		// "SOK" finds Sok, so in this case the search ignores case, and an empty string brings
		// back every row.
		assertEquals(1, trazi(p, "SOK"));
		assertEquals(2, trazi(p, ""));

		// The context menu on row 0 opens the same entry screen for editing; only the price
		// changes, and Kava is then stored at 12.5.
		kontekst(p, 0, R.id.miPromijeni);
		NoviArtikl e = sljedeci(p, NoviArtikl.class);
		upisi(e, R.id.edMPC, "12,50");
		klikni(e, R.id.btnUpisi);
		vrati(p, e);
		assertEquals(1, broj("SELECT COUNT(*) FROM ARTIKL WHERE NAZIV = 'Kava' AND MPCIJENA = 12.5"));
		assertEquals(1, promjene("IZMJENA_ARTIKLA"));

		// Row 1, Sok, is deleted only after the dialog-brisi confirmation.
		kontekst(p, 1, R.id.miObrisi);
		da(p, "dialog-brisi");
		assertEquals(1, brojRedaka(p));
		assertEquals(0, broj("SELECT COUNT(*) FROM ARTIKL WHERE NAZIV = 'Sok'"));
		assertEquals(1, promjene("BRISANJE_ARTIKLA"));
	}

	@Test
	public void artiklObaveznaPoljaIJedinstvenaSifra() throws Exception {
		PregledArtikala p = ekran(PregledArtikala.class, "Evidencije", "Artikli");
		NoviArtikl n = noviArtikl(p, "Kava", "10,00");
		// The first save took code 1, and the screen stays open. Each later save breaks one rule
		// at a time: an empty code, then a missing price, then a name of one space, then the taken
		// code 1.
		upisi(n, R.id.edSifra, "");
		klikni(n, R.id.btnUpisi);
		assertEquals("Greška prilikom upisa artikla! Opis: Morate unijeti šifru!", poruka(n, "dialog-upis-error"));
		upisi(n, R.id.edSifra, "1");
		klikni(n, R.id.btnUpisi);
		// Code 1 is taken, yet the price error comes first, so the missing price is reported
		// before the duplicate code.
		assertEquals("Greška prilikom upisa artikla! Opis: Morate unijeti maloprodajnu cijenu!", poruka(n, "dialog-upis-error"));
		upisi(n, R.id.edSifra, "2");
		upisi(n, R.id.edMPC, "1,00");
		upisi(n, R.id.edNaziv, " ");
		klikni(n, R.id.btnUpisi);
		assertEquals("Greška prilikom upisa artikla! Opis: Morate zadati naziv artikla!", poruka(n, "dialog-upis-error"));
		upisi(n, R.id.edSifra, "1");
		upisi(n, R.id.edNaziv, "Čaj");
		klikni(n, R.id.btnUpisi);
		assertEquals("Greška prilikom upisa artikla! Opis: Šifra artikla već postoji!", poruka(n, "dialog-upis-error"));
		// None of the refused saves wrote a row.
		assertEquals(1, broj("SELECT COUNT(*) FROM ARTIKL"));
	}

	@Test
	public void kupci() throws Exception {
		PregledPartnera p = ekran(PregledPartnera.class, "Evidencije", "Kupci");
		// A company with a valid OIB and a natural person with none are both accepted.
		vrati(p, noviPartner(p, "Alfa d.o.o.", "12345678903", false));
		vrati(p, noviPartner(p, "Ivo Ivić", "", true));
		assertEquals(2, brojRedaka(p));
		assertEquals(2, promjene("NOVI_PARTNER"));
		assertEquals(1, trazi(p, "alfa"));
		// Searching "2" finds exactly one of the two customers.
		assertEquals(1, trazi(p, "2"));
		assertEquals(2, trazi(p, ""));

		kontekst(p, 0, R.id.miPromijeni);
		NoviPartner e = sljedeci(p, NoviPartner.class);
		upisi(e, R.id.edAdresa, "Ilica 1");
		klikni(e, R.id.btnUpisi);
		vrati(p, e);
		// Customer 1 is the first one entered, the company, which now has the new address.
		assertEquals("Ilica 1", tekst("SELECT ADRESA FROM PARTNER WHERE PARTNER = 1"));
		assertEquals(1, promjene("IZMJENA_PARTNERA"));

		kontekst(p, 1, R.id.miObrisi);
		// Customer deletion uses its own confirmation tag, fragment_brisi_partner.
		da(p, "fragment_brisi_partner");
		assertEquals(1, brojRedaka(p));
		assertEquals(0, broj("SELECT COUNT(*) FROM PARTNER WHERE PARTNER = 2"));
		assertEquals(1, promjene("BRISANJE_PARTNERA"));
	}

	@Test
	public void kupacNeispravanOibINaziv() throws Exception {
		PregledPartnera p = ekran(PregledPartnera.class, "Evidencije", "Kupci");
		NoviPartner n = noviPartner(p, "Beta d.o.o.", "12345678901", false);
		// An OIB with a wrong check digit is refused through dialog-upis.
		assertEquals("Prodavač nije upisan. Kontrolna znamenka OIB-a nije ispravna.", poruka(n, "dialog-upis"));
		// pravnoj osobi OIB je obavezan (fizičkoj nije, vidi kupci)
		n = noviPartner(p, "Beta d.o.o.", "", false);
		assertEquals("Prodavač nije upisan. OIB je obavezan.", poruka(n, "dialog-upis"));
		n = noviPartner(p, "", "12345678903", false);
		// An empty name is reported through a different dialog, dialog-error, and the entry screen
		// stays open.
		assertEquals("Greška u ulaznim parametrima! Morate zadati naziv partnera!", poruka(n, "dialog-error"));
		assertFalse(n.isFinishing());
		assertEquals(0, broj("SELECT COUNT(*) FROM PARTNER"));
	}

	@Test
	public void porezneStope() throws Exception {
		PregledPoreznihStopa p = ekran(PregledPoreznihStopa.class, "Evidencije", "Porezne stope");
		// A fresh database holds ten tax rates, and opening the list writes one
		// PREGLED_POREZNIH_STOPA change.
		assertEquals(10, brojRedaka(p));
		assertEquals(1, promjene("PREGLED_POREZNIH_STOPA"));
		klikni(p, R.id.btnNovi);
		NovaPoreznaStopa n = sljedeci(p, NovaPoreznaStopa.class);
		// The next free code, 11, is filled in ahead.
		assertEquals("11", ((TextView) n.findViewById(R.id.edSifra)).getText().toString());
		upisi(n, R.id.edPDV, "10,00");
		upisi(n, R.id.edPPOT, "3,00");
		upisi(n, R.id.edOpis, "PDV 10%, PPOT 3%");
		klikni(n, R.id.btnUpisi);
		vrati(p, n);
		assertEquals(11, brojRedaka(p));
		// PDV is stored in STOPA1 and PPOT in STOPA3.
		assertEquals(1, broj("SELECT COUNT(*) FROM POREZ WHERE POREZ = 11 AND STOPA1 = 10 AND STOPA3 = 3"));

		// Row 10 is the new rate, the eleventh in the list.
		kontekst(p, 10, R.id.miPromijeni);
		NovaPoreznaStopa e = sljedeci(p, NovaPoreznaStopa.class);
		upisi(e, R.id.edOpis, "PDV 10% i PPOT 3%");
		klikni(e, R.id.btnUpisi);
		vrati(p, e);
		assertEquals("PDV 10% i PPOT 3%", tekst("SELECT OPIS FROM POREZ WHERE POREZ = 11"));

		// brisanje stopu samo isključuje
		kontekst(p, 10, R.id.miObrisi);
		// Deleting asks for no confirmation here; the rate leaves the list but its row stays with
		// AKTIVAN 0.
		assertEquals(10, brojRedaka(p));
		assertEquals("0", tekst("SELECT AKTIVAN FROM POREZ WHERE POREZ = 11"));
		// Three matching log rows are expected after the add, the edit and the delete.
		assertEquals(3, broj("SELECT COUNT(*) FROM PROMJENE WHERE VRSTAPROMJENE LIKE '%POREZNE_STOPE' OR VRSTAPROMJENE = 'NOVA_POREZNA_STOPA'"));
	}

	@Test
	public void stopaUUporabiIDefaultnaOstajuOpisObavezanSamoAdmin() throws Exception {
		// The article is created with 1 as its last argument, and deleting row 0 then reports the
		// rate as in use by that article.
		artikl(1, "Kava", 10.0, 1);
		PregledPoreznihStopa p = ekran(PregledPoreznihStopa.class, "Evidencije", "Porezne stope");
		kontekst(p, 0, R.id.miObrisi);
		assertEquals("Nije moguće obrisati poreznu stopu jer se koristi u 1 artikala. Npr. 1 - Kava", poruka(p, "stopa-in-use"));
		// Row 3 is the default rate and cannot be deleted either, so all ten rates stay active.
		kontekst(p, 3, R.id.miObrisi);
		assertEquals("Porezna stopa koju želite obrisati je defaultna.", poruka(p, "brisanje-greska"));
		assertEquals(10, broj("SELECT COUNT(*) FROM POREZ WHERE AKTIVAN = 1"));

		klikni(p, R.id.btnNovi);
		NovaPoreznaStopa n = sljedeci(p, NovaPoreznaStopa.class);
		// A save with nothing entered fails on the missing description, and the screen stays open.
		klikni(n, R.id.btnUpisi);
		assertEquals("Opis mora biti zadan. Porezna stopa nije upisana.", poruka(n, "dialog-upis-error"));
		assertFalse(n.isFinishing());

		prijavaProdavaca();
		// For a seller without admin rights the menu item starts no screen.
		assertNull(klik(izbornik(), "Evidencije", "Porezne stope"));
	}

	private static NoviProdavac noviProdavac(PregledProdavaca p, String ime, String lozinka, String potvrda, String oib) {
		// Fills name, password, confirmation and OIB, then saves; callers either pass the returned
		// screen to vrati or read its error dialog.
		klikni(p, R.id.btnNovi);
		NoviProdavac n = sljedeci(p, NoviProdavac.class);
		upisi(n, R.id.edIme, ime);
		upisi(n, R.id.edLozinka, lozinka);
		upisi(n, R.id.edLozinkaPotvrda, potvrda);
		upisi(n, R.id.edOIB, oib);
		klikni(n, R.id.btnUpisi);
		return n;
	}

	@Test
	public void prodavaci() throws Exception {
		PregledProdavaca p = ekran(PregledProdavaca.class, "Evidencije", "Prodavači");
		vrati(p, noviProdavac(p, "Ana", "tajna", "tajna", "11111111119"));
		// An empty password is accepted.
		vrati(p, noviProdavac(p, "Marko", "", "", "22222222226"));
		// Three rows: the seeded admin and the two new sellers.
		assertEquals(3, brojRedaka(p));
		assertEquals(2, promjene("NOVI_PRODAVAC"));

		// novi prodavač se može prijaviti svojim imenom i lozinkom
		FiskalParams.init("ana", "tajna");
		assertEquals("Ana", FiskalParams.getProdavac().getIme());
		assertFalse(FiskalParams.getProdavac().isAdmin());
		// Logs back in as admin, because editing and deleting other sellers need admin rights.
		TestApp.prijava();

		kontekst(p, 1, R.id.miPromijeni);
		NoviProdavac e = sljedeci(p, NoviProdavac.class);
		((CheckBox) e.findViewById(R.id.cbAdmin)).setChecked(true);
		upisi(e, R.id.edIme, "Ana B");
		klikni(e, R.id.btnUpisi);
		vrati(p, e);
		// Ticking the admin box turns rights P into AP.
		assertEquals("AP", tekst("SELECT PRAVA FROM PRODAO WHERE PRODAOIME = ?", "Ana B"));
		assertEquals(1, promjene("IZMJENA_PRODAVACA"));

		// Row 2 is Marko, confirmed by the name check after the delete.
		kontekst(p, 2, R.id.miObrisi);
		da(p, "dialog-brisi");
		assertEquals(2, brojRedaka(p));
		assertEquals(0, broj("SELECT COUNT(*) FROM PRODAO WHERE PRODAOIME = ?", "Marko"));
		assertEquals(1, promjene("BRISANJE_PRODAVACA"));
	}

	@Test
	public void prodavacSamoAdministratorMijenjaDrugeBriseIDajePrava() throws Exception {
		PregledProdavaca p = ekran(PregledProdavaca.class, "Evidencije", "Prodavači");
		vrati(p, noviProdavac(p, "Ana", "tajna", "tajna", "11111111119"));
		// Logs in as the new non-admin seller, and the list is reopened under that login.
		FiskalParams.init("Ana", "tajna");

		p = ekran(PregledProdavaca.class, "Evidencije", "Prodavači");
		kontekst(p, 0, R.id.miPromijeni);
		// Row 0 is the admin: a seller may edit only their own row, and deleting is refused even
		// for their own row 1.
		assertEquals("Jedino administrator može mijenjati ostale prodavače! Prodavač smije mijenjati samo svoje podatke!", poruka(p, "dialog-edit-error"));
		kontekst(p, 1, R.id.miObrisi);
		assertEquals("Jedino administrator može brisati prodavače!", poruka(p, "dialog-edit-error"));

		// svoju lozinku smije mijenjati, prava administratora si ne može dati
		kontekst(p, 1, R.id.miPromijeni);
		NoviProdavac e = sljedeci(p, NoviProdavac.class);
		// On their own row the admin checkbox is disabled, so rights stay P after a new password
		// is saved.
		assertFalse(e.findViewById(R.id.cbAdmin).isEnabled());
		upisi(e, R.id.edLozinka, "nova");
		upisi(e, R.id.edLozinkaPotvrda, "nova");
		klikni(e, R.id.btnUpisi);
		assertEquals("nova", Prodao.getProdavac("Ana", "nova").getLozinka());
		assertEquals("P", tekst("SELECT PRAVA FROM PRODAO WHERE PRODAO = 2"));
	}

	@Test
	public void prodavacPravilaUpisaIBrisanja() throws Exception {
		PregledProdavaca p = ekran(PregledProdavaca.class, "Evidencije", "Prodavači");
		NoviProdavac n = noviProdavac(p, "Ana", "tajna", "tajno", "11111111119");
		assertEquals("Lozinka i potvrda lozinke nisu iste! Prodavač nije upisan.", poruka(n, "dialog-upis-error"));
		n = noviProdavac(p, "Ana", "", "", "11111111118");
		assertEquals("Prodavač nije upisan. Kontrolna znamenka OIB-a nije ispravna.", poruka(n, "dialog-upis"));
		n = noviProdavac(p, "admin", "", "", "11111111119");
		assertEquals("Prodavač s navedenim imenom već postoji! Prodavač nije upisan.", poruka(n, "dialog-upis-error"));
		// After the three refused entries only the seeded admin remains; "admin" clashes with the
		// stored ADMIN, so the name check ignores case.
		assertEquals(1, broj("SELECT COUNT(*) FROM PRODAO"));

		// prodavač 1 i jedini administrator ostaju
		kontekst(p, 0, R.id.miObrisi);
		da(p, "dialog-brisi");
		// Deleting seller 1 is refused, and the message names the seller by number and name.
		assertEquals("Greška prilikom brisanja prodavača 1 - ADMIN. Opis: Ne možete obrisati prodavača pod brojem 1!.", poruka(p, "dialog-error"));
		kontekst(p, 0, R.id.miPromijeni);
		NoviProdavac e = sljedeci(p, NoviProdavac.class);
		((CheckBox) e.findViewById(R.id.cbAdmin)).setChecked(false);
		// OIB administratora iz nove baze (12345612345) nema ispravnu kontrolnu znamenku
		upisi(e, R.id.edOIB, "12345678903");
		// With a valid OIB the save gets as far as the admin rule, which refuses to clear the
		// flag, so the rights stay AP.
		klikni(e, R.id.btnUpisi);
		assertTrue(poruka(e, "dialog-upis-error").startsWith("Ne možete ovom prodavaču maknuti oznaku da je administrator"));
		assertEquals("AP", tekst("SELECT PRAVA FROM PRODAO WHERE PRODAO = 1"));
	}
}
