/*
 * Shows a donation image and an exit button. FiskalParams decides whether the current date is
 * after the euro changeover, which picks donacije_eur or donacije_hrk. The button finishes the
 * activity, first opening MainMenuActivity when the launching intent had afterLogin set to true.
 */
package com.talvitro;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.jalrenix.FiskalParams;

import org.joda.time.DateTime;

public class Donacije extends FragmentActivity {
	private Button btnIzlazPlacanje = null;
	private ImageView IVDonacije = null;
    int imageResource = 0;

	private boolean afterLogin = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_donacije);

    	IVDonacije = (ImageView) findViewById(R.id.placanje);

        // getIdentifier resolves the drawable by name at runtime and returns 0 when no such
        // resource exists; getDrawable then throws Resources.NotFoundException.
        if(FiskalParams.DatumJeNakonUvodjenjaEura(DateTime.now()))
        	imageResource = getResources().getIdentifier("drawable/donacije_eur", null, getPackageName());
        else 
        	imageResource = getResources().getIdentifier("drawable/donacije_hrk", null, getPackageName());

    	Drawable res = getResources().getDrawable(imageResource);
		IVDonacije.setImageDrawable(res);

		btnIzlazPlacanje = findViewById(R.id.btnIzlazPlacanje);

        btnIzlazPlacanje.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Read from the launching intent when the button is clicked; a missing extra
                // counts as false, so only finish runs.
                afterLogin = getIntent().getBooleanExtra("afterLogin", false);

                if(afterLogin) {
                    Intent intent = new Intent(Donacije.this, MainMenuActivity.class);
                    startActivity(intent);
                }

                finish();
            }
        });
    }
}
