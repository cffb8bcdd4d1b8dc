/*
 * Shows the license agreement either for reading only or for acceptance, depending on the pregled
 * intent extra. On acceptance it records this in FiskalParams, then opens the access-rights screen
 * if those rights are not yet accepted, and otherwise the main menu. The screen closes itself
 * after either button.
 */
package com.talvitro;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalrenix.FiskalParams;

public class LicencniUgovor extends FragmentActivity {

	private Button btnPrihvati = null, btnOdbaci = null;
	private TextView tvUgovor = null;
	private boolean samoPregled = false;
	
	private void getComponents(){
		btnPrihvati = (Button) findViewById(R.id.btnPrihvati);
		btnOdbaci = (Button) findViewById(R.id.btnOdbaci);
		tvUgovor = (TextView) findViewById(R.id.lblUgovor);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_licencni_ugovor);
		
		Intent intent = getIntent();
		samoPregled = intent.getBooleanExtra("pregled", false);

		getComponents();
		
		btnOdbaci.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				finish();				
			}
		});
		
		// In view-only mode the reject button is hidden and the accept button becomes a plain OK.
		if (samoPregled)
		{
			btnOdbaci.setVisibility(View.GONE);
			btnPrihvati.setText("U redu");
		}
		
		btnPrihvati.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				// Acceptance is stored only outside view-only mode; in both modes the click ends
				// in finish.
				if (!samoPregled)
				{
					FiskalParams.setLuPrihvacen(true);
					// provjera za prihvaćena prava pristupa, ako nisu onda dolje
					if (!FiskalParams.isPravaPristupaPrihvacen())
					{
						Intent intent = new Intent(LicencniUgovor.this, PravaPristupa.class);
						startActivity(intent);						
					}
					else
					{
						Intent intent = new Intent(LicencniUgovor.this, MainMenuActivity.class);
						startActivity(intent);
					}

				}
				
				finish();				
			}
		});
		
		// Lets the TextView scroll its own long text.
		tvUgovor.setMovementMethod(new ScrollingMovementMethod());
		
	}

}
