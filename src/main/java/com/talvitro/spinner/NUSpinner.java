/*
 * Lists the strings from DZaglav.getNapUr() in a Spinner and reads or selects an entry by exact
 * string equality.
 */
package com.talvitro.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.db.DZaglav;

public class NUSpinner {

	private ArrayAdapter<String> adapter = null;
	private Spinner spinner;
	private Context context;

	public NUSpinner(Context context, Spinner spinner) {

		this.spinner = spinner;
		this.context = context;

		adapter = new ArrayAdapter<String>(this.context, android.R.layout.simple_spinner_item, DZaglav.getNapUr());
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.spinner.setAdapter(adapter);
	}

	public String getNU() {
		return (String) spinner.getSelectedItem();
	}

	/**
	 * Selects the first equal entry, and no match leaves the selection alone; a null argument
	 * never matches, because equals is called on the list entry.
	 */
	public void setNU(String nu) {

		for (int i = 0; i < adapter.getCount(); i++) {
			String napUre = adapter.getItem(i);
			if (napUre.equals(nu)) {
				spinner.setSelection(i);
				break;
			}
		}
	}

}
