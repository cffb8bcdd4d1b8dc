/*
 * Shows the Promjene log page by page, filtered by search text and by a VrstaPromjene chosen in a
 * spinner. onCreate builds the base screen, inserts the spinner below the filter button and moves
 * the list below the spinner. Each spinner selection stores the chosen value in vp and reloads the
 * data, and PromjeneEndlessAdapter passes vp into each page query. The screen also writes its own
 * Promjene entry when opened. A GoogleApiClient built in onCreate is connected in onStart and
 * disconnected in onStop around the app-indexing start and end calls.
 */
package com.talvitro.pregledi;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.Promjene;
import com.db.VrstaPromjene;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.talvitro.R;
import com.jalrenix.FiskalParams;

public class PregledPromjenaLogova extends PregledActivity
{
	private Spinner cmbVrstePromjena = null;
	private VrstaPromjene vp = null;
	/**
	 * Built in onCreate, and Android runs onCreate before onStart, so the client exists when
	 * onStart connects it.
	 */
	private GoogleApiClient client;

	public Action getIndexApiAction()
	{
		Thing object = new Thing.Builder()
				.setName("PregledPromjenaLogova Page")
				.setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
				.build();
		return new Action.Builder(Action.TYPE_VIEW)
				.setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED)
				.build();
	}

	@Override
	public void onStart() {
		super.onStart();

		// The client is connected before the indexing view is started. onStop undoes these two
		// steps in reverse order.
		client.connect();
		AppIndex.AppIndexApi.start(client, getIndexApiAction());
	}

	@Override
	public void onStop() {
		super.onStop();

		AppIndex.AppIndexApi.end(client, getIndexApiAction());
		client.disconnect();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Unlike the other lists, no adapter is passed here. This class supplies
		// PromjeneEndlessAdapter only through getAdapter.
		super.onCreate(savedInstanceState, null, new Params(false, false));

		kreirajSpinner();

		// This runs on each onCreate, so opening the log is itself logged, including after a
		// recreation.
		new Promjene(VrstaPromjene.PREGLED_PROMJENA, FiskalParams.getProdavac().getIme(), null).
				upisiBezExc();

		// The search text applies to prodavači, while the spinner handles the kind of change.
		this.edSearch.setHint("Traži po prodavačima");

		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

	private void kreirajSpinner()
	{
		cmbVrstePromjena = new Spinner(this);
		// The list's BELOW rule refers to this id, so the spinner needs one before the list is
		// placed.
		cmbVrstePromjena.setId(150);
		LayoutParams par = new LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
		cmbVrstePromjena.setLayoutParams(par);

		RelativeLayout.LayoutParams par2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
		par2.addRule(RelativeLayout.BELOW, R.id.btnFilter);

		// This requires R.id.layout to be a RelativeLayout that holds both btnFilter and lvStavke.
		RelativeLayout lay = (RelativeLayout) findViewById(R.id.layout);

		lay.addView(cmbVrstePromjena, par2);

		// lvStavke is removed and added again with a rule placing it below the spinner. Otherwise
		// the list would keep its old position and overlap the spinner.
		lay.removeView(lvStavke);
		par2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,	LayoutParams.WRAP_CONTENT);
		par2.addRule(RelativeLayout.BELOW, cmbVrstePromjena.getId());
		lay.addView(lvStavke, par2);

		// The adapter is built from VrstaPromjene.values(), so a spinner position indexes the same
		// array in the same order.
		ArrayAdapter<VrstaPromjene> arr = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, VrstaPromjene.values());
		arr.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		cmbVrstePromjena.setAdapter(arr);

		cmbVrstePromjena.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				// For example, position 0 selects the first enum constant. The data is then
				// reloaded so the list shows only that kind.
				vp = VrstaPromjene.values()[position];

				refreshData();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{

			}

		});
	}

	//===========================================================

	public class PromjeneAdapter extends ArrayAdapter<Promjene>
	{
		class ViewHolder
		{
			TextView tvVrsta = null;
			TextView tvDatum = null;
			TextView tvKorisnik = null;
			TextView tvOpis = null;
		};

		public PromjeneAdapter(Context ctx)
		{
			super(ctx, R.layout.promjene_log_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if(convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(PregledPromjenaLogova.this);
				convertView = inflater.inflate(R.layout.promjene_log_item, parent, false);

				ViewHolder holder = new ViewHolder();

				holder.tvVrsta = (TextView) convertView.findViewById(R.id.tvVrsta);
				holder.tvDatum = (TextView) convertView.findViewById(R.id.tvDatum);
				holder.tvKorisnik = (TextView) convertView.findViewById(R.id.tvKorisnik);
				holder.tvOpis = (TextView) convertView.findViewById(R.id.tvOpis);

				convertView.setTag(holder);
			}

			Promjene pp = getItem(position);

			ViewHolder holder = (ViewHolder) convertView.getTag();

			holder.tvVrsta.setText(pp.getVrsta().getNaziv());
			// The stored date is formatted through FiskalParams, so every row shows the same
			// format.
			holder.tvDatum.setText(FiskalParams.formatDateTime(pp.getDatum()));
			holder.tvKorisnik.setText(pp.getKorisnik());
			holder.tvOpis.setText(pp.getOpis());

			return convertView;
		}
	};



	//===========================================================

	public class PromjeneEndlessAdapter extends EndlessDataAdapter<Promjene>
	{
		public PromjeneEndlessAdapter(ArrayAdapter<Promjene> adapter)
		{
			super(adapter);
		}

		@Override
		protected boolean cacheInBackground() throws Exception
		{
			// vp stays null until the spinner reports its first selection, so any page loaded
			// before that queries with a null kind. Returns true when the page filled a whole
			// block.
			cachedList = Promjene.getPromjene(FiskalParams.readDB, getFrom(), getTo(), searchQuery, vp);
			return cachedList.size()>=block;
		}

	};

	//===========================================================

	@Override
	protected EndlessDataAdapter<?> getAdapter()
	{
		return new PromjeneEndlessAdapter(new PromjeneAdapter(this));
	}

	@Override
	public void onEditItem(int position)
	{
	}

	@Override
	public void onDeleteItem(int position)
	{

	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
	}
}
