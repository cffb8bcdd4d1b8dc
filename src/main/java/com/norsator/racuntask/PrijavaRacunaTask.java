/*
 * Registers a batch of bills one at a time in the background from offset onward, and logs each
 * success and any prekini stop as a change record. On the first failure it stores the exception
 * and moves offset to the failing index. The error callback passes that index on, so getNoviTask
 * can retry from that bill over the same array.
 */
package com.norsator.racuntask;

import android.support.v4.app.FragmentActivity;

import com.db.DZaglav;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.norsator.task.AsyncResult;
import com.norsator.task.ProgressTask;
import com.jalrenix.FiskalParams;

public class PrijavaRacunaTask extends ProgressTask<FragmentActivity, DZaglav, Void> {
	protected int offset = 0;
	protected int indZadnjiPrijavljen = -1;
	protected boolean finished = false;
	protected DZaglav[] racuni = null;

	/**
	 * cancelable is a ProgressTask field set here, and the one-argument constructor passes true.
	 */
	public PrijavaRacunaTask(FragmentActivity activity, boolean cancelable) {
		super(activity);
		this.cancelable = cancelable;
	}

	public PrijavaRacunaTask(FragmentActivity activity) {
		this(activity, true);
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
				// i is the absolute index reached, not a count since offset, so a stop at index 3
				// logs 3 even when the run began at 2.
				String opis = String
						.format("Prekid naknadne fiskalizacije računa nakon što je poslano %d od %d računa.",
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
			updateProgress(msg);
			try {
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
				// Turns offset into the index of the failing bill. A run begun at 2 that fails at
				// 5 sets offset to 5, so a new task from that offset retries that bill. A prekini
				// stop leaves offset unchanged.
				offset = i;
				break;
			}
		}
		finished = true;
		return result;
	}

	@Override
	protected void notifyActivityTaskFinished() {
		// The error callback gets the index of the receipt that failed (set as offset on error).
		if (activity != null) {
			if (getResult().getException() == null) {
				((OnPrijavaRacunaListener) getActivity()).onPrijavaRacunaFinished();
			} else {
				((OnPrijavaRacunaListener) getActivity()).onPrijavaRacunaError(this, getResult(),
						offset);
			}
		}
	}

	public PrijavaRacunaTask getNoviTask(FragmentActivity act, int offset) {
		// Built with the one-argument constructor, so the new task is cancelable whatever this
		// one's setting, and its racuni is replaced by the params once it runs.
		PrijavaRacunaTask t = new PrijavaRacunaTask(act);
		t.offset = offset;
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

	public interface OnPrijavaRacunaListener {
		public void onPrijavaRacunaFinished();

		public void onPrijavaRacunaError(PrijavaRacunaTask t, AsyncResult<Void> result, int offset);
	}

}
