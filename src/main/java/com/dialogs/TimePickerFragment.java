/*
 * Lets the user pick hour and minute. The starting DateTime travels in the arguments under vrijeme
 * and seeds a 24-hour TimePicker. On U redu it is rebuilt with the chosen time and passed to the
 * host activity, if that activity implements OnTimePickerListener.
 */
package com.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.TimePicker;

import org.joda.time.DateTime;

/**
 * Odabir vremena (sati i minute). Datum iz ulaznog DateTime ostaje, sekunde se nuliraju.
 */
public class TimePickerFragment extends DialogFragment {

	public static TimePickerFragment newInstance(DateTime dt) {
		TimePickerFragment f = new TimePickerFragment();
		Bundle b = new Bundle();
		b.putSerializable("vrijeme", dt);
		f.setArguments(b);
		return f;
	}

	private OnTimePickerListener mListener = null;

	public interface OnTimePickerListener {
		public void onTimeSelected(DialogFragment dialog, DateTime dt);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnTimePickerListener)
			mListener = (OnTimePickerListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Read back without a null check, so the fragment must come from newInstance.
		final DateTime dt = (DateTime) getArguments().getSerializable("vrijeme");

		final TimePicker picker = new TimePicker(getActivity());
		picker.setIs24HourView(true);
		picker.setCurrentHour(dt.getHourOfDay());
		picker.setCurrentMinute(dt.getMinuteOfHour());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(picker);
		builder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// withTime keeps the date and zone and zeroes seconds and millis. For example,
				// 08:15:42 with the picker on 17:05 gives 17:05:00.000 on the same day.
				DateTime novi = dt.withTime(picker.getCurrentHour(), picker.getCurrentMinute(), 0, 0);
				if (mListener != null)
					mListener.onTimeSelected(TimePickerFragment.this, novi);
			}
		});
		// Odustani only dismisses.
		builder.setNegativeButton("Odustani", null);

		return builder.create();
	}
}
