/*
 * Fills a DBSpinner with the VrstaPoreza values and treats two entries as equal when their codes
 * (oznaka) match.
 */
package com.talvitro.spinner;

import android.content.Context;
import android.widget.Spinner;

import com.db.VrstaPoreza;

import java.util.ArrayList;

public class VrstaPorezaSpinner extends DBSpinner<VrstaPoreza> { 

	public VrstaPorezaSpinner(Context context, Spinner spinner) {
		super(context, spinner);
	}

	@Override
	protected ArrayList<VrstaPoreza> getValues() {
		ArrayList<VrstaPoreza> list = new ArrayList<VrstaPoreza>();

		// Called from the DBSpinner constructor, so it uses only static data and none of this
		// class's fields.
		VrstaPoreza[] values = VrstaPoreza.getValues();

		for (int i = 0; i < values.length; i++) {
			list.add(values[i]);
		}

		return list;
	}

	@Override
	public boolean isEqual(VrstaPoreza p1, VrstaPoreza p2) {
		return p1.getOznaka().equals(p2.getOznaka());
	}

}
