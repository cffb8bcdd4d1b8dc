/*
 * Asks for an e-mail address in one EditText. On U redu it passes the raw text to the host
 * activity, if that activity implements OnEmailListener.
 */
package com.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

/**
 * Unos e-mail adrese. Naslov i predlozena adresa zadaju se prije prikaza (setTitle,
 * setDefaultEmail) i cuvaju u argumentima.
 */
public class EmailDialog extends DialogFragment {

	public static EmailDialog newInstance() {
		EmailDialog f = new EmailDialog();
		Bundle b = new Bundle();
		// Default title; setTitle overwrites this key later.
		b.putString("title", "Unesite e-mail adresu");
		f.setArguments(b);
		return f;
	}

	private OnEmailListener mListener = null;

	public interface OnEmailListener {
		public void onEmailEntered(DialogFragment dialog, String email);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnEmailListener)
			mListener = (OnEmailListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText edEmail = new EditText(getActivity());
		edEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
		// A missing email key gives null, which leaves the field empty.
		edEmail.setText(getArguments().getString("email"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(getArguments().getString("title"));
		builder.setView(edEmail);
		builder.setPositiveButton("U redu", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The text is neither trimmed nor checked for an address format here.
				if (mListener != null)
					mListener.onEmailEntered(EmailDialog.this, edEmail.getText().toString());
			}
		});
		// Odustani closes without any callback.
		builder.setNegativeButton("Odustani", null);

		return builder.create();
	}

	/**
	 * Changes only the arguments, so it takes effect the next time onCreateDialog runs. Call it
	 * after newInstance, since getArguments() is null on a bare instance.
	 */
	public void setTitle(String title) {
		getArguments().putString("title", title);
	}

	public void setDefaultEmail(String email) {
		getArguments().putString("email", email);
	}
}
