/*
 * Builds a cash-register invoice from line items, either fresh or as a storno of an existing
 * invoice, and hands it to ZavrsiRacun to be completed. onCreate first runs a chain of setup
 * checks (open year, activation OIB, registration, certificate, business premises, seller OIB); a
 * failing check sets prekiniPokretanje, and most also show a dialog whose OK button finishes the
 * activity. initRacun then prepares the header, and the items live in StavkeAdapter, whose
 * mutators recompute the shown total. onActivityResult ties the child screens back in: it adds new
 * items, replaces an edited item at its position, and either keeps the returned state for a retry
 * or resets for the next invoice.
 */
package com.talvitro.unosi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.db.Arhiva;
import com.db.DStavke;
import com.db.DZaglav;
import com.db.IzvjestajKase;
import com.db.VrstaDokumenta;
import com.dialogs.MsgDialogFragment;
import com.dialogs.YesNoDialogFragment;
import com.norsator.oib.Oib;
import com.norsator.oib.OibException;
import com.talvitro.R;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;

import org.joda.time.DateTime;

/**
 * Activity that edits one invoice header (racun) and its item list. It listens for yes/no answers,
 * of which the only dialog shown here is the exit warning.
 */
public class NoviRacun extends FragmentActivity implements YesNoDialogFragment.OnYesNoListener  {
	/**
	 * REQuest codes
	 */
	protected static final int REQ_NOVA_STAVKA = 0;
	/**
	 * Request codes given to startActivityForResult; onActivityResult branches on them to decide
	 * how the returned extras are applied.
	 */
	protected static final int REQ_ZAVRSI_RACUN = 1;
	protected static final int REQ_PROMIJENI_STAVKU = 2;
	
	/**
	 * WIDgets
	 */
	private TextView tvProdInfo = null;
	private TextView tvDatum = null;
	private TextView tvBrRacuna = null;
	private TextView tvUkIznos = null;
	private ImageButton btnNovaStavka = null;
	private ListView lvRacStavke = null;
	private StavkeAdapter stavkeAdapter = null;
	private Button btnOdustani = null;
	private Button btnZavrsiRacun = null;
	
	/**
	 * Vrijednosti na ekranu i stanje pri okretanju ekrana
	 */
	private DZaglav racun = null; //dohvacamo i u postupku okretanja ekrana
	/**
	 * Print mode returned by ZavrsiRacun when the invoice was not written; it is sent back on the
	 * next attempt and cleared once an invoice is written.
	 */
	private NacinIspisa ni = null;
	/**
	 * Set only when the header came from a "STORNO-RACUN" extra; after a successful write it makes
	 * the activity return RESULT_OK to its caller instead of starting a new invoice.
	 */
	private boolean storniraniRacun = false;
	/**
	 * Item whose row was tapped for editing; kept until the REQ_PROMIJENI_STAVKU result arrives so
	 * the returned item can take its place.
	 */
	private DStavke staraStavka = null;
	private Bundle bundleZR = null; //pohranjujem podatke o popustu, PDV-u i sl koje dohvatim u ZavrsiRacun aktivnosti u slucaju okretanja ekrana
	
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    
    setContentView(R.layout.activity_novi_racun);
    boolean prekiniPokretanje = false;
    
    // Start-up checks read through the shared read-only database handle.
    SQLiteDatabase db = FiskalParams.readDB;
    Calendar c = Calendar.getInstance();
    int tekuci_g = c.get(Calendar.YEAR);
    // No invoices are allowed in a year that has not been opened in the archive; start-up stops
    // and GodinaDialog explains why.
    if (!Arhiva.godinaPostoji(db, tekuci_g)) {
    	prekiniPokretanje = true;
    	GodinaDialog.newInstance().show(getSupportFragmentManager(), "nema-godine");
    }
    
