/*
 * Offers every NacinPlacanja constant, in declaration order, in a Spinner and selects entries by
 * their code (oznaka). setNacinPlacanja goes through setOznaka, so if two constants shared a code,
 * either one would select the first of them.
 */
package com.talvitro.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.db.NacinPlacanja;

import java.util.ArrayList;

public class NacinPlacanjaSpinner {

	private ArrayAdapter<NacinPlacanja> adapter = null;
	private Spinner spinner;
	private Context context;

	public NacinPlacanjaSpinner(Context context, Spinner spinner) {
		this.spinner = spinner;
		this.context = context;

		ArrayList<NacinPlacanja> list = new ArrayList<NacinPlacanja>();
		NacinPlacanja[] values = NacinPlacanja.values();
		for (NacinPlacanja nacinPlacanja : values) {
			list.add(nacinPlacanja);
		}

		this.adapter = new ArrayAdapter<NacinPlacanja>(this.context,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.spinner.setAdapter(adapter);
	}

	public NacinPlacanja getNacinPlacanja() {
		return (NacinPlacanja) spinner.getSelectedItem(); 
	}

	public void setNacinPlacanja(NacinPlacanja placanja) {
		setOznaka(placanja.getOznaka());
	}

	/**
	 * Linear search over the adapter; a code that is not found leaves the selection unchanged.
	 */
	public void setOznaka(String oznaka) {

		int position = -1;

		for (int i = 0; i < adapter.getCount(); i++) {
			NacinPlacanja nacinPlacanja = adapter.getItem(i);
			if (nacinPlacanja.getOznaka().equals(oznaka)) {
				position = i;
				break;
			}
		}

		if (position != -1)
			spinner.setSelection(position);
	}

}
