/*
 * Lets the user record a cash register state or closing report for a range of receipt numbers at a
 * chosen date and time, store it, and then send it to a printer, by e-mail or to an on-screen
 * preview. onCreate checks activation, then builds a new report or restores it from the saved
 * state and fills in the receipt range. The Upisi button runs pripremiIzvjestaj, which checks the
 * end number and calls zapisiIzvjestaj to store the report; the report's items are then loaded and
 * the output chooser opens, and onPrinterSelected dispatches the chosen output. Mail and printer
 * tasks are handed over across configuration changes. USB permission broadcasts and the
 * Bluetooth-enable result resume printing with the stored output method.
 */
package com.talvitro.unosi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.db.IzvjestajKase;
import com.db.VrstaDokumenta;
import com.dialogs.AktivacijaDialog;
import com.dialogs.DatePickerFragment;
import com.dialogs.EmailDialog;
import com.dialogs.MsgDialogFragment;
import com.dialogs.NacinIspisaDialog;
import com.dialogs.TimePickerFragment;
import com.dialogs.YesNoDialogFragment;
import com.norsator.bluetooth.PrinterTask;
import com.norsator.mail.Mail;
import com.norsator.mail.MailTask;
import com.norsator.printeri.SyleroUtil;
import com.norsator.printeri.Printer;
import com.talvitro.R;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.sylero.izvjestaji.IzvjestajPrinter;
import com.sylero.util.IspisUtil;
import com.sylero.util.PrintPreview;
import com.util.KontoUtil;
import com.util.MsgBox;

import java.text.ParseException;

import org.joda.time.DateTime;

