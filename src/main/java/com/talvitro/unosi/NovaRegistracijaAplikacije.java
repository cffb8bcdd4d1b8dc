/*
 * Registers the application. A warning first says that registration does not replace reporting the
 * business premises to the tax administration. The form is pre-filled from FiskalParams and the
 * default PoslovniProstor, and either button saves the name and e-mail to FiskalParams and starts
 * a background task. That task validates a RegistracijaAplikacije, copies the screen into the
 * current PoslovniProstor, marks it as reported, saves it to writeDB and FiskalParams, then
 * e-mails a summary to the configured address. The outcome returns through
 * notifyActivityTaskFinished as a success or error dialog. The task survives rotation by being
 * detached in onRetainCustomNonConfigurationInstance and reattached in attachTask.
 */
package com.talvitro.unosi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.db.PoslovniProstor;
import com.db.RegistracijaAplikacije;
import com.dialogs.MsgDialogFragment;
import com.norsator.mail.Mail;
import com.norsator.task.AsyncResult;
import com.norsator.task.ProgressTask;
import com.talvitro.R;
import com.jalrenix.FiskalParams;
import com.util.KontoUtil;

import org.joda.time.DateTime;

//== registracija aplikacije
public class NovaRegistracijaAplikacije extends FragmentActivity implements MsgDialogFragment.OnMsgDialogFinished
{
	//komponente
	private Button btnRegistracijaA = null;
	private Button btnRegistracijaAB = null;
	private EditText edOznakaRA = null;
	private EditText edEMailRA = null;
	private EditText edNazivRA = null;
	private EditText edUlicaRA = null;
	private EditText edKbrRA = null;
	private EditText edKbrDodRA = null;
	private EditText edBrojPosteRA = null;
	private EditText edNaseljeRA = null;
	private EditText edOpcinaRA = null;
	private EditText edOstaliTipRA = null;

	//task za registraciju
	private TaskRegistracijaAplikacije taskPP = null;
	

