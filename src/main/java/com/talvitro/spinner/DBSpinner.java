/*
 * Base for spinners whose items come from a subclass: the constructor calls getValues() once and
 * binds the result to the Spinner. setValue selects the first item that the subclass's isEqual
 * matches.
 */
package com.talvitro.spinner;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;

public abstract class DBSpinner<T>{

	private ArrayAdapter<T> adapter = null;
	private Spinner spinner;
	private Context context;
	
	public DBSpinner(Context context, Spinner spinner) {
		this.spinner = spinner;
		this.context = context;
		
		// getValues() runs inside the super constructor, before any subclass fields are
		// initialised, so implementations must not depend on those fields.
		ArrayList<T> list = getValues();

		this.adapter = new ArrayAdapter<T>(this.context,
				android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		this.spinner.setAdapter(adapter);
	}

	protected abstract ArrayList<T> getValues();
	public abstract boolean isEqual(T obj1, T obj2);
	
	@SuppressWarnings("unchecked")
	public T getSelected() {
		return (T) spinner.getSelectedItem(); 
	}

	public void setValue(T value) {

		int position = -1;

		for (int i = 0; i < adapter.getCount(); i++) {
			T item = adapter.getItem(i);			
			if (isEqual(item,value)) {
				position = i;
				break;
			}
		}

		// A value with no match leaves the current selection unchanged.
		if (position != -1)
			spinner.setSelection(position);
	}

}
