package com.norsator.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v4.app.FragmentActivity;
import android.view.View;

/**
 * AsyncTask s progress dijalogom koji preživljava promjenu orijentacije ekrana
 */
public abstract class ProgressTask<T, A, B> extends AsyncTask<A, String, AsyncResult<B>> implements Orientable {
	protected FragmentActivity activity=null;
	protected boolean finished=false, taskEnded=false;
	protected boolean prekini=false; //ako se mora prekinuti task
	protected boolean cancelable=false; //da li progress moze cancel
	
	protected ProgressDialog pd = null;
	protected String title=null, msg=null;
	private AsyncResult<B> result=null;
	private String lastProgress=null;
	
	/**
	 * host must be a FragmentActivity, otherwise this cast throws ClassCastException.
	 */
	public ProgressTask(T host) {
		this.activity = (FragmentActivity)host;
	}
	
	@Override
	protected void onPreExecute() {
		createProgress();
	}
	
	@Override
	protected void onProgressUpdate(String... msg) {
		String m = msg[0];
		if (pd!=null && pd.isShowing()) pd.setMessage(m);
	}

	@Override
	protected void onPostExecute(AsyncResult<B> result) {
		// Set even while detached, so a later attach() can still deliver the result.
		finished = true;
		this.result = result;
		// When detached, the notify is left for attach().
		if (activity!=null) { //aktivnost nije odspojena
			dismissDialog();
			notifyActivityTaskFinished();
			taskEnded=true;
		}
	}

	@Override
	public void detach() {
		dismissDialog();
		activity = null;
	}

	@Override
	public void attach(Context ctx) {
		// Once the activity has been notified, further attach calls do nothing, so it is never
		// notified twice.
		if (taskEnded) return; //bar se jednom obavjesti
		activity = (FragmentActivity)ctx;
		if (finished) { //ako je zavrsen task vec na onPostExecute
			notifyActivityTaskFinished();
			taskEnded=true;
			return;
		}
		//ponovno pokreni dijalog ako nije zavrsil
		createProgress();
	}
	
		
	protected void createProgress() {
		if (activity == null) 
			return;
		pd = new ProgressDialog(activity);
		pd.setTitle(title);
		// A dialog recreated after rotation shows the last progress text rather than the starting
		// message.
		pd.setMessage(lastProgress==null ? msg : lastProgress);
		pd.setIndeterminate(true);
		pd.setCancelable(false);
		if (cancelable) {
			pd.setButton(DialogInterface.BUTTON_NEGATIVE, "Prekini", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					//ne zatvori odmah-mora dovrsiti uslugu
				    prekini=true;
				}
			});
		}
		// getButton only returns the button after show(). Replacing its click listener keeps the
		// dialog open instead of the default dismiss on click.
		pd.show(); //mora poslije setButton
		if (cancelable) {
			pd.getButton(DialogInterface.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(final View v) {
					updateProgress("Proces će se prekinuti nakon što se trenutni račun prijavi!");
					prekini=true;
			    }
			});
		}
	}
	
	protected void updateProgress(String msg) {
		// Kept so a dialog recreated in createProgress shows the current text.
		lastProgress = msg;
		publishProgress(msg);
	}
	
	private void dismissDialog() {
		// Does nothing while detached or when no dialog is showing.
		if (activity != null && pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
	
	protected T getActivity() {
		return (T)activity;
	}
	
	public AsyncResult<B> getResult() {
		return result;
	}
	
	protected abstract void notifyActivityTaskFinished(); //poziva se kad je task zavrsen i aktivnost je spojena
}