public class NoviIzvjestajKase extends FragmentActivity implements NacinIspisaDialog.OnPrinterOdabirListener, EmailDialog.OnEmailListener,
		MailTask.OnMailTaskFinishedListener, MsgDialogFragment.OnMsgDialogFinished, YesNoDialogFragment.OnYesNoListener,
		PrinterTask.OnPrinterTaskListener, DatePickerFragment.OnDatePickerListener, TimePickerFragment.OnTimePickerListener,
		AktivacijaDialog.OnAktivacijaFinished {
	private TextView tvDatumLbl = null;
	private Button btnOdustani = null;
	private Button btnUpisi = null;
	private EditText edRacuniOd = null;
	private EditText edRacuniDo = null;
	private Button btnDatum = null;
	private Button btnVrijeme = null;

	/**
	 * The report being edited; it is rebuilt whenever a new date is picked and is saved into the
	 * instance state bundle.
	 */
	private IzvjestajKase izvjestajPrint = null;
	/**
	 * Last chosen output method; the USB permission receiver and the Bluetooth-enable result use
	 * it to resume printing.
	 */
	private NacinIspisa niPrint = null;
	/**
	 * Taken from the "IZVJESTAJ" extra and reused when the report is rebuilt for a new date.
	 */
	private VrstaDokumenta tipIzvjestaja = null;
	/**
	 * Any result from the preview activity, whatever its result code, closes this activity.
	 */
	protected static final int REQ_PRINT_PREVIEW = 1;
	/**
	 * Passed to the printer readiness check; the answer to a USB permission request comes back as
	 * an ACTION_USB_PERMISSION broadcast to mUsbReceiver.
	 */
	private PendingIntent mPermissionIntent = null;
	private static final String ACTION_USB_PERMISSION = "com.norsator.usbprinter.USB_PERMISSION";
	/**
	 * Request code passed to the printer readiness check; a RESULT_OK reply resumes printing.
	 */
	private static final int REQUEST_ENABLE_BT = 2;

	/**
	 * At most one of these two tasks is handed to the next instance; each is cleared when it
	 * reports success or error.
	 */
	private MailTask mailTask = null;
	private PrinterTask printerTask = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_novi_izvjestaj_kase);

		// Runs before anything else so that a task still running from the previous instance
		// reports back to this one.
		attachTask();

		getComponents();

		// Without a valid activation only the activation dialog is shown, and finishing it closes
		// the activity; the early return skips listener and receiver setup.
		if (!FiskalParams.isValidAktivacija()) {
			AktivacijaDialog.newInstance().show(getSupportFragmentManager(), "aktivacija-dlg");
			return;
		}

		tipIzvjestaja = (VrstaDokumenta) getIntent().getSerializableExtra("IZVJESTAJ");
		DateTime datumStanja = null;

		// On recreation the report, output method and date/time texts come from the bundle, so a
		// date the user changed survives rotation.
		if (savedInstanceState != null) {
			izvjestajPrint = (IzvjestajKase) savedInstanceState.getSerializable("izvj");
			niPrint = (NacinIspisa) savedInstanceState.getSerializable("ni");
			btnDatum.setText(savedInstanceState.getString("datum"));
			btnVrijeme.setText(savedInstanceState.getString("vrijeme"));
		}
		else {
			// A fresh report starts with the current date and time on the buttons.
			izvjestajPrint = new IzvjestajKase(FiskalParams.writeDB, FiskalParams.getPoslovniProstor().getOznaka(), FiskalParams.getOznakaNU(),
					tipIzvjestaja);
			datumStanja = new DateTime();
			btnDatum.setText(FiskalParams.formatRacunDate(datumStanja));
			btnVrijeme.setText(FiskalParams.formatRacunTime(datumStanja));
		}
		initComponents();

		postaviBrojeveRacuna();

		btnDatum.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				DateTime date = null;
				try {
					// Text that does not parse falls back to the current moment as the picker's
					// start value.
					date = FiskalParams.parseDate(btnDatum.getText().toString());

				}
				catch (ParseException e) {
					date = new DateTime();

				}

				DatePickerFragment.newInstance(date).show(getSupportFragmentManager(), "dialog-date");
			}
		});

		btnVrijeme.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DateTime date = null;
				try {
					date = FiskalParams.parseRacunTime(btnVrijeme.getText().toString());

				}
				catch (ParseException e) {
					date = new DateTime();

				}

				TimePickerFragment.newInstance(date).show(getSupportFragmentManager(), "dialog-time");
			}
		});

		btnOdustani.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		btnUpisi.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				pripremiIzvjestaj();
			}
		});

		// FLAG_MUTABLE lets the system add the device and the granted flag to the broadcast, and
		// setPackage keeps the broadcast within this app.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The registerReceiver overload that takes flags exists from API 26; older versions use
		// the two-argument form.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		}
		else {
			registerReceiver(mUsbReceiver, filter);
		}
	}

	private void postaviBrojeveRacuna() {

		edRacuniOd.setText(Integer.toString(izvjestajPrint.getBroj1()));
		edRacuniDo.setText(Integer.toString(izvjestajPrint.getBroj2()));

		// Focus goes to the end field, the only range value pripremiIzvjestaj reads back.
		edRacuniDo.requestFocus();
	}

	/**
	 * Prints the report once access to the USB printer has been granted.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Printing resumes with the check turned off, because running the readiness check
			// again would start a new permission request.
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
							ispisiIzvjestaj(niPrint, false);
						}
					}
				}
			}
		}
	};

	@Override
	public void onDestroy() {
		super.onDestroy();

		try {
			// When onCreate returned early for activation, the receiver was never registered;
			// unregisterReceiver then throws IllegalArgumentException, which is ignored here.
			unregisterReceiver(mUsbReceiver);
		}
		catch (IllegalArgumentException e) {

		}

	}

	private void attachTask() {
		// The object is whichever task onRetainCustomNonConfigurationInstance returned in the
		// previous instance.
		Object prevTask = getLastCustomNonConfigurationInstance();

		if (prevTask != null) {
			if (prevTask instanceof MailTask) {
				mailTask = (MailTask) prevTask;
				mailTask.attach(this);

			}
			else if (prevTask instanceof PrinterTask) {
				printerTask = (PrinterTask) prevTask;
				printerTask.attach(this);
			}
		}
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The mail task is checked first, so if both fields are set only the mail task is
		// retained; detach runs before the instance is lost.
		if (mailTask != null) {
			mailTask.detach();

			return (mailTask);
		}
		else if (printerTask != null) {
			printerTask.detach();
			return (printerTask);
		}

		return null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("ni", niPrint);
		outState.putSerializable("izvj", izvjestajPrint);

		outState.putString("datum", btnDatum.getText().toString());
		outState.putString("vrijeme", btnVrijeme.getText().toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The report is already written when the preview closes, so the activity ends.
		if (requestCode == REQ_PRINT_PREVIEW) {
			finish();
		}

		// Once Bluetooth is on, printing retries with the stored method and skips the readiness
		// check.
		if (requestCode == REQUEST_ENABLE_BT && resultCode == RESULT_OK) {
			ispisiIzvjestaj(niPrint, false);
		}
	}

	private void getComponents() {
		tvDatumLbl = (TextView) findViewById(R.id.tvDatumLbl);
		btnOdustani = (Button) findViewById(R.id.btnOdustani);
		btnUpisi = (Button) findViewById(R.id.btnUpisi);
		btnDatum = (Button) findViewById(R.id.btnDatum);
		btnVrijeme = (Button) findViewById(R.id.btnVrijeme);

		edRacuniOd = (EditText) findViewById(R.id.edRacuniOd);
		edRacuniDo = (EditText) findViewById(R.id.edRacuniDo);

	}

	private void initComponents() {
		// The title and the date label both depend on whether the report is a closing (zaključak)
		// or a state report.
		String title = (izvjestajPrint.isZakljucak() ? "Zaključak" : "Stanje").concat(" kase");
		setTitle(title);

		String txt = (izvjestajPrint.isZakljucak() ? "Datum zaključka kase:" : "Datum stanja kase:");
		tvDatumLbl.setText(txt);

	}

	private void pripremiIzvjestaj() {

		try {
			// Empty or non-numeric text throws NumberFormatException, which the catch below shows
			// as an error dialog.
			Integer b2 = Integer.valueOf(edRacuniDo.getText().toString());

			// An end below the start means an empty report. broj2 is set to broj1 - 1 only when
			// the user confirms, e.g. start 15 gives end 14.
			if (b2 < izvjestajPrint.getBroj1()) {
				YesNoDialogFragment.newInstance("Upozorenje",
						"Broj računa s kojim izvještaj završava MANJI je od broja " + "računa s kojim izvještaj počinje. Napraviti PRAZAN " + "izvještaj?")
						.show(getSupportFragmentManager(), "upozorenje-prazan");
				return;
			}

			// Example: if broj2 is 100 and 120 is entered, a warning is shown and nothing is
			// stored.
			if (b2 > izvjestajPrint.getBroj2()) {
				MsgDialogFragment.newInstance("Upozorenje",
						String.format("Maksimalni broj računa mora biti jednak ili manji zadnjem izdanom računu - %d", izvjestajPrint.getBroj2()))
						.show(getSupportFragmentManager(), "upozorenje-max-racun");
				return;
			}

			// Example: with start 15 and last receipt 100, entering 40 stores a report covering 15
			// to 40.
			izvjestajPrint.setBroj2(b2);

			zapisiIzvjestaj();

		}
		catch (Exception e) {
			MsgDialogFragment.newInstance("Greška prilikom kreiranja izvještaja. " + "Opis: " + e.getMessage()).show(getSupportFragmentManager(),
					"greska-upis");
		}
	}

	/* upisuje izvještaj i nudi njegov ispis */
	private void zapisiIzvjestaj() {
		try {
			DateTime dt = null;
			try {
				// The date and time texts are joined with a space; if parsing fails, dt stays null
				// and the write still goes ahead.
				dt = FiskalParams.parseRacunDateTime(btnDatum.getText().toString() + " " + btnVrijeme.getText().toString());

			}
			catch (ParseException e) {
				e.printStackTrace();

			}

			izvjestajPrint.setProdao(FiskalParams.getProdavac());

			izvjestajPrint.setDatum(dt);
			// The seller and date are set and izracunajMPIznos runs before upisi, so the stored
			// record includes all three.
			izvjestajPrint.izracunajMPIznos();

			izvjestajPrint.upisi(FiskalParams.writeDB);

			String txt = "Stanje kase je upisano!";
			if (izvjestajPrint.isZakljucak())
				txt = "Zaključak kase je upisan!";

			MsgBox.show(this, txt);

			// After the confirmation message, the flow moves on to choosing the output.
			ispisiIzvjestaj();

		}
		catch (Exception e) {
			MsgDialogFragment.newInstance("Greška prilikom upisa. " + "Opis: " + e.getMessage()).show(getSupportFragmentManager(), "greska-upis");
		}

	}

	private void ispisiIzvjestaj(NacinIspisa ni, boolean provjeriPrinter) {

		// The readiness check runs only for PRINTER and only when asked for; if it returns false
		// nothing is printed here, and replies to the permission intent and request code it
		// received come back through mUsbReceiver and onActivityResult.
		if (ni == NacinIspisa.PRINTER && provjeriPrinter)
			if (!SyleroUtil.ProvjeriSpremnostPrintera(FiskalParams.getPrinterOstalo(), NoviIzvjestajKase.this, mPermissionIntent, REQUEST_ENABLE_BT))
				return;

		switch (ni) {

		case E_MAIL:
			// E_MAIL only opens the address dialog; sending starts in onEmailEntered.
			EmailDialog emd = EmailDialog.newInstance();
			emd.setDefaultEmail(FiskalParams.getEmailKopijaRacuna());
			emd.show(getSupportFragmentManager(), "dialog-izvj");
			break;


		case PRINTER:
			try {
				Printer p = IspisUtil.getIzvjestajPrinter(izvjestajPrint);

				// The task is stored in a field so it can be retained across configuration
				// changes; on success the activity finishes.
				printerTask = new PrinterTask(this);
				printerTask.execute(p);

			}
			catch (Exception e) {
				MsgDialogFragment.newInstance("Greška prilikom inicijalizacije printera. " + KontoUtil.formatException(e)).show(getSupportFragmentManager(),
						"dialog-printer-error");

			}
			break;

		case ZASLON_UREDJAJA:

			// The preview text travels as the "PREVIEW" extra.
			IzvjestajPrinter p = IspisUtil.getIzvjestajLogicalPrinter(NacinIspisa.ZASLON_UREDJAJA, izvjestajPrint);
			Intent i = new Intent(this, PrintPreview.class);
			i.putExtra("PREVIEW", p.getTxt());
			startActivityForResult(i, REQ_PRINT_PREVIEW);
			break;

		// Any other output method does nothing.
		default:
			break;
		}

	}

	private void ispisiIzvjestaj() {

		// Items are loaded once, before the chooser, so every output path works from them.
		izvjestajPrint.ucitajStavke();

		NacinIspisaDialog.newInstance(true).show(getSupportFragmentManager(), "dialog-izvj");

	}

	@Override
	public void onPrinterSelected(DialogFragment dialog, NacinIspisa ni) {

		if (ni == NacinIspisa.PRINTER) {

			// Printing needs the report printer parameters; without them a message is shown and
			// niPrint stays unchanged.
			if (FiskalParams.getPrinterOstaloParams() == null) {
				MsgDialogFragment.newInstance("Nemate zadan printer za izvještaje! Potrebno je ići na Administracija->Parametri i tamo zadati printer.")
						.show(getSupportFragmentManager(), "dialog-printer");
				return;

			}
		}

		// Stored before dispatch so that later USB or Bluetooth callbacks resume with this choice.
		niPrint = ni;
		ispisiIzvjestaj(ni, true);

	}

	@Override
	public void onEmailEntered(DialogFragment dialog, String email) {
		Mail m = IspisUtil.getIzvjestajMail(izvjestajPrint, email);

		mailTask = new MailTask(this);
		mailTask.execute(m);

	}

	@Override
	public void onMailFinished() {
		// A successful send closes the activity.
		mailTask = null;
		finish();

	}

	@Override
	public void onMailError(Exception e) {
		mailTask = null;
		MsgDialogFragment
				.newInstance(String.format("Greška prilikom slanja maila. [%s]: %s", e.getClass().getName(), e.getMessage())).show(getSupportFragmentManager(),
						"dialog-mailerror");
	}

	@Override
	public void onMsgDialogFinished(DialogFragment dialog) {
		// Only the mail and printer error dialogs close the activity when dismissed; validation
		// warnings leave it open for correction.
		if (dialog.getTag().equalsIgnoreCase("dialog-mailerror")) {
			finish();
			return;
		}

		if (dialog.getTag().equalsIgnoreCase("dialog-printer-error")) {
			finish();
			return;
		}

	}

	@Override
	public void onYesClicked(DialogFragment dialog) {
		// Confirmed empty report: it is written with the end number set just below the start.
		if (dialog.getTag().equalsIgnoreCase("upozorenje-prazan")) {
			izvjestajPrint.setBroj2(izvjestajPrint.getBroj1() - 1);
			// Writes directly, without the range checks in pripremiIzvjestaj.
			zapisiIzvjestaj();
			return;
		}

	}

	@Override
	public void onNoClicked(DialogFragment dialog) {

	}

	@Override
	public void onPrinterTaskSuccess() {
		printerTask = null;
		finish();
	}

	@Override
	public void onPrinterTaskError(PrinterTask pt, Exception e) {
		// Dismissing the resulting dialog finishes the activity through onMsgDialogFinished.
		printerTask = null;
		MsgDialogFragment.newInstance("Greška priliko ispisa izvještaja. " + KontoUtil.formatException(e)).show(getSupportFragmentManager(),
				"dialog-printer-error");
	}

	@Override
	public void onDateSelected(DialogFragment dialog, DateTime dt) {
		btnDatum.setText(FiskalParams.formatRacunDate(dt));

		// A new date rebuilds the report from readDB for that date's year, so the proposed receipt
		// range follows the chosen year and overwrites any range typed before.
		izvjestajPrint = new IzvjestajKase(FiskalParams.readDB, dt.getYear(), FiskalParams.getPoslovniProstor().getOznaka(), FiskalParams.getOznakaNU(),
				tipIzvjestaja);

		postaviBrojeveRacuna();
	}

	@Override
	public void onTimeSelected(DialogFragment dialog, DateTime dt) {
		// The time only changes the button text; zapisiIzvjestaj reads it back when writing.
		btnVrijeme.setText(FiskalParams.formatRacunTime(dt));
	}

	@Override
	public void onAktivacijaFinished() {
		finish();
	}
}
