/*
 * Sends each Mail passed to execute on a background thread and posts a progress line naming its
 * recipients before each send. The first exception is stored in the AsyncResult.
 * notifyActivityTaskFinished then calls onMailError if the result holds an exception, or
 * onMailFinished otherwise, but only when the activity implements the listener.
 */
package com.norsator.mail;

import android.support.v4.app.FragmentActivity;

import com.norsator.task.AsyncResult;
import com.norsator.task.Orientable;
import com.norsator.task.ProgressTask;

/**
 * Za aynchrono slanje mail-a
 *
 */
public class MailTask extends ProgressTask<FragmentActivity, Mail, Void> implements Orientable {

    public interface OnMailTaskFinishedListener{
	void onMailFinished();
	void onMailError(Exception e);
    }
    /**
     * Konstruktor
     * 
     * @param target
     */
    public MailTask(FragmentActivity target) {
	super(target);
    }

    /* (non-Javadoc)
     * @see com.norsator.task.ProgressTask#doInBackground(java.lang.Object[])
     */
    @Override
    public AsyncResult<Void> doInBackground(Mail... params) {
	AsyncResult<Void> oRet = new AsyncResult<Void>();
	try{
	    // The first failing send ends the loop, so later mails in the array are not sent.
	    for (int i = 0; i < params.length; i++){
        	Mail m = params[i];
        	updateProgress("Šaljem mail na: " + m.getRecipients());
        	m.send();
	    }
	}catch (Exception e){
	    oRet.setException(e);
	}
	return oRet;
    }
    
    protected void notifyActivityTaskFinished() {
	if (getActivity() instanceof OnMailTaskFinishedListener){
	    if (getResult() != null && getResult().getException() != null){
		((OnMailTaskFinishedListener)getActivity()).onMailError(getResult().getException());
	    }else{
		((OnMailTaskFinishedListener)getActivity()).onMailFinished();
	    }
	}
    }

}
