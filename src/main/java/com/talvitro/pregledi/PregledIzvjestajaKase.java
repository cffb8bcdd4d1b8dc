/*
 * Lists cash-register reports of one kind (closings when the VrstaDokumenta extra is
 * ZAKLJUCAK_KASE, otherwise states) for one NU value, and lets the user print, preview, email or
 * delete them. Each creation of the screen logs the viewing as a Promjene entry. Rows load in
 * pages through IzvjestajEndlessAdapter, filtered by the year spinner, and IzvjestajAdapter draws
 * each row. Printing starts in the context menu, which stores izvjestajPrint and shows
 * NacinIspisaDialog. onPrinterSelected stores niPrint and calls the three-argument
 * ispisiIzvjestaj, which may stop to wait for a USB permission broadcast or a Bluetooth enable
 * result; both callbacks resume with the stored fields. A running MailTask or PrinterTask is
 * handed across configuration changes, and the pending print fields go through saved state.
 */
package com.talvitro.pregledi;

import android.app.Activity;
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
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.IzvjestajKase;
import com.db.Promjene;
import com.db.VrstaDokumenta;
import com.db.VrstaPromjene;
import com.dialogs.EmailDialog;
import com.dialogs.MsgDialogFragment;
import com.dialogs.NacinIspisaDialog;
import com.dialogs.YesNoDialogFragment;
import com.norsator.bluetooth.PrinterTask;
import com.norsator.mail.Mail;
import com.norsator.mail.MailTask;
import com.norsator.printeri.SyleroUtil;
import com.norsator.printeri.Printer;
import com.talvitro.R;
import com.talvitro.spinner.ArhivaSpinner;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.sylero.izvjestaji.IzvjestajPrinter;
import com.sylero.util.IspisUtil;
import com.sylero.util.PrintPreview;
import com.util.KontoUtil;

public class PregledIzvjestajaKase extends PregledActivity implements NacinIspisaDialog.OnPrinterOdabirListener, EmailDialog.OnEmailListener, PrinterTask.OnPrinterTaskListener, MailTask.OnMailTaskFinishedListener, YesNoDialogFragment.OnYesNoListener {

	/*************************************************
	 * 
	 * USB SYLERO
	 * 
	 */
	
    private static final String ACTION_USB_PERMISSION = "com.norsator.usbprinter.USB_PERMISSION";
    /**
     * Passed to the printer readiness check and matched in onActivityResult, where RESULT_OK
     * resumes the pending print.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    
    /**
     * Built in onCreate as an explicit ACTION_USB_PERMISSION broadcast to this package, then
     * handed to the printer readiness check.
     */
    private PendingIntent mPermissionIntent = null; 
    
    /**
     * Resumes printing with the stored niPrint and izvjestajPrint only when the broadcast reports
     * permission granted and carries a device; a denial or a missing device does nothing. It
     * passes false so the readiness check is not run a second time.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if(device != null){
                        	ispisiIzvjestaj(niPrint, izvjestajPrint, false);
                        }
                    }
                }
            }
        }
    };	
     
	/**
	 * Intent extra keys: PAR_IZVJ carries the VrstaDokumenta that picks closings or states, PAR_NU
	 * the NU string used in the query and the title.
	 */
	public static final String PAR_IZVJ = "IZVJ";
	public static final String PAR_NU = "NU";
	
	private VrstaDokumenta izvjestaj = null;
	private String nu = null;

	private Spinner cmbGodina = null;
	private ArhivaSpinner arhivaSpinner = null;
	
	private MailTask mailTask;
	private PrinterTask printerTask;
	
	/**
	 * The pending print job, kept between the mode dialog and the asynchronous USB, Bluetooth and
	 * email callbacks. Both are saved under "ni" and "izvj".
	 */
	private NacinIspisa niPrint=null; 
	private IzvjestajKase izvjestajPrint=null;

	@SuppressWarnings("deprecation")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		// Read before super.onCreate receives the adapter, because its cacheInBackground queries
		// with izvjestaj and nu.
		izvjestaj = (VrstaDokumenta)getIntent().getSerializableExtra(PAR_IZVJ);
		nu = getIntent().getStringExtra(PAR_NU);
		
		Params params = new Params(false, true, true);
		
		IzvjestajAdapter izvjestajAdapter = new IzvjestajAdapter(this);
		
		super.onCreate(savedInstanceState, new IzvjestajEndlessAdapter(izvjestajAdapter), params);		
		
		// Picks up a mail or printer task retained from the previous instance and attaches it to
		// this one.
		attachTask();
		
