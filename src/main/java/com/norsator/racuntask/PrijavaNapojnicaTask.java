/*
 * Registers the napojnica of each bill in a batch in the background, from offset onward, and
 * passes naknadnaDostava through to each registration. Each success, and any stop via prekini, is
 * logged as a change record. The first failure ends the loop with its exception in the result. The
 * activity is then told of success or error, and getNoviTask together with getIndZadnjiPrijavljen
 * lets a caller resume the same batch.
 */
package com.norsator.racuntask;

import android.support.v4.app.FragmentActivity;

import com.db.DZaglav;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.norsator.task.AsyncResult;
import com.norsator.task.ProgressTask;
import com.jalrenix.FiskalParams;

public class PrijavaNapojnicaTask extends ProgressTask<FragmentActivity, DZaglav, Void> {
	protected int offset = 0;
	protected int indZadnjiPrijavljen = -1;
	/**
	 * Set once doInBackground returns, whether the loop completed, was stopped or failed.
	 */
	protected boolean finished = false;
	protected boolean naknadnaDostava = false;
	protected DZaglav[] racuni = null;

	public PrijavaNapojnicaTask(FragmentActivity activity, boolean cancelable, boolean naknadna) {
		super(activity);
		this.cancelable = cancelable;
		this.naknadnaDostava = naknadna;
	}

	/**
	 * Defaults to a cancelable, non-naknadna run.
	 */
	public PrijavaNapojnicaTask(FragmentActivity activity) {
		this(activity, true, false);
	}

	@Override
	protected AsyncResult<Void> doInBackground(DZaglav... params) {
		AsyncResult<Void> result = new AsyncResult<Void>();
		racuni = params;
		for (int i = offset; i < racuni.length; i++) {
			DZaglav dz = racuni[i];
			if (prekini) {
				// upiši promjenu i završi
				String firmaImeOznaka = FiskalParams.getProdavac().getIme();
				// i is the absolute array index, so it equals the number of bills handled before
				// the stop only when offset is 0.
				String opis = String
						.format("Prekid naknadne fiskalizacije napojnica nakon što je poslano %d od %d računa.",
								i, racuni.length);
				VrstaPromjene vrsta = VrstaPromjene.PREKID_NAKNADNE_FISKALIZACIJE_NAP;
				Promjene promjena = new Promjene(vrsta, firmaImeOznaka, opis);
				try {
					promjena.upisi(FiskalParams.writeDB);
				} catch (Exception e) {
					// promjena nije upisana, nastavljamo...
				}
				break;
			}
			String msg = String.format("Prijava napojnice za račun %d/%d. Račun: %s", i + 1,
					racuni.length, dz.getRacunString());
			updateProgress(msg);
			try {
				dz.prijaviNapojnica(naknadnaDostava);
				// zapiši u promjene da je prijavljen
				VrstaPromjene vrsta = VrstaPromjene.NAKNADNA_FISKAL_NAP;
				String firmaImeOznaka = FiskalParams.getProdavac().getIme();
				String opis = "Naknadna fiskalizacija na početku programa. Račun: "
						+ dz.getRacunString();
				Promjene promjena = new Promjene(vrsta, firmaImeOznaka, opis);
				try {
					promjena.upisi(FiskalParams.writeDB);
				} catch (Exception e) {
					// promjena nije upisana, nastavljamo
				}
				// Only advanced after a successful registration. With offset 0, a failure at index
				// 5 leaves it at 4, so resuming at 5 retries the failed bill.
				indZadnjiPrijavljen = i;
			} catch (Exception e) {
				// result nabaciti exception i prekiniti
				result.setException(e);
				break;
			}
		}
		finished = true;
		return result;
	}

	@Override
	protected void notifyActivityTaskFinished() {
		// The error callback gets no index, so the listener reads getIndZadnjiPrijavljen from the
		// task passed in.
		if (activity != null) {
			if (getResult().getException() == null) {
				((OnPrijavaNapojnicaListener) getActivity()).onPrijavaNapojnicaFinished();
			} else {
				((OnPrijavaNapojnicaListener) getActivity()).onPrijavaNapojnicaError(this,
						getResult());
			}
		}
	}

	/**
	 * Reuses this run's bill array from the given offset, with the same cancelable and
	 * naknadnaDostava.
	 */
	public PrijavaNapojnicaTask getNoviTask(FragmentActivity act, int offset) {
		PrijavaNapojnicaTask t = new PrijavaNapojnicaTask(act, cancelable, naknadnaDostava);
		t.offset = offset;
		// doInBackground overwrites racuni with its params, so this copy only serves getRacuni
		// until the new task is executed, and that run still needs the bills passed in.
		t.racuni = this.racuni;
		return t;
	}

	public int getOffset() {
		return offset;
	}

	public int getIndZadnjiPrijavljen() {
		return indZadnjiPrijavljen;
	}

	public DZaglav[] getRacuni() {
		return racuni;
	}

	public interface OnPrijavaNapojnicaListener {
		public void onPrijavaNapojnicaFinished();

		public void onPrijavaNapojnicaError(PrijavaNapojnicaTask t, AsyncResult<Void> result);
	}

}
