package com.dialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Osnova za dijaloge koji cuvaju svoja polja kod rotacije ekrana (instanca se ne unistava).
 */
public class RetainFragment extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public void onDestroyView() {
		// Bez ovoga zadrzani dijalog se kod rotacije zatvori i ne prikaze ponovno.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