		cmbGodina = (Spinner)findViewById(R.id.cmbGodina);
		// cacheInBackground reads the selected year from arhivaSpinner, so choosing a year reloads
		// the list through refreshCacheData.
		arhivaSpinner = new ArhivaSpinner(this, cmbGodina);
		cmbGodina.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refreshCacheData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// This runs on every onCreate, including recreation after a configuration change, because
		// it does not check savedInstanceState. A null NU is logged as "nije zadan". Any other
		// report kind is not logged.
		if (izvjestaj == VrstaDokumenta.ZAKLJUCAK_KASE) {
			VrstaPromjene vp = VrstaPromjene.PREGLED_ZAKLJUCAKA;
			String prodavac = FiskalParams.getProdavac().getIme();
			String opis = String.format("Pregled zaključka s parametrima: NU = %s", nu != null ? nu : "nije zadan");
			new Promjene(vp, prodavac, opis).upisiBezExc();
		} else if(izvjestaj == VrstaDokumenta.STANJE_KASE){
			VrstaPromjene vp = VrstaPromjene.PREGLED_STANJA;
			String prodavac = FiskalParams.getProdavac().getIme();
			String opis = String.format("Pregled stanja s parametrima: NU = %s", nu != null ? nu : "nije zadan");
			new Promjene(vp, prodavac, opis).upisiBezExc();
		}
		
		// Restores the pending print so that a USB or Bluetooth callback arriving after recreation
		// still has a mode and a report.
		if(savedInstanceState!=null) {
			izvjestajPrint=(IzvjestajKase)savedInstanceState.getSerializable("izvj");
			niPrint=(NacinIspisa)savedInstanceState.getSerializable("ni");
			
		}
		
		initComponents();
		