	//dialog s upozorenjem da registracija nije prijava poslovnog prostora
	public static class ZamjenaDialog extends DialogFragment 
	{
	    public static ZamjenaDialog newInstance() 
	    {
	        ZamjenaDialog frag = new ZamjenaDialog();
	        return frag;
	    }

	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) 
	    {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Upozorenje");
			builder.setMessage("Registracija nije zamjena za prijavu poslovnog prostora Poreznoj upravi. "
							   + "Prijava poslovnog prostora Poreznoj upravi se vrši preko sustava ePorezna ili putem obrasca.");
			// The button only dismisses the dialog; nothing else depends on the user's answer.
			builder.setPositiveButton("U redu",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) 
						{
						}
					});

			Dialog d = builder.create();
			// A touch outside the dialog does not close it, so the warning has to be acknowledged
			// with the button.
			d.setCanceledOnTouchOutside(false);
			return d;
	    }
	}

	public void dajUpozorenje()
	{
        ZamjenaDialog adf = ZamjenaDialog.newInstance();
        // This dialog is not a MsgDialogFragment, so closing it never reaches onMsgDialogFinished
        // and never finishes the activity.
        adf.show(getSupportFragmentManager(), "nema-godine");
	}

	//dohvati komponente
	private void getComponents() 
	{
		btnRegistracijaA = (Button)findViewById(R.id.btnRegistracijaA);
		btnRegistracijaAB = (Button)findViewById(R.id.btnRegistracijaAB);
		edOznakaRA = (EditText)findViewById(R.id.edOznakaRA);
		edEMailRA = (EditText)findViewById(R.id.edEMailRA);
		edNazivRA = (EditText)findViewById(R.id.edNazivRA);
		edOznakaRA = (EditText)findViewById(R.id.edOznakaRA);
		edUlicaRA = (EditText)findViewById(R.id.edUlicaRA);
		edKbrRA = (EditText)findViewById(R.id.edKbrRA);
		edKbrDodRA = (EditText)findViewById(R.id.edKbrDodRA);
		edBrojPosteRA = (EditText)findViewById(R.id.edBrojPosteRA);
		edNaseljeRA = (EditText)findViewById(R.id.edNaseljeRA);
		edOpcinaRA = (EditText)findViewById(R.id.edOpcinaRA);
		edOstaliTipRA = (EditText)findViewById(R.id.edOstaliTipRA);
	}

	//== kreiranje ekrana
    @Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//layout
		setContentView(R.layout.activity_registracija_aplikacije);
		
		//dohvati komponente
		getComponents();

		//ako se orijentacija promijenila servisioraj task
		attachTask();
		
		//onemogući unos oznake
		edOznakaRA.setEnabled(false);

		//daj upozorenje (nakon okretanja ga vraća FragmentManager)
		if (savedInstanceState == null)
			dajUpozorenje();
		
		//++++ postavi listenere
		btnRegistracijaA.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg) {			
				registriraj();
			}
		});
		btnRegistracijaAB.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View arg) {			
				registriraj();
			}
		});

		//updejtaj podatke
		if (savedInstanceState == null) {
			fillData();
		}
	}
	
	/**
	 * servisioraj task
	 * task mora biti servisiran jer ako se desi rotacija, ispuva task i gubi se callback
	 */
	private void attachTask()
	{
		// Returns whatever onRetainCustomNonConfigurationInstance gave before recreation; on a
		// first start it is null, so the instanceof check fails and taskPP stays null.
		Object o = getLastCustomNonConfigurationInstance();
		if (o instanceof TaskRegistracijaAplikacije)
		{
			taskPP = (TaskRegistracijaAplikacije)o;
			taskPP.attach(this);
		}
	}

	//updejtaj podatke
	private void fillData() {
		//prodajno mjesto
		if (FiskalParams.getNazivProdMj() != null) {
			edNazivRA.setText(FiskalParams.getNazivProdMj());
		}
		
		//kontakt EMail
		if (FiskalParams.getEMailKor() != null) {
			edEMailRA.setText(FiskalParams.getEMailKor());
		}
		
		//dohvati poslovni prostor iz baze
		PoslovniProstor pp = PoslovniProstor.getDefault(FiskalParams.readDB);
		
		// Without a default premises record, the address fields and the code keep the text the
		// layout gives them.
		if (pp != null) 
		{
			edOznakaRA.setText(pp.getOznaka());
			
			// Null address parts become "" so every field shows empty text rather than receiving
			// null.
			edUlicaRA.setText(pp.getUlica() == null ? "" : pp.getUlica());
			edKbrRA.setText(pp.getKbr() == null ? "" : pp.getKbr());
			edKbrDodRA.setText(pp.getKbrDod() == null ? "" : pp.getKbrDod());
			edBrojPosteRA.setText(pp.getBrojPoste() == null ? "" : pp.getBrojPoste());
			edNaseljeRA.setText(pp.getNaselje() == null ? "" : pp.getNaselje());
			edOpcinaRA.setText(pp.getOpcina() == null ? "" : pp.getOpcina());			
			edOstaliTipRA.setText(pp.getOstaliTip() != null ? pp.getOstaliTip(): "");
		}
	}
	
	//task za registraciju aplikacije
	private void registriraj() {

		//upisi ekran u fiskalne parametre
		String s = edNazivRA.getText().toString().trim();
		// An empty trimmed value is stored as null, matching the null checks in fillData; for
		// example, "  " trims to "" and is saved as null.
		FiskalParams.setNazivProdMj(s.equals("") ? null : s);
		String EMail = edEMailRA.getText().toString().trim();
		FiskalParams.setEMailKor(EMail.equals("") ? null : EMail);

		//pripremi za registraciju aplikacije
		RegistracijaAplikacije rA = new RegistracijaAplikacije();
		// napuniRA copies the code, e-mail and address fields, but not the additional house
		// number, which only napuniPP copies into the premises.
		napuniRA(rA);
		
		//pokreni registraciju aplikacije kao taskom
		taskPP = new TaskRegistracijaAplikacije(this);
		taskPP.execute(new RegistracijaAplikacije[] { rA });
	}

	//napuni poslovni prostor
	private void napuniPP(PoslovniProstor pp)
	{		
		// Called from doInBackground; it overwrites the premises with the trimmed screen text, so
		// an empty field is stored as "" rather than null.
		pp.setOznaka(edOznakaRA.getText().toString().trim());
		pp.setUlica(edUlicaRA.getText().toString().trim());
		pp.setKbr(edKbrRA.getText().toString().trim());
		pp.setKbrDod(edKbrDodRA.getText().toString().trim());
		pp.setBrojPoste(edBrojPosteRA.getText().toString().trim());
		pp.setNaselje(edNaseljeRA.getText().toString().trim());		
		pp.setOpcina(edOpcinaRA.getText().toString().trim());
		pp.setOstaliTip(edOstaliTipRA.getText().toString().trim());
	}
	
	//napuni registraciju aplikacije
	private void napuniRA(RegistracijaAplikacije rA)
	{		
		rA.setOznaka(edOznakaRA.getText().toString().trim());
		rA.setEMail(edEMailRA.getText().toString().trim());
		rA.setUlica(edUlicaRA.getText().toString().trim());
		rA.setKbr(edKbrRA.getText().toString().trim());
		rA.setBrojPoste(edBrojPosteRA.getText().toString().trim());
		rA.setNaselje(edNaseljeRA.getText().toString().trim());		
		rA.setOpcina(edOpcinaRA.getText().toString().trim());
		rA.setOstaliTip(edOstaliTipRA.getText().toString().trim());
	}
	
	//zadrzi task kod promjene konfiguracije
	public Object onRetainCustomNonConfigurationInstance()
	{
		// The task is detached from this instance before it is destroyed and returned so that
		// attachTask in the next instance can pick it up; with no task started, null is retained.
		if (taskPP != null)
		{
			taskPP.detach();
			return taskPP;
		}
		return null;
	}
	
	//spremi stanje
	public void onSaveInstanceState(Bundle savedState)
	{
		super.onSaveInstanceState(savedState);
	}
	
	//onRegistracijaAplikacijeSuccess
	private void onRegistracijaAplikacijeSuccess()
	{
		//dialog kaže da je sve ok
		MsgDialogFragment dlg = MsgDialogFragment.newInstance("Aplikacija uspješno registrirana!");
		dlg.show(getSupportFragmentManager(), "dialog-ok"); 
	}
	
	//onRegistracijaAplikacijeFailure
	private void onRegistracijaAplikacijeFailure(Exception e)
	{
		//dialog javi grešku
		String msg = "Greška prilikom registracije aplikacije. ";
		// The final text is the fixed prefix, the exception as KontoUtil.formatException renders
		// it, and a request to try again.
		msg += KontoUtil.formatException(e);
		msg += ". Pokušajte ponovno!";
		MsgDialogFragment dlg = MsgDialogFragment.newInstance(msg);
		dlg.show(getSupportFragmentManager(), "dialog-error"); 
	}

	@Override
	public void onMsgDialogFinished(DialogFragment dialog) 
	{
		//nakon uspjesne registracije, završi s aktivity
		if (dialog.getTag().equalsIgnoreCase("dialog-ok"))
		{
			finish();
		}
	}
	
	//== task koji pokušava registrirati aplikaciju
	class TaskRegistracijaAplikacije extends ProgressTask<NovaRegistracijaAplikacije, RegistracijaAplikacije, Void>
	{
		//konstruktor klase
		public TaskRegistracijaAplikacije(NovaRegistracijaAplikacije act) 
		{
			super(act);
		}

		//obavi posao
		protected AsyncResult<Void> doInBackground(RegistracijaAplikacije ... rA) 
		{
			//async result
			AsyncResult<Void> asyncResult = new AsyncResult<Void>();
			updateProgress("Registracija aplikacije");
			// Validation comes first, so a rejected form throws before the premises are changed or
			// any mail is sent; every exception is stored in asyncResult instead of being thrown.
			try
			{
				//** registriraj aplikaciju
				rA[0].validate();

				//dohvati pp
				PoslovniProstor pp = FiskalParams.getPoslovniProstor();

				//napuni ga iz ekrana
				napuniPP(pp);
				// The premises are saved as reported before the mail is sent, so if mail.send
				// fails they stay saved as reported while the user sees the error dialog.
				pp.setPrijavljen(true);
				pp.izmijeni(FiskalParams.writeDB);

				//update postavke
				FiskalParams.setPoslovniProstor(pp);
				
				//pripremi mail
				Mail mail = new Mail();
				// The recipient and the mail settings both come from FiskalParams, not from the
				// form.
				mail.setTo(FiskalParams.getKontoMail());
				mail.setParams(FiskalParams.getKontoMailParams());
				mail.setSubject(FiskalParams.getMaticniOIB()
							  + " - " + FiskalParams.getSkraceniNaziv() 
							  + " - registracija aplikacije");
				String body = "";
				body += "Aktivacijski broj: " + FiskalParams.getAktivacijskiKljuc() + "\r\n";
				body += "\r\n";
				body += "Naziv poduzeća: " + FiskalParams.getSkraceniNaziv() + "\r\n";
				body += "OIB: " + FiskalParams.getMaticniOIB() + "\r\n";
				body += "EMail: " + rA[0].getEMail() + "\r\n";
				body += "\r\n";				
				body += "Naziv prodajnog mjesta: " + FiskalParams.getNazivProdMj() + "\r\n";	
				// rA's OstaliTip is trimmed screen text, so it is normally "" rather than null;
				// when it is empty the mail gets street and postcode-plus-settlement lines,
				// otherwise a single "Ostali tip" line.
				if (rA[0].getOstaliTip()==null || "".equals(rA[0].getOstaliTip()))	
				{
					// These values are read back from FiskalParams, which at this point holds the
					// pp filled from the screen above.
					body += "Ulica: " + FiskalParams.getPoslovniProstor().getAdresa() + "\r\n";
					body += "Naselje: " + FiskalParams.getPoslovniProstor().getBrojPoste() + " " + FiskalParams.getPoslovniProstor().getNaselje() + "\r\n";
				}
				else
				{
				    body += "Ostali tip (nema adresu): " + FiskalParams.getPoslovniProstor().getOstaliTip()  + "\r\n";
				}

				body += "Poslovni prostor: " + FiskalParams.getPoslovniProstor().getOznaka() + "\r\n";
				
				body += "Naplatni uređaj: " + FiskalParams.getOznakaNU() + "\r\n";
				body += "\r\n";
				
				// The timestamp is the moment the mail is built on the device, formatted by
				// FiskalParams.
				body += "Datum i vrijeme prijave: " + FiskalParams.formatDateTime(new DateTime()) + "\r\n";	
				body += "Verzija programa: " + FiskalParams.formatVerzija() + "\r\n";
				
				// The mail marks whether the app runs against the test environment, as DA or NE.
				body += "Testna okolina: " + (FiskalParams.isTestniRad() ? "DA" : "NE") + "\r\n";

				//posalji mail
				mail.setBody(body);
				mail.send();
			}
			catch(Exception e)
			{
				asyncResult.setException(e);
			}
			// On success the result carries no exception, which notifyActivityTaskFinished reads
			// as success.
			return asyncResult;
		}

		//po zavrsetku taska obavijesti activity
		protected void notifyActivityTaskFinished() 
		{
			// The exception stored by doInBackground alone decides which callback runs on the
			// activity the task is currently attached to.
			if (getResult().getException() != null)
			{				
				getActivity().onRegistracijaAplikacijeFailure(getResult().getException());
			}
			else
			{			
				getActivity().onRegistracijaAplikacijeSuccess();
			}
		}
	}	
}
