/*
 * Binds an Android Spinner to every SirinaIspisa value through an ArrayAdapter. It reads the
 * choice from the spinner's selection and selects a value by matching its oznaka against the
 * adapter items.
 */
package com.sylero.params.spinneri;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sylero.params.SirinaIspisa;

import java.util.ArrayList;

public class SirinaIspisaSpinner {
	private Spinner spinner;
	private Context context;
	private ArrayAdapter<SirinaIspisa> adapter = null;

	public SirinaIspisaSpinner(Context context, Spinner spinner) {
		this.spinner = spinner;
		this.context = context;

		// Items appear in enum declaration order (S80, S48, S40, S32), each shown by its label
		// from toString.
		ArrayList<SirinaIspisa> pl = new ArrayList<SirinaIspisa>();
		for (SirinaIspisa tip: SirinaIspisa.values()) {
			pl.add(tip);
		}
		adapter = new ArrayAdapter<SirinaIspisa>(this.context, android.R.layout.simple_spinner_item, pl);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinner.setAdapter(adapter);
	}

	/**
	 * Returns null when the spinner has no selection.
	 */
	public SirinaIspisa getSirinaIspisa() {
		return (SirinaIspisa) spinner.getSelectedItem();
	}

	/**
	 * tip must be non-null, since its oznaka is read before the lookup.
	 */
	public void setSirinaIspisa(SirinaIspisa tip) {
		setSirinaIspisa(tip.getOznaka());
	}
	
	/**
	 * An unknown code leaves the current selection unchanged.
	 */
	public void setSirinaIspisa(String oznaka) {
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
