/*
 * Creates or edits a business partner. When the PAR_PARTNER extra holds a partner, its fields are
 * shown for editing and the id field is locked; otherwise the next id is proposed and an optional
 * "naziv" extra fills in the name. Upisi checks the required id and name, copies the optional
 * fields that are not empty, checks the OIB by person type, then writes the partner together with
 * a Promjene log entry. The saved partner is returned under RET_PARTNER with RESULT_OK.
 */
package com.talvitro.unosi;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.db.Partner;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.MsgDialogFragment;
import com.dialogs.YesNoDialogFragment;
import com.norsator.oib.Oib;
import com.norsator.oib.OibException;
import com.talvitro.R;
import com.jalrenix.FiskalParams;

public class NoviPartner extends FragmentActivity implements YesNoDialogFragment.OnYesNoListener {

	public static final String PAR_PARTNER = "Partner";
	public static final String RET_PARTNER = "PAR";

	private EditText edPartner = null;
	private EditText edNaziv = null;
	private EditText edAdresa = null;
	private EditText edPosta = null;
	private EditText edMjesto = null;
	private EditText edOIB = null;

	private Button btnUpisi = null;
	private Button btnOdustani = null;

	private Partner oldPartner = null; // prethodni partner ako mijenjamo
	// atribute

	private boolean editMode = false;
	private CheckBox cbFizickaOsoba = null;

	private void getComponents() {
		edPartner = (EditText) findViewById(R.id.edPartner);
		edNaziv = (EditText) findViewById(R.id.edNaziv);
		edAdresa = (EditText) findViewById(R.id.edAdresa);
		edPosta = (EditText) findViewById(R.id.edPosta);
		edMjesto = (EditText) findViewById(R.id.edMjesto);
		edOIB = (EditText) findViewById(R.id.edOIB);
		cbFizickaOsoba = (CheckBox) findViewById(R.id.cbFizickaOsoba);

		btnUpisi = (Button) findViewById(R.id.btnUpisi);
		btnOdustani = (Button) findViewById(R.id.btnOdustani);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.novi_partner);

		getComponents();

		Partner p = (Partner) getIntent().getSerializableExtra(NoviPartner.PAR_PARTNER);
		oldPartner = p;
		// Edit mode is on exactly when the caller passed a partner.
		editMode = p != null;

		if (editMode) {
			// The id cannot be changed while editing.
			edPartner.setEnabled(false);

			edPartner.setText(Integer.toString(p.getPartner()));
			edNaziv.setText(p.getNaziv());
			edAdresa.setText(p.getAdresa());
			edMjesto.setText(p.getMjesto());
			edPosta.setText(p.getPosta());
			edOIB.setText(p.getOIB());
			cbFizickaOsoba.setChecked(oldPartner.jeFizickaOsoba());

		}
		else {
			// The proposed id comes from writeDB, and the user can still overwrite it.
			int partnerId = Partner.getSljedeciId(FiskalParams.writeDB);
			edPartner.setText(Integer.toString(partnerId));
			if (getIntent().hasExtra("naziv")) {
				String naz = getIntent().getStringExtra("naziv");
				edNaziv.setText(naz);
			}

			edNaziv.requestFocus();
		}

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

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.novi_partner, menu);
		return true;
	}

	public void upisi() {
		Partner p = new Partner();
		try {
			String par = edPartner.getText().toString();
			// Empty required fields throw an Exception whose message is shown by the outer catch;
			// a non-numeric id throws NumberFormatException, which ends up there too.
			if (par.equals(""))
				throw new Exception("Morate zadati šifru partnera!");
			p.setPartner(Integer.valueOf(par));

			String naz = edNaziv.getText().toString();
			if (naz.equals(""))
				throw new Exception("Morate zadati naziv partnera!");
			p.setNaziv(naz);

			String adr = edAdresa.getText().toString();
			// Empty optional fields are not set at all, so the Partner keeps whatever value it
			// starts with.
			if (!adr.equals(""))
				p.setAdresa(adr);

			String mjesto = edMjesto.getText().toString();
			if (!mjesto.equals(""))
				p.setMjesto(mjesto);

			String posta = edPosta.getText().toString();
			if (!posta.equals(""))
				p.setPosta(posta);

			String oib = edOIB.getText().toString();
			if (!oib.equals(""))
				p.setOIB(oib);

			p.setFizickaOsoba(cbFizickaOsoba.isChecked());

			try {
				// The second argument is the negation of the natural person flag; the partner is
				// written only when the check returns true.
				if (Oib.provjeriOib(p.getOIB(), !p.jeFizickaOsoba()))
					upisiPartnera(p);

			}
			catch (OibException e) {
				MsgDialogFragment.newInstance("Prodavač nije upisan. " + e.getMessage()).show(getSupportFragmentManager(), "dialog-upis");

			}

		}
		catch (Exception e) {
			MsgDialogFragment.newInstance("Greška u ulaznim parametrima! " + e.getMessage()).show(getSupportFragmentManager(), "dialog-error");
		}
	}

	private void upisiPartnera(Partner p) throws Exception {
		if (editMode) {
			// When editing, the old partner is attached before izmijeni, and the log entry uses
			// getPromjeneString; a new partner is logged with getOpisPartnera instead.
			p.setOldPartner(oldPartner);
			p.izmijeni(FiskalParams.writeDB);

			Promjene promjene = new Promjene(VrstaPromjene.IZMJENA_PARTNERA, FiskalParams.getProdavac().getIme(), p.getPromjeneString());
			promjene.upisi(FiskalParams.writeDB);

		}
		else {
			p.upisi(FiskalParams.writeDB);
			Promjene promjene = new Promjene(VrstaPromjene.NOVI_PARTNER, FiskalParams.getProdavac().getIme(), p.getOpisPartnera());
			promjene.upisi(FiskalParams.writeDB);
		}

		// Returns the saved partner to the caller under RET_PARTNER.
		Intent i = new Intent();
		i.putExtra(RET_PARTNER, p);
		setResult(RESULT_OK, i);
		finish();
	}

	@Override
	public void onYesClicked(DialogFragment dialog) {
		YesNoDialogFragment ynd = (YesNoDialogFragment) dialog;

		// The partner to write is the object carried by the confirmation dialog; a failed write is
		// reported in a message dialog.
		Partner p = (Partner) ynd.getObject();
		try {
			upisiPartnera(p);


		}
		catch (Exception e) {
			MsgDialogFragment.newInstance("Upis nije uspio - " + e.getMessage()).show(getSupportFragmentManager(), "dialog-upis-error");
		}

	}

	@Override
	public void onNoClicked(DialogFragment dialog) {

	}

}
