/*
 * Runs one bill through ordered stages in the background: validate and store it, register it when
 * fiscalization is on, output it via the subclass doPrint and mark it printed when radiPrint is
 * set, then mail a copy when a copy address is configured. progress advances only after a stage
 * succeeds, so an exception leaves it at the last completed stage. The activity listener receives
 * that progress with the result, and ponovnoKreiraj builds a fresh task at a given progress so a
 * rerun skips the stages already done.
 */
package com.norsator.racuntask;

import com.db.DZaglav;
import com.norsator.task.AsyncResult;
import com.norsator.task.Orientable;
import com.norsator.task.ProgressTask;
import com.jalrenix.FiskalParams;
import com.sylero.util.IspisUtil;

public abstract class TaskRacun<T> extends ProgressTask<T, DZaglav, Void> implements
		Orientable {
	/**
	 * Stage markers in increasing order. progress holds the last completed stage, and a stage runs
	 * only while progress is below its marker.
	 */
	public final static int POCETAK = 0;
	public final static int UPISAN = 1;
	public final static int PRIJAVLJEN = 2;
	public final static int ISPISAN = 3;
	public final static int ISPISAN_KOPIJA_RACUNA = 4;

	protected DZaglav zaglav = null;
	private boolean radiPrint = true;
	private String dialogMsg = "Prijava računa";
	private boolean backgroundFinished = false;
	private String LOG_TAG = "TaskRacun";
	private AsyncResult<Void> result = null;
	private int progress;
	/**
	 * Shared counter that gives each task a sequence number for toString.
	 */
	private static int index;
	private int mojID;

	@Override
	public String toString() {
		return "Task " + mojID;
	}

	protected TaskRacun(T activity, int progress) {
		super(activity);
		this.progress = progress;
		mojID = ++index;
	}

	public TaskRacun(T activity) {
		this(activity, POCETAK);
	}

	@Override
	protected AsyncResult<Void> doInBackground(DZaglav... params) {
		result = new AsyncResult<Void>();

		updateProgress("Prijava računa");
		try {
			// Only the first bill is used, and an empty call fails before any stage runs.
			if (params.length == 0) {
				throw new Exception("Račun nije zadan!");
			}
			zaglav = params[0];
			if (progress < UPISAN) {
				zaglav.validate();
				zaglav.upisi(FiskalParams.writeDB, true);
				progress = UPISAN;
			}

			if (progress < PRIJAVLJEN) {
				if (FiskalParams.isFiskaliziratiRacune()) {
					zaglav.prijavi(false);
				}
				// Marked done even when fiscalization is off, so a rerun does not register the
				// bill.
				progress = PRIJAVLJEN;
			}

			if (progress < ISPISAN) {
				if (radiPrint) {
					doPrint();
					zaglav.updateIspisan(FiskalParams.writeDB, true);
				}
				progress = ISPISAN;
			}
			if (progress < ISPISAN_KOPIJA_RACUNA) {
				
				posaljiKopijuRacuna();
				progress = ISPISAN_KOPIJA_RACUNA;
			}
		} catch (Exception e) {
			result.setException(e);
		}
		backgroundFinished = true;
		return result;
	}

	@Override
	protected void notifyActivityTaskFinished() {
		if (activity != null && activity instanceof OnTaskRacunListener) {
			((OnTaskRacunListener) activity).onTaskRacunFinished(progress, result);
		}
	}

	private void posaljiKopijuRacuna() throws Exception {
		// pošalji mail ako postoji emailKopija
		String emailKopija = FiskalParams.getEmailKopijaRacuna();
		// An empty configured address skips the copy.
		if (!emailKopija.equals("")) {
			updateProgress("Slanje kopije računa na " + emailKopija);
			if (!IspisUtil.getRacunMail(zaglav, emailKopija).send()) {
				throw new Exception("Mail nije poslan - nedostaju parametri!");
			}
		}
	}

	protected abstract TaskRacun<T> recreateTask();

	/**
	 * The new task keeps the activity, dialog message and radiPrint. For example, passing 2
	 * (PRIJAVLJEN) for a task that failed while printing resumes the rerun at the print stage.
	 */
	public static TaskRacun<?> ponovnoKreiraj(TaskRacun<?> staraZadaca, int progress) {
		TaskRacun<?> sljedeci = staraZadaca.recreateTask();
		sljedeci.activity = staraZadaca.activity;
		sljedeci.progress = progress;
		sljedeci.dialogMsg = staraZadaca.dialogMsg;
		sljedeci.setRadiPrint(staraZadaca.radiPrint);
		return sljedeci;
	}

	public boolean isRadiPrint() {
		return radiPrint;
	}

	public void setRadiPrint(boolean radiPrint) {
		this.radiPrint = radiPrint;
	}

	protected abstract void doPrint() throws Exception;

	public interface OnTaskRacunListener {
		public void onTaskRacunFinished(int progress, AsyncResult<Void> result);
	}

	public interface OnSuccessListener {
		public void onSuccess();
	}

}