		//USB
		// Mutable, so the system can fill in the device and grant extras; explicit, as a mutable
		// PendingIntent must be.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        // The three-argument registerReceiver overload exists from API 26. The receiver is
        // unregistered in onDestroy.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);} else {registerReceiver(mUsbReceiver, filter);}
	}
	
	/**
	 * At most one task comes back, because onRetainCustomNonConfigurationInstance hands over
	 * mailTask in preference to printerTask.
	 */
	private void attachTask() {
		Object o = getLastCustomNonConfigurationInstance();
		
		if(o instanceof MailTask) {
			mailTask=(MailTask)o;
			mailTask.attach(this);
		} else if(o instanceof PrinterTask) {
			printerTask=(PrinterTask)o;
			printerTask.attach(this);
		}
	}

	private void refreshCacheData() {
		super.refreshData();
	}

	/**
	 * Detaches the task from this instance before handing it over; attachTask in the next instance
	 * reattaches it. If both tasks are set, only the mail task survives.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		if(mailTask!=null) {
			mailTask.detach();
			return mailTask;
		} else if(printerTask!=null) {
			printerTask.detach();
			return printerTask;
		}
		
		return null;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mUsbReceiver);
    }	
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		outState.putSerializable("ni", niPrint);
		outState.putSerializable("izvj", izvjestajPrint);
	}
        
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the Bluetooth enable request is handled; other request codes are ignored.
        if (requestCode == REQUEST_ENABLE_BT) {
        	if (resultCode == Activity.RESULT_OK) {
        		ispisiIzvjestaj(niPrint, izvjestajPrint, false);
        	}  
        }
    }	
	
	private void initComponents() {
		// Any kind other than ZAKLJUCAK_KASE is titled "Stanja". A null nu is concatenated as the
		// text "null".
		setTitle((izvjestaj == VrstaDokumenta.ZAKLJUCAK_KASE ? "Zaključci" : "Stanja") + " kase - NU " + nu);		
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		getMenuInflater().inflate(R.menu.ctx_pregled_zakljucaka, menu);
		
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)menuInfo;
		IzvjestajKase zk = (IzvjestajKase)mAdapter.getItem(acmi.position);
		
		// Deletion applies only to closings. It is enabled only for an admin seller and only on
		// the last closing. For states the item is removed from the menu.
		if (zk.isZakljucak()) {
			menu.findItem(R.id.miBrisanje).setEnabled(FiskalParams.getProdavac().isAdmin() && zk.isZadnjiZakljucak());
		} else {
			menu.removeItem(R.id.miBrisanje);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo acmi = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo();
		IzvjestajKase zk = (IzvjestajKase)mAdapter.getItem(acmi.position);
		switch (item.getItemId()) {
			// izvjestajPrint must be set before the mode dialog, because onPrinterSelected and
			// onEmailEntered read the field rather than receiving the report.
			case R.id.miIspis: izvjestajPrint=zk; ispisiIzvjestaj(zk); return true;
			case R.id.miBrisanje: obrisiZakljucak(zk); return true;
		}
		
		return super.onContextItemSelected(item);
	}
		

	/**
	 * provjeriSpremnost is true only when called from the mode dialog. The printer readiness check
	 * may start a USB permission or Bluetooth request and return; those results call back here
	 * with false.
	 */
	private void ispisiIzvjestaj(NacinIspisa niPrint, IzvjestajKase izvjPrint, boolean provjeriSpremnost) {
		
		// printer readiness is checked only when printing is requested from the selection dialog
		if (provjeriSpremnost == true && niPrint==NacinIspisa.PRINTER) {
			if(SyleroUtil.ProvjeriSpremnostPrintera(FiskalParams.getPrinterOstalo(), this, mPermissionIntent, REQUEST_ENABLE_BT) != true) {
				return;
			}
		}
		
		// niPrint must not be null here, since switching on a null enum throws
		// NullPointerException.
		switch (niPrint) {
			// Only shows the address dialog. The mail itself is built in onEmailEntered from
			// izvjestajPrint, not from izvjPrint.
			case E_MAIL: {
				EmailDialog ed = EmailDialog.newInstance();
				ed.setDefaultEmail(FiskalParams.getEmailKopijaRacuna());
				ed.show(getSupportFragmentManager(), "email-dialog");
				break;
			} case ZASLON_UREDJAJA: {
				// Renders the report as text and opens PrintPreview with it in the "PREVIEW"
				// extra.
				IzvjestajPrinter ip = IspisUtil.getIzvjestajLogicalPrinter(niPrint, izvjPrint);
				Intent i = new Intent(this, PrintPreview.class);
				i.putExtra("PREVIEW", ip.getTxt());
				startActivity(i);
				break;
			} case PRINTER: {				
				try {
					// A failure while building the printer is shown here. A failure while printing
					// arrives later through onPrinterTaskError. The task is kept in a field so it
					// can be retained across recreation.
					Printer p = IspisUtil.getIzvjestajPrinter(izvjPrint);
					printerTask=new PrinterTask(this);
					printerTask.execute(p);
				} catch (Exception e) {
					MsgDialogFragment.newInstance("Greška prilikom inicijalizacije printera. " + KontoUtil.formatException(e)).show(getSupportFragmentManager(), "dialog-printer-error");
				}
				break;
			}
		}
	}
	
	/**
	 * Calls ucitajStavke on the report before showing the mode dialog, so every later output path
	 * works from the same loaded object.
	 */
	private void ispisiIzvjestaj(IzvjestajKase izvj) {
		izvj.ucitajStavke();
		NacinIspisaDialog nid = NacinIspisaDialog.newInstance(true);
        nid.show(getSupportFragmentManager(), "dialog-izvj");
	}
	
	/**
	 * The report travels in the dialog's arguments, which outlive recreation, so onYesClicked can
	 * read it back.
	 */
	private void obrisiZakljucak(IzvjestajKase zk) {
		YesNoDialogFragment fragment = YesNoDialogFragment.newInstance("Upozorenje", "Jeste li sigurni da želite obrisati zaključak?");
		fragment.getArguments().putSerializable("zakljucak", zk);
        fragment.show(getSupportFragmentManager(), "upit-brisanje");
	}

	@Override
	public void onEditItem(int position) {
	}
	
	@Override
	public void onDeleteItem(int position) {
		// Unlike the context-menu path, this deletes through writeDB with no confirmation and no
		// refresh.
		IzvjestajKase zk = (IzvjestajKase)mAdapter.getItem(position);
		zk.obrisi(FiskalParams.writeDB);
	}

	@Override
	protected EndlessDataAdapter<?> getAdapter() {
		return new IzvjestajEndlessAdapter(new IzvjestajAdapter(this));
	}
	
	//
	// handlers
	//
	@Override
	public void onPrinterSelected(DialogFragment dlg, NacinIspisa ni) {
		
		// Choosing the printer without report printer parameters only shows a message. niPrint
		// keeps its previous value and nothing prints.
		if (ni == NacinIspisa.PRINTER && FiskalParams.getPrinterOstaloParams() == null) {
			String msg = "Nemate zadan printer za izvještaje! Potrebno je ići na Administracija->Parametri i tamo zadati printer.";
			MsgDialogFragment mdf = MsgDialogFragment.newInstance(msg);
			mdf.show(getSupportFragmentManager(), "dialog-printer");
	   		return;
		}
		
		this.niPrint=ni;
		// Passes true, so the readiness check runs once, on this first attempt.
		ispisiIzvjestaj(niPrint, izvjestajPrint, true);
	}
	
	@Override
	public void onEmailEntered(DialogFragment dialog, String email) {
		Mail mail=IspisUtil.getIzvjestajMail(izvjestajPrint, email);
		mailTask=new MailTask(this);
		mailTask.execute(mail);
	}

	@Override
	public void onPrinterTaskSuccess() { 
		// Clearing the finished task keeps onRetainCustomNonConfigurationInstance from handing it
		// to the next instance.
		printerTask=null;
	}
	
	@Override
	public void onPrinterTaskError(PrinterTask task, Exception e) {
		printerTask=null;
		MsgDialogFragment.newInstance("Greška prilikom printanja. " + KontoUtil.formatException(e)).show(getSupportFragmentManager(), "dialog-printer-error");
	}
	
	@Override
	public void onMailFinished() {
		mailTask=null;
	}
	
	@Override
	public void onMailError(Exception e) {
		mailTask=null;
		MsgDialogFragment.newInstance("Greška prilikom slanja maila. " + KontoUtil.formatException(e)).show(getSupportFragmentManager(), "dialog-mail-error");
	}
	
	@Override
	public void onYesClicked(DialogFragment fragment) {
		Bundle b = fragment.getArguments();
		IzvjestajKase zk = (IzvjestajKase)b.getSerializable("zakljucak");
		try {
			// On failure the list is not refreshed and the exception text is shown.
			zk.obrisiZakljucak();
			refreshData();
		} catch(Exception exc) {
			MsgDialogFragment mdf = MsgDialogFragment.newInstance("Zaključak nije obrisan. " + KontoUtil.formatException(exc));
			mdf.show(getSupportFragmentManager(), "dialog-printer-error");
		}
		
	}

	@Override
	public void onNoClicked(DialogFragment fragment) {

	}

	public class IzvjestajAdapter extends ArrayAdapter<IzvjestajKase> {
		public IzvjestajAdapter(Context c) {
			super(c, R.layout.zakljucak_item);
		}
		
		class ViewHolder {
			TextView tvIzvjestaj;
			TextView tvDatum;
			TextView tvRacuni;
			TextView tvProdao;
			TextView tvIznos;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater li = LayoutInflater.from(PregledIzvjestajaKase.this);
				v = li.inflate(R.layout.zakljucak_item, parent, false);
				
				ViewHolder vh = new ViewHolder();
				
				vh.tvIzvjestaj = (TextView)v.findViewById(R.id.tvZakljucak);
				vh.tvDatum = (TextView)v.findViewById(R.id.tvDatum);
				vh.tvRacuni = (TextView)v.findViewById(R.id.tvRacuni);
				vh.tvProdao = (TextView)v.findViewById(R.id.tvProdao);
				vh.tvIznos = (TextView)v.findViewById(R.id.tvIznos);
				
				v.setTag(vh);
			}
			
			IzvjestajKase zk = getItem(position);
			ViewHolder vh = (ViewHolder)v.getTag();
			
			// The label reads "zaključka" or "stanja" depending on isZakljucak; %d requires an
			// integral getBrojDokumenta.
			vh.tvIzvjestaj.setText(String.format("Broj %s: %d (Napl.ur: %s)", zk.isZakljucak() ? "zaključka" : "stanja", zk.getBrojDokumenta(), zk.getNaplatni()));
			vh.tvDatum.setText(FiskalParams.formatRacunDateTime(zk.getDatum()));
			// A first number above the last marks an empty range. For example, 15 and 14 give
			// "nema računa", while 10 and 12 give "10 do 12".
			if (zk.getBroj1() > zk.getBroj2())
				vh.tvRacuni.setText("nema računa");
			else
				vh.tvRacuni.setText(String.format("%d do %d", zk.getBroj1(), zk.getBroj2()));
			vh.tvProdao.setText(String.format("%d - %s (%s)", zk.getProdao().getProdao(), zk.getProdao().getIme(), zk.getProdao().getOIB()));
			// The shown amount is getMPIznos plus getIznosNapojnice, formatted by formatCijena.
			vh.tvIznos.setText(FiskalParams.formatCijena(zk.getMPIznos() + zk.getIznosNapojnice()));
			
			return v;
		}
	}
	
	public class IzvjestajEndlessAdapter extends EndlessDataAdapter<IzvjestajKase> {
		public IzvjestajEndlessAdapter(ArrayAdapter<IzvjestajKase> adapter) {
			super(adapter);
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			// Queries the getFrom to getTo window with the search text, the report kind, NU and
			// the selected year. It returns true only for a full page: with a block of 20, 20 rows
			// give true and 13 give false.
			cachedList = IzvjestajKase.getIzvjestaji(FiskalParams.readDB, getFrom(), getTo(), searchQuery, izvjestaj, nu, arhivaSpinner.getGodina());
			return (cachedList.size() >= block);
		}
	}
}
