/*
 * Screen for adding a new tax rate or editing one passed in the intent extras under "POREZ".
 * onCreate finds the views and hooks up the type spinner. It then fills the fields either from the
 * passed PoreznaStopa or with the next free id and zero rates. upisi builds a PoreznaStopa from
 * the fields through getPS, inserts it or updates it in writeDB, and logs a Promjene entry before
 * finishing with RESULT_OK. The edit flag and oldPS, both set in onCreate, decide in upisi which
 * of the two paths runs.
 */
package com.talvitro.unosi;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.db.PoreznaStopa;
import com.db.Promjene;
import com.db.VrstaPoreza;
import com.db.VrstaPromjene;
import com.dialogs.MsgDialogFragment;
import com.talvitro.R;
import com.talvitro.spinner.VrstaPorezaSpinner;
import com.jalrenix.FiskalParams;
import com.util.DecimalDigitsInputFilter;

//== activity za dodavanje poreznih stopa
public class NovaPoreznaStopa extends FragmentActivity {

    //komponente
    private EditText edSifra = null;
    private Spinner cmbVrstaPoreza = null;
    private VrstaPorezaSpinner vrste = null;
    private EditText edPDV = null;
    private EditText edPPOT = null;
    private EditText edOpis = null;
    private Button btnUpisi = null;
    private Button btnOdustani = null;

    //stara porezna stopa (u slučaju edita)
    private boolean edit = false;
    /**
     * Holds the stopa exactly as it was loaded from the extras, handed to the new object through
     * setOldPS before izmijeni; it stays null when adding a new rate.
     */
    private PoreznaStopa oldPS = null;

    //dohvati komponente
    private void getComponents() {
        edSifra = (EditText) findViewById(R.id.edSifra);
        cmbVrstaPoreza = (Spinner) findViewById(R.id.cmbVrstaPoreza);
        edPDV = (EditText) findViewById(R.id.edPDV);
        edPPOT = (EditText) findViewById(R.id.edPPOT);
        edOpis = (EditText) findViewById(R.id.edOpis);
        btnUpisi = (Button) findViewById(R.id.btnUpisi);
        btnOdustani = (Button) findViewById(R.id.btnOdustani);
    }

    //== kreiranje ekrana
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nova_porezna_stopa);

        //dohvati komponente
        getComponents();

        //filtar za 2 decimalna mjesta
        edPDV.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(10, 2)});
        edPPOT.setFilters(new InputFilter[]{new DecimalDigitsInputFilter(10, 2)});

        //listener na odabir vrste poreza
        cmbVrstaPoreza.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View view, int pos, long id) {
                //ako je odabrana porezna stopa onda dopusti unos za edPDV
                VrstaPoreza vrsta = vrste.getSelected();
                // Only the POREZNA_STOPA type allows a PDV value to be typed. Any other type
                // disables the field and resets it to a formatted zero, so getPS reads 0 for PDV,
                // and focus moves to the PPOT field.
                edPDV.setEnabled(vrsta == VrstaPoreza.POREZNA_STOPA);
                if (vrsta != VrstaPoreza.POREZNA_STOPA) {
                    edPDV.setText(FiskalParams.formatPorezPosto(0.0));
                    edPPOT.requestFocus();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
                return;
            }
        });

        //napuni combo za vrste poreza
        vrste = new VrstaPorezaSpinner(this, cmbVrstaPoreza);

        //ucitaj stopu iz extras
        Bundle bundle = this.getIntent().getExtras();
        // Edit mode needs both an extras bundle and the "POREZ" key; a bundle without that key
        // still means a new entry.
        edit = (bundle != null) && bundle.containsKey("POREZ");
        // The code field is read-only in both modes, so the id saved is the one shown here, either
        // the existing one or the one from getSljedeciId.
        edSifra.setEnabled(false);
        edPDV.requestFocus();
        if (edit) {
            //edit postojeće stope
            PoreznaStopa ps = (PoreznaStopa) bundle.getSerializable("POREZ");
            edSifra.setText(Integer.toString(ps.getPorez()));
            vrste.setValue(ps.getTipPoreza());
            edPDV.setText(FiskalParams.formatPorezPosto(ps.getStopa1()));
            edPPOT.setText(FiskalParams.formatPorezPosto(ps.getStopa3()));
            edOpis.setText(ps.getOpis());
            oldPS = ps;
        } else {
            //unos nove porezne stope
            int id = PoreznaStopa.getSljedeciId();
            edSifra.setText(Integer.toString(id));
            vrste.setValue(VrstaPoreza.POREZNA_STOPA);
            edPDV.setText(FiskalParams.formatPorezPosto(0.0));
            edPPOT.setText(FiskalParams.formatPorezPosto(0.0));
            edOpis.setText("");
        }

        //++++ postavi listenere
        //OK button
        btnUpisi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                upisi();
            }
        });

        //Odustani button
        btnOdustani.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg) {
                finish();
            }
        });
    }

    //upisi stopu u DB
    private void upisi() {
        try {
            //dohvati stopu
            PoreznaStopa ps = getPS();

            //ako je nova stopa - upisi stopu
            if (!edit) {
                //upisi stopu
                ps.upisi(FiskalParams.writeDB);

                //upisi promjenu
                Promjene promjena = new Promjene(VrstaPromjene.NOVA_POREZNA_STOPA, FiskalParams.getProdavac().getIme(), ps.getOpisString());
                promjena.upisiBezExc();
            } else {
                //izmjeni postoječu stopu
                ps.setOldPS(oldPS);
                ps.izmijeni(FiskalParams.writeDB);

                //upisi promjenu
                Promjene promjena = new Promjene(VrstaPromjene.IZMJENA_POREZNE_STOPE, FiskalParams.getProdavac().getIme(), ps.getPromjeneString());
                promjena.upisiBezExc();
            }

            //return poruka
            setResult(Activity.RESULT_OK);
            finish();
        } catch (Exception e) {
            // The screen stays open with the entered values, so the user can correct them and
            // press the button again.
            String msg = e.getMessage() + " Porezna stopa nije upisana.";
            MsgDialogFragment dlg = MsgDialogFragment.newInstance(msg);
            dlg.show(getSupportFragmentManager(), "dialog-upis-error");
        }
    }

    //dohvati stopu
    private PoreznaStopa getPS() {
        // The code is parsed with Integer.valueOf: an empty field leaves porez unset, and
        // non-numeric text throws, which upisi catches and reports.
        PoreznaStopa ps = new PoreznaStopa();
        String sifra = edSifra.getText().toString().trim();
        if (!sifra.equals("")) {
            ps.setPorez(Integer.valueOf(sifra));
        }
        try {
            // When parsePorez throws, for example on text it cannot read, the exception is
            // swallowed and stopa1 keeps the value a freshly constructed PoreznaStopa holds; the
            // same applies to stopa3 below.
            ps.setStopa1(FiskalParams.parsePorez(edPDV.getText().toString()));
        } catch (Exception e) {
            //ov je ok za PDV, ne mora biti
        }
        try {
            ps.setStopa3(FiskalParams.parsePorez(edPPOT.getText().toString()));
        } catch (Exception e) {
            //ov je ok za PPOT, ne mora biti
        }
        ps.setTipPoreza(vrste.getSelected());
        ps.setOpis(edOpis.getText().toString().trim());
        return ps;
    }
}
