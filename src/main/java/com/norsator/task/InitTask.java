/*
 * Background task that loads session data by passing the user name and password to
 * FiskalParams.init, with a progress message shown while it runs. Any failure is stored in the
 * returned result.
 */
package com.norsator.task;

import com.db.UnknownUserException;
import com.talvitro.Login;
import com.jalrenix.FiskalParams;

import java.util.ArrayList;

/**
 * Async task za postavljanje sessiona
 */
public class InitTask extends ProgressTask<Login,Void,Void> {
	private String user, pass;
	private boolean loginFailed = false;
	private ArrayList<String> warnings=null;
	
	public InitTask(Login login, String user, String pass) {
		super(login);
		this.user = user;
		this.pass = pass;
	}
	
	@Override
	protected AsyncResult<Void> doInBackground(Void... params) {
		AsyncResult<Void> res = new AsyncResult<Void>();
		try {
			updateProgress("Učitavanje podataka...");
			// On success, warnings keeps the list returned by init. Any exception, including
			// UnknownUserException, is stored in the result and sets loginFailed.
			warnings=FiskalParams.init(user, pass);
			return res;
		} catch (UnknownUserException e) { 
			res.setException(e); 
			loginFailed = true;
		} catch (Exception e) { 
			res.setException(e);
			loginFailed = true;
		}
		return res;
	}

	/**
	 * Nothing is done on completion; the outcome is read through getResult.
	 */
	@Override
	protected void notifyActivityTaskFinished() {}
}
