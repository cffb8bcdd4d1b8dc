/*
 * Shows the about screen: the version from FiskalParams, buttons that open the license and
 * access-rights screens in view-only mode, and a donation image chosen by the current date.
 */
package com.talvitro;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrenix.FiskalParams;

import org.joda.time.DateTime;

public class KontoAbout extends FragmentActivity {

	private Button btnIzlaz = null, btnLU = null, btnIPP = null;
	private TextView tvVerzija = null;
	private ImageView IVDonacije = null;
	int id = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_konto_about);
		
		btnIzlaz = (Button) findViewById(R.id.btnIzlaz);
		btnIzlaz.setOnClickListener(new View.OnClickListener() { 		
            @Override
            public void onClick(View view) {
				finish();
            	 
                }
			});
		
		tvVerzija = (TextView) findViewById(R.id.tvVerzija);
		tvVerzija.setText(String.format("Verzija: %s", FiskalParams.formatVerzija()));
		
		btnLU = (Button) findViewById(R.id.btnLU);
		btnLU.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KontoAbout.this, LicencniUgovor.class);
				// The pregled flag makes LicencniUgovor show only an OK button and skip recording
				// acceptance.
				intent.putExtra("pregled", true);
				startActivity(intent);				
			}
		});		
		
		btnIPP = (Button) findViewById(R.id.btnIPP);
		btnIPP.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(KontoAbout.this, PravaPristupa.class);
				intent.putExtra("pregled", true);
				startActivity(intent);				
			}
		});
		
		
		IVDonacije	= (ImageView) findViewById(R.id.placanje2);
		
		// Picks the euro or kuna donation image depending on whether today falls after the euro
		// changeover; getIdentifier looks the drawable up by name at runtime and yields 0 if no
		// such resource exists.
		if (FiskalParams.DatumJeNakonUvodjenjaEura(DateTime.now()))
		{
			id = getResources().getIdentifier("drawable/donacije_eur", null, getPackageName());
		}
		else
		{
			id = getResources().getIdentifier("drawable/donacije_hrk", null, getPackageName());
		}
			
		Drawable drawable = getResources().getDrawable( id );
		IVDonacije.setImageDrawable(drawable);
		
	}
	

}