    // Each check below runs only if the earlier ones passed, so at most one of these dialogs is
    // shown.
    if (!prekiniPokretanje) {
	    if ((FiskalParams.getMaticniOIB() == null) || FiskalParams.getMaticniOIB().equals("")) {
	    	prekiniPokretanje = true;
	    	OibDialog.newInstance().show(getSupportFragmentManager(), "nema-ak");
	    } else if (    !((FiskalParams.getEMailKor() == null) || FiskalParams.getEMailKor().equals("") || (FiskalParams.getPoslovniProstor() == null) || !FiskalParams.getPoslovniProstor().isPrijavljen()) 
	    						|| 
	    							!FiskalParams.isRegistracijaAplikacije()
	    						) {
		  // A private key and certificate are needed only when invoices are fiscalized; without
		  // them no protective code can be made.
		  if (FiskalParams.isFiskaliziratiRacune() && ((FiskalParams.getPrivateKey() == null) || (FiskalParams.getCert() == null))) {
		  	prekiniPokretanje = true;
		    CertifikatDialog.newInstance().show(getSupportFragmentManager(), "nema-cert");
		  } else if (!FiskalParams.isTestniRad() 
		  						&& 
		  						FiskalParams.isFiskaliziratiRacune() 
		  						&& 
		  						((FiskalParams.getPoslovniProstor() == null) || !FiskalParams.getPoslovniProstor().isPrijavljen()) 
		  						&&
		  						!FiskalParams.isRegistracijaAplikacije()
		  					 ) {
		  	prekiniPokretanje = true;
		    PPDialog.newInstance().show(getSupportFragmentManager(), "nema-pp");
		  } else if (FiskalParams.isFiskalizacija20()) { //ako je fiskalizacija 2.0 provjera OIB-a prodavaca
		  	// The seller OIB is checked only under fiscalization 2.0. A false result stops
		  	// start-up without a dialog; only an OibException shows OibProdaoDialog.
		  	try {
		  		boolean jesuliOIBispravan = Oib.provjeriOib(FiskalParams.getProdavac().getOIB(), true);
		  		if (!jesuliOIBispravan) {
		  			prekiniPokretanje = true;
		  		}
		  	} catch (OibException e) {
		  		prekiniPokretanje = true;
		  		OibProdaoDialog.newInstance().show(getSupportFragmentManager(), "nema-oib");
		  	}
			}
	    } else {
	    	prekiniPokretanje = true;
	    	RADialog.newInstance().show(getSupportFragmentManager(), "nema-ra");
	    }
    }
    
    // Widgets and the header are set up even when start-up was stopped, so the later lines that
    // use them still find them while the dialog is showing.
    getComponents();

    initRacun();
    
    // Runs only on a first start, so a screen rotation does not repeat the warning; it is skipped
    // in test mode and when a check above failed.
    if ((savedInstanceState == null) && !prekiniPokretanje && !FiskalParams.isTestniRad()) { //provjerava za prethodne dane ako nisu zakljuceni izvjestaji te ispisuje korisniku
    	try {
        DateTime danas =  new DateTime();
        ArrayList<IzvjestajKase.Nezakljuceno> nezakljuceni = IzvjestajKase.getNezakljuceniRacuniPoDatumu(danas, danas.getYear(), FiskalParams.getPoslovniProstor().getOznaka(), FiskalParams.getOznakaNU());
        if (nezakljuceni.size() > 0) {
          String msg = "Računi od prethodnog(ih) datuma nisu zaključeni.\n\n";
          for (IzvjestajKase.Nezakljuceno r : nezakljuceni) {
            // One paragraph per unclosed day, naming its date and the first and last invoice
            // number that a closing report must cover.
            msg += "Izradite zaključak s datumom " + FiskalParams.formatDate(r.datum) + " od broja računa " + Integer.toString(r.brojOd) + " do broja računa " + Integer.toString(r.brojDo) + "\n\n";
          }
          MsgDialogFragment.newInstance(msg).show(getSupportFragmentManager(), "nezakljuceni-racuni");
        }
      } catch (ParseException e) {
        // A parse error only prints a stack trace; the invoice screen still opens.
        e.printStackTrace();
      }  	
    }
    
