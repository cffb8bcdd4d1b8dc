package com.talvitro.ostalo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.dialogs.MsgDialogFragment;
import com.talvitro.R;
import com.jalrenix.FiskalParams;
import com.xml.fiskal.FiskalUtil;

/**
 * Pomoćni ekran koji generira zaštitni kod za korisničke podatke.
 */
public class ProvjeraZKI extends FragmentActivity
{
  private EditText edOIB = null;        // OIB
  private EditText edDatVr = null;      // Datum i vrijeme izdavanja
  private EditText edBrRac = null;      // Broj racuna
  private EditText edOznakaPP = null;   // Oznaka poslovnog prostora
  private EditText edOznakaNU = null;   // Oznaka naplatnog uredjaja
  private EditText edUkIznos = null;    // Ukupan iznos

  private Button btnGeneriraj = null;   // Gumb za generiranje zaštitnog koda, obavlja radnje za generiranje ZKI koda


  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The layout must be set before getComponents, because the views are looked up in it.
    setContentView(R.layout.activity_provjera_zki);

    // Dohvati komponente
    getComponents();

    // Postavi početne vrijednosti komponenti
    if ( FiskalParams.getMaticniOIB() != null )
      edOIB.setText(FiskalParams.getMaticniOIB());

    // Only the label is null-checked, so getPoslovniProstor() itself must not return null here.
    if ( FiskalParams.getPoslovniProstor().getOznaka() != null )
      edOznakaPP.setText(FiskalParams.getPoslovniProstor().getOznaka());

    if ( FiskalParams.getOznakaNU() != null )
      edOznakaNU.setText(FiskalParams.getOznakaNU());


    //
    // Postavi listenere
    //

    // Klik gumba za generiranje ZKI
    btnGeneriraj.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View v)
      {
        // Generiraj ZKI kod
        generirajZKI();

      } // onClick
    }); // setOnClickListener
  }



  // Dohvati reference na komponente ekrana
  private void getComponents()
  {
    edOIB = (EditText)findViewById(R.id.edOIB);
    edDatVr = (EditText)findViewById(R.id.edDatum);
    edBrRac = (EditText)findViewById(R.id.edBrRac);
    edOznakaPP = (EditText)findViewById(R.id.edOznakaPP);
    edOznakaNU = (EditText)findViewById(R.id.edOznakaNU);
    edUkIznos = (EditText)findViewById(R.id.edUkIznos);

    btnGeneriraj = (Button)findViewById(R.id.btnGeneriraj);
  }


  // Radnja koja kreira zastitni kod i prikazuje ga u poruci
  private void generirajZKI()
  {
    // Ukoliko nije učitan privatni ključ tada ispisujem grešku
    if ( FiskalParams.getPrivateKey() == null )
    {
      MsgDialogFragment dialog = MsgDialogFragment.newInstance("Nije učitan privatni ključ. Idite na Administracija->Parametri i podesite putanju i lozinku do certifikata!");
      dialog.show(getSupportFragmentManager(), "pk-dialog");
    }
    else
    {
      // Podaci za poruku, datumu se dodaju sekunde
      String OIB = edOIB.getText().toString();
      String datVr = edDatVr.getText().toString();
      // The field is expected without seconds, so "10:15" becomes "10:15:00". A value that already
      // has seconds gets a second ":00".
      datVr += ":00";

      String brRac = edBrRac.getText().toString();
      String ozPP = edOznakaPP.getText().toString();
      String ozNU = edOznakaNU.getText().toString();
      String uIznos = edUkIznos.getText().toString();

      // ZKI = MD5(RSASHA1(poruka))
      String strPoruka = OIB + datVr + brRac + ozPP + ozNU + uIznos;

      // The fields are joined with no separators, in this fixed order, so an empty field simply
      // drops out of the message. getBytes() uses the platform default charset. Any failure,
      // including one from signing, is shown to the user; a null exception message appears as
      // "null".
      try
      {
        // Generiraj ZKI
        String zki = FiskalParams.formatZastitniKod(FiskalUtil.MD5DigestHex( FiskalUtil.RSASHA1Signature(strPoruka.getBytes(), FiskalParams.getPrivateKey()) ));

        // Prikazi ZKI korisniku
        MsgDialogFragment dialog = MsgDialogFragment.newInstance("ZKI: " + zki);
        dialog.show(getSupportFragmentManager(), "zki-dialog");
      }
      catch (Exception e)
      {
        e.printStackTrace();

        MsgDialogFragment dialog = MsgDialogFragment.newInstance("Greška prilikom generiranja ZKI. " + e.getMessage());
        dialog.show(getSupportFragmentManager(), "zki-dialog");
      }

    } // else

  } // generirajZKI
}
