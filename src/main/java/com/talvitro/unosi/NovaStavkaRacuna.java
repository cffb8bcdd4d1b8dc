/*
 * Collects one receipt line item and returns it to the caller as a DStavke. The user picks or
 * types an article and adjusts tax rate, unit, price, quantity, discount and povNak. Choosing a
 * suggestion copies that article's data into the fields and remembers it in lastArtikl, and a
 * shared TextWatcher recomputes the shown total on every edit of the four numeric fields. On save,
 * napuniDStavke turns the fields into an Artikl and, when automatic articles are enabled, inserts
 * or updates it in the database before the item is returned. A caller may pass an existing item
 * under PAR_STAVKA to prefill the form.
 */
package com.talvitro.unosi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.Artikl;
import com.db.DStavke;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.talvitro.R;
import com.talvitro.spinner.PoreznaStopaSpinner;
import com.jalrenix.FiskalParams;
import com.util.DecimalDigitsInputFilter;
import com.util.MsgBox;
import com.xml.fiskal.FiskalUtil;

import java.util.ArrayList;

public class NovaStavkaRacuna extends Activity {
	
	/**
	 * Key of the serialized DStavke in the result Intent on RESULT_OK; cancelling sets no data.
	 */
	public static final String RET_DSTAVKA = "RET_DSTAVKA";
	/**
	 * Optional extra holding an existing DStavke; when it is absent, the form starts with
	 * defaults.
	 */
	protected static final String PAR_STAVKA = "PAR_STAVKA";
	
	private AutoCompleteTextView actvArtikl = null;
	private ArtikliAdapter artikliAdapter = null;
	private Spinner cmbStopa = null;
	private PoreznaStopaSpinner stopaSpinner = null;
	private EditText edKolicina = null;
	private EditText edJM = null;
	private EditText edCijena = null;
	private EditText edPopust = null;
	private EditText edPovNak = null;
	private TextView tvIznos = null;
	
	private Button btnUpisi = null;
	private Button btnOdustani = null;
	
	/**
	 * Article from the last dropdown choice or from the item being edited. napuniDStavke compares
	 * the typed data with it to decide whether its id is reused, and it stays null when nothing
	 * was picked.
	 */
	private Artikl lastArtikl = null;
	
