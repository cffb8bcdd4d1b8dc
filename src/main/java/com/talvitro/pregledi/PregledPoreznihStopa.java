/*
 * Lists PoreznaStopa rows page by page and lets the user add, edit or delete them, writing a
 * Promjene entry whenever the screen is opened and whenever a rate is deleted. onCreate gives the
 * base activity a PoreznaStopaEndlessAdapter that wraps a PoreznaStopaAdapter. The outer adapter
 * fetches each page by range and search text, and the inner one draws the rows. Adding and editing
 * both start NovaPoreznaStopa under NOVA_PS, and onActivityResult reloads the list only when that
 * screen returns RESULT_OK. A rate that any Artikl still uses cannot be deleted.
 */
package com.talvitro.pregledi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.db.Artikl;
import com.db.PoreznaStopa;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.MsgDialogFragment;
import com.talvitro.R;
import com.talvitro.unosi.NovaPoreznaStopa;
import com.jalrenix.FiskalParams;

public class PregledPoreznihStopa extends PregledActivity
{
	/**
	 * Adding and editing share this one request code, so a single check in onActivityResult covers
	 * both screens.
	 */
	private static final int NOVA_PS=1;
		
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new PoreznaStopaEndlessAdapter(new PoreznaStopaAdapter(this)));

		btnNovi.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(PregledPoreznihStopa.this, NovaPoreznaStopa.class);
						PregledPoreznihStopa.this.startActivityForResult(intent, NOVA_PS);
					}	
				});
		
		// This runs on every onCreate, and Android also calls onCreate when it recreates the
		// activity, for example after a rotation, so one visit can log more than one entry.
		new Promjene(VrstaPromjene.PREGLED_POREZNIH_STOPA, FiskalParams.getProdavac().getIme(), null).
				upisiBezExc();
	}

	@Override
	public void onEditItem(int position)
	{
		PoreznaStopa ps = (PoreznaStopa) mAdapter.getItem(position);

		Intent intent = new Intent(this, NovaPoreznaStopa.class);
		// The selected row goes in under "POREZ", so NovaPoreznaStopa opens on that row. The add
		// button sends no extra.
		intent.putExtra("POREZ", ps);

		startActivityForResult(intent, NOVA_PS);
	}

	@Override
	public void onDeleteItem(int position)
	{
		PoreznaStopa ps = (PoreznaStopa) mAdapter.getItem(position);
		
		int brStopaArtikala = ps.brojStopaUArtiklima();
		
		// Any use blocks the delete. The first Artikl with this rate is looked up so the message
		// can name an example: a count of 4 and a first article 101 "A" give "4 artikala" and "101
		// - A".
		if(brStopaArtikala >= 1)
		{
			Artikl artPrvi = Artikl.getPrviSPoreznomStopom(ps);
			
			MsgDialogFragment d = MsgDialogFragment.newInstance(
					"Greška", 
					"Nije moguće obrisati poreznu stopu jer se koristi u "+Integer.toString(brStopaArtikala) +" artikala. Npr. " + Integer.toString(artPrvi.getArtikl()) + " - " + artPrvi.getNaziv());
			
			d.show(getSupportFragmentManager(), "stopa-in-use");
		}
		else
		{
			try
			{
				// The log entry and the refresh run only when obrisi returns normally. If it
				// throws, the exception text is shown and the list is left as it was.
				ps.obrisi(FiskalParams.writeDB);
				new Promjene(VrstaPromjene.BRISANJE_POREZNE_STOPE, FiskalParams.getProdavac().getIme(), ps.getOpisString()).upisiBezExc();
				refreshData();
			}
			catch(Exception ex)
			{
				MsgDialogFragment f = MsgDialogFragment.newInstance("Greška", ex.getMessage());
				f.show(getSupportFragmentManager(), "brisanje-greska");	
			}
		}
	}
	
	//===========================================================
	
	public class PoreznaStopaAdapter extends ArrayAdapter<PoreznaStopa> 
	{
		class ViewHolder
		{
			TextView tvPSOpis = null;
			TextView tvVrstaPoreza = null;
			TextView tvPDV = null;
			TextView tvPPOT = null;
		};
		
		public PoreznaStopaAdapter(Context ctx)
		{
			super(ctx, R.layout.porezna_stopa_item);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// This is the view-holder pattern: the row layout is inflated and its TextViews are
			// looked up only for a new row view. A recycled convertView reuses the holder kept in
			// its tag.
			if(convertView == null) 
			{
				LayoutInflater inflater = LayoutInflater.from(PregledPoreznihStopa.this);
				convertView = inflater.inflate(R.layout.porezna_stopa_item, parent, false);
				
				ViewHolder holder = new ViewHolder();
				
				holder.tvVrstaPoreza = (TextView) convertView.findViewById(R.id.tvVrstaPoreza);
				holder.tvPDV = (TextView) convertView.findViewById(R.id.tvPDV);
				holder.tvPPOT = (TextView) convertView.findViewById(R.id.tvPPOT);
				holder.tvPSOpis = (TextView) convertView.findViewById(R.id.tvPSOpis);
				
				convertView.setTag(holder);
			}
			
			PoreznaStopa ps = getItem(position);
			
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			// For example, porez 5 with opis "A" is shown as "5 - A".
			holder.tvPSOpis.setText(String.format("%d - %s", ps.getPorez(), ps.getOpis()));
			holder.tvVrstaPoreza.setText(ps.getTipPoreza().toString());
			holder.tvPDV.setText(FiskalParams.formatPorezPosto(ps.getStopa1()));
			holder.tvPPOT.setText(FiskalParams.formatPorezPosto(ps.getStopa3()));
			
			return convertView;
		}
	};
	
	//===========================================================
	
	public class PoreznaStopaEndlessAdapter extends EndlessDataAdapter<PoreznaStopa>
	{
		public PoreznaStopaEndlessAdapter(ArrayAdapter<PoreznaStopa> adapter)
		{
			super(adapter);
		}
				
		@Override
		protected boolean cacheInBackground() throws Exception
		{
			cachedList = PoreznaStopa.getStope(getFrom(), getTo(), searchQuery);
			// Returns true when the fetch filled a whole block, meaning more rows may follow. With
			// a block of 20, a fetch of 20 rows gives true and a fetch of 13 gives false.
			return cachedList.size()>=block;
		}

	};
	
	//===========================================================

	@Override
	protected EndlessDataAdapter<?> getAdapter()
	{
		// Builds the same adapter pair that onCreate passes to the base activity.
		return new PoreznaStopaEndlessAdapter(new PoreznaStopaAdapter(this));
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled add or edit leaves the list as it is. The list is reloaded only after a
		// confirmed save.
		if(requestCode==NOVA_PS && resultCode==RESULT_OK)
		{
			refreshData();
		}
	}

}
