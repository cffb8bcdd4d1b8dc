/*
 * Shows the line items of one receipt header, passed in through the launching Intent, as a paged
 * and searchable list. onCreate reads the header from the "DZAGLAV" extra into the shared zaglav
 * field, which both the paging query and the row formatting read. StavkeEndlessAdapter loads each
 * block of items for that header and the current search text into cachedList. StavkeAdapter turns
 * each item into a row of prices, quantities and tax amounts, all formatted with the header's
 * date. Editing, deleting and the context menu do nothing here.
 */
package com.talvitro.pregledi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.db.DStavke;
import com.db.DZaglav;
import com.talvitro.R;
import com.jalrenix.FiskalParams;

import java.io.Serializable;

public class PregledStavaka extends PregledActivity {

	/**
	 * Header whose items are listed; stays null when the extra holds no value, and then no blocks
	 * are loaded.
	 */
	private DZaglav zaglav = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The extra is read before super.onCreate, so zaglav is already set when the base class
		// receives the adapter that reads it.
		Intent intent = getIntent();
		Serializable element = intent.getExtras().getSerializable("DZAGLAV");
		if (element != null) {
			zaglav = (DZaglav) element;
		}

		Params params = new Params(false, true);
		super.onCreate(savedInstanceState, new StavkeEndlessAdapter(new StavkeAdapter(PregledStavaka.this)), params);
	}

	@Override
	protected EndlessDataAdapter<?> getAdapter() {
		// Builds a fresh adapter pair the same way onCreate does, for whenever the base class asks
		// for a new one.
		return new StavkeEndlessAdapter(new StavkeAdapter(PregledStavaka.this));
	}
	
	public class StavkeEndlessAdapter extends EndlessDataAdapter<DStavke> {

		public StavkeEndlessAdapter(ArrayAdapter<DStavke> wrapped) {
			super(wrapped);
		}

		/**
		 * Fetches the rows between getFrom() and getTo(), filtered by searchQuery, into cachedList
		 * and reports whether another block may follow. Only a full block means more may exist:
		 * with a block of 20, getting 20 rows returns true and getting 13 returns false, which
		 * ends paging. Without a header it returns false at once.
		 */
		@Override
		protected boolean cacheInBackground() throws Exception {

			if (zaglav != null) {
				cachedList = DStavke.getStavkeRacuna(zaglav.getDZaglav(),
						getFrom(), getTo(), searchQuery);

				if (cachedList.size() < block)
					return false;
				else
					return true;
			} else
				return false;
		}
	}

	/**
	 * Row adapter for the receipt's items; every row uses the stavka_item layout.
	 */
	public class StavkeAdapter extends ArrayAdapter<DStavke> {

		public StavkeAdapter(Context context) {
			super(context, R.layout.stavka_item);
		}

		/**
		 * Holds the row's text views in the row's tag, so recycled rows skip repeated findViewById
		 * lookups.
		 */
		class ViewHolder {
			TextView tvNaziv;
			TextView tvMPC;
			TextView tvKolicina;
			TextView tvPorez;
			TextView tvPovNak;
			TextView tvMPIznosPP;
			TextView tvRabat;
			TextView tvMPIznos;
			TextView tvIMPRabat;
			TextView tvIPorez;
			TextView tvPDV;
			TextView tvPPOT;
			TextView tvIznPovNak;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// A new row is inflated and wired only when there is no recycled view to reuse; in
			// both cases the holder is then read back from the tag.
			View rowView = convertView;
			if (rowView == null) {
				LayoutInflater inflater = LayoutInflater
						.from(PregledStavaka.this);
				rowView = inflater.inflate(R.layout.stavka_item, parent, false);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvNaziv = (TextView) rowView
						.findViewById(R.id.tvNaziv);
				viewHolder.tvMPC = (TextView) rowView.findViewById(R.id.tvMPC);
				viewHolder.tvKolicina = (TextView) rowView
						.findViewById(R.id.tvKolicina);
				viewHolder.tvPorez = (TextView) rowView
						.findViewById(R.id.tvPorez);
				viewHolder.tvPovNak = (TextView) rowView
						.findViewById(R.id.tvPovNak);
				viewHolder.tvMPIznosPP = (TextView) rowView
						.findViewById(R.id.tvMPIznosPP);
				viewHolder.tvRabat = (TextView) rowView
						.findViewById(R.id.tvRabat);
				viewHolder.tvMPIznos = (TextView) rowView
						.findViewById(R.id.tvMPIznos);
				viewHolder.tvIMPRabat = (TextView) rowView
						.findViewById(R.id.tvIMPRabat);
				viewHolder.tvIPorez = (TextView) rowView
						.findViewById(R.id.tvIPorez);
				viewHolder.tvPDV = (TextView) rowView.findViewById(R.id.tvPDV);
				viewHolder.tvPPOT = (TextView) rowView
						.findViewById(R.id.tvPPOT);
				viewHolder.tvIznPovNak = (TextView) rowView
						.findViewById(R.id.tvIznPovNak);

				rowView.setTag(viewHolder);

			}

			DStavke stavka = getItem(position);
			ViewHolder holder = (ViewHolder) rowView.getTag();

			holder.tvNaziv.setText(String.format("%d - %s", stavka.getStavka(),
					stavka.getArtikl().getNaziv()));
			// Every money amount in the row is formatted with the header's date, so all rows of
			// one receipt use the same date-dependent formatting.
			holder.tvMPC.setText(FiskalParams.formatCijena(stavka.getArtikl()
					.getMPC(), true, zaglav.getDatum()));
			// The quantity is the item's issued amount followed by the article's unit of measure.
			holder.tvKolicina.setText(FiskalParams.formatKolicina(stavka
					.getIzlaz()) + " " + stavka.getArtikl().getJM());
			holder.tvPorez.setText(stavka.getArtikl().getPoreznaStopa()
					.getOpis());
			holder.tvPovNak.setText(FiskalParams.formatCijena(stavka
					.getArtikl().getPovNak(), true, zaglav.getDatum()));
			holder.tvMPIznosPP.setText(FiskalParams.formatCijena(
					stavka.getMPIznosPP(), true, zaglav.getDatum()));

			holder.tvRabat.setText(FiskalParams.formatRabat(stavka.getRabat(),
					true));
			holder.tvMPIznos.setText(FiskalParams.formatCijena(
					stavka.getMPIznos(), true, zaglav.getDatum()));
			holder.tvIMPRabat.setText(FiskalParams.formatCijena(
					stavka.getIznosMPRabat(), true, zaglav.getDatum()));

			holder.tvIPorez.setText(FiskalParams.formatCijena(
					stavka.getIznosPoreza(), true, zaglav.getDatum()));
			holder.tvPDV.setText(FiskalParams.formatCijena(stavka.getIznosPDV(),
					true, zaglav.getDatum()));
			holder.tvPPOT.setText(FiskalParams.formatCijena(stavka.getIznosPP(),
					true, zaglav.getDatum()));
			holder.tvPovNak.setText(FiskalParams.formatCijena(
					stavka.getIznosPovNak(), true, zaglav.getDatum()));
			// The total return fee is the issued quantity times the item's return fee amount,
			// rounded as money before it is formatted; for example 3 × 0.50 gives 1.50.
			holder.tvIznPovNak.setText(FiskalParams.formatCijena(
					FiskalParams.roundMoney(stavka.getIzlaz()
							* stavka.getIznosPovNak()), true, zaglav.getDatum()));

			return rowView;
		}

	}

	/**
	 * Items in this list are view-only, so the edit, delete and context-menu hooks are left empty.
	 */
	@Override
	public void onEditItem(int position) {
	}

	@Override
	public void onDeleteItem(int position) {
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
	}

}
