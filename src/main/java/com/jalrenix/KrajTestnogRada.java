/*
 * Lets the user end test operation: the screen offers three options and two buttons, and a
 * confirmation dialog then does the clean-up. onCreate wires the views, and if no activation key
 * is stored it shows AkDialog, whose only button closes the screen. Odustani returns
 * RESULT_CANCELED, while Brisi passes the three checkbox states to BrisiDialog. On confirmation,
 * obrisiTest marks the business premises unregistered and clears documents, plus articles and
 * partners if chosen. It then switches test mode off, stores the fiscalization choice and returns
 * RESULT_OK, or on any exception shows an error dialog and leaves the screen open.
 */
package com.jalrenix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import com.db.Artikl;
import com.db.DZaglav;
import com.db.Partner;
import com.db.PoslovniProstor;
import com.dialogs.MsgDialogFragment;
import com.talvitro.R;

public class KrajTestnogRada extends FragmentActivity {
    // OBJEKTI
    private CheckBox cbObrisiArtikle = null, cbObrisiKupce = null, cbFiskaliziratiRacune = null;
    private Button btnOdustani = null, btnBrisi = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kraj_testnog_rada);
        // Must run before the listeners and setChecked below, which use the fields it fills.
        getComponents();
        // AKTIVACIJSKI KLJUČ!!!
        if (FiskalParams.getAktivacijskiKljuc() == null
                || FiskalParams.getAktivacijskiKljuc().equals("")) {
            // A null or an empty key both count as missing; the null test comes first so equals is
            // never called on null.
            AkDialog.newInstance().show(getSupportFragmentManager(),
                    "nema-aktivacijki");
        }

        btnOdustani.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        btnBrisi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checkbox states are read at click time, so the dialog gets what the user
                // last ticked.
                BrisiDialog.newInstance(cbObrisiArtikle.isChecked(),
                        cbObrisiKupce.isChecked(),
                        cbFiskaliziratiRacune.isChecked()).show(
                        getSupportFragmentManager(), "brisi-dialog");
            }
        });

        // Fiscalization starts ticked each time the screen is created.
        cbFiskaliziratiRacune.setChecked(true);
    }

    private void getComponents() {
        // CHECKBOXOVI
        cbObrisiArtikle = (CheckBox) findViewById(R.id.cbObrisiArtikle);
        cbObrisiKupce = (CheckBox) findViewById(R.id.cbObrisiKupce);

        // BUTTONI
        btnOdustani = (Button) findViewById(R.id.btnOdustani);
        btnBrisi = (Button) findViewById(R.id.btnBrisi);

        cbFiskaliziratiRacune = (CheckBox) findViewById(R.id.cbFiskaliziratiRacune);
    }

    // DIALOG KOJI SADRZI TEKST DA NEMA AKTIVACIJSKOG KLJUCA
    public static class AkDialog extends DialogFragment {
        public static AkDialog newInstance() {
            return new AkDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());

            dlg.setTitle("Greška");
            dlg.setMessage("Nemate upisan OIB - unesite aktivacijski ključ! "
                    + "Trebate ići na Administracija->Parametri->Aktivacijski ključ!");

            // IŠČEZAVA U RED!!!
            dlg.setPositiveButton("U redu",
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Closes the hosting activity, not just the dialog, so the screen is
                            // not used without a key.
                            getActivity().finish();
                        }
                    });

            Dialog dial = dlg.create();
            // Touching outside does not dismiss it, which leaves the button as the way to close
            // it.
            dial.setCanceledOnTouchOutside(false);

            return dial;
        }
    }

    // DIALOG - KONAČNO BRISANJE
    public static class BrisiDialog extends DialogFragment {
        public static BrisiDialog newInstance(final boolean obrisiArtikle,
                final boolean obrisiKupce, final boolean fiskaliziratiRacune) {
            BrisiDialog bd = new BrisiDialog();
            Bundle args = new Bundle();
            // The flags go into the fragment arguments, which the framework keeps when it
            // recreates the dialog; the keys art, kup and fr are read back in onCreateDialog.
            args.putBoolean("art", obrisiArtikle);
            args.putBoolean("kup", obrisiKupce);
            args.putBoolean("fr", fiskaliziratiRacune);
            bd.setArguments(args);

            return bd;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            Bundle args = getArguments();
            final boolean obrisiArtikle, obrisiKupce, fiskaliziratiRacune;
            obrisiArtikle = args.getBoolean("art");
            obrisiKupce = args.getBoolean("kup");
            fiskaliziratiRacune = args.getBoolean("fr");

            // Example: art=true, kup=false, fr=true lists RAČUNE, ZAKLJUČKE KASE, STANJA KASE and
            // ARTIKLE, then "Uključiti fiskalizaciju: DA", and the warning word becomes
            // isključiti, naming the change that can no longer be made.
            String poruka = "Jeste li sigurni da želite obrisati:\n"
                    + "- RAČUNE\n" + "- ZAKLJUČKE KASE\n" + "- STANJA KASE\n"
                    + ((obrisiArtikle) ? "- ARTIKLE\n" : "")
                    + ((obrisiKupce) ? "- KUPCE\n" : "") + "?\n"
                    + "Uključiti fiskalizaciju: "
                    + ((fiskaliziratiRacune) ? "DA" : "NE") + "\n"
                    + "Fiskalizacija računa se NE MOŽE naknadno "
                    + ((fiskaliziratiRacune) ? "isključiti" : "uključiti")
                    + ".\n\n";

            poruka += "Aplikacija će se sama ugasiti nakon ažuriranja podataka.";

            AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
            dlg.setMessage(poruka);
            dlg.setPositiveButton("Da", new AlertDialog.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    obrisiTest(obrisiArtikle, obrisiKupce, fiskaliziratiRacune);
                }
            });
            // A null listener makes Ne only close the dialog, leaving the data and the screen as
            // they are.
            dlg.setNegativeButton("Ne", null);

            return dlg.create();
        }

        // MOZE SE BACITI PORUKA O GRESCI
        private void obrisiTest(final boolean obrisiArtikle,
                final boolean obrisiKupce, final boolean fiskaliziratiRacune) {
            // Steps run in this order and stop at the first exception; steps already done are not
            // reversed here, so a failure can leave the premises unregistered while documents
            // remain.
            try {
                // (1) POSLOVNI PROSTOR SE PROGLASI NEPRIJAVLJENIM
                PoslovniProstor pp = FiskalParams.getPoslovniProstor();
                pp.setPrijavljen(false); // NIJE PRIJAVLJEN
                // Saves the changed flag through FiskalParams.writeDB before any deletion starts.
                pp.izmijeni(FiskalParams.writeDB);

                // (2) BRISANJE UMETNUTIH RACUNA S VEZANOM DOKUMENTACIJOM
                DZaglav.obrisiSve();

                // (3) BRISANJE DODATNIH PODATAKA!!!
                if (obrisiArtikle)
                    Artikl.obrisiSve();
                if (obrisiKupce)
                    Partner.obrisiSve();

                // # GLOBALNA VARIJABLA U FISKALPARAMS
                FiskalParams.setTestniRad(false);

                // Stores the choice confirmed in the dialog, whose text warns it cannot be changed
                // later.
                FiskalParams.setFiskaliziratiRacune(fiskaliziratiRacune);

                // ZATVORI PROZOR
                getActivity().setResult(Activity.RESULT_OK);
                // Reached only if every step above succeeded, so RESULT_OK tells the caller the
                // clean-up completed.
                getActivity().finish();
            } catch (Exception e) {
                // The message shows the exception class and its text, and the screen stays open so
                // the user can retry or cancel.
                MsgDialogFragment
                        .newInstance(
                                "Greška prilikom brisanja - ["
                                        + e.getClass().getName() + "] "
                                        + e.getMessage()).show(
                                getActivity().getSupportFragmentManager(),
                                "greska-dialog");
            }
        }
    }
}
