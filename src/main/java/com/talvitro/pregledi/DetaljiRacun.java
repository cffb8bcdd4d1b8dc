package com.talvitro.pregledi;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.db.DZaglav;
import com.db.Fiskal;
import com.db.Partner;
import com.db.Prodao;
import com.dialogs.MsgDialogFragment;
import com.talvitro.R;
import com.talvitro.dialogs.FiskalDialog;
import com.jalrenix.FiskalParams;

import java.util.ArrayList;

/**
 * Detalji odabranog računa
 */
public class DetaljiRacun extends FragmentActivity implements FiskalDialog.OnFiskalDialogListener
{
  // Instance komponenti ekrana
  private TextView tvBrojDokum = null;             // Broj dokumenta
  private TextView tvOznakaPP = null;              // Oznaka poslovnog prostora
  private TextView tvOznakaNU = null;              // Oznaka naplatnog uređaja
  private TextView tvDatum = null;                 // Datum i vrijeme računa
  private TextView tvProdao = null;                // Prodao
  private TextView tvBrojParagona = null;          // Broj paragona
  private TextView tvNacinPlacanja = null;         // Način plaćanja
  private TextView tvZKI = null;                   // Zaštitni kod
  private TextView tvJIR = null;                   // Jedinstveni identifikator računa
  private TextView tvPartner = null;               // Partner (Šifra partnera i naziv)
  private TextView tvObrazac = null;               // Definiran obrazac ispisa
  private TextView tvIspisan = null;               // Je li već bio ispisan
  private Button btnZahtjev = null;                // Gumb za prikaz zahtjeva za odabrani račun
  private Button btnOdgovor = null;                // Gumb za prikaz odgovora za odabrani račun

  
  // Tag paramtera koji sadrži detalje o računu
  public static final String PARAM_ZAGLAV = "PARAM_ZAGLAV";
  
  
	/**
	 * The activity implements the listener so that FiskalDialog picks it up in onAttach and
	 * reports the chosen record here.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detalji_racun);
		
		// Dohvati reference na komponente ekrana
		getComponents();

    // Dohvati zaglav racuna
    DZaglav z = (DZaglav) getIntent().getSerializableExtra(PARAM_ZAGLAV);
    // Without a DZaglav under PARAM_ZAGLAV the screen closes at once and no field is filled.
    if ( z != null )
    {
      // Ispuni komponente
      fillComponents(z);
    }
    // Nema racuna, zatvaram pregled
    else
      finish();
	}


  // Ispuni komponente ekrana
  private void fillComponents(final DZaglav z)
  {
    tvBrojDokum.setText(Integer.toString(z.getBrojDokumenta()));        // Broj dokumenta
    tvOznakaPP.setText(z.getOznakaPP());                                // Oznaka poslovnog prostora
    tvOznakaNU.setText(z.getNaplatni());                                // Oznaka naplatnog uređaja
    tvDatum.setText(FiskalParams.formatDateTime(z.getDatum()));         // Datum izdavanja racuna

    // Prodao
    Prodao prodao = z.getProdao();
    if ( prodao == null )
      tvProdao.setText("-");
    else
    {
      // E.g. seller 3 named Ime with OIB X shows "3 - Ime (X)". A null name or OIB is printed as
      // "null".
      String p = String.format("%d - %s (%s)", prodao.getProdao(), prodao.getIme(), prodao.getOIB());
      tvProdao.setText(p);
    }

    // Broj paragona
    if ( z.getBrojParagona() != null )
      tvBrojParagona.setText(z.getBrojParagona());
    else
      tvBrojParagona.setText("-");

    // Unlike the optional fields around it, the payment method is not null-checked.
    tvNacinPlacanja.setText(z.getNacinPlacanja().toString());           // Način plaćanja

    tvZKI.setText(z.getZastitniKod());                                  // Zastitni kod racuna

    // JIR
    String jirSTR = (z.getJir() == null)? "nije dostupan" : z.getJir();
    tvJIR.setText(jirSTR);

    // Partner
    Partner partner = z.getPartner();
    // The parentheses appear only when there is an OIB. Without one the text keeps a trailing
    // space, e.g. "5 - Naziv ".
    if ( partner == null )
      tvPartner.setText("-");
    else
      tvPartner.setText(String.format("%d - %s %s", partner.getPartner(), partner.getNaziv(), (partner.getOIB() == null)? "" : "("+partner.getOIB()+")"));

    // Obrazac
    if ( z.getObrazacR() == null )
      tvObrazac.setText("nema");
    else
      tvObrazac.setText(z.getObrazacR().getPrintTekst());

    // Ispisan
    tvIspisan.setText( (z.isIspisan())? "DA" : "NE" );


    // Svi zahtjevi/odgovori za racun

    final ArrayList<Fiskal> lista = Fiskal.getFiskalZaRacun(z.getDZaglav());

    // Both buttons share this list, which is loaded once when the screen is filled. Records added
    // later show only after the screen is reopened.
    btnZahtjev.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Ukoliko nema zahtjeva, prikazujem poruku upozorenja
        if ( lista.size() == 0 )
        {
          MsgDialogFragment d = MsgDialogFragment.newInstance("Ne postoje zahtjevi za ovaj račun!");
          d.show(getSupportFragmentManager(), "dialog-error");
        }
        else
        {
          // Kod više zahtjeva, korisnik odabire koji želi uzeti
          if ( lista.size() > 1 )
          {
            // The tag decides what onFiskalDialogItemSelected shows. "dialog-poslano" leads to the
            // sent request.
            FiskalDialog d = FiskalDialog.newInstance();
            d.setFiskals(lista);
            d.show(getSupportFragmentManager(), "dialog-poslano");
          }
          else // Jedan zahtjev, alert poruka za prikaz
            prikaziPoslano(lista.get(0));
        }
      } // onClick

    });

    btnOdgovor.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Ukoliko nema odgovora, prikazujem poruku upozorenja
        if ( lista.size() == 0 )
        {
          MsgDialogFragment d = MsgDialogFragment.newInstance("Ne postoje odgovori za ovaj račun!");
          d.show(getSupportFragmentManager(), "dialog-no-odgovor");
        }
        else
        {
          // Vise prispjelih odgovora, korisnik odabire koji želi uzeti
          if ( lista.size() > 1 )
          {
            // The tag "dialog-odgovor" makes the chosen record show its response.
            FiskalDialog d = FiskalDialog.newInstance();
            d.setFiskals(lista);
            d.show(getSupportFragmentManager(), "dialog-odgovor");
          }
          else // Jedan odgovor, alert poruka za prikaz
            prikaziOdgovor(lista.get(0));
        }
      } // onClick
    });
  }
	
	
	// Dohvati sve instance komponenti ekrana
	private void getComponents()
	{
		tvBrojDokum = (TextView)findViewById(R.id.tvBrojDokum);
		tvOznakaPP = (TextView)findViewById(R.id.tvOznakaPP);
		tvOznakaNU = (TextView)findViewById(R.id.tvOznakaNU);
		tvDatum = (TextView)findViewById(R.id.tvDatum);
		tvProdao = (TextView)findViewById(R.id.tvProdao);
		tvBrojParagona = (TextView)findViewById(R.id.tvBrojParagona);
		tvNacinPlacanja = (TextView)findViewById(R.id.tvNacinPlacanja);
    tvZKI = (TextView)findViewById(R.id.tvZKI);
    tvJIR = (TextView)findViewById(R.id.tvJIR);
    tvPartner = (TextView)findViewById(R.id.tvPartner);
    tvObrazac = (TextView)findViewById(R.id.tvObrazac);
    tvIspisan = (TextView)findViewById(R.id.tvIspisan);
    btnZahtjev = (Button) findViewById(R.id.btnZahtjev);
    btnOdgovor = (Button) findViewById(R.id.btnOdgovor);
	}



  // Prikazuje poruku odgovora za odabrani zahtjev
  private void prikaziOdgovor(Fiskal fiskal)
  {
    // Ukoliko nema odgovora, prikazujem poruku upozorenja
    if ( fiskal.getXmlOdgovor() == null )
    {
      // A record can exist without a response, so the XML is checked even after the list was found
      // non-empty.
      MsgDialogFragment d = MsgDialogFragment.newInstance("Ne postoji poruka odgovora!");
      d.show(getSupportFragmentManager(), "dialog-error");
    }
    else // Prikazi poruku odgovora u dijalogu
    {
      MsgDialogFragment d = MsgDialogFragment.newInstance("Obavijest", "Poruka odgovora:\n" + fiskal.getXmlOdgovor());
      d.show(getSupportFragmentManager(), "dialog-odgovor");
    }
  }


  // Prikazuje poruku poslanog zahtjeva
  private void prikaziPoslano(Fiskal fiskal)
  {
    // Ukoliko nema zahtjeva, prikazujem poruku upozorenja
    if ( fiskal.getXmlPoslano() == null )
    {
      MsgDialogFragment d = MsgDialogFragment.newInstance("Ne postoji poruka zahtjeva!");
      d.show(getSupportFragmentManager(), "dialog-error");
    }
    else
    {
      MsgDialogFragment d = MsgDialogFragment.newInstance("Obavijest", "Poruka zahtjeva:\n" + fiskal.getXmlPoslano());
      d.show(getSupportFragmentManager(), "dialog-poslano");
    }
  }




  // Korisnik je odabrao zahtjev iz dijaloga, ovisno o dijalogu prikazujem ili odgovor ili zahtjev
  @Override
  public void onFiskalDialogItemSelected(DialogFragment dialog, Fiskal fiskal)
  {
    // Dispatch is by the tag passed to show(). "dialog-odgovor" is matched ignoring case and
    // "dialog-poslano" exactly; any other tag is ignored.
    if ( dialog.getTag().equalsIgnoreCase("dialog-odgovor") )
      prikaziOdgovor(fiskal);
    else if ( dialog.getTag().equals("dialog-poslano") )
      prikaziPoslano(fiskal);
  }

}
