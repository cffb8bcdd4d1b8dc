/*
 * Asks a yes/no question built from the title and message in the arguments. Da calls onYesClicked
 * and Ne calls onNoClicked on the host activity, if that activity implements OnYesNoListener.
 */
package com.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Pitanje s gumbima "Da" i "Ne". Pozivatelj moze dodati svoje podatke u getArguments() prije
 * prikaza i procitati ih u callbacku.
 */
public class YesNoDialogFragment extends DialogFragment {

	private Object object = null;

	public static YesNoDialogFragment newInstance(String title, String msg) {
		YesNoDialogFragment f = new YesNoDialogFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("msg", msg);
		f.setArguments(b);
		return f;
	}

	/**
	 * Stays null if the host activity lacks the interface; both buttons then only close the
	 * dialog.
	 */
	private OnYesNoListener mListener = null;

	public interface OnYesNoListener {
		public void onYesClicked(DialogFragment dialog);

		public void onNoClicked(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnYesNoListener)
			mListener = (OnYesNoListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title"));
		builder.setMessage(getArguments().getString("msg"));
		// The fragment itself is passed, so the host can tell questions apart by tag or by extras
		// it put in getArguments().
		builder.setPositiveButton("Da", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onYesClicked(YesNoDialogFragment.this);
			}
		});
		builder.setNegativeButton("Ne", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onNoClicked(YesNoDialogFragment.this);
			}
		});

		// Back or an outside touch cancels without either callback, so the host may hear nothing.
		return builder.create();
	}

	public Object getObject() {
		return object;
	}
}
