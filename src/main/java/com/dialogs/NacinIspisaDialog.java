/*
 * Lists printing options built by NacinIspisa in an AlertDialog. The tapped option is passed to
 * the host activity, if that activity implements OnPrinterOdabirListener.
 */
package com.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.jalrenix.NacinIspisa;

import java.util.ArrayList;

/**
 * Odabir nacina ispisa (e-mail, printer, zaslon). Za izvjestaje (zakljucak = true) nudi se
 * lista za zakljucke.
 */
public class NacinIspisaDialog extends DialogFragment {

	public static NacinIspisaDialog newInstance(boolean zakljucak) {
		NacinIspisaDialog f = new NacinIspisaDialog();
		Bundle b = new Bundle();
		b.putBoolean("zakljucak", zakljucak);
		f.setArguments(b);
		return f;
	}

	private OnPrinterOdabirListener mListener = null;

	public interface OnPrinterOdabirListener {
		public void onPrinterSelected(DialogFragment dialog, NacinIspisa ni);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnPrinterOdabirListener)
			mListener = (OnPrinterOdabirListener) activity;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The flag is read from the arguments each time the dialog is built, so the choice of list
		// survives recreation.
		ArrayList<NacinIspisa> lista = getArguments().getBoolean("zakljucak") ? NacinIspisa.getListZakljucak() : NacinIspisa.getList();
		// ArrayAdapter shows each NacinIspisa by its toString().
		final ArrayAdapter<NacinIspisa> adapter = new ArrayAdapter<NacinIspisa>(getActivity(),
				android.R.layout.simple_spinner_dropdown_item, lista);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Odaberite način ispisa");
		// A tap on a row dismisses the dialog and gives the row's index in which, so
		// adapter.getItem(which) is the tapped entry.
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onPrinterSelected(NacinIspisaDialog.this, adapter.getItem(which));
			}
		});

		// There are no buttons; back cancels without a callback.
		return builder.create();
	}
}
