/*
 * Holds a phone number, message text and context, and sends the text through the default
 * SmsManager.
 */
package com.norsator.sms;

import android.content.Context;
import android.telephony.SmsManager;

import java.util.ArrayList;

public class SMSMessage {
	private String broj, poruka;
	private Context ctx;
	
	private Object notifyObj = null;
	
	public SMSMessage(String broj, String poruka, Context ctx) {
		this.broj = broj;
		this.poruka = poruka;
		this.ctx = ctx;
	}
	
	public void send() {
		SmsManager smsm = SmsManager.getDefault();
		// divideMessage splits the text into pieces that each fit one SMS, and they are sent
		// together as one multipart message. No sent or delivery intents are passed, so the
		// outcome is not reported back.
		ArrayList<String> sParts = smsm.divideMessage(poruka);
		smsm.sendMultipartTextMessage(broj, null, sParts, null, null);
	}

	public Object getNotifyObj() {
		return notifyObj;
	}

	public void setNotifyObj(Object notifyObj) {
		this.notifyObj = notifyObj;
	}
}