	private TextWatcher iznosPromjene = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			updateIznos();
			
		}
	};
	
	private void getComponents() {
		actvArtikl = (AutoCompleteTextView) findViewById(R.id.actvArtikl);
		cmbStopa = (Spinner) findViewById(R.id.cmbPorStopa);
		edKolicina = (EditText) findViewById(R.id.edKolicina);
		edJM = (EditText) findViewById(R.id.edJM);
		edCijena = (EditText) findViewById(R.id.edCijena);
		edPopust = (EditText) findViewById(R.id.edPopust);
		edPovNak = (EditText) findViewById(R.id.edPovNak);
		tvIznos = (TextView) findViewById(R.id.tvIznos);
		
		btnUpisi = (Button) findViewById(R.id.btnUpisi);
		btnOdustani = (Button) findViewById(R.id.btnOdustani);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nova_stavka_racuna);
		
		getComponents();
		
		edKolicina.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10, 2) });
		edCijena.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10, 2) });
		edPopust.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10, 2) });
		edPovNak.setFilters(new InputFilter[] {new DecimalDigitsInputFilter(10, 2) });
		
		stopaSpinner = new PoreznaStopaSpinner(this, cmbStopa);
		
		// The article list is read once here, and the adapter filters this snapshot.
		artikliAdapter = new ArtikliAdapter(this, Artikl.getArtikli(FiskalParams.readDB));
		actvArtikl.setAdapter(artikliAdapter);
		// Filtering starts after one character, but the filter returns results for a single
		// character only when it is a numeric id.
		actvArtikl.setThreshold(1);
		actvArtikl.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				lastArtikl = artikliAdapter.getItem(position);
				setComponents(lastArtikl);
			}
		});
		
		// The listeners are attached before initComponents runs, so the setText calls made there
		// also fire updateIznos.
		edKolicina.addTextChangedListener(iznosPromjene);
		edCijena.addTextChangedListener(iznosPromjene);
		edPopust.addTextChangedListener(iznosPromjene);
		edPovNak.addTextChangedListener(iznosPromjene);
		
		btnUpisi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Any exception from parsing or from the article write is caught below, where the
				// message is shown and the activity stays open without a result.
				DStavke ds = new DStavke();
				try {
					napuniDStavke(ds);
					ds.izracunajIznose();
					Intent i = new Intent();
					i.putExtra(RET_DSTAVKA, ds);
					setResult(RESULT_OK,i);
					finish();
				} catch (Exception e) {
					MsgBox.show(NovaStavkaRacuna.this, "Greška u ulaznim parametrima. "+e.getMessage());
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
		
		Intent i = getIntent();
		initComponents((DStavke) i.getSerializableExtra(PAR_STAVKA));
		
	}
	
	private void initComponents(DStavke ds) {
		// For a new item, quantity is 1 and discount, povNak and total are zero; price stays empty
		// until an article is chosen or typed.
		if (ds == null) {
			stopaSpinner.setStopa(FiskalParams.getDefaultPorStopa());
			edJM.setText(FiskalParams.getDefaultJM());
			edKolicina.setText(FiskalParams.formatKolicina(1.0));
			edPopust.setText(FiskalParams.formatRabat(0.0));
			edPovNak.setText(FiskalParams.formatCijena(0.0));
			tvIznos.setText(FiskalParams.formatCijena(0.0));
		} else {
			// Price, unit and povNak come from the stored article, while quantity, discount and
			// total come from the item itself.
			lastArtikl = ds.getArtikl();
			actvArtikl.setText(ds.getArtikl().getNaziv());
			stopaSpinner.setStopa(lastArtikl.getPoreznaStopa());
			edKolicina.setText(FiskalParams.formatKolicina(ds.getIzlaz()));
			edKolicina.requestFocus();
			edJM.setText(lastArtikl.getJM());
			edCijena.setText(FiskalParams.formatCijena(lastArtikl.getMPC()));
			edPopust.setText(FiskalParams.formatRabat(ds.getRabat()));
			if (lastArtikl.getPovNak() != null) {
				edPovNak.setText(FiskalParams.formatCijena(lastArtikl.getPovNak()));
			} else {
				edPovNak.setText("0.00");
			}
			// Set last so the stored amount replaces the totals the TextWatcher computed while the
			// fields above were being filled.
			tvIznos.setText(FiskalParams.formatCijena(ds.getMPIznos()));
		}
	}
	
	/**
	 * Only the article fields change, so quantity and discount keep the user's values, and the new
	 * price triggers a fresh total.
	 */
	private void setComponents(Artikl a) {
		stopaSpinner.setStopa(a.getPoreznaStopa());
		edJM.setText(a.getJM());
		edCijena.setText(FiskalUtil.formatIznos(a.getMPC()));
		edPovNak.setText(FiskalUtil.formatIznos(a.getPovNak()));
	}
	
	/**
	 * Builds a fresh Artikl from the fields and chooses its id in one of three ways. It reuses
	 * lastArtikl's id when the two are equal, reuses it and updates the stored article when only
	 * the name matches, and otherwise looks the name up in the database. Price and povNak are
	 * parsed before any database write.
	 */
	private void napuniDStavke(DStavke ds) throws Exception {
		Artikl a = new Artikl();
		a.setNaziv(actvArtikl.getText().toString());
		a.setPoreznaStopa(stopaSpinner.getStopa());
		a.setMPC(FiskalParams.roundMoney(FiskalParams.parseCijena(edCijena.getText().toString())));
		a.setPovNak(FiskalParams.roundMoney(FiskalParams.parseCijena(edPovNak.getText().toString())));
		a.setJM(edJM.getText().toString());
		
		//ako je poznat lastArtikl, onda njegov ID ili ako nije poznat
		//trazi se po nazivu u bazi
		if ((lastArtikl != null) && (a.equals(lastArtikl))) {
			a.setArtikl(lastArtikl.getArtikl());
		} else if ((lastArtikl != null) && (lastArtikl.getNaziv().equals(a.getNaziv()))) {
			//novi artikl je po nazivu isti kao i prethodni, samo je drugaciji npr jedinica mjere
			a.setOldArtikl(lastArtikl);
			// lastArtikl is passed as the previous state for the update and its log text.
			a.setArtikl(lastArtikl.getArtikl());
			if (FiskalParams.isAutomatskiArtikl()) {
				// Errors here are swallowed, so the item is still returned even if the article
				// update fails.
				try {
					a.izmijeni(FiskalParams.writeDB);
					new Promjene(VrstaPromjene.IZMJENA_ARTIKLA, FiskalParams.getProdavac().getIme(), "Automatska izmjena artikla. "+a.getPromjeneString()).upisiBezExc();
				} catch (Exception e) {
					
				}
			}
		} else {
			boolean noviArtikl = true;
			if (FiskalParams.isAutomatskiArtikl()) {
				// A result of -1 means no article has this name, so a new id comes from
				// getSljedeciId; any other id marks an existing article to update.
				int id = Artikl.getIdPoNazivu(a.getNaziv());
				if (id != -1) {
					a.setArtikl(id);
					noviArtikl = false;
				} else {
					a.setArtikl(Artikl.getSljedeciId(FiskalParams.readDB));
				}
			} else {
				// With automatic articles off, the item carries id 0 and nothing is written.
				a.setArtikl(0);
			}
			
			if (FiskalParams.isAutomatskiArtikl()) {
				if (noviArtikl) {
					// Unlike the same-name branch, a failure of upisi propagates and cancels the
					// save; only the log write is guarded.
					a.upisi(FiskalParams.writeDB);
					try {
						new Promjene(VrstaPromjene.NOVI_ARTIKL, FiskalParams.getProdavac().getIme(), "Automatsko dodavanje artikla. "+a.getPromjeneString()).upisiBezExc();
					} catch (Exception e) {
					}
				} else {
					// the old values are those of the article found by name, not of the last one picked
					for (Artikl s : artikliAdapter.artikli)
						if (s.getArtikl().equals(a.getArtikl()))
							a.setOldArtikl(s);
					// An exception from izmijeni likewise aborts the save.
					a.izmijeni(FiskalParams.writeDB);
					try {
						new Promjene(VrstaPromjene.IZMJENA_ARTIKLA, FiskalParams.getProdavac().getIme(), "Automatska izmjena artikla. "+a.getPromjeneString()).upisiBezExc();
					} catch (Exception e) {
					}
				}
			}
		}
		
		// Quantity and discount are read after the article step, so an invalid value here still
		// leaves any insert or update above in the database.
		ds.setArtikl(a);
		ds.setIzlaz(FiskalParams.parseCijena(edKolicina.getText().toString()));
		ds.setRabat(FiskalParams.parseCijena(edPopust.getText().toString()));
	}
	
	/**
	 * Unparseable fields count as zero, so the total never fails while the user types. The
	 * discount applies to price minus povNak, and povNak is always charged in full. For example,
	 * price 10.00, povNak 0.50, discount 10 and quantity 2 give (10 - 9.50 × 0.10) × 2 = 18.10.
	 */
	private void updateIznos() {
		double cijena = 0.0;
		double kolicina = 0.0;
		double popust = 0.0;
		double povnak = 0.0;
		try {
			cijena = FiskalParams.parseCijena(edCijena.getText().toString());
		} catch (Exception e ) {}
		try {
			kolicina = FiskalParams.parseKolicina(edKolicina.getText().toString());
		} catch (Exception e ) {}
		try {
			popust = FiskalParams.parseRabat(edPopust.getText().toString());
		} catch (Exception e) {}
		try {
			povnak = FiskalParams.parseCijena(edPovNak.getText().toString());
		} catch (Exception e) {}
		double iznos = FiskalParams.roundMoney((cijena - (cijena - povnak)*(popust/100.0))*kolicina);
		tvIznos.setText(FiskalParams.formatCijena(iznos));
	}
	
	/**
	 * Suggests articles by exact id for numeric input and by name otherwise, filtering its own
	 * copy of the full list.
	 */
	private class ArtikliAdapter extends ArrayAdapter<Artikl> {

		private ArrayList<Artikl> artikli = null;
		private Context context = null;
		
		public ArtikliAdapter(Context context, ArrayList<Artikl> lista) {
			super(context, android.R.layout.simple_dropdown_item_1line, lista);
			this.setDropDownViewResource(R.layout.spinner_zk);
			this.context = context;
			// Cloned so that clear() in publishResults, which empties the list the superclass
			// holds, leaves the filter's source list intact.
			artikli = (ArrayList<Artikl>) lista.clone();
		}
		
		private Filter idFilter = new Filter() {
			
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				ArrayList<Artikl> tmpLista = (ArrayList<Artikl>) results.values;
				// With no matches, the previous suggestions stay in place.
				if (results != null && results.count > 0) {
					clear();
					for (Artikl a : tmpLista) {
						add(a);
					}
					notifyDataSetChanged();
				}
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				if (constraint == null) {
					return new FilterResults();
				}
				
				// Text that parses as an integer, such as "12", matches article ids only, never
				// names.
				Integer id = null;
				try {
					id = Integer.valueOf(constraint.toString());
				} catch (Exception e) {
					
				}
				
				// A single non-numeric character gives no results, so a name search needs at least
				// two characters.
				if ((id == null) && (constraint.length() < 2)) {
					return new FilterResults();
				}				
				
				ArrayList<Artikl> tmpLista = new ArrayList<Artikl>();
				for (Artikl a : artikli) {
					if (id != null) {
						if (a.getArtikl().intValue() == id)
							tmpLista.add(a);						
					} else {
						// This is a case-insensitive substring match, so "ka" also finds names
						// containing "KA".
						if (a.getNaziv().toLowerCase().contains(constraint.toString().toLowerCase()))
							tmpLista.add(a);
					}
				}
				FilterResults filterResults = new FilterResults();
				filterResults.count = tmpLista.size();
				filterResults.values = tmpLista;
				return filterResults;

			}

			
			@Override
			public String convertResultToString(Object resultValue) {
				// The text field receives only the name, while the dropdown rows show "id - name".
				return ((Artikl)(resultValue)).getNaziv();
			}
		};
		
		@Override
		public Filter getFilter() {
			return idFilter;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are reused, and the ViewHolder keeps the TextView so the lookup runs only on
			// inflation.
			if (convertView == null) {
				LayoutInflater vi = LayoutInflater.from(context);
				convertView = vi.inflate(R.layout.spinner_zk,null);
				ViewHolder holder = new ViewHolder();
				holder.tvOpis = (TextView) convertView.findViewById(R.id.tvOpis);
				convertView.setTag(holder);
			}
			
			Artikl artikl = getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.tvOpis.setText(String.format("%d - %s", artikl.getArtikl(),artikl.getNaziv()));
			return convertView;
		}
		
		class ViewHolder {
			TextView tvOpis = null;
		}
	}

}
