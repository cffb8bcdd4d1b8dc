/*
 * A plain AlertDialog, not a fragment, built around one EditText with a phone keypad.
 */
package com.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

/**
 * Unos broja mobitela na koji se salje racun SMS-om. "U redu" predaje upisani broj listeneru.
 */
public class BrojAlertDialog extends AlertDialog {

	public interface OnSuccessListener {
		public void onsuccess(String broj);
	}

	public BrojAlertDialog(Context context, final OnSuccessListener listener) {
		super(context);

		final EditText edBroj = new EditText(context);
		edBroj.setInputType(InputType.TYPE_CLASS_PHONE);

		setTitle("Unesite broj mobitela");
		setView(edBroj);
		setButton(BUTTON_POSITIVE, "U redu", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The listener is called without a null check, so a non-null one is required. The
				// text is passed untrimmed and may be empty.
				listener.onsuccess(edBroj.getText().toString());
			}
		});
		// A null click listener makes Odustani only dismiss the dialog.
		setButton(BUTTON_NEGATIVE, "Odustani", (DialogInterface.OnClickListener) null);
	}
}
