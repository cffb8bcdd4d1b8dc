/*
 * Shows a message as an Android toast; show uses the long duration and showShort the short one.
 */
package com.util;

import android.content.Context;
import android.widget.Toast;

public class MsgBox {
	public static void show(Context context, String message) {
		Toast ts = Toast.makeText(context, message, Toast.LENGTH_LONG);
		ts.show();
	}
	
	public static void showShort(Context context, String message) {
		Toast ts = Toast.makeText(context, message, Toast.LENGTH_SHORT);
		ts.show();
	}
}
