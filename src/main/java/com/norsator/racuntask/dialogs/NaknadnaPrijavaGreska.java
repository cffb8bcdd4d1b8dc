/*
 * Reports a failed later prijava of a receipt and offers three buttons, Ponovi, Preskoči and
 * Prekini, each calling its own listener method on the host activity. Along with the message it
 * carries the task that failed and zadnjiOffset. The host reads both back through getTask and
 * getZadnjiOffset when a button fires.
 */
package com.norsator.racuntask.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.dialogs.RetainFragment;
import com.norsator.racuntask.PrijavaRacunaTask;

/**
 * Greska kod naknadne prijave racuna; nudi ponovnu prijavu, preskakanje racuna ili prekid.
 * Task koji je javio gresku cuva se u polju (RetainFragment ga zadrzava kod rotacije).
 */
public class NaknadnaPrijavaGreska extends RetainFragment {

	/**
	 * Kept only in this field, not in the arguments. It outlives rotation because the retained
	 * instance is reused, but a fragment rebuilt from saved state would have it null.
	 */
	private PrijavaRacunaTask task = null;

	public static NaknadnaPrijavaGreska newInstance(String msg, PrijavaRacunaTask task, int zadnjiOffset) {
		NaknadnaPrijavaGreska f = new NaknadnaPrijavaGreska();
		Bundle b = new Bundle();
		b.putString("msg", msg);
		// An int in the arguments survives recreation; getInt returns 0 if the key is missing.
		b.putInt("offset", zadnjiOffset);
		f.setArguments(b);
		f.task = task;
		// mora se odabrati jedan od gumba
		f.setCancelable(false);
		return f;
	}

	/**
	 * Null if the host lacks the interface. With cancel disabled, the buttons then only close the
	 * dialog.
	 */
	private OnNaknadnaPrijavaGreskaListener mListener = null;

	public interface OnNaknadnaPrijavaGreskaListener {
		public void onNaknadnaPrijavaPonovnoClick(DialogFragment dialog);

		public void onNaknadnaPrijavaPreskociClick(DialogFragment dialog);

		public void onNaknadnaPrijavaPrekiniClick(DialogFragment dialog);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		if (activity instanceof OnNaknadnaPrijavaGreskaListener)
			mListener = (OnNaknadnaPrijavaGreskaListener) activity;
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
					mListener.onNaknadnaPrijavaPonovnoClick(NaknadnaPrijavaGreska.this);
			}
		});
		// The neutral button gives a third choice between Ponovi and Prekini.
		builder.setNeutralButton("Preskoči", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onNaknadnaPrijavaPreskociClick(NaknadnaPrijavaGreska.this);
			}
		});
		builder.setNegativeButton("Prekini", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (mListener != null)
					mListener.onNaknadnaPrijavaPrekiniClick(NaknadnaPrijavaGreska.this);
			}
		});

		return builder.create();
	}

	public PrijavaRacunaTask getTask() {
		return task;
	}

	public int getZadnjiOffset() {
		return getArguments().getInt("offset");
	}
}
