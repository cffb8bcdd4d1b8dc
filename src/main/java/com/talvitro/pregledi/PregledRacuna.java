/*
 * Shows a paged, searchable list of invoice headers (DZaglav), filtered by the NU extra, an
 * optional no-JIR flag and the archive year, with per-row actions in a context menu: print,
 * details, fiscal registration, storno and tip fiscalization. Printing goes in steps: the menu
 * loads the items and stores the header in zaglavPrint, then NacinIspisaDialog returns the chosen
 * output to onPrinterSelected, which calls the three-argument ispisiRacun. When the printer is not
 * ready, the USB permission broadcast or the Bluetooth enable result calls it again from the saved
 * niPrint/zaglavPrint. Registration, mail and print run as tasks that survive configuration
 * changes through onRetainCustomNonConfigurationInstance and attachTask.
 */
package com.talvitro.pregledi;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.DZaglav;
import com.db.NacinPlacanja;
import com.db.Partner;
import com.db.Prodao;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.EmailDialog;
import com.dialogs.MsgDialogFragment;
import com.dialogs.NacinIspisaDialog;
import com.norsator.bluetooth.PrinterTask;
import com.norsator.mail.Mail;
import com.norsator.mail.MailTask;
import com.norsator.printeri.SyleroUtil;
import com.norsator.printeri.Printer;
import com.norsator.racuntask.PrijavaRacunaTask;
import com.norsator.task.AsyncResult;
import com.talvitro.FiskalizacijaNapojnica;
import com.talvitro.R;
import com.talvitro.spinner.ArhivaSpinner;
import com.talvitro.unosi.NoviRacun;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.sylero.racun.RacunPrinter;
import com.sylero.util.IspisUtil;
import com.sylero.util.PrintPreview;
import com.util.KontoUtil;

import java.io.IOException;

import javax.mail.MessagingException;

public class PregledRacuna extends PregledActivity implements EmailDialog.OnEmailListener, MailTask.OnMailTaskFinishedListener, PrijavaRacunaTask.OnPrijavaRacunaListener, PrinterTask.OnPrinterTaskListener, NacinIspisaDialog.OnPrinterOdabirListener
{
	/**
	 * Intent extra keys this screen reads in onCreate; callers put the NU value and the no-JIR
	 * flag under them.
	 */
	public static final String PAR_NU = "NU";
	public static final String PAR_BEZ_JIRA = "JIR";
	/**
	 * Stays null when the extra is absent; it is passed unchanged to the DZaglav.getRacuni query
	 * and shown in the title.
	 */
	private String nu = null;
	private boolean bezJIRa = false;
	
	/**
	 * Request codes for startActivityForResult; they must differ from REQUEST_ENABLE_BT (0),
	 * because onActivityResult switches on all three in one switch.
	 */
	protected final static int REQ_STORNO = 1;
    protected final static int REQ_NAP = 2;
    
	/**
	 * A non-null field marks a task started from this activity;
	 * onRetainCustomNonConfigurationInstance hands the first non-null one to the next instance.
	 */
	private PrijavaRacunaTask prijaviRacunTask = null;
	private MailTask mailTask = null;
	private PrinterTask printerTask = null;
	private Spinner cmbGodina = null;
	private ArhivaSpinner arhivaSpinner = null;
    /**
     * Built in onCreate and passed to the printer readiness check, which can use it to ask for USB
     * permission; the answer arrives in mUsbReceiver.
     */
    private PendingIntent mPermissionIntent = null;
    private static final String ACTION_USB_PERMISSION = "com.norsator.usbprinter.USB_PERMISSION";
    private static final int REQUEST_ENABLE_BT = 0;
	
	/**
	 * Resumes a deferred print once USB permission is granted and the broadcast carries a device,
	 * reusing niPrint/zaglavPrint with the readiness check turned off so the request is not raised
	 * again.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        
	        if (!ACTION_USB_PERMISSION.equals(action))
	        	return;
	        
	        synchronized (this) {
	            UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

	            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
	                if(device != null)
	                	ispisiRacun(niPrint, zaglavPrint, false);	                
	            }
	        }
	    }
	};
	
	/**
	 * State of the pending print; kept in the saved instance state so a resume after a permission
	 * or Bluetooth prompt still finds the header and output mode after the activity is recreated.
	 */
	private  NacinIspisa niPrint = null;
	private  DZaglav zaglavPrint = null;
	
