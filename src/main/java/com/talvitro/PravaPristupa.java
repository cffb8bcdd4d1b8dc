/*
 * Shows the access-rights text and either collects the user's acceptance or only displays it.
 * Without a true "pregled" extra, accepting records the acceptance through FiskalParams and opens
 * the main menu, while rejecting just closes the screen. With "pregled" true, the reject button is
 * hidden and the accept button, relabelled "U redu", only closes the screen.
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

public class PravaPristupa extends FragmentActivity {

    private Button btnPrihvatiPP = null;
    private Button btnOdbaciPP = null;
    private TextView tvPravaPristupa = null;
    private boolean samoPregled = false;//true ako se prava pristupa samo pregledavaju

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prava_pristupa);
        // Read before the buttons are set up, since both the button layout and the accept handler
        // depend on it; a missing extra means acceptance mode.
        samoPregled = getIntent().getBooleanExtra("pregled", false);
        getComponents();
        btnOdbaciPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PravaPristupa.this.finish();
            }
        });
        if(samoPregled) {
            btnOdbaciPP.setVisibility(View.GONE);
            btnPrihvatiPP.setText("U redu");
        }
        btnPrihvatiPP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!samoPregled){
                    FiskalParams.setPravaPristupaPrihvacen(true);
                    Intent intent = new Intent(PravaPristupa.this, MainMenuActivity.class);
                    startActivity(intent);
                }
                // The screen finishes in both modes, so it does not stay in the back stack behind
                // the main menu.
                PravaPristupa.this.finish();
            }
        });
        // Lets the long text scroll inside its TextView.
        tvPravaPristupa.setMovementMethod(new ScrollingMovementMethod());
    }

    private void getComponents(){
        btnPrihvatiPP = findViewById(R.id.btnPrihvatiPP);
        btnOdbaciPP = findViewById(R.id.btnOdbaciPP);
        tvPravaPristupa = findViewById(R.id.lblPravaPristupa);
    }
}
