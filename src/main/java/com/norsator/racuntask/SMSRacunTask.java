/*
 * Output step of the TaskRacun pipeline for a phone number: recreateTask copies broj, and doPrint
 * only posts a progress message naming that number.
 */
package com.norsator.racuntask;

import android.support.v4.app.FragmentActivity;

public class SMSRacunTask extends TaskRacun<FragmentActivity> {
	private String broj = null;

	public SMSRacunTask(FragmentActivity t) {
		super(t);
	}

	@Override
	protected TaskRacun<FragmentActivity> recreateTask() {
		SMSRacunTask t = new SMSRacunTask(getActivity());
		t.setBroj(broj);
		return t;
	}

	public String getBroj() {
		return broj;
	}

	public void setBroj(String broj) {
		this.broj = broj;
	}

	@Override
	protected void doPrint() throws Exception {
		updateProgress("Šaljem račun na broj " + broj);

	}

}
