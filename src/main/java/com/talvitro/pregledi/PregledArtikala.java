/*
 * Lists articles page by page, loading each page from the database through an endless adapter that
 * wraps a row adapter, and lets the user add, edit or delete articles. Adding and editing both
 * open NoviArtikl under one request code, and a successful result reloads the list. Deletion goes
 * through a confirmation dialog fragment that calls back into the hosting activity. That callback
 * removes the article and then records the change in the change log.
 */
package com.talvitro.pregledi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.db.Artikl;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.talvitro.R;
import com.talvitro.unosi.NoviArtikl;
import com.jalrenix.FiskalParams;

public class PregledArtikala extends PregledActivity {
	
	/**
	 * One request code serves both the new-article button and editing, so onActivityResult handles
	 * the two cases alike.
	 */
	private final int NOVI_ARTIKL = 1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new ArtikliEndlessAdapter(new ArtikliAdapter(this)));
		
		btnNovi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(PregledArtikala.this, NoviArtikl.class);
				startActivityForResult(intent, NOVI_ARTIKL);
			}
		});
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled or failed edit leaves the list as it is; only RESULT_OK triggers a reload.
		if(requestCode == NOVI_ARTIKL && resultCode == RESULT_OK)
		{
			refreshData();
		}
	}

	@Override
	public void onEditItem(int position) 
	{
		// The endless adapter wraps an ArtikliAdapter, so the wrapped adapter is cast back to read
		// the article at the tapped position.
		Artikl art = ((ArtikliAdapter)mAdapter.getWrappedAdapter()).getItem(position);
		Intent intent = new Intent(this, NoviArtikl.class);
		// Passing the article as an extra opens NoviArtikl on an existing item; the button in
		// onCreate sends no extra.
		intent.putExtra("Artikl", art);
		startActivityForResult(intent, NOVI_ARTIKL);
	}
	
	@Override
	protected EndlessDataAdapter<?> getAdapter()
	{	
		// Builds the same adapter pair as onCreate, so a fresh instance has the same paging and
		// row layout.
		return new ArtikliEndlessAdapter(new ArtikliAdapter(this));
	}

	@Override
	public void onDeleteItem(int position) 
	{
		Artikl art = ((ArtikliAdapter)mAdapter.getWrappedAdapter()).getItem(position);
		BrisiDialog bd = BrisiDialog.newInstance(art);
		bd.show(getSupportFragmentManager(), "dialog-brisi");
	}

	/**
	 * Keeps the article in its arguments Bundle rather than a field, so the dialog still has it if
	 * the framework rebuilds the fragment.
	 */
	public static class BrisiDialog extends DialogFragment
	{
		public static BrisiDialog newInstance(Artikl art)
		{
			BrisiDialog bd = new BrisiDialog();
			Bundle args = new Bundle();
			args.putSerializable("art", art);
			bd.setArguments(args);
			return bd;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			final Artikl artikl = (Artikl) getArguments().getSerializable("art");
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setTitle("Upozorenje");
			
			builder.setMessage(String.format("Jeste li sigurni da želite obrisati artikl %d - %s?", 
					artikl.getArtikl(), artikl.getNaziv()));
			builder.setPositiveButton("Da", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) 
				{
					((PregledArtikala)getActivity()).brisiArtikl(artikl);
				}
			});
			// A null listener lets "Ne" just dismiss the dialog with no deletion.
			builder.setNegativeButton("Ne", null);
			return builder.create();
		}
	}
	
	protected void brisiArtikl(Artikl art)
	{
		// The article is deleted before the change record is built, so a failure while writing the
		// log does not undo the deletion.
		art.obrisi(FiskalParams.writeDB);
		Promjene promjena = new Promjene(VrstaPromjene.BRISANJE_ARTIKLA, 
				FiskalParams.getProdavac().getIme(),
				"Brisanje artikla: " + art.getOpisString());
		try 
		{
			promjena.upisi(FiskalParams.writeDB);
		} 
		catch (Exception e) 
		{
			// A failed log write is only printed; the list still refreshes and the deleted article
			// disappears.
			e.printStackTrace();
		}
		refreshData();
	}
	
	public class ArtikliEndlessAdapter extends EndlessDataAdapter<Artikl>
	{
		public ArtikliEndlessAdapter(ArrayAdapter<Artikl> wrapped) {
			super(wrapped);
		}


		@Override
		protected boolean cacheInBackground() throws Exception {
			cachedList = Artikl.getArtikli(getFrom(), getTo(), searchQuery);
			// A result of at least block items counts as a full page and returns true; a shorter
			// page returns false.
			return (cachedList.size() >= block);
		}
	}
	
	public class ArtikliAdapter extends ArrayAdapter<Artikl>
	{
		public ArtikliAdapter(Context context) 
		{
			super(context, R.layout.artikl_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// New rows are inflated once and their views cached in a ViewHolder tag; recycled rows
			// skip the lookups and are only refilled below.
			if(convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(PregledArtikala.this);
				convertView = inflater.inflate(R.layout.artikl_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvNaziv = (TextView)convertView.findViewById(R.id.tvNaziv);
				viewHolder.tvMPCijena = (TextView)convertView.findViewById(R.id.tvCijena);
				viewHolder.tvJM = (TextView)convertView.findViewById(R.id.tvJedMjera);
				viewHolder.tvPorStopa = (TextView)convertView.findViewById(R.id.tvStopa);
				viewHolder.tvPovNak= (TextView)convertView.findViewById(R.id.tvPovNak);
				convertView.setTag(viewHolder);
			}
			
			Artikl art = getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			// The title joins the article number and name, e.g. 15 and "Kava" give "15 - Kava".
			holder.tvNaziv.setText(String.format("%d - %s", art.getArtikl(), art.getNaziv()));
			holder.tvMPCijena.setText(FiskalParams.formatCijena(art.getMPC()));
			holder.tvPorStopa.setText(art.getPoreznaStopa().getOpis());
			holder.tvPovNak.setText(FiskalParams.formatCijena(art.getPovNak()));
			holder.tvJM.setText(art.getJM());
			
			return convertView;
		}
		
		class ViewHolder
		{
			TextView tvNaziv = null;
			TextView tvMPCijena = null;
			TextView tvJM = null;
			TextView tvPorStopa = null;
			TextView tvPovNak = null;
		}
	}

	
}
