/*
 * Binds an Android Spinner to every JezikIspisa value through an ArrayAdapter. It reads the choice
 * from the spinner's selection and selects a value by matching its oznaka against the adapter
 * items.
 */
package com.sylero.params.spinneri;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sylero.params.JezikIspisa;

import java.util.ArrayList;

public class JezikIspisaSpinner {
	private Spinner spinner;
	private Context context;
	private ArrayAdapter<JezikIspisa> adapter = null;

	public JezikIspisaSpinner(Context context, Spinner spinner) {
		this.spinner = spinner;
		this.context = context;

		// Items appear in enum declaration order, and the spinner shows each item's toString text.
		ArrayList<JezikIspisa> pl = new ArrayList<JezikIspisa>();
		for (JezikIspisa tip: JezikIspisa.values()) {
			pl.add(tip);
		}
		adapter = new ArrayAdapter<JezikIspisa>(this.context, android.R.layout.simple_spinner_item, pl);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinner.setAdapter(adapter);
	}

	/**
	 * Returns null when the spinner has no selection.
	 */
	public JezikIspisa getJezikIspisa() {
		return (JezikIspisa) spinner.getSelectedItem();
	}

	/**
	 * tip must be non-null, since its oznaka is read before the lookup.
	 */
	public void setJezikIspisa(JezikIspisa tip) {
		setJezikIspisa(tip.getOznaka());
	}
	
	/**
	 * An unknown code leaves the current selection unchanged.
	 */
	public void setJezikIspisa(String oznaka) {
		int idx = -1;
		for (int i=0; i<adapter.getCount(); i++) {
			if (adapter.getItem(i).getOznaka().equals(oznaka)) {
				idx = i;
				break;
			}
		}

		if (idx != -1)
			spinner.setSelection(idx);
	}
	
}
