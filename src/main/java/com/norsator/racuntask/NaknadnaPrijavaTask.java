/*
 * Registers a batch of bills one at a time in the background, starting at offset, and writes a
 * change record after each success or when the prekini flag stops the run. The first failing
 * registration ends the loop with its exception in the result. When the task is done, an activity
 * implementing OnNaknadnaPrijavaListener gets either the finished callback or the error with the
 * index of the last registered bill. ponovnoPokreni then restarts a fresh task over the same
 * array.
 */
package com.norsator.racuntask;

import android.support.v4.app.FragmentActivity;

import com.db.DZaglav;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.norsator.interfaces.OnFinishedListener;
import com.norsator.task.AsyncResult;
import com.norsator.task.Orientable;
import com.norsator.task.ProgressTask;
import com.jalrenix.FiskalParams;

public class NaknadnaPrijavaTask extends ProgressTask<FragmentActivity, DZaglav, Void>
		implements Orientable {
	private DZaglav[] racuni = null;
	private int offset = 0;
	/**
	 * Absolute index into racuni of the last bill registered in this run, and it stays -1 if none
	 * succeeded.
	 */
	private int indZadnjiPrijavljen = -1;
	private OnFinishedListener listener = null;

	public NaknadnaPrijavaTask(FragmentActivity activity) {
		super(activity);
	}

	@Override
	protected AsyncResult<Void> doInBackground(DZaglav... params) {
		AsyncResult<Void> result = new AsyncResult<Void>();
		racuni = params;
		for (int i = offset; i < racuni.length; i++) {
			DZaglav rac = racuni[i];
			if (prekini) {
				// upiši promjenu i završi
				String firmaImeOznaka = FiskalParams.getProdavac().getIme();
				// i counts from the start of the array, not from offset, so a stop before index 3
				// of 10 logs 3 of 10.
				String opis = String.format(
						"Prekid naknadne fiskalizacije računa nakon što je poslano %d od %d računa.",
						i, racuni.length);
				Promjene promjena = new Promjene(VrstaPromjene.PREKID_NAKNADNE_FISKALIZACIJE,
						firmaImeOznaka, opis);
				try {
					promjena.upisi(FiskalParams.writeDB);
				} catch (Exception e) {
					// promjena nije upisana, nastavljamo...
				}
				break;
			}
			String msg = String.format("Prijava računa %d/%d. Račun: %s", i + 1, racuni.length,
					rac.getRacunString());
			publishProgress(msg);
			try {
				// If registration throws, no change record is written and indZadnjiPrijavljen
				// keeps its previous value.
				rac.prijavi(true);
				// zapiši u promjene da je prijavljen
				VrstaPromjene vrsta = VrstaPromjene.NAKNADNA_FISKAL;
				String firmaImeOznaka = FiskalParams.getProdavac().getIme();
				String opis = "Naknadna fiskalizacija na početku programa. Račun: "
						+ rac.getRacunString();
				Promjene promjena = new Promjene(vrsta, firmaImeOznaka, opis);
				try {
					promjena.upisi(FiskalParams.writeDB);
				} catch (Exception e) {
					// promjena nije upisana, nastavljamo
				}
				indZadnjiPrijavljen = i;
			} catch (Exception e) {
				// result nabaciti exception i prekiniti
				result.setException(e);
				break;
			}
		}
		return result;
	}

	/**
	 * Uses the array kept by doInBackground, so it only has bills after this task has run.
	 */
	public void ponovnoPokreni(int noviOffset) {
		NaknadnaPrijavaTask novi = new NaknadnaPrijavaTask(getActivity());
		novi.setOffset(noviOffset);
		novi.setListener(listener);
		novi.execute(racuni);
	}

	public int getOffset() {
		return offset;
	}

	public void setOffset(int offset) {
		this.offset = offset;
	}

	public OnFinishedListener getListener() {
		return listener;
	}

	public void setListener(OnFinishedListener listener) {
		this.listener = listener;
	}

	@Override
	protected void notifyActivityTaskFinished() {
		if (getActivity() instanceof OnNaknadnaPrijavaListener) {
			if (getResult().getException() == null) {
				((OnNaknadnaPrijavaListener) getActivity()).onNaknadnaPrijavaFinished();
			} else {
				((OnNaknadnaPrijavaListener) getActivity()).onNaknadnaPrijavaError(this,
						getResult(), indZadnjiPrijavljen);
			}
		}
	}

	public interface OnNaknadnaPrijavaListener {
		public void onNaknadnaPrijavaFinished();

		public void onNaknadnaPrijavaError(NaknadnaPrijavaTask task, AsyncResult<Void> result,
				int indexZadnjeg);
	}

}