	@Override
	public void onCreate(Bundle aSavedInstanceState)
	{
		// Read before super.onCreate receives the adapter, because
		// RacuniEndlessAdapter.cacheInBackground reads nu and bezJIRa for its query.
		nu = getIntent().getStringExtra(PAR_NU);
		bezJIRa = getIntent().getBooleanExtra(PAR_BEZ_JIRA, false);
		
		setTitle(" Pregled računa - NU " + nu + (bezJIRa ? " (bez JIR-a)" : ""));		
		super.onCreate(aSavedInstanceState, new RacuniEndlessAdapter(new RacuniAdapter(this)), new Params(false, true, true));
		
		cmbGodina = (Spinner) findViewById(R.id.cmbGodina);
		arhivaSpinner = new ArhivaSpinner(this, cmbGodina);
		// Changing the year reloads the list; the query takes the year from
		// arhivaSpinner.getGodina().
		cmbGodina.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> aParent, View aView,int aPosition, long aId)
			{
				refreshCacheData();
			}
			public void onNothingSelected(AdapterView<?> parent)
			{
			}

		});
		
		// Reconnects a task kept across a configuration change so its callbacks reach this
		// instance.
		attachTask();
		
		if(aSavedInstanceState != null)
		{
			zaglavPrint = (DZaglav) aSavedInstanceState.getSerializable("zaglavPrint");
			niPrint = (NacinIspisa) aSavedInstanceState.getSerializable("niPrint");
		}
		
		// Writes a change record of kind PREGLED_RACUNA with the seller's name and the filter
		// values; a null nu and the flag are replaced by descriptive text.
		new Promjene(VrstaPromjene.PREGLED_RACUNA, 
		FiskalParams.getProdavac().getIme(), 
		String.format("Pregled računa s parametrima: NU = %s, JIR = %s", nu != null ? nu : "nije zadan", bezJIRa ? "bez JIR-a" : "svi računi")).upisiBezExc();
		
		// FLAG_MUTABLE: the system fills in the device and grant extras on delivery; a mutable
		// PendingIntent must wrap an explicit intent, hence the package.
		mPermissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(ACTION_USB_PERMISSION).setPackage(getPackageName()), PendingIntent.FLAG_MUTABLE);
		// Only the app-private USB permission action reaches the receiver; the action check in
		// onReceive filters again.
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		
		try 
        {
        	// From API 26 the receiver is registered with RECEIVER_NOT_EXPORTED so other apps
        	// cannot deliver to it; any registration failure is rethrown and aborts onCreate.
        	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
        	{
        		this.registerReceiver(mUsbReceiver, filter, RECEIVER_NOT_EXPORTED);
        	} 
        	else 
        	{
        		this.registerReceiver(mUsbReceiver, filter);
			}
        } 
		catch (Exception e)
        {
	        throw new RuntimeException(e);
        }
	}

	/**
	 * getLastCustomNonConfigurationInstance returns whatever
	 * onRetainCustomNonConfigurationInstance gave back, so it holds at most one task; its type
	 * decides which field receives it.
	 */
	private void attachTask()
	{
		Object lLNCI = getLastCustomNonConfigurationInstance();
    	if(lLNCI != null)
    	{
    		if(lLNCI instanceof PrijavaRacunaTask)
    		{
    			prijaviRacunTask = (PrijavaRacunaTask) lLNCI;
    			prijaviRacunTask.attach(this);
    		}
    		else if(lLNCI instanceof MailTask)
    		{
    			mailTask = (MailTask) lLNCI;
    			mailTask.attach(this);    			
    		}
    		else if(lLNCI instanceof PrinterTask)
    		{
    			printerTask = (PrinterTask) lLNCI;
    			printerTask.attach(this);    			
    		}
    	}
	}
	
	/**
	 * Delegates to the base class reload, which runs cacheInBackground again with the current
	 * filters.
	 */
	private void refreshCacheData()
	{
		super.refreshData();	
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
		// Pairs with the registration in onCreate; the receiver must be removed before the
		// activity goes away.
		this.unregisterReceiver(mUsbReceiver);		
	}

	@Override
	public void onSaveInstanceState(Bundle aOutState)
	{
		super.onSaveInstanceState(aOutState);
		// Both values go through putSerializable, so DZaglav and NacinIspisa must stay
		// serializable for the restore in onCreate.
		aOutState.putSerializable("zaglavPrint", zaglavPrint);
		aOutState.putSerializable("niPrint", niPrint);
	}

	/**
	 * Keeps one running task for the next instance, checked in the order registration, mail,
	 * print; detach cuts the link to this activity before it is destroyed.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		if(prijaviRacunTask != null)
		{
			prijaviRacunTask.detach();
			return prijaviRacunTask;
		}
		else if(mailTask != null)
		{
			mailTask.detach();
			return mailTask;
		}
		else if(printerTask != null)
		{
			printerTask.detach();
			return printerTask;
		}
		else
			return null;
	}
	
	@Override
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData) 
	{
		switch(aRequestCode)
		{
			// After the user enables Bluetooth, printing resumes with the saved mode and header,
			// without checking readiness again.
			case REQUEST_ENABLE_BT:
				if (aResultCode == RESULT_OK)
					ispisiRacun(niPrint, zaglavPrint, false);
			break;
			// A storno or a tip fiscalization can change the invoices, so the list is reloaded.
			case REQ_STORNO:
			case REQ_NAP:
				refreshData();
			break;
		}
	}
	
	@Override
	public void onStavkaClick(int aPosition)
	{
		// A tap opens the item view for the header under the "DZAGLAV" extra.
		DZaglav lZaglav = (DZaglav) mAdapter.getItem(aPosition);
		Intent lIntent = new Intent(this, PregledStavaka.class);
		lIntent.putExtra("DZAGLAV", lZaglav);
		startActivity(lIntent);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu aMenu, View aV, ContextMenu.ContextMenuInfo aMenuInfo)
	{
		MenuInflater lInflater = getMenuInflater();
		lInflater.inflate(R.menu.ctx_pregled_racuna, aMenu);
		
		AdapterView.AdapterContextMenuInfo lInfo = (AdapterView.AdapterContextMenuInfo) aMenuInfo;
		DZaglav lZag = (DZaglav) mAdapter.getItem(lInfo.position);
		
		// The tip action starts disabled and is enabled below only for an invoice that already has
		// a JIR and a date on which tip fiscalization is active.
		MenuItem miFiskNapojnica = aMenu.findItem(R.id.miFiskNapojnica);
    	if(miFiskNapojnica!=null)
    		miFiskNapojnica.setEnabled(false);
		
		// Registration is offered only for an invoice without a JIR while invoice fiscalization is
		// on; for example JIR null and fiscalization on leaves it enabled and the tip action
		// disabled.
		if(lZag.getJir() != null || FiskalParams.isFiskaliziratiRacune() == false)
		{
			MenuItem miFiskalizacija = aMenu.findItem(R.id.miFiskalizacija);
			if(miFiskalizacija!=null)
				miFiskalizacija.setEnabled(false);
		}
    	if(lZag.getJir() != null && miFiskNapojnica != null)
    	{
    		if(FiskalParams.isFiskaliziratiNapojnice(lZag.getDatum()) == true)
    			miFiskNapojnica.setEnabled(true);
    	}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem aItem)
	{
		AdapterView.AdapterContextMenuInfo lInfo = (AdapterView.AdapterContextMenuInfo) aItem.getMenuInfo();
		// The row header is taken from the long-pressed position; handled actions return true and
		// the rest go to the base class.
		DZaglav lZaglav = (DZaglav) mAdapter.getItem(lInfo.position);
		
		switch(aItem.getItemId())
		{
		case R.id.miIspis:
			ispisiRacun(lZaglav);
			break;
		case R.id.miDetalji:
			pregledRacuna(lZaglav);
			break;
		case R.id.miFiskalizacija:
			prijaviRacun(lZaglav);
			break;
		case R.id.miStorno:
			stornirajRacun(lZaglav);			
			break;
		case R.id.miFiskNapojnica:
			fiskalizacijaNapojnica(lZaglav);
			break;
		default:
			return super.onContextItemSelected(aItem);
		}
		
		return true;
	}

	/**
	 * Stores mode and header first, so a print that is deferred for USB permission or Bluetooth
	 * can be resumed from these fields.
	 */
	private void ispisiRacun(NacinIspisa aNacinIspisa, DZaglav aZaglav, boolean aCheckBluetooth)
	{
		this.niPrint = aNacinIspisa;
		this.zaglavPrint = aZaglav;
		
		// provjera spremnosti printera (bluetooth/USB) prije ispisa
        if(aCheckBluetooth == true && aNacinIspisa == NacinIspisa.PRINTER)
        {
    		// When the printer is not ready the method returns here; the readiness call gets the
    		// permission intent and REQUEST_ENABLE_BT, so the resume comes through mUsbReceiver or
    		// onActivityResult.
    		if(!SyleroUtil.ProvjeriSpremnostPrintera(FiskalParams.getPrinterRac(), this, mPermissionIntent, REQUEST_ENABLE_BT))
    			return;
        }
		
		switch (aNacinIspisa) 
		{
		case E_MAIL:
			// E-mail needs an address first; the flow continues in onEmailEntered with
			// zaglavPrint.
			EmailDialog lDialog = EmailDialog.newInstance();
			lDialog.show(getSupportFragmentManager(), "email-dialog");
			break;
		case ZASLON_UREDJAJA:
		    // The preview opens with the rendered text, and the header is marked printed at once
		    // and the list redrawn.
		    RacunPrinter lPrinter = IspisUtil.getRacunLogicalPrinter(NacinIspisa.ZASLON_UREDJAJA, aZaglav);
			Intent lIntent = new Intent(this, PrintPreview.class);
			lIntent.putExtra("PREVIEW", lPrinter.getTxt());
			startActivity(lIntent);
			aZaglav.updateIspisan(FiskalParams.writeDB, true);
			mAdapter.notifyDataSetChanged();
			break;
		case PRINTER:
		    try 
		    {
		        // The printer is built here and sent by PrinterTask in the background; success and
		        // failure come back through onPrinterTaskSuccess and onPrinterTaskError.
		        Printer lRacunPrinter = IspisUtil.getRacunPrinter(aZaglav);
				printerTask = new PrinterTask(this);
				printerTask.execute(lRacunPrinter);
		    }
		    catch(Exception lEx)
		    {
		    	// A failure while building the printer is shown in a dialog, and no task is
		    	// started.
		    	String lMsg = "Greška prilikom inicijalizacije printera. " + KontoUtil.formatException(lEx);
		    	MsgDialogFragment lMdf = MsgDialogFragment.newInstance(lMsg);
		    	lMdf.show(getSupportFragmentManager(), "dialog-print-greska");
		    }
		    
			break;
		}
	}
	
	/**
	 * Loads the items from readDB before the mode dialog, so every output has them; the chosen
	 * mode arrives in onPrinterSelected.
	 */
	private void ispisiRacun(DZaglav aZaglav)
	{
		aZaglav.ucitajStavke(FiskalParams.readDB);
		this.zaglavPrint = aZaglav;
		
		DialogFragment lDialog = NacinIspisaDialog.newInstance(false);
		lDialog.show(getSupportFragmentManager(), "dialog-ni");
	}
	
	private void pregledRacuna(DZaglav aZaglav)
	{
		Intent lIntent = new Intent(this, DetaljiRacun.class);
		lIntent.putExtra("PARAM_ZAGLAV", aZaglav);
		startActivity(lIntent);
	}
	
	private void fiskalizacijaNapojnica(DZaglav aZaglav)
	{
		Intent lIntent = new Intent(this, FiskalizacijaNapojnica.class);
		lIntent.putExtra("PARAM_ZAGLAV", aZaglav);
		// The REQ_NAP result reloads the list in onActivityResult.
		startActivityForResult(lIntent, REQ_NAP);
	}
	
	private void prijaviRacun(DZaglav aZaglav)
	{
		// The result comes back through onPrijavaRacunaFinished or onPrijavaRacunaError, which
		// both clear this field.
		prijaviRacunTask = new PrijavaRacunaTask(this, false);
		prijaviRacunTask.execute(aZaglav);
	}

	private void stornirajRacun(DZaglav aZaglav)
	{
		// Storno opens the invoice entry screen with the header under "STORNO-RACUN"; the
		// REQ_STORNO result reloads the list.
		Intent lIntent = new Intent(this, NoviRacun.class);
		Bundle lBundle = new Bundle();
		lBundle.putSerializable("STORNO-RACUN", aZaglav);
		lIntent.putExtras(lBundle);
		startActivityForResult(lIntent, REQ_STORNO);
	}
	
	@Override
	protected EndlessDataAdapter<?> getAdapter()
	{
		// Builds the same adapter pair that onCreate hands to the base class.
		return new RacuniEndlessAdapter(new RacuniAdapter(this));
	}
	
	public class RacuniEndlessAdapter extends EndlessDataAdapter<DZaglav>
	{
		public RacuniEndlessAdapter(ArrayAdapter<DZaglav> aAdapter)
		{
			super(aAdapter);
		}

		@Override 
		protected boolean cacheInBackground() throws Exception 
		{
			// Loads the rows between getFrom() and getTo() with the search text, NU, no-JIR flag
			// and year, and returns true when at least block rows came back, which lets the
			// endless adapter ask for more; with block 20, 20 rows give true and 13 give false.
			cachedList = DZaglav.getRacuni(getFrom(), getTo(), searchQuery, nu, bezJIRa, arhivaSpinner.getGodina());	
			return cachedList.size() >= block;
		}
		
	}
	
	public class RacuniAdapter extends ArrayAdapter<DZaglav>
	{
		/**
		 * Holds one row's views, found once on inflation and kept in the view tag so recycled rows
		 * skip findViewById.
		 */
		class ViewHolder 
		{
			TextView tvBrojRac = null;
			TextView tvDatum = null;
			TextView tvProdavac = null;
			TextView tvNacinPlacanja = null;
			TextView tvPartner = null;
			TextView tvMPIznos = null;
			TextView tvObrazac = null;
			TextView tvJIR = null;
			TextView tvIspisan = null;
			TextView tvIznosNapojnice = null;
			TextView tvFiskNapojnice = null;
			TextView tvStatusNapojnice = null;
			TextView tvIznosNapojniceLbl = null;
			TextView tvFiskNapojniceLbl = null;
		}
		
		public RacuniAdapter(Context aContext)
		{
			super(aContext, R.layout.racun_pregled_item);
		}
		
		@Override
		public View getView(int aPosition, View aConvertView, ViewGroup aViewGroup)
		{
			View lV = aConvertView;
			// Only a new row is inflated and given a holder; a recycled view already has one in
			// its tag.
			if(lV == null)
			{
				LayoutInflater lInflater = LayoutInflater.from(PregledRacuna.this);
				lV = lInflater.inflate(R.layout.racun_pregled_item, aViewGroup, false);
				ViewHolder lVH = new ViewHolder();
				lVH.tvBrojRac = (TextView) lV.findViewById(R.id.tvBrojRac);
				lVH.tvDatum = (TextView) lV.findViewById(R.id.tvDatum);
				lVH.tvProdavac = (TextView) lV.findViewById(R.id.tvProdavac);
				lVH.tvNacinPlacanja = (TextView) lV.findViewById(R.id.tvNacinPlacanja);
				lVH.tvPartner = (TextView) lV.findViewById(R.id.tvPartner);
				lVH.tvMPIznos = (TextView) lV.findViewById(R.id.tvMPIznos);
				lVH.tvObrazac = (TextView) lV.findViewById(R.id.tvObrazac);
				lVH.tvJIR = (TextView) lV.findViewById(R.id.tvJIR);
				lVH.tvIspisan = (TextView) lV.findViewById(R.id.tvIsprintan);
				lVH.tvIznosNapojnice = (TextView) lV.findViewById(R.id.tvIznosNapojnice);
				lVH.tvFiskNapojnice = (TextView) lV.findViewById(R.id.tvFiskNapojnice);
				lVH.tvStatusNapojnice = (TextView) lV.findViewById(R.id.tvStatusNapojnice);
				lVH.tvIznosNapojniceLbl = (TextView) lV.findViewById(R.id.tvIznosNapojniceLbl);
				lVH.tvFiskNapojniceLbl = (TextView) lV.findViewById(R.id.tvFiskNapojniceLbl);
				
				lV.setTag(lVH);
			}
			
			DZaglav lZaglav = getItem(aPosition);
			ViewHolder lVH = (ViewHolder) lV.getTag();
			lVH.tvBrojRac.setText(Integer.toString(lZaglav.getBrojDokumenta()));
			lVH.tvDatum.setText(FiskalParams.formatDateTime(lZaglav.getDatum()));
			
			// podaci o napojnici prikazuju se samo kad je fiskalizacija napojnica aktivna
			if(FiskalParams.isFiskaliziratiNapojnice(lZaglav.getDatum()) == true)
	    	{
	    		lVH.tvIznosNapojnice.setVisibility(View.VISIBLE);
	    		lVH.tvFiskNapojnice.setVisibility(View.VISIBLE);
	    		lVH.tvStatusNapojnice.setVisibility(View.VISIBLE);
	    		lVH.tvIznosNapojniceLbl.setVisibility(View.VISIBLE);
	    		lVH.tvFiskNapojniceLbl.setVisibility(View.VISIBLE);
	    		lVH.tvIznosNapojnice.setText("0.00");
	    		lVH.tvFiskNapojnice.setText("NE");
	    		
	    		double iznosNapojnice = lZaglav.getIznosNapojnice();
	    		Integer fiskNapojnice = lZaglav.getFiskNapojnice();
	    		if(iznosNapojnice != 0)
	    		{
	    			lVH.tvIznosNapojnice.setText(FiskalParams.formatCijena(iznosNapojnice));
	    		}
	    		
	    		lVH.tvStatusNapojnice.setText("Status: " + fiskNapojnice.toString());
	    		if(fiskNapojnice == 3)
	    			lVH.tvFiskNapojnice.setText("DA");
	    	}
	    	else
	    	{
	    		// Hidden with GONE so a recycled row from an active date keeps no tip fields.
	    		lVH.tvIznosNapojnice.setVisibility(View.GONE);
	    		lVH.tvFiskNapojnice.setVisibility(View.GONE);
	    		lVH.tvStatusNapojnice.setVisibility(View.GONE);
	    		lVH.tvIznosNapojniceLbl.setVisibility(View.GONE);
	    		lVH.tvFiskNapojniceLbl.setVisibility(View.GONE);
	    	}
			
			// A missing seller, partner or payment method is shown as "-"; the partner location is
			// appended only when it is present.
			Prodao lProdao = lZaglav.getProdao();
			if(lProdao != null)
				lVH.tvProdavac.setText(lProdao.getIme());
			else
				lVH.tvProdavac.setText("-");
			
			Partner lPartner = lZaglav.getPartner();
			if(lPartner != null)
			{
				String lLokacija = lPartner.getLokacija();
				if(lLokacija != null)
					lVH.tvPartner.setText(String.format("%s - %s", lPartner.getNaziv(), lLokacija));
				else
					lVH.tvPartner.setText(String.format("%s", lPartner.getNaziv()));
			}
			else
				lVH.tvPartner.setText("-");
			
			NacinPlacanja lNacinPlacanja = lZaglav.getNacinPlacanja();
			if(lNacinPlacanja != null)
				lVH.tvNacinPlacanja.setText(lNacinPlacanja.toString());
			else
				lVH.tvNacinPlacanja.setText("-");
			
			lVH.tvMPIznos.setText(FiskalParams.formatCijena(lZaglav.getMPIznos()));
			// A null form value is shown as "NE".
			lVH.tvObrazac.setText(String.format("Obrazac: %s", lZaglav.getObrazacR() == null ? "NE" : lZaglav.getObrazacR()));
			
			// A missing JIR is shown in red; otherwise the color is copied from tvMPIznos, so a
			// recycled row does not keep the red.
			if(lZaglav.getJir() == null)
			{
				lVH.tvJIR.setText("Nije dostupan");
				lVH.tvJIR.setTextColor(Color.RED);
			}
			else
			{
				lVH.tvJIR.setText(lZaglav.getJir());
				lVH.tvJIR.setTextColor(lVH.tvMPIznos.getTextColors());
			}
			
			// The same red and default color rule applies to the printed flag.
			if(lZaglav.isIspisan())
			{
				lVH.tvIspisan.setText("DA");
				lVH.tvIspisan.setTextColor(lVH.tvMPIznos.getTextColors());
			}
			else
			{
				lVH.tvIspisan.setText("NE");
				lVH.tvIspisan.setTextColor(Color.RED);
			}
			return lV;
		}
	}

	/**
	 * Required by the base class; deleting and editing rows do nothing on this screen.
	 */
	@Override
	public void onDeleteItem(int aPosition)
	{

	}

	@Override
	public void onEditItem(int aPosition)
	{

	}

	/**
	 * Builds the mail for zaglavPrint; an I/O or attachment error is shown in a dialog and leaves
	 * lMail null, so no task is started.
	 */
	@Override
	public void onEmailEntered(DialogFragment aDialog, String aEmail)
	{
		Mail lMail = null;
		try
		{
			lMail = IspisUtil.getRacunMail(zaglavPrint, aEmail);
		}
		catch(IOException lEx)
		{
			MsgDialogFragment lMdf = MsgDialogFragment.newInstance("Greška prilikom kreiranja privremene datoteke računa. Detalji: " + lEx.getMessage());
			lMdf.show(getSupportFragmentManager(), "dialog-mail-io-error");			
		}
		catch(MessagingException lEx)
		{
			MsgDialogFragment lMdf = MsgDialogFragment.newInstance("Greška u attachmentu. Detalji " + lEx.getMessage());
			lMdf.show(getSupportFragmentManager(), "dialog-mail-attachment-error");
		}
		
		if(lMail == null)
			return;
		
		mailTask = new MailTask(this);
		mailTask.execute(lMail);
	}

	@Override
	public void onMailFinished()
	{
		// A sent mail counts as printed; clearing mailTask keeps the finished task from being
		// retained later.
		zaglavPrint.updateIspisan(FiskalParams.writeDB, true);
		mAdapter.notifyDataSetChanged();
		mailTask = null;
	}

	@Override
	public void onMailError(Exception ex)
	{
		// Cleared before the error dialog so the failed task is not handed to a recreated
		// activity.
		mailTask = null;
		String msg = String.format("Greška prilikom slanja maila! [%s]: %s", ex.getClass().getName(), ex.getMessage());
		MsgDialogFragment lMdf = MsgDialogFragment.newInstance(msg);
		lMdf.show(getSupportFragmentManager(), "dialog-mailerror");		
	}

	@Override
	public void onPrijavaRacunaFinished()
	{
		// Redraws rows so the registration result appears, then clears the task field.
		mAdapter.notifyDataSetChanged();
		prijaviRacunTask = null;
	}

	@Override
	public void onPrijavaRacunaError(PrijavaRacunaTask aTask, AsyncResult<Void> aResult, int aOffset)
	{
		// Cleared as on success, so the finished task is not retained in place of a running one.
		prijaviRacunTask = null;
		String lMsg = "Greška prilikom slanja računa na fiskalizaciju. Probajte ponovno ili provjerite konekciju na internet. " + KontoUtil.formatException(aResult.getException());
		MsgDialogFragment lMdf = MsgDialogFragment.newInstance(lMsg);
		lMdf.show(getSupportFragmentManager(), "dialog-fiskal-error");
	}

	@Override
	public void onPrinterTaskSuccess()
	{
		// Only a successful print marks the header printed and redraws the list.
		zaglavPrint.updateIspisan(FiskalParams.writeDB, true);
		mAdapter.notifyDataSetChanged();		
	}

	@Override
	public void onPrinterTaskError(PrinterTask aTask, Exception ex)
	{
    	// The error is shown in a dialog and the header stays unmarked, so the print can be tried
    	// again.
    	String lMsg = "Greška prilikom printanja, provjerite printer i probajte ponovno. " + KontoUtil.formatException(ex);
    	MsgDialogFragment lMdf = MsgDialogFragment.newInstance(lMsg);
    	lMdf.show(getSupportFragmentManager(), "dialog-printer-error");		
	}

	@Override
	public void onPrinterSelected(DialogFragment lDialog, NacinIspisa lNacin)
	{
		// A choice from the mode dialog goes through the readiness check, because the mode is new
		// and the printer may not be ready.
		ispisiRacun(lNacin, this.zaglavPrint, true);		
	}
}
