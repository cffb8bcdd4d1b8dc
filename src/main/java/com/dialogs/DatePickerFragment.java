/*
 * Lets the user pick a date. The starting DateTime travels in the arguments under datum and seeds
 * a DatePicker. On U redu it is rebuilt with the chosen date and passed to the host activity, if
 * that activity implements OnDatePickerListener.
 */
package com.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import org.joda.time.DateTime;

/**
 * Odabir datuma. Vrijeme iz ulaznog datuma ostaje u vracenom DateTime.
 */
public class DatePickerFragment extends DialogFragment {

	public static DatePickerFragment newInstance(DateTime dt) {
		DatePickerFragment f = new DatePickerFragment();
		Bundle b = new Bundle();
		// The arguments bundle is kept when the fragment is recreated. onCreateDialog reads it
		// back without a null check, so instances must come from newInstance.
		b.putSerializable("datum", dt);
		f.setArguments(b);
		return f;
	}

	private OnDatePickerListener mListener = null;

	public interface OnDatePickerListener {
		public void onDateSelected(DialogFragment dialog, DateTime dt);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnDatePickerListener)
			mListener = (OnDatePickerListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final DateTime dt = (DateTime) getArguments().getSerializable("datum");

		// DatePicker broji mjesece od 0, joda od 1
		final DatePicker picker = new DatePicker(getActivity());
		picker.init(dt.getYear(), dt.getMonthOfYear() - 1, dt.getDayOfMonth(), null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(picker);
		builder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// withDate keeps the hour, minute and zone of dt. For example, a DateTime at 10:30
				// with the picker on month index 5, day 1 gives June 1 at 10:30 of the picked
				// year.
				DateTime novi = dt.withDate(picker.getYear(), picker.getMonth() + 1, picker.getDayOfMonth());
				if (mListener != null)
					mListener.onDateSelected(DatePickerFragment.this, novi);
			}
		});
		// Odustani only dismisses; the listener is not called.
		builder.setNegativeButton("Odustani", null);

		return builder.create();
	}
}
