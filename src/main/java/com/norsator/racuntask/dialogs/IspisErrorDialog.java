/*
 * Reports a failed receipt print and offers Ponovi or Preskoči. Each button calls its own
 * OnIspisErrorListener method on the host activity, if that activity implements the interface.
 */
package com.norsator.racuntask.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Greska kod ispisa racuna; nudi ponovni ispis ili nastavak na ispis kopije.
 */
public class IspisErrorDialog extends DialogFragment {

	/**
	 * Use newInstance: it sets the message and makes the dialog non-cancelable, which a bare
	 * constructor skips.
	 */
	public static IspisErrorDialog newInstance(String msg) {
		IspisErrorDialog f = new IspisErrorDialog();
		Bundle b = new Bundle();
		b.putString("msg", msg);
		f.setArguments(b);
		// racun je vec upisan pa se mora odabrati jedan od gumba
		f.setCancelable(false);
		return f;
	}

	/**
	 * Null if the host lacks the interface. Since back is disabled, the buttons then only close
	 * the dialog.
	 */
	private OnIspisErrorListener mListener = null;

	public interface OnIspisErrorListener {
		public void onIspisPonovnoClick(DialogFragment dialog);

		public void onIspisKopijaClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnIspisErrorListener)
			mListener = (OnIspisErrorListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Greška kod ispisa računa");
		builder.setMessage(getArguments().getString("msg"));
		builder.setPositiveButton("Ponovi", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onIspisPonovnoClick(IspisErrorDialog.this);
			}
		});
		// Preskoči is wired to onIspisKopijaClick, so skipping reaches the copy callback rather
		// than a separate skip method.
		builder.setNegativeButton("Preskoči", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onIspisKopijaClick(IspisErrorDialog.this);
			}
		});

		return builder.create();
	}
}
