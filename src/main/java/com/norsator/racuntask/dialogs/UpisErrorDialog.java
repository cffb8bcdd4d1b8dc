/*
 * Reports a failed receipt write with a single Ponovi button. The button calls onUpisiPonovnoClick
 * on the host activity, if that activity implements OnUpisErrorListener.
 */
package com.norsator.racuntask.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Greska kod upisa racuna; nudi ponovni upis.
 */
public class UpisErrorDialog extends DialogFragment {

	/**
	 * Unlike the error dialogs that follow a written receipt, this one stays cancelable, so back
	 * closes it without any callback.
	 */
	public static UpisErrorDialog newInstance(String msg) {
		UpisErrorDialog f = new UpisErrorDialog();
		Bundle b = new Bundle();
		b.putString("msg", msg);
		f.setArguments(b);
		return f;
	}

	/**
	 * Null if the host lacks the interface; Ponovi then only closes the dialog.
	 */
	private OnUpisErrorListener mListener = null;

	public interface OnUpisErrorListener {
		public void onUpisiPonovnoClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnUpisErrorListener)
			mListener = (OnUpisErrorListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Greška kod upisa računa");
		builder.setMessage(getArguments().getString("msg"));
		builder.setPositiveButton("Ponovi", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onUpisiPonovnoClick(UpisErrorDialog.this);
			}
		});

		return builder.create();
	}
}
