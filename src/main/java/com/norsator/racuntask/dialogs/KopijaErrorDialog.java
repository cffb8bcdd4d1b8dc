/*
 * Reports a failed print of the receipt copy and offers Ponovi or Završi. Each button calls its
 * own OnKopijaListener method on the host activity, if that activity implements the interface.
 */
package com.norsator.racuntask.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Greska kod ispisa kopije racuna; nudi ponovni ispis kopije ili zavrsetak.
 */
public class KopijaErrorDialog extends DialogFragment {

	/**
	 * Use newInstance: it sets the message and makes the dialog non-cancelable, which a bare
	 * constructor skips.
	 */
	public static KopijaErrorDialog newInstance(String msg) {
		KopijaErrorDialog f = new KopijaErrorDialog();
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
	private OnKopijaListener mListener = null;

	public interface OnKopijaListener {
		public void onKopijaPonovnoClick(DialogFragment dialog);

		public void onKopijaZavrsiClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnKopijaListener)
			mListener = (OnKopijaListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Greška kod ispisa kopije računa");
		builder.setMessage(getArguments().getString("msg"));
		builder.setPositiveButton("Ponovi", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onKopijaPonovnoClick(KopijaErrorDialog.this);
			}
		});
		// Završi calls onKopijaZavrsiClick. Because the dialog is not cancelable, the buttons are
		// the only way out.
		builder.setNegativeButton("Završi", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onKopijaZavrsiClick(KopijaErrorDialog.this);
			}
		});

		return builder.create();
	}
}
