/*
 * Activity that shows text passed in the PREVIEW extra in a TextView, or a fixed notice when there
 * is none.
 */
package com.sylero.util;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.talvitro.R;

public class PrintPreview extends Activity {
	private TextView tvPreview = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_print_preview);
		
		Bundle b;
		String txt = null;
		
		b = getIntent().getExtras();
		
		if(b != null) {
			txt = b.getString("PREVIEW");
		}
		
		tvPreview = (TextView) findViewById(R.id.tvPreview);
		
		// txt stays null both when there are no extras and when the PREVIEW key is absent.
		if (txt == null) {
			tvPreview.setText("Nema ništa za prikazati!");
		} else {
			tvPreview.setText(txt);
		}
	}
}
