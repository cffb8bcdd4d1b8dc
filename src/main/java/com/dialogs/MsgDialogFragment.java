/*
 * A message dialog with one U redu button. Its title and text are stored in the arguments, so
 * onCreateDialog can rebuild it after recreation.
 */
package com.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Dijalog s porukom i gumbom "U redu". Activity koji implementira OnMsgDialogFinished dobiva
 * obavijest kad se dijalog zatvori (gumbom ili s back).
 */
public class MsgDialogFragment extends DialogFragment {

	public static MsgDialogFragment newInstance(String msg) {
		// The one-argument form stores a null title.
		return newInstance(null, msg);
	}

	public static MsgDialogFragment newInstance(String title, String msg) {
		MsgDialogFragment f = new MsgDialogFragment();
		Bundle b = new Bundle();
		b.putString("title", title);
		b.putString("msg", msg);
		f.setArguments(b);
		return f;
	}

	/**
	 * Null when the host activity lacks the interface; zavrsi then does nothing.
	 */
	private OnMsgDialogFinished mListener = null;

	public interface OnMsgDialogFinished {
		public void onMsgDialogFinished(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnMsgDialogFinished)
			mListener = (OnMsgDialogFinished) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title"));
		builder.setMessage(getArguments().getString("msg"));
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
		// Back or an outside touch cancels without pressing the button, so zavrsi runs here too.
		// The host gets the same callback for both ways of closing.
		super.onCancel(dialog);
		zavrsi();
	}

	private void zavrsi() {
		// Passes the fragment, so one activity can tell several message dialogs apart, for example
		// by tag.
		if (mListener != null)
			mListener.onMsgDialogFinished(this);
	}
}
