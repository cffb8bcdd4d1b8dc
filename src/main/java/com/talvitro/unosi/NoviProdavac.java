/*
 * Provides a form for adding a seller, or for editing one passed in the intent extra "PRODAO". In
 * edit mode the fields are prefilled from that record, and the logged-in seller's admin flag
 * decides which fields stay editable. The save button reads the form into a new Prodao, checks the
 * OIB, and passes it to upisiProdao. That method inserts or updates the record, writes a change
 * log entry, and replaces the session seller when that seller was the one edited. onYesClicked is
 * a second route into upisiProdao for a Prodao carried by a YesNoDialogFragment.
 */
package com.talvitro.unosi;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.db.Prodao;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.MsgDialogFragment;
import com.dialogs.YesNoDialogFragment;
import com.norsator.oib.Oib;
import com.norsator.oib.OibException;
import com.talvitro.R;
import com.jalrenix.FiskalParams;

public class NoviProdavac extends FragmentActivity implements YesNoDialogFragment.OnYesNoListener {

	private EditText edProdao = null;
	private EditText edIme = null;
	private EditText edLozinka = null;
	private EditText edLozinkaPotvrda = null;
	private EditText edOIB = null;
	private Button btnUpisi = null;
	private Button btnOdustani = null;
	private CheckBox cbAdmin = null;

	private Prodao oldProdao = null;
	/**
	 * True only when the intent carries the "PRODAO" extra; when there are no extras the form
	 * stays in add mode.
	 */
	private boolean editiranje = false;

	private void getComponents() {
		edProdao = (EditText) findViewById(R.id.edProdao);
		edIme = (EditText) findViewById(R.id.edIme);
		edLozinka = (EditText) findViewById(R.id.edLozinka);
		edLozinkaPotvrda = (EditText) findViewById(R.id.edLozinkaPotvrda);
		edOIB = (EditText) findViewById(R.id.edOIB);
		cbAdmin = (CheckBox) findViewById(R.id.cbAdmin);
		btnUpisi = (Button) findViewById(R.id.btnUpisi);
		btnOdustani = (Button) findViewById(R.id.btnOdustani);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novi_prodavac);
		getComponents();

		Bundle extras = getIntent().getExtras();
		if (extras != null)
			editiranje = extras.containsKey("PRODAO");

		if (editiranje) {
			oldProdao = (Prodao) extras.getSerializable("PRODAO");
			edProdao.setEnabled(false);
			edProdao.setText(Integer.toString(oldProdao.getProdao()));
			edIme.setText(oldProdao.getIme());
			edIme.requestFocus();
			edLozinka.setText(oldProdao.getLozinka());
			edLozinkaPotvrda.setText(oldProdao.getLozinka());
			edOIB.setText(oldProdao.getOIB());
			cbAdmin.setChecked(oldProdao.isAdmin());
		} else {
			// Add mode suggests the next ID from the database, and the field remains editable.
			int iProdao = Prodao.getSljedeciId(FiskalParams.writeDB);
			edProdao.setText(Integer.toString(iProdao));
			edIme.requestFocus();
		}

		// gumbi
		Prodao prodavac = FiskalParams.getProdavac();
		boolean isAdmin = prodavac.isAdmin();
		cbAdmin.setEnabled(isAdmin);
		// When a non-admin edits, the ID, name and OIB are locked. When an admin edits, or in add
		// mode, they stay enabled, which overrides the earlier setEnabled(false) on the ID field.
		edProdao.setEnabled(isAdmin | !editiranje);
		edIme.setEnabled(isAdmin | !editiranje);
		edOIB.setEnabled(isAdmin | !editiranje);

		btnUpisi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				upisi();
			}
		});

		btnOdustani.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) { finish(); }
		});
	}

	private void upisi() {
		Prodao novi = new Prodao();
		// dohvat podataka prodavača iz GUI komponenti
		try {
			napuniProdao(novi);
			try {
				// If the check returns false without throwing, the seller is not written and no
				// message is shown.
				if (Oib.provjeriOib(novi.getOIB(), true)) {
					upisiProdao(novi);
				}
			} catch (OibException e) {
				MsgDialogFragment.newInstance("Prodavač nije upisan. " + e.getMessage()).show(
						getSupportFragmentManager(), "dialog-upis");
			}
		} catch (Exception e) {
			MsgDialogFragment.newInstance(e.getMessage() + " Prodavač nije upisan.").show(
					getSupportFragmentManager(), "dialog-upis-error");
		}
	}

	private void upisiProdao(Prodao p) throws Exception {
		if (!editiranje) {
			// dodavanje
			p.upisi(FiskalParams.writeDB);
			// A log entry for a new seller records the acting seller's name and a description of
			// the new record.
			Promjene promjene = new Promjene(VrstaPromjene.NOVI_PRODAVAC,
					FiskalParams.getProdavac().getIme(), p.getOpisString());
			promjene.upisiBezExc();
		} else {
			// izmjena
			p.setOldProdao(oldProdao);
			p.izmijeni(FiskalParams.writeDB);
			// In edit mode a failure to write the log entry is ignored, so the update itself still
			// counts as successful.
			try {
				Promjene promjene = new Promjene(VrstaPromjene.IZMJENA_PRODAVACA, FiskalParams
						.getProdavac().getIme(), p.getPromjeneString());
				promjene.upisi(FiskalParams.writeDB);
			} catch (Exception e) {
				// ignore
			}
			// ako se mijenjao trenutni aktivni prodavač
			if (oldProdao.getProdao() == FiskalParams.getProdavac().getProdao()) {
				FiskalParams.setProdavac(p);
			}
		}
		// This point is reached only when the write succeeded; otherwise the exception goes to the
		// caller's dialog and the form stays open.
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * An empty ID leaves the new record's default ID. The password and OIB are not trimmed, unlike
	 * the ID and name. An empty password leaves the password unset, which is allowed when adding
	 * or when the logged-in seller is an admin.
	 */
	private void napuniProdao(Prodao novi) throws Exception {
		String sifra = edProdao.getText().toString().trim();
		if (!sifra.equals(""))
			novi.setProdao(Integer.valueOf(sifra));
		novi.setIme(edIme.getText().toString().trim());
		String lozinka = edLozinka.getText().toString();
		if (!lozinka.equals("")) {
			if (edLozinkaPotvrda.getText().toString().equals(lozinka)) {
				novi.setLozinka(lozinka);
			} else {
				throw new Exception("Lozinka i potvrda lozinke nisu iste!");
			}
		} else {
			Prodao prodavac = FiskalParams.getProdavac();
			if (!prodavac.isAdmin() && editiranje) {
				// editiramo, ulogiran nije admin i nije zadao lozinku
				throw new Exception("Morate zadati lozinku!");
			}
		}
		novi.setOIB(edOIB.getText().toString());
		novi.setAdmin(cbAdmin.isChecked());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_novi_prodavac, menu);
		return true;
	}

	@Override
	public void onYesClicked(DialogFragment dialog) {
		// Writes the object stored in the confirmation dialog directly; an error is shown the same
		// way as in upisi.
		Prodao p = (Prodao) ((YesNoDialogFragment) dialog).getObject();
		try {
			upisiProdao(p);
		} catch (Exception e) {
			MsgDialogFragment.newInstance("Prodavač nije upisan. " + e.getMessage()).show(
					getSupportFragmentManager(), "dialog-upis");
		}
	}

	@Override
	public void onNoClicked(DialogFragment dialog) {
		// do nothing
	}

}
