/*
 * Provides a form for entering and registering the business premises record. On a first start it
 * fills the fields from the default record in the read database. The register button copies the
 * fields into a new PoslovniProstor and passes it to a background ProgressTask, which validates
 * it, saves it, optionally registers it and emails a report. The task survives configuration
 * changes: onRetainCustomNonConfigurationInstance detaches it and onCreate reattaches it through
 * attachTask. The chosen start date is kept in saved state under "datum", and closing the success
 * dialog tagged "dialog-ok" ends the activity.
 */
package com.talvitro.unosi;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.db.PoslovniProstor;
import com.dialogs.DatePickerFragment;
import com.dialogs.MsgDialogFragment;
import com.norsator.mail.Mail;
import com.norsator.task.AsyncResult;
import com.norsator.task.ProgressTask;
import com.talvitro.R;
import com.jalrenix.FiskalParams;
import com.util.KontoUtil;

import org.joda.time.DateTime;

public class NoviPoslovniProstor extends FragmentActivity implements
		DatePickerFragment.OnDatePickerListener, MsgDialogFragment.OnMsgDialogFinished {

	private Button btnPrijaviPP = null;
	private EditText edNaziv = null;
	private EditText edOznaka = null;
	private EditText edUlica = null;
	private EditText edKbr = null;
	private EditText edKbrDod = null;
	private EditText edBrojPoste = null;
	private EditText edNaselje = null;
	private EditText edOpcina = null;
	private EditText edOstaliTip = null;
	private EditText edRadnoVr = null;
	private Button btnPocPrim = null;
	private CheckBox cbZatvoren = null;
	/**
	 * Holds the registration task in progress so it can be handed to the next instance of the
	 * activity after a configuration change; it stays null until the first registration or
	 * reattachment.
	 */
	private TaskPrijaviProstor taskPP = null;

	private void getComponents() {
		btnPrijaviPP = (Button) findViewById(R.id.btnPrijaviPP);
		edNaziv = (EditText) findViewById(R.id.edNaziv);
		edOznaka = (EditText) findViewById(R.id.edOznaka);
		edUlica = (EditText) findViewById(R.id.edUlica);
		edKbr = (EditText) findViewById(R.id.edKbr);
		edKbrDod = (EditText) findViewById(R.id.edKbrDod);
		edBrojPoste = (EditText) findViewById(R.id.edBrojPoste);
		edNaselje = (EditText) findViewById(R.id.edNaselje);
		edOpcina = (EditText) findViewById(R.id.edOpcina);
		edOstaliTip = (EditText) findViewById(R.id.edOstaliTip);
		edRadnoVr = (EditText) findViewById(R.id.edRadnoVr);
		btnPocPrim = (Button) findViewById(R.id.btnPocPrim);
		cbZatvoren = (CheckBox) findViewById(R.id.cbZatvoren);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novi_poslovni_prostor);
		getComponents();
		// Reattaches a retained task so its finish callback reaches this instance and not the
		// destroyed one.
		attachTask();
		// The label is shown but cannot be edited, yet napuniPP still copies its text, so the
		// value loaded from the stored record is carried into every registration.
		edOznaka.setEnabled(false);

		btnPocPrim.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DateTime dt;
				try {
					// The button text doubles as the stored date; if parsing throws, for example
					// on the "Nije zadan" placeholder, the picker opens on the current date
					// instead.
					dt = FiskalParams.parseDate(((Button) v).getText().toString());
				} catch (Exception e) {
					dt = new DateTime();
				}
				DatePickerFragment dlg = DatePickerFragment.newInstance(dt);
				dlg.show(getSupportFragmentManager(), "dialog-poc");
			}
		});

		btnPrijaviPP.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				prijavi();
			}
		});

		// Only a fresh start reads the database; on recreation the button text is restored from
		// the value written in onSaveInstanceState.
		if (savedInstanceState == null) {
			fillData();
		} else {
			btnPocPrim.setText(savedInstanceState.getString("datum"));
		}
	}

	/**
	 * Picks up the task returned by onRetainCustomNonConfigurationInstance of the previous
	 * instance and points it at this activity.
	 */
	private void attachTask() {
		Object obj = getLastCustomNonConfigurationInstance();
		if (obj instanceof TaskPrijaviProstor) {
			taskPP = (TaskPrijaviProstor) obj;
			taskPP.attach(NoviPoslovniProstor.this);
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Detaches before handing the task over so it does not report to the activity being
		// destroyed; null means there is nothing to retain.
		if (taskPP != null) {
			taskPP.detach();
			return taskPP;
		}
		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("datum", btnPocPrim.getText().toString());
	}

	private void onPPPrijavaSuccess() {
		MsgDialogFragment.newInstance("Poslovni prostor uspješno je prijavljen!")
				.show(getSupportFragmentManager(), "dialog-ok");
	}

	private void onPPPrijavaFailure(Exception e) {
		MsgDialogFragment
				.newInstance(
						"Greška prilikom prijave poslovnog prostora. " + KontoUtil.formatException(e)
								+ ". Pokušajte ponovno!")
				.show(getSupportFragmentManager(),	"dialog-error");
	}
	
	/**
	 * Null fields of the stored record become empty strings, and a missing start date shows the
	 * "Nije zadan" placeholder; with no default record the fields stay as the layout defines them.
	 */
	private void fillData() {
		if (FiskalParams.getNazivProdMj() != null) edNaziv
				.setText(FiskalParams.getNazivProdMj());
		PoslovniProstor pp = PoslovniProstor.getDefault(FiskalParams.readDB);
		if (pp != null) {
			edOznaka.setText(pp.getOznaka());
			edUlica.setText(((pp.getUlica() == null) ? "" : pp.getUlica()));
			edKbr.setText(((pp.getKbr() == null) ? "" : pp.getKbr()));
			edKbrDod.setText(((pp.getKbrDod() == null) ? "" : pp.getKbrDod()));
			edBrojPoste.setText(((pp.getBrojPoste() == null) ? "" : pp.getBrojPoste()));
			edNaselje.setText(((pp.getNaselje() == null) ? "" : pp.getNaselje()));
			edOpcina.setText(((pp.getOpcina() == null) ? "" : pp.getOpcina()));
			edOstaliTip.setText(((pp.getOstaliTip() == null) ? "" : pp.getOstaliTip()));
			edRadnoVr.setText(((pp.getRadnoVr() == null) ? "" : pp.getRadnoVr()));
			btnPocPrim.setText(((pp.getPocetakPrimjene() == null) ? "Nije zadan" : FiskalParams.formatDate(pp
					.getPocetakPrimjene())));
			cbZatvoren.setChecked(pp.isZatvoren());
		}
	}
	
	private void prijavi() {
		String naz = edNaziv.getText().toString().trim();
		// A blank or whitespace-only name is stored as null rather than as an empty string.
		FiskalParams.setNazivProdMj((naz.equals("") ? null : naz));
		
		PoslovniProstor pp = new PoslovniProstor();
		napuniPP(pp);
		
		// Each press starts a new task and replaces the reference, so only the latest task is
		// retained on rotation.
		taskPP = new TaskPrijaviProstor(this);
		taskPP.execute(pp);
	}

	/**
	 * Every text is trimmed, and an empty field is set as an empty string, not null. A start date
	 * that fails to parse, including the placeholder, is set as null.
	 */
	private void napuniPP(PoslovniProstor pp) {
		pp.setOznaka(edOznaka.getText().toString().trim());
		pp.setUlica(edUlica.getText().toString().trim());
		pp.setKbr(edKbr.getText().toString().trim());
		pp.setKbrDod(edKbrDod.getText().toString().trim());
		pp.setBrojPoste(edBrojPoste.getText().toString().trim());
		pp.setNaselje(edNaselje.getText().toString().trim());
		pp.setOpcina(edOpcina.getText().toString().trim());
		pp.setOstaliTip(edOstaliTip.getText().toString().trim());
		pp.setRadnoVr(edRadnoVr.getText().toString().trim());
		DateTime dt = null;
		try {
			dt = FiskalParams.parseDate(btnPocPrim.getText().toString());
		} catch (Exception e) {
		}
		pp.setPocetakPrimjene(dt);
		pp.setZatvoren(cbZatvoren.isChecked());
	}

	@Override
	public void onDateSelected(DialogFragment dialog, DateTime dt) {
		btnPocPrim.setText(FiskalParams.formatDate(dt));
	}

	@Override
	public void onMsgDialogFinished(DialogFragment dialog) {
		// Only the success dialog closes the form; after the error dialog it stays open so the
		// user can try again.
		if (dialog.getTag().equalsIgnoreCase("dialog-ok")) finish(); 
	}

	class TaskPrijaviProstor extends
			ProgressTask<NoviPoslovniProstor, PoslovniProstor, Void> {

		public TaskPrijaviProstor(NoviPoslovniProstor frm) {
			super(frm);
		}

		@Override
		protected AsyncResult<Void> doInBackground(PoslovniProstor... params) {
			AsyncResult<Void> res = new AsyncResult<Void>();
			updateProgress("Prijava poslovnog prostora");
			PoslovniProstor pp = params[0];
			try {
				pp.validate();
				pp.setPoslovniProstor(1);
				// The order depends on test mode. In test mode the record is saved and made
				// current before registration, so a failed registration still leaves the local
				// change. Otherwise registration runs first, and its exception skips the local
				// save.
				if (FiskalParams.isTestniRad()) {
					pp.izmijeni(FiskalParams.writeDB);
					FiskalParams.setPoslovniProstor(pp);
					if (FiskalParams.isFiskaliziratiRacune()) {
						pp.prijavi();
					}
				} else {
					if (FiskalParams.isFiskaliziratiRacune()) {
						pp.prijavi();
					}
					pp.izmijeni(FiskalParams.writeDB);
					FiskalParams.setPoslovniProstor(pp);
				}
				
				Mail mail = new Mail();
				mail.setTo(FiskalParams.getKontoMail());
				mail.setParams(FiskalParams.getKontoMailParams());
				mail.setSubject("Prijava poslovnog prostora za " 
							+ FiskalParams.getSkraceniNaziv()
							+ ((FiskalParams.getMaticniOIB() == null) ? "" : " (" + FiskalParams.getMaticniOIB() + ")"));
				String txt = "Datum i vrijeme prijave: " + FiskalParams.formatDateTime(new DateTime()) + "\r\n";
				txt = txt + "Testna okolina: " + (FiskalParams.isTestniRad() ? "DA" : "NE") + "\r\n";
				txt = txt + "Verzija programa: " + FiskalParams.formatVerzija() + "\r\n";
				txt = txt + "Naziv poduzeća: " + FiskalParams.getSkraceniNaziv() + "\r\n";
				txt = txt + "OIB: " + FiskalParams.getMaticniOIB() + "\r\n";
				txt = txt + "Naplatni uređaj: " + FiskalParams.getOznakaNU() + "\r\n";
				txt = txt + "Naziv prodajnog mjesta: " + FiskalParams.getNazivProdMj() + "\r\n\r\n";
				txt = txt + "Aktivacijski broj: " + FiskalParams.getAktivacijskiKljuc() + "\r\n";
				txt = txt + "\r\n\r\n" + "XML" + "\r\n";
				// The request XML is read only under the same flag that made prijavi run above.
				txt = txt + ((FiskalParams.isFiskaliziratiRacune()) ? pp.getPoslaniPPZ().toXML() : "Fiskalizacija nije uključena - nema XML poruke zahtjeva.");
				mail.setBody(txt);
				// up to three attempts to send the mail
				for (int i = 0; i < 3; i ++) {
				try {	
					mail.send();
					break;
				} catch (Exception e) {
					e.printStackTrace();
				}}
			} catch (Exception e) {
				res.setException(e);
			}
			return res;
		}

		@Override
		protected void notifyActivityTaskFinished() {
			AsyncResult<Void> res = getResult();
			if (res.getException() != null) {
				Exception e = res.getException();
				getActivity().onPPPrijavaFailure(e);
			} else {
				getActivity().onPPPrijavaSuccess();
			}
		}

	}

}
