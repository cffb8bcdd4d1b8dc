/*
 * AsyncTask base that runs a subclass's onDSMethod off the UI thread and stores any exception as a
 * "[class] - message" string. When the task finishes, it reports that error or the result to the
 * listener with this task's id.
 */
package com.talvitro.activation.ds;

import android.os.AsyncTask;

public abstract class DSTask<T> extends AsyncTask<Void, Void, T> {

	protected abstract T onDSMethod() throws Exception;
	
	private DSListener listener = null;
	private int id;
	
	private String error = null;

	public DSTask(DSListener listener, int id){
		this.listener = listener;
		this.id = id;
	}
	
	@Override
	protected T doInBackground(Void... params) {
		T result = null;
		
		try {
			result = onDSMethod();
		} catch (Exception e){
			error = getErrorString(e);
		}
		
		return result;
	}
	
	@Override
	protected void onPostExecute(T result) {
		if (listener != null)
			notifyListener(result);
	}
	
	private void notifyListener(T result){
		if (error != null)
			listener.onDSMethodError(id, error);
		else
			listener.onDSMethodOver(id, result);
	}
	
	private String getErrorString(Exception e){
		return '[' + e.getClass().getName() + "] - " + e.getMessage();
	}

}
