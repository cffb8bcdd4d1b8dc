/*
 * Binds an Android Spinner to every NacinKomunikacije value through an ArrayAdapter. It reads the
 * choice from the spinner's selection and selects a value by matching its oznaka against the
 * adapter items.
 */
package com.sylero.params.spinneri;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sylero.params.NacinKomunikacije;

import java.util.ArrayList;

public class NacinKomSpinner {
	private Spinner spinner;
	private Context context;
	private ArrayAdapter<NacinKomunikacije> adapter = null;

	public NacinKomSpinner(Context context, Spinner spinner) {
		this.spinner = spinner;
		this.context = context;

		// Items appear in enum declaration order, and the spinner shows each item's toString text.
		ArrayList<NacinKomunikacije> pl = new ArrayList<NacinKomunikacije>();
		for (NacinKomunikacije tip: NacinKomunikacije.values()) {
			pl.add(tip);
		}
		adapter = new ArrayAdapter<NacinKomunikacije>(this.context, android.R.layout.simple_spinner_item, pl);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinner.setAdapter(adapter);
	}

	/**
	 * Returns null when the spinner has no selection.
	 */
	public NacinKomunikacije getNacinKomunikacije() {
		return (NacinKomunikacije) spinner.getSelectedItem();
	}

	/**
	 * nk must be non-null, since its oznaka is read before the lookup.
	 */
	public void setNacinKomunikacije(NacinKomunikacije nk) {
		setNacinKomunikacije(nk.getOznaka());
	}
	
	/**
	 * A linear search finds the first item with this code; an unknown code leaves the current
	 * selection unchanged.
	 */
	public void setNacinKomunikacije(String oznaka) {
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
