/*
 * Builds the app's settings screen from a preference XML and binds each entry to the static
 * settings held in FiskalParams. onCreate first looks up all preferences through KontoPrefs. It
 * then copies the current FiskalParams values into them and attaches listeners that write every
 * user change straight back to FiskalParams. Entries that need another screen (printers, mail,
 * certificates, RDC root path, business premises, ending test mode) use startActivityForResult,
 * and onActivityResult routes each result by its REQ_ code. The echo test runs in EchoTask, an
 * AsyncTask kept across configuration changes through onRetainNonConfigurationInstance and
 * reattached at the end of onCreate; a single echoTask field lets only one test run at a time.
 * Some results finish the activity with a "shutdown" extra set to true for the caller to act on.
 */
package com.jalrenix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.provider.OpenableColumns;
import android.telephony.TelephonyManager;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.db.NacinPlacanja;
import com.db.ParamTip;
import com.db.PoreznaStopa;
import com.filedialog.FileDialog;
import com.norsator.mail.MailSetup;
import com.norsator.oib.Oib;
import com.norsator.printeri.Printer;
import com.norsator.usbprinter.UsbPrinterPopis;
import com.talvitro.BluetoothPrinter;
import com.talvitro.FiskalApp;
import com.talvitro.R;
import com.talvitro.activation.ActivationData;
import com.talvitro.activation.ActivationUtil;
import com.talvitro.activation.ds.DSListener;
import com.talvitro.activation.ds.DSMethods;
import com.talvitro.activation.ds.DSTask;
import com.talvitro.unosi.NovaRegistracijaAplikacije;
import com.talvitro.unosi.NoviPoslovniProstor;
import com.sylero.params.PrinterParams;
import com.util.FileUtil;
import com.util.MsgBox;
import com.xml.fiskal.FiskalUtil;
import com.xml.fiskal.echo.EchoRequest;
import com.xml.fiskal.echo.EchoResponse;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements DSListener so that a DSTask such as ProvjeriAkt can return its result or error
 * through onDSMethodOver and onDSMethodError.
 */
public class ParamsActivity extends PreferenceActivity implements DSListener
{
	/**
	 * Id passed to showDialog and matched in onCreateDialog; it is separate from the request codes
	 * below.
	 */
	final private static int DLG_BRISI_RDC_PUTANJU = 1;
	final private static int PICK_PDF_FILE = 2;
	
    /**
     * Request codes given to startActivityForResult and switched on in onActivityResult, so each
     * value must stay distinct within this group; the certificate and test-certificate codes share
     * one case there and are told apart inside it.
     */
    protected static final int REQ_TEST_CERT_PUTANJA = 0;
    protected static final int REQ_EMAIL = 1;
    protected static final int REQ_PRINTER = 2;
    protected static final int REQ_PRINTER_RAC = 3;
    protected static final int REQ_CERT_PUTANJA = 4;
    protected static final int REQ_KRAJ_TEST = 5;
    protected static final int REQ_RDC_PUTANJA = 6;
	
	/**
	 * The preference references in this holder stay null until getPreferences runs in onCreate.
	 */
	private KontoPrefs prefs = new KontoPrefs();

