/*
 * Reports a failed prijava of a receipt and offers Ponovi or Preskoči. Each button calls its own
 * OnPrijavaErrorListener method on the host activity, if that activity implements the interface.
 */
package com.norsator.racuntask.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Greska kod prijave (fiskalizacije) racuna; nudi ponovnu prijavu ili nastavak na ispis
 * (racun ostaje bez JIR-a).
 */
public class PrijavaErrorDialog extends DialogFragment {

	/**
	 * Use newInstance: it sets the message and makes the dialog non-cancelable, which a bare
	 * constructor skips.
	 */
	public static PrijavaErrorDialog newInstance(String msg) {
		PrijavaErrorDialog f = new PrijavaErrorDialog();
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
	private OnPrijavaErrorListener mListener = null;

	public interface OnPrijavaErrorListener {
		public void onPrijavaPonovnoClick(DialogFragment dialog);

		public void onPrijavaIspisClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnPrijavaErrorListener)
			mListener = (OnPrijavaErrorListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Greška kod prijave računa");
		builder.setMessage(getArguments().getString("msg"));
		builder.setPositiveButton("Ponovi", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onPrijavaPonovnoClick(PrijavaErrorDialog.this);
			}
		});
		// Preskoči is wired to onPrijavaIspisClick, so skipping goes straight to the print
		// callback.
		builder.setNegativeButton("Preskoči", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onPrijavaIspisClick(PrijavaErrorDialog.this);
			}
		});

		return builder.create();
	}
}
