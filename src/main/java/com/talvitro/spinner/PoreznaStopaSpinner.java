/*
 * Shows the tax rates from PoreznaStopa.getStopeBezNaknada, read from the read database, in a
 * Spinner and selects a rate by its whole-number value. setStopa(PoreznaStopa) converts the rate's
 * value with intValue() before searching, which drops any fraction: 25.5 would be looked for as
 * 25.
 */
package com.talvitro.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.db.PoreznaStopa;
import com.jalrenix.FiskalParams;

import java.util.ArrayList;

public class PoreznaStopaSpinner {

	private ArrayAdapter<PoreznaStopa> adapter = null;
	private Spinner spinner;
	private Context context;

	public PoreznaStopaSpinner(Context context, Spinner spinner) {
		this.spinner = spinner;
		this.context = context;

		ArrayList<PoreznaStopa> list = PoreznaStopa.getStopeBezNaknada(FiskalParams.readDB);

		this.adapter = new ArrayAdapter<PoreznaStopa>(this.context,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.spinner.setAdapter(adapter);
	}

	public PoreznaStopa getStopa() {
		return (PoreznaStopa) spinner.getSelectedItem(); 
	}

	public void setStopa(PoreznaStopa stopa) {
		setStopa(stopa.getPorez().intValue());
	}

	/**
	 * Compares each rate's value with the given int using equals; the first match is selected, and
	 * no match leaves the selection as it is.
	 */
	public void setStopa(int stopa) {

		int position = -1;

		for (int i = 0; i < adapter.getCount(); i++) {
			PoreznaStopa poreznaStopa = adapter.getItem(i);
			if (poreznaStopa.getPorez().equals(stopa)) {
				position = i;
				break;
			}
		}

		if (position != -1)
			spinner.setSelection(position);
	}

}
