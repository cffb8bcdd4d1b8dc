/*
 * Shows the till closing reports that IzvjestajKase.getSviZakljucci returns for a date and mode in
 * a Spinner with a custom one-line row. The selected report is kept in selectedItem, which the
 * item-selected listener updates and which starts out as the first report, so getSelectedItem can
 * answer before the listener has fired. setSelectedItem only moves the Spinner, and the listener
 * then updates the field.
 */
package com.talvitro.spinner;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.db.IzvjestajKase;
import com.talvitro.R;
import com.jalrenix.FiskalParams;

public class ZakljucakKaseSpinner {

	/**
	 * Null until there is at least one report; this field is the only thing getSelectedItem
	 * returns.
	 */
	private IzvjestajKase selectedItem = null;
	private Spinner spinner;
	private ZKAdapter ad = null;

	public ZakljucakKaseSpinner(Context c, Spinner spinner, String datum,
			int mode) {
		this.spinner = spinner;

		ad = new ZKAdapter(c, datum, mode);
		this.spinner.setAdapter(ad);

		this.spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				selectedItem = ad.getItem(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// The listener may not have fired by the time the constructor returns, so the first report
		// is taken directly; an empty list leaves the field null.
		if(ad.getCount()>0)
			this.selectedItem = ad.getItem(0);
	}

	public IzvjestajKase getSelectedItem() {
		return selectedItem;
	}

	public void setSelectedItem(IzvjestajKase zk) {
		// The position comes from the adapter's lookup of the given report object.
		this.spinner.setSelection(ad.getPosition(zk));
	}

	private class ZKAdapter extends ArrayAdapter<IzvjestajKase> {

		public ZKAdapter(Context context, String datum, int mode) {
			// tvOpis is named as the base adapter's text field, but getView and getDropDownView
			// are both overridden below to build rows through getCustomView.
			super(context, R.layout.spinner_zk, R.id.tvOpis);

			setDropDownViewResource(R.layout.spinner_zk);

			for (IzvjestajKase zk : IzvjestajKase.getSviZakljucci(datum, mode)) {
				add(zk);
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomView(position, convertView, parent);
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent) {

			View row = convertView;
			if (row == null) {

				LayoutInflater inflater = LayoutInflater.from(spinner
						.getContext());
				row = inflater.inflate(R.layout.spinner_zk, null);

				ViewHolder wrapper = new ViewHolder();
				wrapper.tvOpis = (TextView) row.findViewById(R.id.tvOpis);
				row.setTag(wrapper);
			}

			ViewHolder holder = (ViewHolder) row.getTag();
			IzvjestajKase item = getItem(position);

			// The row text places the report's document number, its formatted retail amount and
			// its formatted date-time into a fixed label.
			String opis = String.format("Zaključak %s - %s (%s)", item
					.getBrojDokumenta().toString(), FiskalParams
					.formatCijena(item.getMPIznos()), FiskalParams
					.formatRacunDateTime(item.getDatum()));
			holder.tvOpis.setText(opis);

			return row;

		}

		class ViewHolder {
			TextView tvOpis = null;
		}
	}
}
