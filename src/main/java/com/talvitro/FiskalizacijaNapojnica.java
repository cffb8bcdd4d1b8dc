/*
 * Lets the user enter a tip for an invoice header passed in the intent and send it for
 * fiscalization. onCreate reads the header, fillComponents shows its details and locks the inputs
 * according to the stored tip status, and the record button saves the tip, sets status 2 and
 * starts PrijavaNapojnicaTask. The task reports back through onPrijavaNapojnicaFinished or
 * onPrijavaNapojnicaError. Dismissing the error dialog also ends in zavrsi, so the activity
 * returns RESULT_OK after either outcome, and RESULT_CANCELED only from the cancel button.
 */
package com.talvitro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.db.DZaglav;
import com.db.Prodao;
import com.dialogs.MsgDialogFragment;
import com.norsator.racuntask.PrijavaNapojnicaTask;
import com.norsator.task.AsyncResult;
import com.jalrenix.FiskalParams;
import com.util.DecimalDigitsInputFilter;
import com.util.KontoUtil;
import com.util.MsgBox;

public class FiskalizacijaNapojnica extends FragmentActivity implements PrijavaNapojnicaTask.OnPrijavaNapojnicaListener,
		MsgDialogFragment.OnMsgDialogFinished {

	/**
	 * Intent extra key under which the caller passes the serializable DZaglav invoice header.
	 */
	public static final String PARAM_ZAGLAV = "PARAM_ZAGLAV";
	public static final  String NAPOJNICA_UPISANA = "NAPOJNICA_UPISANA";
	
	private TextView tvBrojDokum, tvOznakaPP, tvOznakaNU, tvDatum, tvProdao, tvNacinPlacanja, tvIznos, tvStatus;
	private EditText edDobIznos = null, edIznosNapojnice = null;
	/**
	 * IznosRacuna holds the invoice total loaded in fillComponents, and napuniIznose derives
	 * IznosNapojnice from it and DobiveniIznos.
	 */
	private double IznosRacuna = 0.00, IznosNapojnice = 0.00, DobiveniIznos = 0.00;
	private Button btnUpisi = null, btnOdustani = null;
	private PrijavaNapojnicaTask prijaviNapojnicaTask = null;
	private FragmentActivity FisKNapAct = null;
	private DZaglav zaglav = null;
	/**
	 * Set in fillComponents when the stored status is above 1, and passed as the last argument to
	 * PrijavaNapojnicaTask.
	 */
	private boolean NaknadnaDostava = false; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fiskalizacija_napojnica);
		FisKNapAct = this;
		getComponents();

		Intent intent = getIntent();
		zaglav = (DZaglav) intent.getSerializableExtra(PARAM_ZAGLAV);

		// Without a header there is nothing to show, so the activity closes.
		if (zaglav != null) {
			fillComponents(zaglav);
		}
		else
			finish();		
		
		btnUpisi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				 
				try
				{
					String IznosNap = edIznosNapojnice.getText().toString();					
					// An empty field is turned into an exception so that it reaches the same
					// message box as any other exception below.
					if (IznosNap.isEmpty()) throw new Exception("Iznos napojnice mora biti zadan!");
					IznosNapojnice = FiskalParams.parseCijena(IznosNap);
					zaglav.setIznosNapojnice(IznosNapojnice);
					// The tip and status 2 are saved to the database before the task starts, so
					// the record already counts as attempted if the send fails.
					zaglav.setFiskNapojnice(2);
					zaglav.izmijeniNapojnice(FiskalParams.writeDB);
					
					prijaviNapojnicaTask = new PrijavaNapojnicaTask(FisKNapAct, false, NaknadnaDostava);
					prijaviNapojnicaTask.execute(zaglav);	
   			}
				catch (Exception ex)
				{
					MsgBox.show(FiskalizacijaNapojnica.this, "Greška u ulaznim parametrima. " + ex.getMessage());
				}				
			}
		});
		
		btnOdustani.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();				
			}
		});
		
		edDobIznos.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The tip is recalculated only when the received-amount field loses focus; parse
				// errors are ignored and leave the tip field as it was.
				if (!hasFocus) { try {
					napuniIznose();} catch (Exception ex) {};
				}
				
			}
		});
	}
	
	/**
	 * The tip is the amount received minus the invoice total, e.g. 100.00 received on 85.50 gives
	 * 14.50; an amount below the total gives a negative tip.
	 */
	private void napuniIznose() throws Exception
	{
		DobiveniIznos = FiskalParams.parseCijena(edDobIznos.getText().toString()); 
		IznosNapojnice = DobiveniIznos - IznosRacuna;
		edIznosNapojnice.setText(FiskalParams.formatCijena(IznosNapojnice));
	}
		
	private void getComponents(){
		tvBrojDokum = (TextView) findViewById(R.id.tvBrojDokum);
		tvOznakaPP = (TextView) findViewById(R.id.tvOznakaPP);
		tvOznakaNU = (TextView) findViewById(R.id.tvOznakaNU);
		tvDatum = (TextView) findViewById(R.id.tvDatum);
		tvProdao = (TextView) findViewById(R.id.tvProdao);
		tvNacinPlacanja = (TextView) findViewById(R.id.tvNacinPlacanja);
		tvIznos = (TextView) findViewById(R.id.tvIznos);
		edDobIznos = (EditText) findViewById(R.id.edDobIznos);
		edIznosNapojnice = (EditText) findViewById(R.id.edIznosNapojnice);		
		btnUpisi = (Button) findViewById(R.id.btnUpisi);
		btnOdustani = (Button) findViewById(R.id.btnOdustani);
		tvStatus = (TextView) findViewById(R.id.tvStatus);
	}
	
	private void fillComponents(DZaglav zaglav){
		tvBrojDokum.setText(Integer.toString(zaglav.getBrojDokumenta()));
		tvOznakaPP.setText(zaglav.getOznakaPP());
		tvOznakaNU.setText(zaglav.getNaplatni());
		tvDatum.setText(FiskalParams.formatDateTime(zaglav.getDatum()));
		Prodao prodao = zaglav.getProdao();
		if (prodao == null)
		{
			tvProdao.setText("-");
		}
		else
		{
			String strProdao = String.format("%d - %s (%s)", prodao.getProdao(), prodao.getIme(), prodao.getOIB());
			tvProdao.setText(strProdao);
		}		
		tvNacinPlacanja.setText(zaglav.getNacinPlacanja().toString());
		IznosRacuna = zaglav.getMPIznos();
		tvIznos.setText(FiskalParams.formatCijena(IznosRacuna));
		edDobIznos.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10,2) });
		edIznosNapojnice.setFilters(new InputFilter[] { new DecimalDigitsInputFilter(10,2) });
		btnUpisi.setText("Fiskaliziraj");

		Integer status = zaglav.getFiskNapojnice();
		tvStatus.setText(getNazivStatusaFiskalizacije(status));
		
		Double dblIznosNapojnice = zaglav.getIznosNapojnice();
		// A status above 1 locks both amounts, shows the stored tip and marks the send as a later
		// delivery through NaknadnaDostava; at status 3 or more the button below is also disabled.
		if (status > 1)
		{
			edDobIznos.setEnabled(false);
			edIznosNapojnice.setEnabled(false);
			edIznosNapojnice.setText(FiskalParams.formatCijena(dblIznosNapojnice));
			NaknadnaDostava = true;
		}
		else
			if (dblIznosNapojnice < 0.00) edIznosNapojnice.setText(FiskalParams.formatCijena(dblIznosNapojnice));

		
		// ako je fiskal status 3 ili veći, onda nije za očekivati fiskalizaciju napojnice
		if (status >= 3) 
		{
			btnUpisi.setEnabled(false);			
		}
			
	}
	
	/**
	 * Maps the numeric tip fiscalization status to its Croatian label; any value outside -1 to 4
	 * yields the undetermined label.
	 */
	public String getNazivStatusaFiskalizacije(Integer FiskalStatus){
		switch (FiskalStatus) {
		case -1 : return "ne šalje se na fiskalizaciju";
		case 0 : return "nije spreman za slanje na fiskalizaciju";
		case 1 : return "poslati na fiskalizaciju";
		case 2 : return "bar jednom neuspješno slan na fiskalizaciju";
		case 3 : return "fiskaliziran";
		case 4 : return "datum izdavanja računa je za više od dva danja manji od trenutnog datuma";
		default: return "neodređen";
		}
	}
	
	/**
	 * Reached both after a successful send and after the error dialog is dismissed, so
	 * NAPOJNICA_UPISANA is true in either case.
	 */
	private void zavrsi()
	{
		// pozivatelj preko result() provjerava je li napojnica unesena
		Intent result = new Intent();
		result.putExtra(FiskalizacijaNapojnica.NAPOJNICA_UPISANA, true);
		setResult(RESULT_OK, result);
		finish();
		
	}
	
	@Override
	public void onPrijavaNapojnicaFinished() {
		prijaviNapojnicaTask = null;
		zavrsi();
	}

	@Override
	public void onPrijavaNapojnicaError(PrijavaNapojnicaTask task,
			AsyncResult<Void> result) {
		String errPoruka = "";
		Exception e = result.getException();
		String errMsg = e.getMessage();
		
		// An s009 code in the message sets status 4, whose label is an invoice date more than two
		// days old, and saves it, so fillComponents disables the button next time; the dialog
		// shows the message from that code onward.
		if (errMsg.contains("s009"))
		{
			int posS009 = errMsg.indexOf("s009");
			int endMsg = errMsg.length();
			errPoruka = errMsg.substring(posS009, endMsg);
			zaglav.setFiskNapojnice(4);
			zaglav.updateFiskNapojnice(FiskalParams.writeDB);
		}
		else
			errPoruka = "Greška prilikom slanja napojnice na fiskalizaciju. Probajte ponovno ili provjerite konekciju na internet. " + 
										KontoUtil.formatException(e);
		
		// Dismissing this dialog calls onMsgDialogFinished, which closes the activity through
		// zavrsi.
		DialogFragment df = MsgDialogFragment.newInstance(errPoruka);
		df.show(getSupportFragmentManager(), "dialog-napojnica-error");		
	}

	@Override
	public void onMsgDialogFinished(DialogFragment dialog) {
		finish();
		zavrsi();
	}
	

}
