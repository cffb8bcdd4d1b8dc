/*
 * Runs a Printer's print() off the UI thread through ProgressTask and reports the outcome to the
 * owning activity. doInBackground prints the first parameter and stores any exception in the
 * AsyncResult instead of letting it escape. notifyActivityTaskFinished then reads that result and
 * calls either the listener's error method or its success method. The activity becomes the
 * listener only if it implements OnPrinterTaskListener; otherwise the outcome is not reported.
 */
package com.norsator.bluetooth;

import android.support.v4.app.FragmentActivity;

import com.norsator.printeri.Printer;
import com.norsator.task.AsyncResult;
import com.norsator.task.ProgressTask;

/**
 * Funkcionalnosti printera - klasa za sylero kody u background threadu kako ne bi blokirao
 * UI. 
 *
 */

public class PrinterTask extends ProgressTask<FragmentActivity, Printer, Void>
{
	public interface OnPrinterTaskListener
	{
		void onPrinterTaskSuccess();
		void onPrinterTaskError(PrinterTask task, Exception ex);
	}
	
	private OnPrinterTaskListener mListener = null;
	private Printer printer = null;
	
	public PrinterTask(FragmentActivity activity)
	{
		super(activity);
		
		if(activity instanceof OnPrinterTaskListener)
			mListener = (OnPrinterTaskListener)activity;
	}
	
	@Override
	protected AsyncResult<Void> doInBackground(Printer... params)
	{
		AsyncResult<Void> result = new AsyncResult<>();
		updateProgress("Sylero dokumenta");
		
		// Only the first argument is printed, and the printer field set through setPrinter is not
		// consulted here.
		Printer printer = params[0];
		
		try
		{
			printer.print();
		}
		catch (Exception ex)
		{
			result.setException(ex);
		}
		
		return result;
	}

	@Override
	protected void notifyActivityTaskFinished()
	{
		if(mListener != null)
		{
			if(getResult().getException() != null)
			{
				mListener.onPrinterTaskError(this, getResult().getException());
				return;
			}
			else
				mListener.onPrinterTaskSuccess();
		}
	}
	
	public Printer getPrinter()
	{
		return printer;
	}

	public void setPrinter(Printer printer)
	{
		this.printer = printer;
	}
}
