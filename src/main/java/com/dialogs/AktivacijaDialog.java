/*
 * Shows a fixed not-activated warning with one button. Both the button and a cancel go through
 * zavrsi, which calls the host activity back only if it implements OnAktivacijaFinished.
 */
package com.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Obavijest da aplikacija nije aktivirana. Kad se zatvori (gumbom ili s back), javlja se
 * activityju preko OnAktivacijaFinished.
 */
public class AktivacijaDialog extends DialogFragment {

	public static AktivacijaDialog newInstance() {
		return new AktivacijaDialog();
	}

	private OnAktivacijaFinished mListener = null;

	public interface OnAktivacijaFinished {
		public void onAktivacijaFinished();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// An activity without the interface still shows the dialog, but mListener stays null and
		// no callback is made.
		if (activity instanceof OnAktivacijaFinished)
			mListener = (OnAktivacijaFinished) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Upozorenje");
		builder.setMessage("Aplikacija nije aktivirana! Unesite aktivacijski ključ: Administracija->Parametri->Aktivacijski ključ.");
		builder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				zavrsi();
			}
		});

		return builder.create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// A cancel does not pass through the button listener, so zavrsi is called here as well. A
		// button click dismisses without reaching onCancel, so the host hears once per close.
		super.onCancel(dialog);
		zavrsi();
	}

	private void zavrsi() {
		if (mListener != null)
			mListener.onAktivacijaFinished();
	}
}
