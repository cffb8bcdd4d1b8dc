/*
 * Signs a user in, then submits pending receipts and tips before opening the next screen. A
 * background InitTask loads the parameters for the entered username and password. On success,
 * warnings are shown first (only once the license is accepted). Receipts without a JIR are then
 * submitted, followed by unsubmitted tips. startProgram finally routes to the license agreement,
 * access rights, donations or main menu. At most one of the three task fields is handed over
 * across a configuration change and reattached in onCreate, so the running task's callbacks reach
 * the new activity instance.
 */
package com.talvitro;

import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.db.DZaglav;
import com.db.Param;
import com.db.ParamTip;
import com.db.UnknownUserException;
import com.dialogs.MsgDialogFragment;
import com.norsator.racuntask.PrijavaNapojnicaTask;
import com.norsator.racuntask.PrijavaRacunaTask;
import com.norsator.racuntask.dialogs.NaknadnaPrijavaGreska;
import com.norsator.task.AsyncResult;
import com.norsator.task.ProgressTask;
import com.jalrenix.FiskalParams;
import com.util.KontoUtil;

import java.util.ArrayList;

public class Login extends FragmentActivity
	implements
		PrijavaRacunaTask.OnPrijavaRacunaListener,
		NaknadnaPrijavaGreska.OnNaknadnaPrijavaGreskaListener,
		PrijavaNapojnicaTask.OnPrijavaNapojnicaListener,
		MsgDialogFragment.OnMsgDialogFinished {

	public static final String RET_PASS = "pass";
	public static final String RET_USER = "user";
	/**
	 * Threshold for the stored donation counter. Starting from 0, logins store 1 through 40, and
	 * the 41st opens the donations screen and resets the counter to 0.
	 */
	public static final Integer Prikazi_Donacije_nakon_N = 40;
	
	/**
	 * A non-null task field marks a task whose callback this activity still expects. initTask is
	 * cleared in onTaskFinished and onLoginFailure, and prijaviTask is cleared when its task
	 * finishes or fails.
	 */
	private InitTask initTask = null;
	private PrijavaRacunaTask prijaviTask = null;
	private PrijavaNapojnicaTask prijaviNapojniceTask = null;
	
	private EditText edUsername = null;
	private EditText edPassword = null;
	private TextView tvNapomena = null;
	private Button btnOdustani = null;
	private Button btnLogin = null;
	private Button btnHelp = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// dohvati komponente
		getComponents();

		// ako je ovo restore operacija dohvati task
		Object st = super.getLastCustomNonConfigurationInstance();
		// The object is whatever onRetainCustomNonConfigurationInstance returned before
		// recreation. Calling attach hands the surviving task this new instance, so its finish
		// callback is not lost.
		if (st != null) {
			if (st instanceof InitTask) {
				initTask = (InitTask) st;
				initTask.attach(this);
			} else if (st instanceof PrijavaRacunaTask) {
				prijaviTask = (PrijavaRacunaTask) st;
				prijaviTask.attach(this);
			} else if (st instanceof PrijavaNapojnicaTask) {
				prijaviNapojniceTask = (PrijavaNapojnicaTask) st;
				prijaviNapojniceTask.attach(this);
			}
		}

		// ako je restore operacija
		if (savedInstanceState != null) {
			// The note text is saved under "nap" in onSaveInstanceState, so an error message
			// survives recreation. If the key is missing, the note is left empty.
			String napomena = savedInstanceState.getString("nap");
			if (napomena != null)
				tvNapomena.setText(napomena);
			else
				tvNapomena.setText("");
		} else
			tvNapomena.setText("");

		btnOdustani.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Tells the caller that no login happened.
				setResult(RESULT_CANCELED);
				finish();
			}
		});

		btnLogin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String user = null;
				String pass = null;

				user = edUsername.getText().toString();
				// An empty username is rejected before any task starts. An empty password is
				// allowed, as the help text describes for the first login.
				if (user.length() == 0) {
					tvNapomena.setText("Korisničko ime NE smije biti prazno!");
					return;
				}
				pass = edPassword.getText().toString();
				BluetoothAdapter.getDefaultAdapter();

				// Storing the task in initTask lets it be retained on rotation. Its outcome comes
				// back through notifyActivityTaskFinished to onLoginFailure or onTaskFinished.
				initTask = new InitTask(Login.this, user, pass);

				initTask.execute();
			}
		});

		btnHelp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				MsgDialogFragment.newInstance("Pomoć",
					"Prilikom prve prijave potrebno je u polje \"Korisničko ime\" upisati naziv \"admin\". Lozinka ostaje prazna." +
					"\nZa detaljne upute pogledajte:" +
					"\nhttp://www.vendor.example/novi/mobilna-fiskalizacija").
					show(getSupportFragmentManager(), "dialog-help");
			}
		});
		
		TextWatcher watcher = new TextWatcher() {

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Any edit to either field clears the previous error note.
				tvNapomena.setText("");
			}
		};

		edUsername.addTextChangedListener(watcher);
		edPassword.addTextChangedListener(watcher);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putString("nap", tvNapomena.getText().toString());
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Only one task is handed over, checked in the order login, receipts, tips. Each retained
		// task is detached so it does not call back into the activity being destroyed.
		if (initTask != null) {
			initTask.detach();
			return initTask;
		} else if (prijaviTask != null) {
			prijaviTask.detach();
			return prijaviTask;
		} else if (prijaviNapojniceTask != null) {
			prijaviNapojniceTask.detach();
			return prijaviNapojniceTask;
		} else
			return null;
	}

	private void getComponents() {
		edUsername = (EditText) findViewById(R.id.edUsername);
		edPassword = (EditText) findViewById(R.id.edPassword);
		tvNapomena = (TextView) findViewById(R.id.tvNapomena);
		btnOdustani = (Button) findViewById(R.id.btnOdustani);
		btnLogin = (Button) findViewById(R.id.btnLogin);
		btnHelp = (Button) findViewById(R.id.btnHelp);
	}

	/**
	 * Warnings are shown only when the license is accepted and the list is non-empty. Otherwise,
	 * including a null list, flow goes straight to submission. The dialog's Continue button later
	 * calls prijaviRacune to resume at the same point.
	 */
	private void onTaskFinished(ArrayList<String> taskWarnings) {
		initTask = null;
		/* Popup box with warnings */
		if (FiskalParams.isLuPrihvacen() && (taskWarnings != null && taskWarnings.size() != 0)) {
			WarningsDialog.newInstance(taskWarnings).show(getSupportFragmentManager(), "warnings-dialog");
		}
		else
			prijaviRacune();
	}
	
	/**
	 * Null arrays mean nothing is pending. Receipts take priority, and tips are started here only
	 * when there are no receipts; otherwise tips follow from onPrijavaRacunaFinished. If nothing
	 * is pending or fiscalizing is off, the program starts directly.
	 */
	private void prijaviRacune() {
		DZaglav[] racuni = DZaglav.getRacuneBezJira();
		DZaglav[] napojnice = DZaglav.getNefiskaliziraneNapojnice();
		if ((racuni != null || napojnice != null) && FiskalParams.isFiskaliziratiRacune()) {
			if (racuni != null)
				prijaviRacune(racuni);
			else if (napojnice != null)
				prijaviNapojnice(napojnice);
		}
		else
			startProgram();
	}

	private void prijaviRacune(DZaglav[] dZaglavi) {
		prijaviTask = new PrijavaRacunaTask(this);
		prijaviTask.execute(dZaglavi);
	}

	private void prijaviNapojnice(DZaglav[] napojnice) {
		prijaviNapojniceTask = new PrijavaNapojnicaTask(this, false, true);
		prijaviNapojniceTask.execute(napojnice);
	}

	/**
	 * Routing order is license, then access rights, then the donation counter. The license branch
	 * finishes and returns itself; every other branch reaches the finish at the end, so Back does
	 * not return to login.
	 */
	private void startProgram() {
		if (!FiskalParams.isLuPrihvacen()) {
			startActivity(new Intent(this, LicencniUgovor.class));
			this.finish();
			return;
		} else if (!FiskalParams.isPravaPristupaPrihvacen()) {
			startActivity(new Intent(this, PravaPristupa.class));
		} else {
			// The counter is kept as text in the parameter store. A stored value that is not a
			// decimal integer makes Integer.valueOf throw here.
			Integer cnt = Integer.valueOf(Param.getParam(FiskalParams.writeDB, ParamTip.PRIKAZ_DONACIJE_BROJAC));
			cnt = cnt + 1;
			// Example: a stored value of 40 becomes 41, which exceeds the threshold, so 0 is saved
			// and donations open in place of the main menu. A stored 39 becomes 40 and is saved,
			// and the main menu opens.
			if(cnt > Prikazi_Donacije_nakon_N) {
				Param.setParam(FiskalParams.writeDB, ParamTip.PRIKAZ_DONACIJE_BROJAC, Integer.valueOf(0).toString());
				Intent intent = new Intent(this, Donacije.class);
				intent.putExtra("afterLogin", true);
				startActivity(intent);
			}
			else {
				Param.setParam(FiskalParams.writeDB, ParamTip.PRIKAZ_DONACIJE_BROJAC, cnt.toString());
				startActivity(new Intent(this, MainMenuActivity.class));
			}
		}
		this.finish();
	}
	
	private void onLoginFailure(Exception ex) {
		initTask = null;

		// Wrong credentials get a fixed message. Any other exception shows its own message inside
		// the retry prompt.
		if (ex instanceof UnknownUserException)
			tvNapomena.setText("Korisničko ime ili lozinka nisu točni!");
		else
			tvNapomena.setText(String.format(
				"Greška prilikom inicijalizacije programa. Pokušajte ponovno! (Detalji: %s)", ex.getMessage()));
	}
	
	// *** callbackovi ***
	
	@Override
	public void onPrijavaNapojnicaFinished() {
		// Tips are the last submission step, so the program starts next.
		startProgram();
	}

	@Override
	public void onPrijavaNapojnicaError(PrijavaNapojnicaTask task, AsyncResult<Void> result) {
		// The error dialog is not tagged as help, so closing it reaches onMsgDialogFinished, which
		// starts the program anyway.
		Exception ex = result.getException();
		MsgDialogFragment.newInstance(
			String.format("Greška prilikom prijave napojnica. %s", KontoUtil.formatException(ex))).
			show(getSupportFragmentManager(), "dialog-napojnica-error");
	}
	
	@Override
	public void onPrijavaRacunaFinished() {
		// Cleared so the finished task is not retained in place of the tip task started below.
		prijaviTask = null;
		// napojnice (ako ih ima)
		DZaglav[] napojnice = DZaglav.getNefiskaliziraneNapojnice();
		// The tip query runs again here, after receipts, so tips are submitted even when receipts
		// existed.
		if (napojnice != null)
			prijaviNapojnice(napojnice);
		else
			startProgram();
	}

	@Override
	public void onPrijavaRacunaError(PrijavaRacunaTask task, AsyncResult<Void> result, int index) {
		// Cleared so the failed task is not retained. The dialog carries that task and the failing
		// index to the retry and skip handlers.
		prijaviTask = null;
		Exception ex = result.getException();
		NaknadnaPrijavaGreska.newInstance(
				String.format("Greška prilikom prijave računa. %s", KontoUtil.formatException(ex)),
				task, index).
			show(getSupportFragmentManager(), "dialog-prijava-error");
	}
	
	@Override
	public void onNaknadnaPrijavaPonovnoClick(DialogFragment dialog) {
		NaknadnaPrijavaGreska nDialog = (NaknadnaPrijavaGreska) dialog;
		PrijavaRacunaTask oldTask = nDialog.getTask();
		// Retry restarts the same receipt array at the offset that failed. Skip below starts one
		// past it, leaving that receipt without a JIR.
		// Kept in prijaviTask, so it is the task retained and reattached on rotation.
		prijaviTask = oldTask.getNoviTask(this, nDialog.getZadnjiOffset());
		prijaviTask.execute(oldTask.getRacuni());
	}

	@Override
	public void onNaknadnaPrijavaPreskociClick(DialogFragment dialog) {
		NaknadnaPrijavaGreska nDialog = (NaknadnaPrijavaGreska) dialog;
		PrijavaRacunaTask oldTask = nDialog.getTask();
		prijaviTask = oldTask.getNoviTask(this, nDialog.getZadnjiOffset() + 1);
		prijaviTask.execute(oldTask.getRacuni());
	}

	@Override
	public void onNaknadnaPrijavaPrekiniClick(DialogFragment dialog) {
		// napojnice (ako ih ima)
		DZaglav[] napojnice = DZaglav.getNefiskaliziraneNapojnice();
		// Abandons the remaining receipts but still submits pending tips before starting.
		if (napojnice != null)
			prijaviNapojnice(napojnice);
		else
			startProgram();
	}
	
	@Override
	public void onMsgDialogFinished(DialogFragment msgDialog) {
		// Closing the help dialog keeps the login screen. Closing any other message dialog, such
		// as the tip error, continues into the program.
		if (msgDialog.getTag().equalsIgnoreCase("dialog-help"))
			return;
		finish();
		startProgram();
	}
	
	//*** interne klase ***
	
	public static class WarningsDialog extends DialogFragment {
		
		/**
		 * Numbers each warning from 1. The loop has no step clause: ++i yields the 1-based label
		 * and get(i - 1) the matching entry. Example: ["a", "b"] gives the header followed by "1.
		 * a" and "2. b", each on its own line.
		 */
		public static WarningsDialog newInstance(ArrayList<String> warnings) {
			WarningsDialog fragment = new WarningsDialog();
			String msg = "Javile su se greške:\n";
			for(int i = 0; i < warnings.size(); ) {
				msg += (Integer.toString(++i) + ". " + warnings.get(i - 1) + "\n");
			}
			Bundle args = new Bundle();
			args.putString("msg", msg);
			fragment.setArguments(args);
			return fragment;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// The text is built in newInstance and stored in the fragment arguments, so it
			// survives the fragment being recreated.
			String msg = getArguments().getString("msg");
			
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Upozorenje");
			builder.setMessage(msg);
			// add a button
			final Login act = (Login)getActivity();
			builder.setPositiveButton("Nastavi", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					act.prijaviRacune();
				}
			});

			return builder.create();
		}
	}
	
	/**
	 * Calls FiskalParams.init off the UI thread with the entered credentials. It records either
	 * the returned warnings or the exception, and reports back through notifyActivityTaskFinished.
	 */
	class InitTask extends ProgressTask<Login, Void, Void> {
		private String user, pass;
		private boolean loginFailed = false;
		private ArrayList<String> warnings = null;

		public InitTask(Login activity, String user, String pass) {
			super(activity);
			this.user = user;
			this.pass = pass;
		}

		@Override
		protected AsyncResult<Void> doInBackground(Void... args) {
			AsyncResult<Void> result = new AsyncResult<Void>();
			try {
				updateProgress("Učitavanje podataka...");
				warnings = FiskalParams.init(user, pass);
			} catch (UnknownUserException ex) {
				// Both catch branches set the same flag. notifyActivityTaskFinished then tells the
				// two kinds of failure apart by the type of the stored exception.
				loginFailed = true;
				result.setException(ex);
			} catch (Exception ex) {
				loginFailed = true;
				result.setException(ex);
			}
			return result;
		}

		@Override
		protected void notifyActivityTaskFinished() {
			Login login = getActivity();
			// The result is delivered only while an activity is attached. A detached task, as
			// during rotation, calls nothing here.
			if (login != null) {
				if (loginFailed)
					login.onLoginFailure(getResult().getException());
				else
					login.onTaskFinished(warnings);
			}
		}

	}

}
