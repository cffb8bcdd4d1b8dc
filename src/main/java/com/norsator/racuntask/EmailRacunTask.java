/*
 * Mails the bill as the output step of the TaskRacun pipeline, to the address set before running,
 * and recreateTask copies that address so a restarted task mails the same recipient.
 */
package com.norsator.racuntask;

import android.support.v4.app.FragmentActivity;

import com.sylero.util.IspisUtil;

public class EmailRacunTask extends TaskRacun<FragmentActivity> {
	private String emailAdresa = null;

	public EmailRacunTask(FragmentActivity t) {
		super(t);
	}

	public String getEmailAdresa() {
		return emailAdresa;
	}

	public void setEmailAdresa(String emailAdresa) {
		this.emailAdresa = emailAdresa;
	}

	@Override
	protected TaskRacun<FragmentActivity> recreateTask() {
		EmailRacunTask t = new EmailRacunTask(getActivity());
		t.setEmailAdresa(emailAdresa);
		return t;
	}

	@Override
	protected void doPrint() throws Exception {
		updateProgress("Šaljem račun na mail " + emailAdresa);
		// A false result from send() becomes an exception, which the base task stores in its
		// result.
		if (!IspisUtil.getRacunMail(zaglav, emailAdresa).send()) {
			throw new Exception("Mail nije poslan - nedostaju parametri!");
		}
	}

}