    // Placeholder label; once an item is added or removed, osvjeziIznos replaces it with "Iznos:"
    // plus the currency.
    tvUkIznos.setText("Ukupni iznos: " + FiskalParams.formatCijena(0d));    
    
    stavkeAdapter = new StavkeAdapter(this);
    // setStavke goes through the adapter's add, so a storno header with items shows its total
    // right away.
    stavkeAdapter.setStavke(racun.getStavke());
    lvRacStavke.setAdapter(stavkeAdapter);
    
    tvProdInfo.setText(FiskalParams.getProdavac().getProdao() + " - " + FiskalParams.getProdavac().getIme());
    tvDatum.setText("Datum: " + FiskalParams.formatDate(new DateTime()));
    // The next document number is only displayed; the header itself is not given a number here.
    postaviBrojRacuna();
    
    btnNovaStavka.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(NoviRacun.this, NovaStavkaRacuna.class);
				startActivityForResult(intent, REQ_NOVA_STAVKA);				
			}
		});
  	
  	btnOdustani.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				izadji();
			}
		});
  	
  	btnZavrsiRacun.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			  // An invoice with no items is never passed on to ZavrsiRacun.
			  if (stavkeAdapter.getCount() == 0) {
			  	MsgDialogFragment.newInstance("Morate zadati barem jednu stavku računa!").show(getSupportFragmentManager(), "dialog-stavke");
			    return;
			  }
			  
			  // The adapter holds the working list, so it is copied into the header before the
			  // header is serialized.
			  racun.setStavke(stavkeAdapter.getStavke());
			  Intent intent = new Intent(NoviRacun.this, ZavrsiRacun.class);
			  intent.putExtra("RACUN", racun);
			  intent.putExtra("NI", ni); //ako sam imao vrijednost 
			  // bundleZR holds the extras ZavrsiRacun returned on an unwritten attempt, including
			  // its "RACUN" and "NI" keys, so putExtras replaces the two extras set just above
			  // with those values and restores discount, VAT and similar inputs.
			  if (bundleZR != null) {
			  	intent.putExtras(bundleZR);
			  }
			  startActivityForResult(intent, REQ_ZAVRSI_RACUN);
			}
		});
  	
  }
  
  /**
   * Sets racun from the intent's "STORNO-RACUN" extra if present, otherwise builds an empty
   * invoice header with defaults; it is also called again after a written invoice to start the
   * next one.
   */
  private void initRacun() { //izdvojeno zbog toga sto se odustajem od izrade i pravim novi racun ili zavrsavam racun s opcijom ugasi racun
  	//racun
    Bundle extras = getIntent().getExtras();
    racun = null;
    if ((extras != null) && extras.containsKey("STORNO-RACUN")) {
    	// Storno path: the old header is reused with its sign flipped, for example a tip of 5.00
    	// becomes -5.00 and an item quantity of 2 becomes -2.
    	racun = (DZaglav) extras.getSerializable("STORNO-RACUN");
    	storniraniRacun = true;
    	// The extra is removed so that a later initRacun call, after the storno is written, builds
    	// a fresh header instead of the same storno again.
    	getIntent().removeExtra("STORNO-RACUN");
    	
    	racun.setBrojDokumenta(null);
    	// nor its ZKI and JIR: the storno gets its own, or stays without JIR for later fiscalization
    	racun.setZastitniKod(null);
    	racun.setJir(null);
    	racun.setIznosNapojnice(-(racun.getIznosNapojnice()));
    	// Items are loaded from the database through the writable handle before their quantities
    	// are negated.
    	racun.ucitajStavke(FiskalParams.writeDB);
    	DateTime sada = new DateTime();
    	racun.setDatum(sada);
    	for (DStavke s : racun.getStavke()) {
	    	s.setIzlaz(-s.getIzlaz());
	    	try {
	    		// Amounts are recomputed from the negated quantity; a failure only prints a stack
	    		// trace and leaves that item's earlier amounts.
	    		s.izracunajIznose();
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    	}	    		    	
	    }
    }
    
    if (racun == null) {
      // Fresh invoice: document type, empty item list and the current seller, default payment
      // method, payment device and premises label taken from FiskalParams.
      racun = new DZaglav();
      racun.setDokum(VrstaDokumenta.RACUN);
      racun.setStavke(new ArrayList<DStavke>());
      racun.setProdao(FiskalParams.getProdavac());
      racun.setNacinPlacanja(FiskalParams.getDefaultNacinPlac());
      racun.setNaplatni(FiskalParams.getOznakaNU());
      racun.setOznakaPP(FiskalParams.getPoslovniProstor().getOznaka());
    } else {
    	// A storno is issued by the seller logged in now, not the one on the original invoice.
    	racun.setProdao(FiskalParams.getProdavac());
    }
  }
  
  @Override
	public void onSaveInstanceState(Bundle outState) {
    // The list is synced first, because the serialized header is what onRestoreInstanceState
    // rebuilds the adapter from.
    racun.setStavke(stavkeAdapter.getStavke());
    outState.putSerializable("RACUN", racun); //backup je potreban npr. kod okretanja ekrana
    // The row being edited is kept by its position, so its result still finds it.
    outState.putInt("STARA_STAVKA", stavkeAdapter.getPosition(staraStavka));
    super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// Runs after onCreate, so the adapter already exists; each saved item is added back
		// through add, which also refreshes the total.
		racun = (DZaglav) savedInstanceState.getSerializable("RACUN");    
    for (DStavke s : racun.getStavke()) {
    	stavkeAdapter.add(s);
    }
    int stara = savedInstanceState.getInt("STARA_STAVKA", -1);
    // Maps the saved position back to the item now in the adapter; -1 means no edit was pending.
    staraStavka = (stara >= 0) ? stavkeAdapter.getItem(stara) : null;
	}

	/**
	 * Binds the activity's widgets from activity_novi_racun; it must run before anything sets text
	 * or listeners.
	 */
	private void getComponents() {
    tvProdInfo = (TextView) findViewById(R.id.tvProdInfo);
    tvDatum = (TextView) findViewById(R.id.tvDatum);
    tvBrRacuna = (TextView) findViewById(R.id.tvBrRacuna);
    tvUkIznos = (TextView) findViewById(R.id.tvUkIznos);
    btnNovaStavka = (ImageButton) findViewById(R.id.btnNovaStavka);
    lvRacStavke = (ListView) findViewById(R.id.lvRacStavke);
    btnOdustani = (Button) findViewById(R.id.btnOdustani);
    btnZavrsiRacun = (Button) findViewById(R.id.btnZavrsiRacun); 
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQ_NOVA_STAVKA) {
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          // A cancelled or empty result adds nothing.
          DStavke stavka = (DStavke) data.getSerializableExtra("RET_DSTAVKA");
          stavkeAdapter.add(stavka);
        }
      }
    } else if (requestCode == REQ_ZAVRSI_RACUN) {
      if (resultCode == Activity.RESULT_OK) {
        if (data != null) {
          boolean flag_upisan = data.getBooleanExtra("RACUN_UPISAN", false);
          if (!flag_upisan) { //i tada treba ostati na ovome
          	bundleZR = data.getExtras();
          	racun = (DZaglav) bundleZR.getSerializable("RACUN");
          	ni = (NacinIspisa) bundleZR.getSerializable("NI");
          } else {
          	// Written: print mode, header, items, shown number and kept extras are all reset so
          	// the next invoice starts clean.
          	ni = null; //bio bi isti racun
          	initRacun();
          	stavkeAdapter.clear();
            postaviBrojRacuna();
            bundleZR = null;
            // A written storno ends this screen and reports success to the screen that started it.
            if (storniraniRacun) {
            	setResult(Activity.RESULT_OK); //vracam rezultat u Storno aktivnost
            	finish();
            	return;
            }
          }
        }
      }
    } else if (requestCode == REQ_PROMIJENI_STAVKU) {
      if (resultCode == Activity.RESULT_OK) { //ako ukine izmjenu od nove stavke vratim staru; u suprotnom obrisem i pohranim noviju
        if (data != null) {
          DStavke stavka = (DStavke) data.getSerializableExtra("RET_DSTAVKA");
          if (stavka != null) {
            // The index is read before removal so the edited item keeps its row, for example
            // [A,B,C] with B edited gives [A,B',C].
            int index = stavkeAdapter.getPosition(staraStavka);
            stavkeAdapter.remove(staraStavka);
            stavkeAdapter.insert(stavka, index);
          }
        }
      }
      // Cleared for any result, including a cancel, so a later edit cannot reuse a stale item.
      staraStavka = null;
    }
  }

  @Override
  public void onBackPressed() {
    // Back goes through the same guard as the cancel button, so items are never dropped without a
    // warning.
    izadji();
  }

  private void postaviBrojRacuna() {    
    Calendar c = Calendar.getInstance();
    int g = c.get(Calendar.YEAR);
    
    // Asks the database for the next invoice number for this payment device in the current
    // calendar year.
    int brojRac = DZaglav.getSljedeciBrojDokumenta(FiskalParams.readDB, VrstaDokumenta.RACUN, FiskalParams.getOznakaNU(), g);
    
    tvBrRacuna.setText("Broj računa: " + Integer.toString(brojRac));
  }

  private void izadji() {
    // With items on screen the user must confirm; a yes answer arrives in onYesClicked, which
    // finishes.
    if (!stavkeAdapter.isEmpty()) {
    	YesNoDialogFragment.newInstance("Upozorenje", "Postoje stavke u ovom računu. Ako izađete, izgubit će se svi podaci ovog računa! Jeste li sigurni?").show(getSupportFragmentManager(), "dialog-izadji");    	
  	} else {
      finish();  		
  	}
  }
  
  /**
   * Sums the retail amount of every item in the adapter, so negative storno items lower it, for
   * example 10.00 and -3.50 give 6.50.
   */
  private void osvjeziIznos() {
  	double iznos = 0d;
    for (int i = 0; i < stavkeAdapter.getCount(); i++) {
      DStavke s = stavkeAdapter.getItem(i);
      iznos += s.getMPIznos();    
    }
    
    // The currency label is looked up for the current date.
    tvUkIznos.setText("Iznos: " + FiskalParams.formatCijena(iznos) + " " + FiskalParams.getValuta(DateTime.now()));
  }
  
  /**
   * Item list of the invoice; add, insert, remove and clear each call osvjeziIznos after the
   * change so the shown total always matches the list.
   */
  public class StavkeAdapter extends ArrayAdapter<DStavke> {

    private Context context;

    public StavkeAdapter(Context context) {
      super(context, R.layout.dstavke_item);
      this.context = context;
    }
    
    @Override
    public void add(DStavke object) {
      super.add(object);
      
      osvjeziIznos();
    }
    
    @Override
    public void insert(DStavke object, int index) {
    	super.insert(object, index);
    	
    	osvjeziIznos();
    }
    
    @Override
    public void remove(DStavke object) {
    	super.remove(object);
    	
    	osvjeziIznos();
    }
    
    @Override
    public void clear() {
    	super.clear();
    	
    	osvjeziIznos();
    }

    /**
     * Returns a new list in display order; changing it does not change the adapter.
     */
    public ArrayList<DStavke> getStavke() {
      ArrayList<DStavke> stavke = new ArrayList<DStavke>();

      for (int i = 0; i < getCount(); i++) {
        DStavke s = getItem(i);
        stavke.add(s);
      }

      return stavke;
    }
    
    /**
     * Appends each item via add, so the total is refreshed after every one.
     */
    public void setStavke(ArrayList<DStavke> stavke) {
      for (DStavke s : stavke) {
        add(s);
      }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      // A new row is inflated only when no recycled view is given; its child views are cached in a
      // ViewHolder tag so later binds skip findViewById.
      if (view == null) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.dstavke_item, null);
        
        ViewHolder holder = new ViewHolder();
        holder.tvNaziv = (TextView) view.findViewById(R.id.tvNaziv);
        holder.tvKolicina = (TextView) view.findViewById(R.id.tvKolicina);
        holder.tvStopa = (TextView) view.findViewById(R.id.tvStopa);
        holder.tvPovNak = (TextView) view.findViewById(R.id.tvPovNak);
        holder.tvRabat = (TextView) view.findViewById(R.id.tvRabat);
        holder.tvUkupno = (TextView) view.findViewById(R.id.tvUkupno);
        holder.btnObrisi = (ImageButton) view.findViewById(R.id.btnObrisi);
        view.setTag(holder);
      }

      // Recycled rows may have shown another item, so every text and both listeners are set again
      // on each bind.
      final DStavke s = getItem(position);
      ViewHolder holder = (ViewHolder) view.getTag();
      
      holder.tvNaziv.setText(s.getArtikl().getNaziv());
      holder.tvKolicina.setText(FiskalParams.formatKolicina(s.getIzlaz()) + " " + s.getArtikl().getJM());
      holder.tvStopa.setText(s.getArtikl().getPoreznaStopa().getOpis());
      holder.tvPovNak.setText(FiskalParams.formatCijena(s.getArtikl().getPovNak()) + " " + FiskalParams.getValuta(DateTime.now()));
      holder.tvRabat.setText(FiskalParams.formatRabat(s.getRabat(), true));
      holder.tvUkupno.setText(FiskalParams.formatCijena(s.getMPIznos()) + " " + FiskalParams.getValuta(DateTime.now()));
            
      holder.btnObrisi.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ObrisiStavkuDialog dialog = ObrisiStavkuDialog.newInstance(String.format("%s (%s %s)", s.getArtikl(), FiskalParams.formatKolicina(s.getIzlaz()), s.getArtikl().getJM()));
	        // The item is put into the arguments already created by newInstance, so the dialog's
	        // yes button knows what to remove.
	        dialog.getArguments().putSerializable("stavka", s);
	        dialog.show(NoviRacun.this.getSupportFragmentManager(), "brisi-dialog");						
				}
			});
            
      view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Remembered before starting the editor, so the REQ_PROMIJENI_STAVKU result
					// can replace this item.
					staraStavka = s;
          Intent intent = new Intent(NoviRacun.this, NovaStavkaRacuna.class);
          intent.putExtra("PAR_STAVKA", s);
          startActivityForResult(intent, REQ_PROMIJENI_STAVKU);
				}
			});
            
      return view;
    }
    
    /**
     * Child views of one dstavke_item row, cached as the row's tag.
     */
    class ViewHolder {
    	TextView tvNaziv = null;
	    TextView tvKolicina = null;
	    TextView tvStopa = null;
	    TextView tvPovNak = null;
	    TextView tvRabat = null;
	    TextView tvUkupno = null;
	    ImageButton btnObrisi = null;
    }
  
  }
  
  /**
   * Shown when the current year is not open; OK finishes the invoice activity.
   */
  public static class GodinaDialog extends DialogFragment {
	  
	  public static GodinaDialog newInstance() {
	  	GodinaDialog gd = new GodinaDialog();
	  	
	  	return gd;
	  }

	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
	    dlgBuilder.setTitle("Upozorenje");
	    dlgBuilder.setMessage("Trenutna godina nije otvorena. Trebate ići na radnju otvaranja nove godine (Administracija->Nova godina)");
	    dlgBuilder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					GodinaDialog.this.getActivity().finish();
				}
			});

	    Dialog dlg = dlgBuilder.create();
	    // Touching outside does not close the dialog, so the user has to press OK, which finishes
	    // the activity.
	    dlg.setCanceledOnTouchOutside(false); //korisnik ne moze kliknuti izvan dialoga da bi ga poceo gasiti
	    
	    return dlg;
	  }
	  
	}
  
  /**
   * Shown when no activation OIB is stored; OK finishes the invoice activity.
   */
  public static class OibDialog extends DialogFragment {
	  
	  public static OibDialog newInstance() {
	    OibDialog od = new OibDialog();
	    return od;
	  }
	  
	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
	    dlgBuilder.setTitle("Greška");
	    dlgBuilder.setMessage("Nemate upisan OIB - unesite aktivacijski ključ! Trebate ići na Administracija->Parametri->Aktivacijski ključ!");
	    
	    dlgBuilder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OibDialog.this.getActivity().finish();
				}
			});
	    
	    Dialog dlg = dlgBuilder.create();
	    dlg.setCanceledOnTouchOutside(false); //korisnik ne moze kliknuti izvan dialoga da bi ga poceo gasiti
	    
	    return dlg;
	  }
	  
	}
  
  /**
   * Shown when the registration check fails; OK finishes the invoice activity and opens the
   * application registration screen.
   */
  public static class RADialog extends DialogFragment {
	  
	  public static RADialog newInstance() {
	  	RADialog rad = new RADialog();
	  	
	  	return rad;
	  }

	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
	    dlgBuilder.setTitle("Upozorenje");
	    // getSufix tells the user whether registration is for test or production mode.
	    dlgBuilder.setMessage("Aplikacija nije registrirana.\nBit ćete preusmjreni na registraciju aplikacije" + NoviRacun.getSufix());
	    
	    dlgBuilder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					getActivity().finish();
					Intent i = new Intent(RADialog.this.getActivity(), NovaRegistracijaAplikacije.class);
					startActivity(i);
				}
			});

	    Dialog dlg = dlgBuilder.create();
	    dlg.setCanceledOnTouchOutside(false); //korisnik ne moze kliknuti izvan dialoga da bi ga poceo gasiti
	    
	    return dlg;
	  }
	  
	}
  
  /**
   * Shown when fiscalization is on but no private key or certificate is loaded; OK finishes the
   * invoice activity.
   */
  public static class CertifikatDialog extends DialogFragment {
	  
	  public static CertifikatDialog newInstance() {
	    return new CertifikatDialog();
	  }
	  
	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
	    dlgBuilder.setTitle("Greška");
	    dlgBuilder.setMessage("Nemate učitan valjan certifikat! Certifikat je nužan za izdavanja računa jer se preko njega izračunava zaštitni kod i dobavlja jedinstveni identifikator računa! Idite na Administracija->Parametri i podesite putanju i lozinku certifikata!");
	    
	    dlgBuilder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					CertifikatDialog.this.getActivity().finish();
				}
			});
	    
	    Dialog dlg = dlgBuilder.create();
	    dlg.setCanceledOnTouchOutside(false); //korisnik ne moze kliknuti izvan dialoga da bi ga poceo gasiti
	    
	    return dlg;
	  }
	  
	}
  
  /**
   * Shown in production when the business premises are not registered; OK finishes the invoice
   * activity.
   */
  public static class PPDialog extends DialogFragment {
	  
	  public static PPDialog newInstance() {
	    PPDialog ppd = new PPDialog();
	    return ppd;
	  }
	  
	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
	    dlgBuilder.setTitle("Greška");
	    dlgBuilder.setMessage("Poslovni prostor nije prijavljen. Trebate ići na Parametri->Poslovni prostor.");
	    
	    dlgBuilder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					PPDialog.this.getActivity().finish();
				}
			});
	    
	    Dialog dlg = dlgBuilder.create();
	    dlg.setCanceledOnTouchOutside(false); //korisnik ne moze kliknuti izvan dialoga da bi ga poceo gasiti
	    
	    return dlg;
	  }
	  
	}
  
  /**
   * Shown when checking the seller OIB throws; the message names the logged-in seller so the right
   * record can be corrected.
   */
  public static class OibProdaoDialog extends DialogFragment {
	  
	  public static OibProdaoDialog newInstance() {
	    return new OibProdaoDialog();
	  }
	  
	  @Override
	  public Dialog onCreateDialog(Bundle savedInstanceState) {
	    AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
	    dlgBuilder.setTitle("Greška");
	    dlgBuilder.setMessage("OIB prodavača je neispravan! Trebate izmjeniti OIB za prijavljenog prodavača: " + FiskalParams.getProdavac().getProdao() + " - " + FiskalParams.getProdavac().getIme());
	    
	    dlgBuilder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					OibProdaoDialog.this.getActivity().finish();
				}
			});
	    
	    Dialog dlg = dlgBuilder.create();
	    dlg.setCanceledOnTouchOutside(false); //korisnik ne moze kliknuti izvan dialoga da bi ga poceo gasiti
	    
	    return dlg;
	  }
	  
	}
  
  /**
   * Confirms deleting one item; the item travels in the "stavka" argument and the label in "opis".
   */
  public static class ObrisiStavkuDialog extends DialogFragment {

    public static ObrisiStavkuDialog newInstance(String opisStavke) {
      ObrisiStavkuDialog obd = new ObrisiStavkuDialog();
      Bundle args = new Bundle();
      args.putString("opis", opisStavke);
      obd.setArguments(args);
      return obd;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // A retained instance survives rotation, so the question stays open across a configuration
      // change.
      setRetainInstance(true); //da se ne bi zastavio pri okretanju ekranu
    }
    
    @Override
    public void onDestroyView() {
      //---------obaveza rjesavanja problema kod RetainInstance dijaloga---------
      if (getDialog() != null) {
        if (getRetainInstance()) {
          // Clearing the dismiss message stops the retained dialog from being dismissed when its
          // view is torn down during rotation.
          getDialog().setDismissMessage(null);
        }
      }
      super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      String opis = getArguments().getString("opis");
      final DStavke stavka = (DStavke) getArguments().getSerializable("stavka");

      AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity());
      dlgBuilder.setTitle("Upozorenje");
      dlgBuilder.setMessage(String.format("Jeste li sigurni da želite obrisati stavku %s?", opis));

      // "Ne" has no listener, so it only closes the dialog and the item stays.
      dlgBuilder.setNegativeButton("Ne", null);
      dlgBuilder.setPositiveButton("Da", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          ((NoviRacun) getActivity()).obrisiStavku(stavka);
        }
      });

      return dlgBuilder.create();
    }

  }
  
  /**
   * Goes through the adapter's remove, so the total is refreshed after the deletion.
   */
  private void obrisiStavku(DStavke stavka) {
    stavkeAdapter.remove(stavka);
  }
  
  /**
   * Text appended to the registration message to show the current mode.
   */
  public static String getSufix() {
  	if (FiskalParams.isTestniRad()) {
  		return " - test";
  	} else {
  		return " - produkcija";
  	}
  }

	/**
	 * Yes on the exit warning drops the unsaved invoice and closes the screen.
	 */
	@Override
	public void onYesClicked(DialogFragment dialogFragment) {
		finish();		
	}
	
	@Override
	public void onNoClicked(DialogFragment dialogFragment) {
		
	}

}
