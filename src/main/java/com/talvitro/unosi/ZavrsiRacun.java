/*
 * Finishes a bill header (DZaglav) handed in through intent extras: preference rows let the user
 * choose payment method, output mode, customer and paragon data, and going back returns the edited
 * header and output mode to the caller. The print row validates the partner, confirms with
 * DialogSlanje, and then pokreniTaskRacuna checks the printer, fills in date and year, and starts
 * the TaskRacun subclass that matches the output mode. Each task reports to onTaskRacunFinished,
 * which either completes or opens an error dialog whose buttons rerun the task from a given stage
 * through ponovnoPokreniTask. The running task is detached and retained across configuration
 * changes and reattached in onCreate, while zaglav and ni go into the saved instance state. USB
 * permission replies arrive through a receiver that is registered in onCreate and unregistered in
 * onDestroy.
 */
package com.talvitro.unosi;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;

import com.db.DZaglav;
import com.db.NacinPlacanja;
import com.db.Partner;
import com.dialogs.BrojAlertDialog;
import com.dialogs.EmailDialog;
import com.dialogs.MsgDialogFragment;
import com.norsator.oib.Oib;
import com.norsator.oib.OibException;
import com.norsator.printeri.SyleroUtil;
import com.norsator.racuntask.EmailRacunTask;
import com.norsator.racuntask.PrinterRacunTask;
import com.norsator.racuntask.SMSRacunTask;
import com.norsator.racuntask.TaskRacun;
import com.norsator.racuntask.ZaslonRacunTask;
import com.norsator.racuntask.dialogs.IspisErrorDialog;
import com.norsator.racuntask.dialogs.KopijaErrorDialog;
import com.norsator.racuntask.dialogs.PrijavaErrorDialog;
import com.norsator.racuntask.dialogs.UpisErrorDialog;
import com.norsator.task.AsyncResult;
import com.talvitro.R;
import com.talvitro.pregledi.OznaciKupca;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.sylero.params.SirinaIspisa;
import com.sylero.racun.RacunPrinter;
import com.sylero.util.IspisUtil;
import com.sylero.util.PrintPreview;
import com.util.KontoUtil;

import java.text.ParseException;

import org.joda.time.DateTime;

/**
 * Implements the callbacks of the email dialog, of the bill tasks and of the four stage error
 * dialogs, so all of them route back into this activity's shared zaglav, ni and currTask.
 */
