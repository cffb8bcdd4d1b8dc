/*
 * Creates or edits a single article and saves it together with a change-log entry. onCreate
 * decides the mode: an "Artikl" extra switches to edit mode and prefills the form, otherwise the
 * form starts empty with the next free id suggested. upisi validates the fields through
 * napuniArtikl and then updates or inserts. Edit mode closes after saving, while new mode clears
 * the form for the next article.
 */
package com.talvitro.unosi;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import com.db.Artikl;
import com.db.DStavke;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.MsgDialogFragment;
import com.talvitro.R;
import com.talvitro.spinner.PoreznaStopaSpinner;
import com.jalrenix.FiskalParams;
import com.util.DecimalDigitsInputFilter;
import com.util.MsgBox;

public class NoviArtikl extends FragmentActivity {
	
	private EditText edSifra = null;
	private EditText edNaziv = null;
	private EditText edJM = null;
	private EditText edMPCijena = null;
	private Spinner cmbPoreznaStopa = null;
	private EditText edPovNak = null;
	
	private Button btnUpisi = null;
	private Button btnOdustani = null;
	
	/**
	 * The article as it was before editing; upisi hands it to the update as the previous state.
	 */
	private Artikl oldArtikl = null;
	private PoreznaStopaSpinner stopaSpinner = null;
	
	/**
	 * True only when the activity was started with an "Artikl" extra; it selects update rather
	 * than insert in upisi.
	 */
	private boolean edit = false;
	
	private void getComponents() {
		edSifra = (EditText) findViewById(R.id.edSifra);
		edNaziv = (EditText) findViewById(R.id.edNaziv);
		edJM = (EditText) findViewById(R.id.edJM);
		edMPCijena = (EditText) findViewById(R.id.edMPC);
		cmbPoreznaStopa = (Spinner) findViewById(R.id.cmbPoreznaStopa);
		edPovNak = (EditText) findViewById(R.id.edPovNak);
		
		btnUpisi = (Button) findViewById(R.id.btnUpisi);
		btnOdustani = (Button) findViewById(R.id.btnOdustani);
	}
	
	private void initComponents(Artikl artikl) {
		if (artikl == null) {
			// The suggested id is read fresh on each call, so after an insert the reset form
			// proposes the next one.
			int sljedeciArtikl = Artikl.getSljedeciId(FiskalParams.readDB);
			edSifra.setText(Integer.toString(sljedeciArtikl));
			edNaziv.setText("");
			edNaziv.requestFocus();
			edJM.setText(FiskalParams.getDefaultJM());
			edMPCijena.setText("");
			
			stopaSpinner.setStopa(FiskalParams.getDefaultPorStopa());
			// povNak is prefilled with zero, so it is empty at save only if the user clears it.
			edPovNak.setText(FiskalParams.formatCijena(0.0));
		} else {
			//edit
			oldArtikl = artikl;
			edSifra.setText(artikl.getArtikl().toString());
			edNaziv.setText(artikl.getNaziv());
			edNaziv.requestFocus();
			edJM.setText(artikl.getJM());
			edMPCijena.setText(FiskalParams.formatCijena(artikl.getMPC()));
			stopaSpinner.setStopa(artikl.getPoreznaStopa());
			edPovNak.setText(FiskalParams.formatCijena(artikl.getPovNak()));
		}
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novi_artikl);
        
        getComponents();
        
        edMPCijena.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10,2)});
        edPovNak.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10,2)});
        
        stopaSpinner = new PoreznaStopaSpinner(this,cmbPoreznaStopa);
        
        btnUpisi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				upisi();
			}
		});
        
        btnOdustani.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
        
        Bundle br = getIntent().getExtras();
        if ((br != null) && (br.containsKey("Artikl"))) {
        	edit = true;
        	initComponents((Artikl) br.getSerializable("Artikl"));
        } else 	{
        	edit = false;
        	initComponents(null);
        }
    }
	
	private void upisi() {
		Artikl a = new Artikl();
		try {
			napuniArtikl(a);
			if (edit) {
				a.setOldArtikl(oldArtikl);
				a.izmijeni(FiskalParams.writeDB);
				new Promjene(VrstaPromjene.IZMJENA_ARTIKLA, FiskalParams.getProdavac().getIme(), a.getPromjeneString()).upisiBezExc();
			} else {
				a.upisi(FiskalParams.writeDB);
				new Promjene(VrstaPromjene.NOVI_ARTIKL, FiskalParams.getProdavac().getIme(), a.getPromjeneString()).upisiBezExc();
			}
			// The OK result stays set if the user keeps adding articles and later leaves with
			// Odustani, since that button finishes without changing the result.
			setResult(RESULT_OK);
			MsgBox.show(this, "Artikl uspješno zapisan");
			if (edit) {
				finish();
			} else {
				initComponents(null);
			}
		} catch (Exception e) {
			 // Validation and database errors both end here, and the form keeps its contents so
			 // the user can correct them.
			 MsgDialogFragment dlg = MsgDialogFragment.newInstance("Greška prilikom upisa artikla! Opis: " + e.getMessage());
			  dlg.show(getSupportFragmentManager(),"dialog-upis-error");
		}
	}
	
	private void napuniArtikl(Artikl a) throws Exception {
		//sifra je obavezna
		
		if (edSifra.getText().toString().equals("")) {
			edSifra.requestFocus();
			throw new Exception("Morate unijeti šifru!");
		} else {
			// A non-numeric id makes Integer.valueOf throw a NumberFormatException, which upisi
			// reports like the checks in this method.
			a.setArtikl(Integer.valueOf(edSifra.getText().toString()));
		}
		
		// Name and unit are trimmed, and an empty name is not rejected here.
		a.setNaziv(edNaziv.getText().toString().trim());
		a.setJM(edJM.getText().toString().trim());
		a.setPoreznaStopa(stopaSpinner.getStopa());
		
		String cijena = edMPCijena.getText().toString();
		if (cijena.equals("")) {
			edMPCijena.requestFocus();
			throw new Exception("Morate unijeti maloprodajnu cijenu!");
		} else {
			a.setMPC(FiskalParams.parseCijena(cijena));
		}
		
		cijena = edPovNak.getText().toString();
		// An empty povNak leaves that field unset on the new Artikl instead of failing.
		if (!cijena.equals("")) {
			a.setPovNak(FiskalParams.parseCijena(cijena));
		}
		
	}
	
    /**
     * Adapter over DStavke rows using the artikl_item layout; it starts with no items.
     */
    public class StavkeAdapter extends ArrayAdapter<DStavke> {
        
        public StavkeAdapter(Context context) {
            super(context, R.layout.artikl_item);
        }
    
    }

}