	@Override
	public void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );
		// Must run before prefs.getPreferences, because findPreference can only find preferences
		// that have already been inflated from the XML.
		addPreferencesFromResource( R.xml.preferences );

		prefs.getPreferences();
		
		// With no stored key the summary shows a placeholder and the edit field is left unfilled;
		// otherwise the key is shown and prefilled.
		if ( FiskalParams.getAktivacijskiKljuc() == null )
			prefs.pfAktKljuc.setSummary( "Nema aktivacijskog ključa" );
		else
		{
			prefs.pfAktKljuc.setSummary( FiskalParams.getAktivacijskiKljuc() );
			prefs.pfAktKljuc.setText( FiskalParams.getAktivacijskiKljuc() );
		}
		// Stores the typed key right away, then decrypts it and fills the OIB and device number
		// from it. A premises code that differs from one already registered, or a device number
		// outside 1..499, throws into the outer catch. That catch, like any decrypt failure,
		// clears OIB and device number and marks the activation invalid.
		prefs.pfAktKljuc.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			String aktKljuc = (String)newValue;
	    			pref.setSummary( aktKljuc );
	    			FiskalParams.setAktivacijskiKljuc(aktKljuc);
	    			try
	    			{
	    				// Any failure in decryptActivationData lands in the outer catch and is
	    				// reported as a wrong key.
	    				ActivationData ad = ActivationUtil.decryptActivationData(aktKljuc);
	    				FiskalParams.setMaticniOIB(ad.getOib());
	    				prefs.pfOIB.setSummary(ad.getOib());
	    				FiskalParams.setOznakaNU(Integer.toString(ad.getNu()));
	    				prefs.pfOznakaNU.setSummary(Integer.toString(ad.getNu()));
	    				//ako je već odabran pp, onda ne smije promijeniti ključ tako da pokazuje na drugi pp
	    				if ( FiskalParams.getPoslovniProstor().isPrijavljen() && !FiskalParams.getPoslovniProstor().getOznaka().equals(ad.getPp()) )
	    						throw new Exception("Program podržava samo jedan poslovni prostor. Nakon što ste prijavili poslovni prostor, više ga ne možete mijenjati."); 
	    						
	    				//ako je OK
	    				if ( ad.getNu() <= 0 || ad.getNu() >= 500 )
	    					throw new Exception("Oznaka naplatnog uređaja mora biti broj između 1 i 499");
	    				// Reached only when every check above passed; for example, a key carrying
	    				// device number 0 or 500 throws first and leaves the stored premises code
	    				// unchanged. The new code is written to the database through writeDB.
	    				FiskalParams.getPoslovniProstor().setOznaka(ad.getPp());
	    				FiskalParams.getPoslovniProstor().izmijeni(FiskalParams.writeDB);
	    				// Activation is marked valid before the OIB check, so an OIB rejected
	    				// below only shows a message and does not undo the activation.
	    				FiskalParams.setValidAktivacija(true);
	    				try
	    				{
	    					Oib.provjeriOib(ad.getOib(), true);
	    				}
	    				catch(Exception e)
	    				{
	    					MsgBox.show( ParamsActivity.this, e.getMessage());
	    				}
	    				
	    			}
	    			catch(Exception e)
	    			{
	    				//ako nije OK
	    				FiskalParams.setMaticniOIB("");
	    				// Clears the OIB and device number that may already have been stored
	    				// before a check threw, so an invalid key leaves both fields empty in
	    				// FiskalParams and on screen.
	    				prefs.pfOIB.setSummary("");
	    				FiskalParams.setOznakaNU("");
	    				prefs.pfOznakaNU.setSummary("");
	    				FiskalParams.setValidAktivacija(false);
	    				MsgBox.show( ParamsActivity.this, "Aktivacijski ključ nije točan! " + e.getMessage() );
	    			}
	    			// Returns true even for an invalid key, so the preference keeps the typed text
	    			// and the user can correct it.
	    			return true;
	        }
		});
		
		prefs.pfSkraceniNaziv.setText( FiskalParams.getSkraceniNaziv() );
		prefs.pfSkraceniNaziv.setSummary( FiskalParams.getSkraceniNaziv() );
		// An empty short name is refused with a toast; returning false keeps the previous value in
		// the preference.
		prefs.pfSkraceniNaziv.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			String novi = (String)newValue;
	    			if ( novi.length() == 0 )
	    			{
	        			Toast.makeText( ParamsActivity.this, "Morate zadati skraćeni naziv.", Toast.LENGTH_LONG ).show();
	        			return false;
	    			}
	    			pref.setSummary( novi );
	    			FiskalParams.setSkraceniNaziv(novi);
	    			return true;
	        }
		});

		prefs.pfOIB.setSummary( FiskalParams.getMaticniOIB() );

		// Fills the list's entries and values before setValue, so the stored code can match one of
		// them.
		setVrsteObv();
		
		prefs.pfVrstaObv.setValue( FiskalParams.getVrstaObveznika().getOznaka() );
		prefs.pfVrstaObv.setSummary( FiskalParams.getVrstaObveznika().toString() );
		// Keeps the default tax rate in step with the taxpayer type. Switching to NIJE_OBVEZNIK
		// sets the default to the rate id from getIdNijeObveznikStope. Switching away from it
		// resets the default to DEFAULT_POREZNA_STOPA, but only if the current default is still
		// that rate. A returned id of -1 is treated as "no such rate", and the default is then
		// left alone.
		prefs.pfVrstaObv.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			String oznaka = (String)newValue;
	    			VrstaObveznika novi = VrstaObveznika.getVO(oznaka);
	    			// An unknown code rejects the change and the old value stays.
	    			if ( novi == null )
	    				return false;
	    			if (FiskalParams.getVrstaObveznika() == VrstaObveznika.NIJE_OBVEZNIK && novi != VrstaObveznika.NIJE_OBVEZNIK)
	    			{
	    				int stopa = PoreznaStopa.getIdNijeObveznikStope();
	    				if ( stopa != -1 && FiskalParams.getDefaultPorStopa() == stopa )
	    				{
	    					FiskalParams.setDefaultPorStopa(FiskalParams.DEFAULT_POREZNA_STOPA);
	    					// Also updates the tax-rate list preference, so it shows the new
	    					// default without reopening the screen.
	    					prefs.pfPorStopa.setValue(Integer.toString( FiskalParams.getDefaultPorStopa() ));
	    				}
	    			}
	    			// Example: if the rate id is 7, choosing NIJE_OBVEZNIK stores 7 as the
	    			// default; switching back later restores DEFAULT_POREZNA_STOPA only while the
	    			// default is still 7.
	    			if (novi == VrstaObveznika.NIJE_OBVEZNIK)
	    			{
	    				int stopa = PoreznaStopa.getIdNijeObveznikStope();
	    				if ( stopa != -1 )
	    				{
	    					FiskalParams.setDefaultPorStopa(stopa);
	    					prefs.pfPorStopa.setValue( Integer.toString(FiskalParams.getDefaultPorStopa()) );
	    				}
	    			}
	    			pref.setSummary( novi.toString() );
	    			FiskalParams.setVrstaObveznika(novi);
	    			return true;
	        }
		});

		prefs.pfAutoArtikl.setChecked( FiskalParams.isAutomatskiArtikl() );
		prefs.pfAutoArtikl.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			FiskalParams.setAutomatskiArtikl( (Boolean)newValue );
	    			return true;
	        }
		});

		prefs.pfFiskalizacijaIspisQRKoda.setChecked( FiskalParams.isFiskalizacijaIspisQRKoda() );
		prefs.pfFiskalizacijaIspisQRKoda.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			FiskalParams.setFiskalizacijaIspisQRKoda( (Boolean)newValue );
	    			return true;
	        }
		});

		prefs.pfFiskalizacijaNapojnica.setChecked( FiskalParams.isFiskalizacijaNapojnica() );
		prefs.pfFiskalizacijaNapojnica.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			FiskalParams.setFiskalizacijaNapojnica( (Boolean)newValue );
	    			return true;
	        }
		});

		// Receipt header and footer are stored as typed; unlike most entries, their summaries are
		// not updated.
		prefs.pfZagRac.setText( FiskalParams.getZaglavljeRac() );
		prefs.pfZagRac.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			String zag = (String)newValue;
	    			FiskalParams.setZaglavljeRac( zag );
	    			return true;
	        }
		});

		prefs.pfPodRac.setText( FiskalParams.getPodnozjeRac() );
		prefs.pfPodRac.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			String pod = (String)newValue;
	    			FiskalParams.setPodnozjeRac( pod );
	    			return true;
	        }
		});
		
		prefs.pfEmailKopija.setText( FiskalParams.getEmailKopijaRacuna() );
		prefs.pfEmailKopija.setSummary( FiskalParams.getEmailKopijaRacuna() );
		prefs.pfEmailKopija.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			String email = (String)newValue;
	        		FiskalParams.setEmailKopijaRacuna( email );
        			pref.setSummary( email );
	    			return true;
	        }
		});

		// The entries come from the database through readDB and must be loaded before the stored
		// default is selected.
		setPorezneStope();
		
		prefs.pfPorStopa.setValue( Integer.toString( FiskalParams.getDefaultPorStopa() ) );
		prefs.pfPorStopa.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	        		// The new value is one of the entry values built in setPorezneStope, which are
	        		// decimal strings of getPorez, so Integer.valueOf parses it back to the same
	        		// number.
	        		FiskalParams.setDefaultPorStopa( Integer.valueOf( (String)newValue ) );
	    			return true;
	        }
		});
		
		setNaciniPlacanja();
		
		prefs.pfNacinPl.setValue( FiskalParams.getDefaultNacinPlac().getOznaka() );
		prefs.pfNacinPl.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	        		// Maps the chosen code back to its NacinPlacanja constant through getPoOznaci.
	        		FiskalParams.setDefaultNacinPlac( NacinPlacanja.getPoOznaci( (String)newValue ) );
	    			return true;
	        }
		});
		
		// The same list builder serves both print-mode preferences, so both offer the same
		// NacinIspisa choices.
		setIspisi(prefs.pfIspisRac);
		
		prefs.pfIspisRac.setValue( FiskalParams.getDefaultIspisRacuna().getOznaka() );
		prefs.pfIspisRac.setSummary( FiskalParams.getDefaultIspisRacuna().toString() );
		prefs.pfIspisRac.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	        		NacinIspisa ni = NacinIspisa.getNI((String)newValue);
	            pref.setSummary( ni.toString() );
	        		FiskalParams.setDefaultIspisRacuna( ni );
	    			return true;
	        }
		});

		// The printer name is shown only when the stored printer reports ready; otherwise the
		// summary from the XML stays.
		Printer p = FiskalParams.getPrinterRac();
		if ( p != null )
		{
			if ( p.isReady() )
				prefs.pfPrinterRac.setSummary( String.format( "%s", (p.getFriendlyName() != null) ? p.getFriendlyName() : "") );
		}
		
		// The request code passed here tells onActivityResult which printer slot (receipt or
		// other) the chosen printer is saved to.
		prefs.pfPrinterRac.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				otvoriPrintere( REQ_PRINTER_RAC, FiskalParams.getPrinterRacParams() );
				return true;
			}
		});

		// The till amount is shown formatted, and the dialog's EditText is routed through
		// FiskalParams.separatorWatcher as the user types.
		String cijena = FiskalParams.formatCijena( FiskalParams.getIznosKase() );
		prefs.pfIznosKasa.setText( cijena );
		prefs.pfIznosKasa.setSummary(cijena);
		prefs.pfIznosKasa.getEditText().addTextChangedListener( FiskalParams.separatorWatcher );
		
		prefs.pfIznosKasa.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			// A value that parseCijena cannot read is refused with a message and the old
	    			// amount stays; otherwise the summary shows the parsed amount formatted again.
	    			String sIznos = (String)newValue;
	    			Double novi = 0.0;
	    			try
	    			{
	    				novi = FiskalParams.parseCijena( sIznos );
	    			}
	    			catch(ParseException e)
	    			{
	    				MsgBox.show( ParamsActivity.this, "Greška u parametru" );
	    				return false;
	    			}
	    			pref.setSummary( FiskalParams.formatCijena( novi ) );
	    			FiskalParams.setIznosKase(novi);
	    			return true;
	        }
		});
		
		prefs.pfSpecArtikl.setChecked( FiskalParams.isSpecPoArtikl() );
		prefs.pfSpecArtikl.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			FiskalParams.setSpecPoArtikl( (Boolean)newValue );
	    			return true;
	        }
		});

		prefs.pfSpecArtiklPopust.setChecked( FiskalParams.isSpecPoArtiklPopust() );
		prefs.pfSpecArtiklPopust.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			FiskalParams.setSpecPoArtiklPopust( (Boolean)newValue );
	    			return true;
	        }
		});

		prefs.pfSpecProd.setChecked( FiskalParams.isSpecPoProd() );
		prefs.pfSpecProd.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	    			FiskalParams.setSpecPoProd( (Boolean)newValue );
	    			return true;
	        }
		});
		
		setIspisi(prefs.pfIspis);
		
		prefs.pfIspis.setValue( FiskalParams.getDefaultIspis().getOznaka() );
		prefs.pfIspis.setSummary( FiskalParams.getDefaultIspis().toString() );
		prefs.pfIspis.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	        		NacinIspisa ni = NacinIspisa.getNI( (String)newValue);
	        		pref.setSummary( ni.toString() );
	        		FiskalParams.setDefaultIspis(ni);
	    			return true;
	        }
		});

		// Same ready check as for the receipt printer, applied to the printer used for other
		// output.
		p = FiskalParams.getPrinterOstalo();
		if ( p != null )
		{
			if ( p.isReady() )
				prefs.pfPrinter.setSummary( String.format("%s", (p.getFriendlyName() != null) ? p.getFriendlyName() : "") );
		}
		
		prefs.pfPrinter.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				otvoriPrintere( REQ_PRINTER, FiskalParams.getPrinterOstaloParams() );
				return true;
			}
		});

		// The mail address is refreshed in onActivityResult only when MailSetup returns RESULT_OK.
		prefs.pfEMail.setSummary( FiskalParams.getMailParams().getAdresa() );
		prefs.pfEMail.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				Intent i = new Intent( ParamsActivity.this, MailSetup.class );
				startActivityForResult( i, REQ_EMAIL );
				return true;
			}
		});

		// The switch that turns fiscalization of receipts on or off can be changed only while test
		// mode is on.
		prefs.pfFiskaliziratiRacune.setEnabled( FiskalParams.isTestniRad() );
		prefs.pfFiskaliziratiRacune.setChecked( FiskalParams.isFiskaliziratiRacune() );
		prefs.pfFiskaliziratiRacune.setOnPreferenceChangeListener( new OnPreferenceChangeListener() 
		{
	        @Override
	        public boolean onPreferenceChange( Preference pref, Object newValue )
	        {
	        		FiskalParams.setFiskaliziratiRacune( (Boolean)newValue );
	    			return true;
	        }
		});
		
		// Test mode can only be switched off. A click while it is already off just shows a
		// message; otherwise KrajTestnogRada is opened and its REQ_KRAJ_TEST result decides.
		if (FiskalParams.isTestniRad())
			prefs.pfTestniRad.setSummary("Testni rad je UKLJUČEN. Kliknite za isključivanje!");
		else
			prefs.pfTestniRad.setSummary("Testni rad je ISKLJUČEN");
		prefs.pfTestniRad.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				if (!FiskalParams.isTestniRad()) //ako je stiknuto iskljucivanje, onda samo -> kraj
				{
					MsgBox.show( ParamsActivity.this, "Ne možete uključiti testni rad NAKON što ste ga isključili!" );
					return true;
				}
				//inace, testna aplikacija
				Intent i = new Intent( ParamsActivity.this, KrajTestnogRada.class );
				startActivityForResult( i, REQ_KRAJ_TEST);
				return true;
			}
		});
		
		prefs.pfTestCertPutanja.setSummary(FiskalParams.getCertTestPutanja());
		prefs.pfTestCertPutanja.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				// On API 30 and above the system document picker is used, with read and
				// persistable grants requested. The stored value is then a content URI string.
				// Older versions use FileDialog, which returns a file path.
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
		    	        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		    	        intent.addCategory(Intent.CATEGORY_OPENABLE);
		    	        intent.setType("*/*");
		    	        intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
		    	        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		    	        startActivityForResult(intent, REQ_TEST_CERT_PUTANJA);
				}
				else
				{
					Intent i = new Intent(ParamsActivity.this, FileDialog.class);
					startActivityForResult( i, REQ_TEST_CERT_PUTANJA);
				}
	    			return true;
			}
		});

		prefs.pfTestCertLozinka.setOnPreferenceChangeListener( new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange( Preference pref, Object newValue )
			{
				FiskalParams.setCertTestLozinka((String)newValue);
				return true;
			}
		} );
		
		// Runs the echo test against the test server. Both echo entries share the echoTask field,
		// so a click on either one is ignored until onTaskFinished clears it.
		prefs.pfEchoTestNaTest.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				if (echoTask == null) 
				{
					prefs.pfEchoTestNaTest.setSummary("Slanje zahtjeva u tijeku...");
					echoTask = new EchoTask();
					echoTask.setTestServer(true);
					echoTask.attach(ParamsActivity.this);
					echoTask.execute();
				}
			    return true;
			}
		} );
		
		prefs.pfCertPutanja.setSummary(FiskalParams.getCertProdPutanja());
		prefs.pfCertPutanja.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
	    				Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
	    				intent.addCategory(Intent.CATEGORY_OPENABLE);
	    				intent.setType("*/*");
	    	    		intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
	    				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
	    				startActivityForResult(intent, REQ_CERT_PUTANJA);
				}
				else
				{
					Intent i = new Intent(ParamsActivity.this, FileDialog.class);
					startActivityForResult( i, REQ_CERT_PUTANJA );
				}
				return true;
			}
		});
		
		prefs.pfCertLozinka.setOnPreferenceChangeListener( new OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange( Preference pref, Object newValue )
			{
				FiskalParams.setCertProdLozinka((String)newValue);
				return true;
			}
		} );
		
		// An unset or empty RDC root path leaves the XML summary in place.
		if (FiskalParams.getRdcRootPutanja() != null && !FiskalParams.getRdcRootPutanja().equals(""))
			prefs.pfRdcRootPutanja.setSummary(FiskalParams.getRdcRootPutanja());
		
		// On API 30 and above the click only shows an information dialog. Below that, an unset
		// path opens the file picker directly, and a set path first asks whether to delete it or
		// change it.
		prefs.pfRdcRootPutanja.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				//Build.VERSION.SDK_INT >= 30 -- Android 11+
				if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
					dialogRDC();
				else
				{
					//Android <= 10
					if ( FiskalParams.getRdcRootPutanja() == null || FiskalParams.getRdcRootPutanja().equals("") )
					{
						//ako niej putanja postavljena, postavi je
						izmijeniRdcPutanju();
						return true;
					}
	
					showDialog(DLG_BRISI_RDC_PUTANJU);
				}
				return true;
			}
		});

		// Opens the business-premises screen, or the app registration screen when
		// FiskalParams.isRegistracijaAplikacije is true.
		prefs.pfPoslovniProstor.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				Intent i = new Intent( ParamsActivity.this, NoviPoslovniProstor.class );
				if ( !FiskalParams.isRegistracijaAplikacije() )
				{
					i = new Intent( ParamsActivity.this, NoviPoslovniProstor.class );
					startActivity(i);
					return true;
				}
				
				i = new Intent( ParamsActivity.this, NovaRegistracijaAplikacije.class );
				startActivity(i);
				return true;
			}
		});

		prefs.pfOznakaNU.setSummary( FiskalParams.getOznakaNU() );
		
		// Same flow as the test-server echo entry, but setTestServer is not called, so the task
		// keeps its default of false.
		prefs.pfEchoTest.setOnPreferenceClickListener(new OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick( Preference pref )
			{
				if (echoTask == null) 
				{
					prefs.pfEchoTest.setSummary("Slanje zahtjeva u tijeku...");
					echoTask = new EchoTask();
					echoTask.attach(ParamsActivity.this);
					echoTask.execute();
				}
			    return true;
			}

		} );
		
		// Picks up an EchoTask retained across a configuration change. This runs last, because
		// attach may call onTaskFinished at once, and that needs the preference references filled.
		echoTask = (EchoTask) getLastNonConfigurationInstance();
		if (echoTask != null) {
			echoTask.attach(this);
		}
	}

	// ----------------------------------------------------------
	// Se izvodi kada je Dialog kreiran
	// ----------------------------------------------------------
	@Override
	protected Dialog onCreateDialog(int id) {
		
		// Only the delete-or-change RDC path dialog is built here; any other id returns null.
		if (id == DLG_BRISI_RDC_PUTANJU) 
		{
			AlertDialog.Builder builder;
			AlertDialog alertDialog;

			builder = new AlertDialog.Builder(this);
			builder.setMessage("Želite li obrisati ili promijeniti putanju?");
			builder.setPositiveButton("Obriši", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					obrisiRdcPutanju();
				}
			});
			builder.setNegativeButton("Promijeni", new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialog, int which) 
				{
					izmijeniRdcPutanju();
				}
			});

			alertDialog = builder.create();
			return alertDialog;
		}
		else
			return null;
	}
	
	/**
	 * Shows an information message only; the OK button just dismisses it and changes no setting.
	 */
	private void dialogRDC()
    {
        AlertDialog.Builder builder;
        AlertDialog alertDialog;
        builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.rdcroot_dialog_message);
        builder.setNeutralButton("OK", new DialogInterface.OnClickListener()
        {
		public void onClick(DialogInterface dialog, int which) {
			}
        });
        alertDialog = builder.create();
        alertDialog.show();
        return;
    }
	/**
	 * Below API 30, opens FileDialog; the chosen path comes back as REQ_RDC_PUTANJA.
	 */
	private void izmijeniRdcPutanju()
	{
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) //Build.VERSION.SDK_INT >= 30 -- Android 11+
		{
			
		}
		else
		{
		    Intent intent = new Intent(this, FileDialog.class);
		    startActivityForResult(intent, REQ_RDC_PUTANJA);
	    }
	}
	/**
	 * Below API 30, stores an empty string, which onCreate treats the same as an unset path.
	 */
	private void obrisiRdcPutanju()
	{
    	if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) //Build.VERSION.SDK_INT >= 30 -- Android 11+
	    {
	    	
	    }
	    else
	    {
			FiskalParams.setRdcRootPutanja("");
			prefs.pfRdcRootPutanja.setSummary("");
		}
	}
	/**
	 * Offers Bluetooth (index 0) or USB (index 1). Each passes the current printer params as the
	 * "printer" extra and forwards req, so the result lands in the matching printer slot.
	 */
	protected void otvoriPrintere(final int req, final PrinterParams currPrinter ) 
	{
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle("Način spajanja");
		 	
		 List<String> options = new ArrayList<String>();
		 options.add("Bluetooth");
		 options.add("USB");

		 ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, options);
		 builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					Intent i = new Intent( ParamsActivity.this, BluetoothPrinter.class );
					i.putExtra("printer", currPrinter);
					startActivityForResult( i, req );
				}
				else if (which == 1) {
					Intent i = new Intent( ParamsActivity.this, UsbPrinterPopis.class );
					i.putExtra("printer", currPrinter);
					startActivityForResult( i, req );
				}
			}
		});

		 AlertDialog alert = builder.create();
		 alert.show();
	}
 
	/**
	 * Builds parallel arrays in which index i of the labels and of the codes belong to the same
	 * enum constant; ListPreference relies on that pairing.
	 */
	private void setVrsteObv()
	{
		VrstaObveznika vo[] = VrstaObveznika.values();
		CharSequence entries[] = new CharSequence[vo.length];
		CharSequence entryValues[] = new CharSequence[vo.length];
		for (int i = 0 ; i < vo.length ; i++)
		{
			entries[i] = vo[i].toString();
			entryValues[i] = vo[i].getOznaka();
		}
		prefs.pfVrstaObv.setEntries(entries);
		prefs.pfVrstaObv.setEntryValues(entryValues);
	}

	/**
	 * The entry values are getPorez numbers as strings, and the listener parses them back. An
	 * empty list from the database yields a list preference with no choices.
	 */
	private void setPorezneStope()
	{
		ArrayList<PoreznaStopa> lst = PoreznaStopa.getStopeBezNaknada(FiskalParams.readDB);
		CharSequence entries[] = new CharSequence[lst.size()];
		CharSequence entryValues[] = new CharSequence[lst.size()];
		for ( int i = 0 ; i < lst.size() ; i++)
		{
			entries[i] = lst.get(i).getOpis();
			entryValues[i] = Integer.toString(lst.get(i).getPorez());
		}
		prefs.pfPorStopa.setEntries(entries);
		prefs.pfPorStopa.setEntryValues(entryValues);
	}

	private void setNaciniPlacanja()
	{
		NacinPlacanja nac[] = NacinPlacanja.values();
		CharSequence entries[] = new CharSequence[nac.length];
		CharSequence entryValues[] = new CharSequence[nac.length];
		for (int i = 0 ; i < nac.length ; i++)
		{
			entries[i] = nac[i].toString();
			entryValues[i] = nac[i].getOznaka();
		}
		prefs.pfNacinPl.setEntries(entries);
		prefs.pfNacinPl.setEntryValues(entryValues);
	}
	
	/**
	 * Shared by both print-mode list preferences, with labels from toString and values from
	 * getOznaka.
	 */
	private void setIspisi(ListPreference pf)
	{
		NacinIspisa ispisi[] = NacinIspisa.values();
		CharSequence entries[] = new CharSequence[ispisi.length];
		CharSequence entryValues[] = new CharSequence[ispisi.length];
		for (int i = 0 ; i < ispisi.length ; i++)
		{
			entries[i] = ispisi[i].toString();
			entryValues[i] = ispisi[i].getOznaka();
		}
		pf.setEntries(entries);
		pf.setEntryValues(entryValues);
	}
	
	// Konverzija za certifikate u Kontovu mapu -----------------
	private File certToKontoFolder( String pathname)
	{
	    // Compares the start of the absolute path, up to the shorter of the two lengths, with
	    // kontoDir. For example, with kontoDir /k, a pick of /k/a.p12 is returned unchanged, while
	    // /x/a.p12 is copied to /k/a.p12.
	    File f = new File(pathname);
	    String absPutanja = f.getAbsolutePath();
	    int dul = absPutanja.length() < FiskalParams.kontoDir.length() ? absPutanja.length() : FiskalParams.kontoDir.length();
	    String part = absPutanja.substring(0, dul);
	    if (FiskalParams.kontoDir.compareTo(part) != 0)
	    {
	        // Nije u Kontovom folderu!
	        // Kopiraj file u Kontov folder.
            File dest = new File( FiskalParams.kontoDir, f.getName() );
            try {
                FileUtil.copyFile(f, dest);
                // The file is switched to the copy only after the copy succeeds; on IOException
                // the original path is returned.
                f = dest;
            } catch (IOException e) {
                // Sve u kozu. Pokusati sa izvornim imenom prosljedjenog filea.
            }
	    }
	    return f;
	}

	/**
	 * Returns the document's display name, or null when the scheme is not content, the API is
	 * below 26, the query finds no row or any exception occurs. The cursor is closed in every
	 * case.
	 */
	String getFileName(Uri uri, Context context) {
		String name = null;
		if (uri.getScheme().equals("content") && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst())
				{
					name = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
				}
			}
			catch (Exception e) {}
			finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return name;
	}
	
	@Override
	protected void onActivityResult( int requestCode, int resultCode, Intent data )
	{
		// Each case checks resultCode and, where needed, that data is not null before reading
		// extras; cancelled picks change nothing.
		switch (requestCode)
		{
			case REQ_EMAIL:
				if ( resultCode == RESULT_OK )
					prefs.pfEMail.setSummary( FiskalParams.getMailParams().getAdresa() );
				break;
				
			case REQ_PRINTER:
			{
				if ( resultCode == RESULT_OK && data != null)
				{
					String ime = data.getStringExtra( "IME" );
					PrinterParams pp = (PrinterParams)data.getSerializableExtra( "PARAMS" );
					// Sets the slot type before upisi writes the params through writeDB, and only
					// then replaces the in-memory printer params.
					pp.setTip( ParamTip.DEFAULT_PRINTER_PARAMS );
					pp.upisi( FiskalParams.writeDB );
					prefs.pfPrinter.setSummary( String.format("%s", ime) );
					FiskalParams.setPrinterOstaloParams(pp);
				}
				break;
			}

			case REQ_PRINTER_RAC:
			{
				if ( resultCode == RESULT_OK && data != null )
				{
					String ime = data.getStringExtra( "IME" );
					PrinterParams pp = (PrinterParams)data.getSerializableExtra( "PARAMS" );
					// Same flow as the other printer, but stored with the receipt-printer type.
					pp.setTip( ParamTip.DEFAULT_PRINTER_RACUN_PARAMS );
					pp.upisi( FiskalParams.writeDB );
					prefs.pfPrinterRac.setSummary( String.format("%s", ime) );
					FiskalParams.setPrinterRacParams(pp);
				}
				break;
			}

			// Once KrajTestnogRada confirms, the activity returns a "shutdown" extra set to true
			// and closes, leaving the caller to stop the app.
			case REQ_KRAJ_TEST:
			{
				if ( resultCode == RESULT_OK )
				{
					prefs.pfTestniRad.setSummary("Testni rad je ISKLJUČEN");
					// program mora biti isključen
		        		Intent ii = new Intent();
		        		ii.putExtra( "shutdown", true );
		        		setResult( RESULT_OK, ii );
					finish();
				}
				break;
			}

			case REQ_CERT_PUTANJA:
			case REQ_TEST_CERT_PUTANJA:
			{
				if ( resultCode == RESULT_OK && data != null )
				{
					if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) //Build.VERSION.SDK_INT >= 30 -- Android 11+
					{
						String dataString = data.getDataString();
						Uri uri = data.getData();
        	    			// Keeps only the read and write grant bits from the returned intent.
        	    			// Taking them as persistable lets the stored URI string be opened
        	    			// again after a restart.
        	    			int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			        
						ContentResolver resolver = getContentResolver();
        	    			resolver.takePersistableUriPermission(uri, takeFlags);

						// The display name serves only as a check that the URI resolves; the URI
						// string itself is what gets stored, and nothing is saved when the name is
						// null.
						String retFile = getFileName(uri, FiskalApp.getContext());
	        				if (retFile != null) 
	        				{
	        					if (requestCode == REQ_TEST_CERT_PUTANJA)
	        					{
	        						prefs.pfTestCertPutanja.setSummary(dataString);
	        						FiskalParams.setCertTestPutanja(dataString);
	        					}
	        					else
	        					{
	        						prefs.pfCertPutanja.setSummary(dataString);
	        						FiskalParams.setCertProdPutanja(dataString);
	        					}
	        				}
					}
					else //Android <= 10
					{
		        			// FileDialog returns the chosen path in RES_FILENAME;
		        			// certToKontoFolder may replace it with a copy inside kontoDir.
		        			String certPutanja = data.getStringExtra("RES_FILENAME");
		        			if ( certPutanja != null )
		        			{
		        				File f = certToKontoFolder(certPutanja);
		        				
		        				if ( requestCode == REQ_TEST_CERT_PUTANJA )
		        				{
		        					prefs.pfTestCertPutanja.setSummary(f.getAbsolutePath());
		        					FiskalParams.setCertTestPutanja(f.getAbsolutePath());
		        				}
		        				else
		        				{
		        					prefs.pfCertPutanja.setSummary(f.getAbsolutePath());
		        					FiskalParams.setCertProdPutanja(f.getAbsolutePath());
			        			}
		        			}
		        	}
		        }
		        break;
			}
			// A new RDC root path is stored, then the activity returns the "shutdown" extra and
			// finishes, because the app has to be restarted.
			case REQ_RDC_PUTANJA:
			{
			        	if ( resultCode == RESULT_OK && data != null )
			        	{
			        		String certPutanja = data.getStringExtra("RES_FILENAME");
			        		if ( certPutanja != null )
			        		{
			        			prefs.pfRdcRootPutanja.setSummary(certPutanja);
			        			FiskalParams.setRdcRootPutanja(certPutanja);

			        			// potrebno ugasiti i ponovno upaliti aplikaciju
			        			Intent ii = new Intent();
			        			ii.putExtra( "shutdown", true );
			        			setResult( RESULT_OK, ii );
			        			finish();
			        		}
			        	}
				break;
			}
		}
	}

	/**
	 * Not null while an echo test runs, or while a retained task is waiting to be reattached.
	 */
	private EchoTask echoTask = null;
	
	/**
	 * Detaches the task so it cannot call into the activity being destroyed, and hands it to the
	 * next instance, which picks it up through getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		EchoTask task = echoTask;
		if (task != null) {
			task.detach();
		}
		return echoTask;
	}

	
	/**
	 * A null error means success; testServer picks which summary to update. Clearing echoTask lets
	 * the next echo click start a new task.
	 */
	public void onTaskFinished(String error, boolean testServer) {
		if (error == null)
		{
			if(testServer)
				prefs.pfEchoTestNaTest.setSummary("Test uspješno izvršen!");
			else
				prefs.pfEchoTest.setSummary("Test uspješno izvršen!");
		}
		else
		{
			if(testServer)
				prefs.pfEchoTestNaTest.setSummary("Test NIJE uspješno izvršen" + " - " + error );
			else
				prefs.pfEchoTest.setSummary("Test NIJE uspješno izvršen" + " - " + error );
		}
		echoTask = null;
	}

	/**
	 * Sends one echo request off the UI thread and reports back through the attached activity,
	 * which may change across configuration changes.
	 */
	public class EchoTask extends AsyncTask<Void, Void, Void>
	{
		private ParamsActivity activity = null;
		private String error = null;
		private boolean testServer = false;

		/**
		 * If the task finished while detached, onPostExecute had nobody to tell; for example,
		 * after a rotation during the request, the new activity gets the result here as soon as it
		 * attaches.
		 */
		public void attach(ParamsActivity act) {
			activity = act;
			if (getStatus() == AsyncTask.Status.FINISHED) {
				notifyTaskFinished();
			}
		}

		public void detach() {
			activity = null;
		}

		public void setTestServer(boolean b)
		{
			testServer = b;
		}

		@Override
		protected Void doInBackground(Void... arg0)
		{
			// Sends a fixed text and expects the same text back; a different reply is treated as a
			// failure.
			EchoRequest request = new EchoRequest("Testna poruka!");
			try {
				//poziv servisa
				EchoResponse resp = FiskalUtil.SaljiEchoZahtjev(request, testServer);
				if (!resp.tekst.equals("Testna poruka!")) {
					throw new Exception("Test je vratio krive znakove" + " - " + resp.tekst);
				}
			} catch (Exception e) {
				// Any failure becomes a string such as "[java.io.IOException] timeout", or just
				// the bracketed class name when the message is null.
				error = "[" + e.getClass().getName() + "] " 
						+ ((e.getMessage() != null) ? e.getMessage() : "");				
			}
			return null;
		}

		@Override
		public void onPostExecute(Void result) {
			notifyTaskFinished();
		}

		/**
		 * Does nothing while detached; attach delivers the result later.
		 */
		private void notifyTaskFinished() {
			if (activity != null) {
				activity.onTaskFinished(error, testServer);
			}
		}
	}
	
	@Override
	public void onDSMethodOver( int methodId, Object result )
	{
		// A null result is treated as a failed activation and changes no stored values.
		DSMethods.RegInfo info = ( DSMethods.RegInfo ) result;
		if ( info == null )
		{
			prefs.pfAktKljuc.setText( "Aktivacija nije uspjela!" );
			return;
		}

		prefs.pfAktKljuc.setSummary( "Aktivacija uspješna!" );
		FiskalParams.setMaticniOIB( info.oib );
		prefs.pfOIB.setSummary( info.oib );
		FiskalParams.setOznakaNU( info.nu );
		prefs.pfOznakaNU.setSummary( info.nu );
		// Copies the premises code into FiskalParams and saves it through writeDB, as the key
		// listener does after a successful check.
		FiskalParams.getPoslovniProstor().setOznaka( info.pp );
		FiskalParams.getPoslovniProstor().izmijeni( FiskalParams.writeDB );
	}

	@Override
	public void onDSMethodError( int methodId, String message )
	{
		// Shows the error message in the key field's text.
		prefs.pfAktKljuc.setText( "Neuspješna provjera - " + message );
	}

	/**
	 * Reads the device id from TelephonyManager inside onDSMethod and checks registration with it
	 * and the given code; a non-null result also marks the activation valid.
	 */
	public class ProvjeriAkt extends DSTask<DSMethods.RegInfo>
	{
		private String kod;
		
		public ProvjeriAkt( DSListener owner, int methodId, String kod )
		{
			super( owner, methodId );
			this.kod = kod;
		}

		@Override
		protected DSMethods.RegInfo onDSMethod() throws Exception
		{
			TelephonyManager tMgr =(TelephonyManager)FiskalApp.getContext().getSystemService(Context.TELEPHONY_SERVICE);
		    String imei = tMgr.getDeviceId();
		    
			DSMethods.RegInfo info = DSMethods.ProvjeriRegistraciju( imei, kod );
			if ( info != null )
			{
				FiskalParams.setValidAktivacija( true );
			}
			return info;
		}
	}


	/**
	 * Each findPreference key must match a key in R.xml.preferences, and each cast must match the
	 * preference type declared there.
	 */
	class KontoPrefs
	{
		EditTextPreference pfAktKljuc = null;
		EditTextPreference pfSkraceniNaziv = null;
		Preference pfOIB = null;
		ListPreference pfVrstaObv = null;
		CheckBoxPreference pfAutoArtikl = null;
		CheckBoxPreference pfFiskalizacijaIspisQRKoda = null;
		CheckBoxPreference pfFiskalizacijaNapojnica = null;
		EditTextPreference pfZagRac = null;
		EditTextPreference pfPodRac = null;
		EditTextPreference pfEmailKopija = null;
		ListPreference pfPorStopa = null;
		ListPreference pfNacinPl = null;
		ListPreference pfIspisRac = null;
		Preference pfPrinterRac = null;
		EditTextPreference pfIznosKasa = null;
		CheckBoxPreference pfSpecProd = null;
		CheckBoxPreference pfSpecArtikl = null;
		CheckBoxPreference pfSpecArtiklPopust = null;
		ListPreference pfIspis = null;
		Preference pfEMail = null;
		Preference pfPrinter = null;
		
		//certifikati i test
		Preference pfTestniRad = null;
		Preference pfTestCertPutanja = null;
		EditTextPreference pfTestCertLozinka = null;
		Preference pfCertPutanja = null;
		EditTextPreference pfCertLozinka = null;
		
		Preference pfPoslovniProstor = null;
		Preference pfOznakaNU = null;
		Preference pfRdcRootPutanja = null;
		Preference pfEchoTestNaTest = null;
		Preference pfEchoTest = null;
		CheckBoxPreference pfFiskaliziratiRacune = null;

		public void getPreferences()
		{
			pfAktKljuc = (EditTextPreference)findPreference("pfAktKljuc");
			pfSkraceniNaziv = (EditTextPreference)findPreference("pfSkraceniNaziv");
			pfOIB = findPreference("pfOIB");
			pfVrstaObv = (ListPreference)findPreference("pfVrstaObveznika");
			pfAutoArtikl = (CheckBoxPreference)findPreference("pfAutoArtikl");
			pfFiskalizacijaIspisQRKoda = (CheckBoxPreference)findPreference("pfFiskalizacijaIspisQRKoda");
			pfFiskalizacijaNapojnica = (CheckBoxPreference)findPreference("pfFiskalizacijaNapojnica");
			pfZagRac = (EditTextPreference)findPreference("pfZagRac");
			pfPodRac = (EditTextPreference)findPreference("pfPodRac");
			pfEmailKopija = (EditTextPreference)findPreference("pfEmailKopija");
			pfPorStopa = (ListPreference)findPreference("pfPorStopa");
			pfNacinPl = (ListPreference)findPreference("pfNacPlacanja");
			pfIspisRac = (ListPreference)findPreference("pfIspisRac");
			pfPrinterRac = findPreference("pfPrinterRac");
			pfIznosKasa = (EditTextPreference)findPreference("pfIznosKasa");
			pfSpecProd = (CheckBoxPreference)findPreference("pfSpecProd");
			pfSpecArtikl = (CheckBoxPreference)findPreference("pfSpecArtikl");
			pfSpecArtiklPopust = (CheckBoxPreference)findPreference("pfSpecArtiklPopust");
			pfIspis = (ListPreference)findPreference("pfIspis");
			pfEMail = findPreference("pfEMail");
			pfPrinter = findPreference("pfPrinter");
			
			pfTestniRad = findPreference("pfTestniRad");
			pfTestCertPutanja = findPreference("pfTestCertPutanja");
			pfTestCertLozinka = (EditTextPreference)findPreference("pfTestCertLozinka");
			pfCertPutanja = findPreference("pfCertPutanja");
			pfCertLozinka = (EditTextPreference)findPreference("pfCertLozinka");
			
			pfPoslovniProstor = findPreference("pfPoslovniProstor");
			// In app-registration mode, the premises entry is retitled and its summary shows
			// whether test or production mode applies.
			if (FiskalParams.isRegistracijaAplikacije())
			{
				if (FiskalParams.isTestniRad())
					pfPoslovniProstor.setSummary("Registracija aplikacije i poslovnog prostora - test");
				else
					pfPoslovniProstor.setSummary("Registracija aplikacije i poslovnog prostora - produkcija");
				pfPoslovniProstor.setTitle("Registracija aplikacije");
			}
			pfOznakaNU = findPreference("pfOznakaNU");
			pfRdcRootPutanja = findPreference("pfRdcRootPutanja");
			pfEchoTestNaTest = findPreference("pfEchoTestNaTest");
			pfEchoTest = findPreference("pfEchoTest");
			pfFiskaliziratiRacune = (CheckBoxPreference)findPreference("pfFiskaliziratiRacune");
		}
	}

}