public class ZavrsiRacun extends PrefActivity implements EmailDialog.OnEmailListener, TaskRacun.OnTaskRacunListener,
		KopijaErrorDialog.OnKopijaListener, IspisErrorDialog.OnIspisErrorListener,
		PrijavaErrorDialog.OnPrijavaErrorListener, UpisErrorDialog.OnUpisErrorListener {
	/**
	 * Shown only when the header already has a partner. "Promijeni" reopens the customer picker
	 * preloaded with that partner, and "Obriši" removes the partner.
	 */
	public static class DialogPartner extends DialogFragment {
		public static DialogPartner newInstance() {
			final DialogPartner dp = new DialogPartner();
			return dp;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Upozorenje");
			builder.setMessage("Već imate zadanog partnera za ovaj račun. Možete obrisati zadanog partnera pa na računu "
					+ "neće biti partnera ili možete promijeniti partnera. Odaberite:");
			builder.setPositiveButton("Promijeni", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					((ZavrsiRacun) getActivity()).pokreniTaskPartnera(((ZavrsiRacun) getActivity()).zaglav.getPartner());
				}
			});
			builder.setNegativeButton("Obriši", new DialogInterface.OnClickListener() {

				// ObrazacR is cleared together with the partner, as onActivityResult also does
				// when no partner comes back, so the row never keeps an R suffix without a
				// partner.
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					((ZavrsiRacun) getActivity()).zaglav.setPartner(null);
					((ZavrsiRacun) getActivity()).zaglav.setObrazacR(null);
					((ZavrsiRacun) getActivity()).pfKupac.setOpis("");
				}
			});
			return builder.create();
		}
	}

	/**
	 * Edits the paragon number and its date and time, and keeps the button texts in the fragment
	 * arguments so a recreated dialog shows the same values.
	 */
	public static class DialogParagon extends DialogFragment {
		private Button btnDatumRacuna = null;
		private Button btnVrijemeRacuna = null;

		public static DialogParagon newInstance() {
			final DialogParagon dp = new DialogParagon();
			// An empty argument bundle is required because onDetach and onCreateDialog read and
			// write getArguments(), which would otherwise be null.
			dp.setArguments(new Bundle());
			return dp;
		}

		/**
		 * The framework needs a public no-argument constructor to recreate the fragment after a
		 * configuration change.
		 */
		public DialogParagon() {
		}

		@Override
		public void onDetach() {
			// Copies the button texts into the arguments and sets imadatum, so the next
			// onCreateDialog restores these values instead of reseeding from the header. It relies
			// on onCreateDialog having assigned both buttons.
			getArguments().putString("datum", btnDatumRacuna.getText().toString());
			getArguments().putString("vrijeme", btnVrijemeRacuna.getText().toString());
			getArguments().putBoolean("imadatum", true);
			super.onDetach();
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			LayoutInflater inflater = getActivity().getLayoutInflater();
			View v = inflater.inflate(R.layout.dialog_paragon, null);
			btnDatumRacuna = (Button) v.findViewById(R.id.btnDatumRacuna);
			btnVrijemeRacuna = (Button) v.findViewById(R.id.btnVrijemeRacuna);
			final EditText edBrojParagona = (EditText) v.findViewById(R.id.edBrojParagona);
			if (((ZavrsiRacun) getActivity()).zaglav.getBrojParagona() != null)
				edBrojParagona.setText(((ZavrsiRacun) getActivity()).zaglav.getBrojParagona());
			((Button) v.findViewById(R.id.btnDatumRacuna)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final DatePickerDialog.OnDateSetListener odsl = new DatePickerDialog.OnDateSetListener() {

						@Override
						public void onDateSet(final DatePicker view, int year, final int monthOfYear,
								final int dayOfMonth) {
							// The picker's month is zero-based and Joda's is one-based: choosing
							// March gives monthOfYear 2, stored as month 3.
							final DateTime tempDate = new DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0);
							btnDatumRacuna.setText(FiskalParams.formatRacunDate(tempDate));
						}
					};
					DateTime tempDate;
					try {
						// The picker starts from the date currently on the button; text that fails
						// to parse falls back to the current moment.
						tempDate = FiskalParams.parseRacunDate(btnDatumRacuna.getText().toString());
					} catch (ParseException e) {
						tempDate = new DateTime();
					}

					// Joda's one-based month is turned back into the picker's zero-based month.
					new DatePickerDialog(getActivity(), odsl, tempDate.getYear(), tempDate.getMonthOfYear() - 1,
							tempDate.getDayOfMonth()).show();
				}
			});
			((Button) v.findViewById(R.id.btnVrijemeRacuna)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(final View v) {
					final TimePickerDialog.OnTimeSetListener otsl = new TimePickerDialog.OnTimeSetListener() {

						@Override
						public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
							// Only hour and minute come from the picker, and the date part is a
							// fixed placeholder.
							DateTime tempDate = new DateTime(0, 1, 1, hourOfDay, minute);
							btnVrijemeRacuna.setText(FiskalParams.formatRacunTime(tempDate));
						}
					};
					DateTime tempDate;
					try {
						tempDate = FiskalParams.parseRacunTime(btnVrijemeRacuna.getText().toString());
					} catch (ParseException e) {
						tempDate = new DateTime();
					}

					// The last argument selects the 24-hour view.
					new TimePickerDialog(getActivity(), otsl, tempDate.getHourOfDay(), tempDate.getMinuteOfHour(), true)
							.show();
				}
			});
			builder.setPositiveButton("Upiši", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					final String broj = edBrojParagona.getText().toString().trim();
					// A blank number clears both the paragon number and the date, so
					// pokreniTaskRacuna later stamps the current time again.
					if (broj.length() == 0) {
						((ZavrsiRacun) getActivity()).zaglav.setBrojParagona(null);
						((ZavrsiRacun) getActivity()).zaglav.setDatum(null);

					} else {
						((ZavrsiRacun) getActivity()).zaglav.setBrojParagona(broj);
						((ZavrsiRacun) getActivity()).pfParagon.setOpis(broj);

						// Date and time texts are joined with a space and parsed as one value; if
						// parsing fails, the header keeps its earlier date.
						try {
							final DateTime datum = FiskalParams.parseRacunDateTime(btnDatumRacuna.getText().toString()
									+ " " + btnVrijemeRacuna.getText().toString());
							((ZavrsiRacun) getActivity()).zaglav.setDatum(datum);
						} catch (ParseException e) {
							// datum ostaje nepromijenjen
						}
					}
				}
			});
			// On first creation the buttons are seeded from the header's date, or from now when it
			// has none. After recreation they are restored from the arguments saved in onDetach.
			if (!getArguments().getBoolean("imadatum", false)) {
				DateTime tempDate = ((ZavrsiRacun) getActivity()).zaglav.getDatum();
				if (tempDate == null)
					tempDate = new DateTime();
				getArguments().putBoolean("dat", true);
				btnVrijemeRacuna.setText(FiskalParams.formatRacunTime(tempDate));
				btnDatumRacuna.setText(FiskalParams.formatRacunDate(tempDate));
			} else {
				btnDatumRacuna.setText(getArguments().getString("datum"));
				btnVrijemeRacuna.setText(getArguments().getString("vrijeme"));
			}
			builder.setNegativeButton("Odustani", null);
			builder.setTitle("Paragon");
			builder.setView(v);
			return builder.create();
		}
	}

	// BroadcastReceiver for the result of the USB permission request
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		// Reacts only to this app's USB permission action. When permission is granted for a
		// device, the bill task restarts with provjeriSpremnostPrintera false, skipping the
		// readiness check that already ran.
		public void onReceive(final Context context, final Intent intent) {

			final String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				synchronized (this) {
					final UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						// if permission granted for device, pokreni ispis
						if (usbDevice != null)
							pokreniTaskRacuna(false);

					}
				}
			}
		}
	};

	/**
	 * Confirmation before sending. "Da" starts the bill flow with the printer readiness check
	 * enabled. Building the message expects the header to have a payment method, which onCreate
	 * sets whenever a default exists.
	 */
	public static class DialogSlanje extends DialogFragment {
		public static DialogSlanje newInstance() {
			final DialogSlanje ds = new DialogSlanje();
			return ds;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setPositiveButton("Da", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					((ZavrsiRacun) getActivity()).pokreniTaskRacuna(true);
				}
			});
			builder.setNegativeButton("Ne", null);
			builder.setTitle("Upozorenje");
			builder.setMessage("Ispisat će se račun sa sljedećim parametrima:\nNačin plaćanja: "
					+ ((ZavrsiRacun) getActivity()).zaglav.getNacinPlacanja().toString() + "\nIspis: "
					+ ((ZavrsiRacun) getActivity()).ni.toString() + "\nJeste li sigurni?");
			return builder.create();
		}

	}
	
	/**
	 * Information-only warning used when a partner that is not a natural person has an OIB and the
	 * payment method is TRANSAKCIJSKI_RACUN.
	 */
	public static class DialogOIBiT extends DialogFragment {
		public static DialogOIBiT newInstance() {
			final DialogOIBiT ds = new DialogOIBiT();
			return ds;
		}

		@Override
		public Dialog onCreateDialog(final Bundle savedInstanceState) {
			final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setNegativeButton("Ok", null);
			builder.setTitle("Upozorenje");
			builder.setMessage("OIB primatelja računa (koji nije krajnji potrošač) nije dozvoljen u kombinaciji s načinom plaćanja T (transakcijski račun)\n");
			return builder.create();
		}

	}

	/**
	 * The action is carried by mPermissionIntent and matched by mUsbReceiver's filter.
	 */
	private static final String ACTION_USB_PERMISSION = "com.norsator.usbprinter.USB_PERMISSION";
	/**
	 * PAR_RACUN and RET_RACUN share one key, as do PAR_NI and RET_NI, so the caller reads the
	 * result under the same names it used for input.
	 */
	public final static String PAR_RACUN = "RACUN";
	public final static String RACUN_UPISAN = "RACUN_UPISAN";
	public final static String RET_RACUN = "RACUN";
	public final static String PAR_NI = "NI";
	public final static String RET_NI = "NI";

	protected final static int REQ_ENABLE_BT = 0;
	protected final static int REQ_ODREDI_KUPCA = 1;
	protected final static int REQ_PRINT_ZASLON = 2;

	/**
	 * Request code passed to the printer readiness check; onActivityResult restarts the bill task
	 * when it returns RESULT_OK.
	 */
	private static final int REQUEST_ENABLE_BT = 3;
	/**
	 * Set from the static counter index, which each onCreate increments; toString reports it.
	 */
	private int mojID = -1;
	/**
	 * The last started task. ponovnoPokreniTask rebuilds it, and it is handed across configuration
	 * changes.
	 */
	private TaskRacun<?> currTask = null;
	private PendingIntent mPermissionIntent = null;
	private DZaglav zaglav = null;
	private NacinIspisa ni = null;
	private static int index = 0;
	private ListPref pfNacinPlacanja = null;
	private Pref pfKupac = null;
	private Pref pfParagon = null;
	private Pref pfIspis = null;
	private ListPref pfNacinIspisa = null;
	private Pref pfNatrag = null;
	/**
	 * OIBkupac, mozeIspis and oibiT are recomputed on every click of the print row.
	 */
	private String OIBkupac = null;
	private Boolean mozeIspis = true;
	/**
	 * Points at the most recently created instance; zavrsiTask finishes through it rather than
	 * through this.
	 */
	private static ZavrsiRacun currAct = null;
	private Boolean oibiT = false;

	/**
	 * Message of the OibException, shown in the refusal dialog.
	 */
	private String oibNeispravanGreska = null;

	public String toString() {
		return "Activity: " + mojID;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		currAct = ZavrsiRacun.this;
		mojID = ++index;
		getComponents();
		// Gets the task returned by onRetainCustomNonConfigurationInstance and attach rebinds its
		// callbacks to this instance.
		currTask = (TaskRacun<?>) getLastCustomNonConfigurationInstance();
		if (currTask != null)
			currTask.attach(this);
		// A fresh start requires the intent to carry the header under PAR_RACUN; izracunajMPIznos
		// runs only here, not on restore.
		if (savedInstanceState == null) {
			final Bundle bundle = getIntent().getExtras();
			zaglav = (DZaglav) bundle.getSerializable(PAR_RACUN);
			zaglav.izracunajMPIznos();
			ni = (NacinIspisa) bundle.getSerializable(PAR_NI);
		} else {
			zaglav = (DZaglav) savedInstanceState.getSerializable("zaglav");
			ni = (NacinIspisa) savedInstanceState.getSerializable("ni");

		}
		// Falls back to the default output mode when neither the intent nor the saved state
		// supplied one.
		if (ni == null)
			ni = FiskalParams.getDefaultIspisRacuna();
		// STAVLJAMO PREFERENCE...
		pfNatrag = new Pref();
		pfNatrag.setMain("Natrag");
		pfNatrag.setClickListener(new OnPrefClickListener() {
			@Override
			public void onClick(final Pref p) {
				finishTask();

			}
		});
		pfIspis = new Pref();
		pfIspis.setMain("Ispis računa");
		pfIspis.setOpis("Slanje računa na fiskalizaciju i ispis");
		pfIspis.setClickListener(new OnPrefClickListener() {
			@Override
			public void onClick(final Pref p) {
				// The flags are reset so that an earlier refusal does not stick.
				mozeIspis = true;
				oibiT = false;

				if (zaglav.getPartner() != null) {
					// Only partners that are not natural persons and have a non-empty OIB are
					// checked.
					if (!zaglav.getPartner().jeFizickaOsoba()) {
						OIBkupac = zaglav.getPartner().getOIB();
						if (OIBkupac != null && !OIBkupac.isEmpty()) {
							try {
								// Only a thrown OibException blocks printing; a false return
								// leaves mozeIspis at the true it was reset to.
								if (Oib.provjeriOib(OIBkupac, true)) {
									mozeIspis = true;
								}
							} catch (OibException e) {
								mozeIspis = false;
								oibNeispravanGreska = e.getMessage();
							}
							// A transaction-account payment also blocks printing and sets oibiT,
							// so the DialogOIBiT warning is chosen even when the OIB check also
							// failed.
							if (zaglav.getNacinPlacanja() != null && zaglav.getNacinPlacanja() == NacinPlacanja.TRANSAKCIJSKI_RACUN) {
								mozeIspis = false;
								oibiT = true;
							}
						} 
						
					}
				}
				if (mozeIspis) {
					final DialogSlanje dialog = DialogSlanje.newInstance();
					dialog.show(getSupportFragmentManager(), "ispis-dialog");
				} else {
					if (oibiT) {
						final DialogOIBiT dialog = DialogOIBiT.newInstance();
						dialog.show(getSupportFragmentManager(), "ispis-dialog");
					} else {
						MsgDialogFragment.newInstance(
								"Račun se ne može fiskalizirati zbog problema sa kupcem (partnerom): "
										+ oibNeispravanGreska).show(getSupportFragmentManager(), "dialog-upis");
					}
				}

			}
		});
		pfNacinIspisa = new ListPref();
		pfNacinIspisa.setMain("Način ispisa");
		pfNacinIspisa.setValues(NacinIspisa.getEntryValues());
		pfNacinIspisa.setDescriptions(NacinIspisa.getEntries());
		if (ni != null) {
			pfNacinIspisa.setValue(ni.getOznaka());
			pfNacinIspisa.setOpis(ni.toString());
		}
		// The new mode is kept in ni, which pokreniTaskRacuna switches on and finishTask returns.
		pfNacinIspisa.setChangeListener(new OnPrefChangeListener() {
			@Override
			public void onChange(final Pref p, final Object newValue) {
				final String oznaka = (String) newValue;
				ni = NacinIspisa.getNI(oznaka);
				p.setOpis(ni.toString());
			}
		});
		pfKupac = new Pref();
		pfKupac.setMain("Kupac");
		if (zaglav.getPartner() != null)
			pfKupac.setOpis(getPartnerString(zaglav.getPartner(), zaglav.getObrazacR() == null ? false : true));
		pfKupac.setClickListener(new OnPrefClickListener() {
			@Override
			public void onClick(final Pref p) {
				// With a partner already set, the user first chooses between changing and removing
				// it; otherwise the picker opens empty.
				if (zaglav.getPartner() != null) {
					final DialogPartner dialogPartner = DialogPartner.newInstance();
					dialogPartner.show(getSupportFragmentManager(), "partner-dialog");
				} else
					pokreniTaskPartnera(null);
			}
		});
		pfParagon = new Pref();
		pfParagon.setMain("Unos broja paragona");
		if (zaglav.getBrojParagona() != null)
			pfParagon.setOpis(zaglav.getBrojParagona());
		pfParagon.setClickListener(new OnPrefClickListener() {
			@Override
			public void onClick(final Pref p) {
				final DialogParagon dialogParagon = DialogParagon.newInstance();
				dialogParagon.show(getSupportFragmentManager(), "paragon-dialog");
			}
		});
		pfNacinPlacanja = new ListPref();
		pfNacinPlacanja.setMain("Način plaćanja");
		pfNacinPlacanja.setDescriptions(NacinPlacanja.getEntries());
		pfNacinPlacanja.setValues(NacinPlacanja.getEntryValues());
		// The default payment method is written back into the header, so the confirmation message
		// and the tasks see it.
		NacinPlacanja np = zaglav.getNacinPlacanja();
		if (np == null)
			np = FiskalParams.getDefaultNacinPlac();
		if (np != null) {
			zaglav.setNacinPlacanja(np);
			pfNacinPlacanja.setOpis(np.toString());
			pfNacinPlacanja.setValue(np.getOznaka());
		}
		pfNacinPlacanja.setChangeListener(new OnPrefChangeListener() {
			@Override
			public void onChange(final Pref p, final Object newValue) {
				final String selection = (String) newValue;
				final NacinPlacanja newNacinPlacanja = NacinPlacanja.getPoOznaci(selection);
				zaglav.setNacinPlacanja(newNacinPlacanja);
				p.setOpis(newNacinPlacanja.toString());
			}
		});
		addPref(pfIspis);
		addPref(pfNacinPlacanja);
		addPref(pfNacinIspisa);
		addPref(pfKupac);
		addPref(pfParagon);
		addPref(pfNatrag);
		// The intent is limited to this package and is mutable so the system can add the device
		// and permission-granted extras to it.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		final IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		// The overload with flags exists from Android O; the receiver is registered as not
		// exported.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mUsbReceiver, filter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Paired with the registration in onCreate.
		unregisterReceiver(mUsbReceiver);
	}

	private void getComponents() {
	}

	@Override
	public void onBackPressed() {
		finishTask();
	}

	/**
	 * Returns the edited header and output mode with RESULT_OK even when the user only goes back,
	 * so the caller keeps the changes. zavrsi, by contrast, sends only RACUN_UPISAN.
	 */
	private void finishTask() {
		final Intent returnIntent = new Intent();
		final Bundle bundle = new Bundle();
		bundle.putSerializable(RET_RACUN, zaglav);
		bundle.putSerializable(RET_NI, ni);
		returnIntent.putExtras(bundle);
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	/**
	 * With a partner given, the picker starts from it and its ObrazacR; the answer comes back
	 * under REQ_ODREDI_KUPCA.
	 */
	private void pokreniTaskPartnera(final Partner p) {
		final Intent intPartner = new Intent(ZavrsiRacun.this, OznaciKupca.class);
		if (p != null) {
			intPartner.putExtra("P_PAR", p);
			intPartner.putExtra("P_OBR", zaglav.getObrazacR());
		}
		startActivityForResult(intPartner, REQ_ODREDI_KUPCA);
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// The task is detached so it does not call back into the instance being destroyed;
		// onCreate of the new instance receives it.
		if (currTask != null)
			currTask.detach();
		return currTask;
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putSerializable("zaglav", zaglav);
		outState.putSerializable("ni", ni);
	}

	/**
	 * provjeriSpremnostPrintera is true when coming from the confirmation dialog and false when
	 * returning from the USB or Bluetooth callbacks.
	 */
	private void pokreniTaskRacuna(final boolean provjeriSpremnostPrintera) {
		if (ni == NacinIspisa.PRINTER) {
			
			if (FiskalParams.getPrinterRac() == null) {
				MsgDialogFragment
						.newInstance(
								"Nemate zadan printer za ispis računa. Možete odabrati i drugi način ispisa. Za postavljanje printera trebate ići na Administracija->Parametri.")
						.show(getSupportFragmentManager(), "no-racprn-dialog");
				return;
			} else if (provjeriSpremnostPrintera) {
				// When the printer is not ready the flow stops here; it resumes through
				// mUsbReceiver or through onActivityResult with REQUEST_ENABLE_BT.
				if (!SyleroUtil.ProvjeriSpremnostPrintera(FiskalParams.getPrinterRac(), this, mPermissionIntent,
						REQUEST_ENABLE_BT))
					return;
			}

		}
		// Without a date the header gets the current moment. The year is always taken from the
		// header's date, so a paragon dated in an earlier year keeps that year.
		if (zaglav.getDatum() == null) {
			final DateTime tempDate = new DateTime();
			zaglav.setDatum(tempDate);
			zaglav.setGodina(tempDate.getYear());
		} else
			zaglav.setGodina(zaglav.getDatum().getYear());
		// Output modes other than these three start nothing.
		switch (ni) {
			case E_MAIL:
				pokreniTaskEmail();
				break;
			case PRINTER:
				pokreniTaskPrinter();
				break;
			case ZASLON_UREDJAJA:
				pokreniZaslonPrinter();
				break;
			default:
				break;
		}

	}

	/**
	 * currTask is set before execute so retries and retention refer to this task.
	 */
	private void pokreniTaskPrinter() {
		final PrinterRacunTask task = new PrinterRacunTask(this);
		currTask = task;
		task.execute(zaglav);
	}

	/**
	 * Email mode starts its task only in onEmailEntered, once an address is entered.
	 */
	private void pokreniTaskEmail() {
		EmailDialog.newInstance().show(getSupportFragmentManager(), "dialog-email");
	}

	/**
	 * Asks for a number with BrojAlertDialog and then runs an SMSRacunTask on the header with that
	 * number.
	 */
	private void pokreniTaskSMS() {
		new BrojAlertDialog(this, new BrojAlertDialog.OnSuccessListener() {

			@Override
			public void onsuccess(final String broj) {
				final SMSRacunTask task = new SMSRacunTask(ZavrsiRacun.this);
				currTask = task;
				task.setBroj(broj);
				task.execute(zaglav);
			}
		}).show();
	}

	private void pokreniZaslonPrinter() {
		final ZaslonRacunTask task = new ZaslonRacunTask(this);
		currTask = task;
		task.execute(zaglav);
	}

	/**
	 * Signals to the caller that the bill was written; unlike finishTask, it returns no header.
	 */
	private void zavrsi() {
		final Intent intent = new Intent();
		intent.putExtra(RACUN_UPISAN, true);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		switch (requestCode) {
			case REQ_PRINT_ZASLON:
				// Whatever the preview returns, the header is marked as printed and the activity
				// finishes.
				zaglav.updateIspisan(FiskalParams.writeDB, true);
				zavrsi();
				break;
			case REQ_ODREDI_KUPCA:
				// When no partner comes back, ObrazacR and the row text are cleared. The OBR flag
				// decides whether ObrazacR is set from FiskalParams.getVrstaObveznika.
				if (resultCode == RESULT_OK && data != null) {
					final Partner p = (Partner) data.getSerializableExtra("PAR");
					zaglav.setPartner(p);
					if (p != null) {
						final boolean pdv = data.getBooleanExtra("OBR", false);
						zaglav.setObrazacR(pdv ? FiskalParams.getVrstaObveznika() : null);
						pfKupac.setOpis(getPartnerString(p, pdv));
					} else {
						zaglav.setObrazacR(null);
						pfKupac.setOpis("");
					}
				}
				break;
			// With Bluetooth enabled, the flow restarts without repeating the readiness check.
			case REQUEST_ENABLE_BT: {
				if (resultCode == RESULT_OK)
					pokreniTaskRacuna(false);
				break;
			}
		}

	}

	/**
	 * TaskRacun.ponovnoKreiraj builds a new task from the previous one for the given stage, and it
	 * runs on the same header.
	 */
	private void ponovnoPokreniTask(final int whichTask) {
		currTask = TaskRacun.ponovnoKreiraj(currTask, whichTask);
		currTask.execute(zaglav);
	}

	public void zavrsiTask() {
		// In screen mode completion waits for the 40-wide text preview, which returns under
		// REQ_PRINT_ZASLON. Every other mode finishes at once through currAct.
		if (currTask instanceof ZaslonRacunTask) {
			final RacunPrinter rp = IspisUtil.getRacunPrinter(NacinIspisa.ZASLON_UREDJAJA, SirinaIspisa.SIRINA_40, null);
			rp.generirajRacun(zaglav);
			final Intent previewIntent = new Intent(ZavrsiRacun.this, PrintPreview.class);
			previewIntent.putExtra("PREVIEW", rp.getTxt());
			startActivityForResult(previewIntent, REQ_PRINT_ZASLON);
		} else
			currAct.zavrsi();
	}

	/**
	 * For example, partner naziv "X" with pdv true and obveznik oznaka "Y" gives "X (R-Y)".
	 */
	private String getPartnerString(final Partner p, final boolean pdv) {
		final String nazivPartnera = p.getNaziv();
		return pdv ? nazivPartnera + " (R-" + FiskalParams.getVrstaObveznika().getOznaka() + ")" : nazivPartnera;
	}

	@Override
	public void onEmailEntered(final DialogFragment dialog, final String email) {
		final EmailRacunTask task = new EmailRacunTask(this);
		currTask = task;
		task.setEmailAdresa(email);
		task.execute(zaglav);
	}

	@Override
	public void onTaskRacunFinished(final int finishedWhatAction, final AsyncResult<Void> res) {
		// errorMsg stays empty when the result carries no exception.
		Exception ee = null;
		String errorMsg = "";
		if (res.getException() != null)
			ee = res.getException();
		if (ee != null)
			errorMsg = KontoUtil.formatException(ee);
		// ISPISAN_KOPIJA_RACUNA means the whole run completed. Any other value names the stage
		// reached before a failure and opens that stage's dialog, and an unlisted value shows
		// nothing.
		if (finishedWhatAction == TaskRacun.ISPISAN_KOPIJA_RACUNA) {
			zavrsiTask();
		} else if (finishedWhatAction == TaskRacun.ISPISAN) {
			// greška kod ispisa kopije
			KopijaErrorDialog.newInstance(errorMsg).show(getSupportFragmentManager(), "ispis-kopije-error");
		} else if (finishedWhatAction == TaskRacun.PRIJAVLJEN) {
			// greška kod ispisa
			IspisErrorDialog.newInstance(errorMsg).show(getSupportFragmentManager(), "ispis-error");
		} else if (finishedWhatAction == TaskRacun.UPISAN) {
			// greška kod prijave
			PrijavaErrorDialog.newInstance(errorMsg).show(getSupportFragmentManager(), "prijava-error-dialog");
		} else if (finishedWhatAction == TaskRacun.POCETAK) {
			// greška kod upisa
			UpisErrorDialog.newInstance(errorMsg).show(getSupportFragmentManager(), "upis-error-dialog");
		}
	}

	/**
	 * Reruns from ISPISAN, the same stage that led onTaskRacunFinished to show KopijaErrorDialog.
	 */
	@Override
	public void onKopijaPonovnoClick(final DialogFragment dialog) {
		ponovnoPokreniTask(TaskRacun.ISPISAN);
	}

	/**
	 * Completes as a successful run would, without retrying the step that failed.
	 */
	@Override
	public void onKopijaZavrsiClick(final DialogFragment dialog) {
		zavrsiTask();
	}

	/**
	 * Reruns from PRIJAVLJEN, the stage reported to IspisErrorDialog.
	 */
	@Override
	public void onIspisPonovnoClick(final DialogFragment dialog) {
		ponovnoPokreniTask(TaskRacun.PRIJAVLJEN);
	}

	/**
	 * Continues from ISPISAN instead of retrying from PRIJAVLJEN.
	 */
	@Override
	public void onIspisKopijaClick(final DialogFragment dialog) {
		ponovnoPokreniTask(TaskRacun.ISPISAN);
	}

	/**
	 * Reruns from UPISAN, the stage reported to PrijavaErrorDialog.
	 */
	@Override
	public void onPrijavaPonovnoClick(final DialogFragment dialog) {
		ponovnoPokreniTask(TaskRacun.UPISAN);
	}

	/**
	 * Continues from PRIJAVLJEN instead of retrying from UPISAN.
	 */
	@Override
	public void onPrijavaIspisClick(final DialogFragment dialog) {
		ponovnoPokreniTask(TaskRacun.PRIJAVLJEN);
	}

	/**
	 * Reruns the whole flow from POCETAK, the stage reported to UpisErrorDialog.
	 */
	@Override
	public void onUpisiPonovnoClick(final DialogFragment dialog) {
		ponovnoPokreniTask(TaskRacun.POCETAK);
	}

}
