/*
 * Fills a Spinner with the archive entries read from the read database and lets callers get or
 * select an entry by its year. Selection matches on year alone, so the first entry with a given
 * year wins, and a year that is not in the list leaves the current selection as it is.
 */
package com.talvitro.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.db.Arhiva;
import com.jalrenix.FiskalParams;

import java.util.ArrayList;

public class ArhivaSpinner {

	private ArrayAdapter<Arhiva> adapter = null;
	private Spinner spinner;
	private Context context;

	public ArhivaSpinner(Context context, Spinner spinner) {
		this.spinner = spinner;
		this.context = context;

		ArrayList<Arhiva> list = Arhiva.getArhiva(FiskalParams.readDB);

		this.adapter = new ArrayAdapter<Arhiva>(this.context,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.spinner.setAdapter(adapter);
	}

	/**
	 * Requires a selected entry, so the list must not be empty.
	 */
	public int getGodina() {
		Arhiva arhiva = (Arhiva) spinner.getSelectedItem(); 
		return arhiva.getGodina();
	}

	public void setGodina(Arhiva arhiva) {
		setGodina(arhiva.getGodina());
	}

	public void setGodina(int godina) {

		int position = -1;

		for (int i = 0; i < adapter.getCount(); i++) {
			Arhiva arhiva = adapter.getItem(i);
			if (arhiva.getGodina() == godina) {
				position = i;
				break;
			}
		}

		if (position != -1)
			spinner.setSelection(position);
	}

}
