/*
 * Fills a Spinner with three fixed printer profiles, each a name plus a separate IspisParams
 * holding a language and a width. It returns the selected profile and selects a profile by its
 * name.
 */
package com.sylero.params.spinneri;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.sylero.params.IspisParams;
import com.sylero.params.JezikIspisa;
import com.sylero.params.ProfilPrintera;
import com.sylero.params.SirinaIspisa;

import java.util.ArrayList;

public class ProfilPrinteraSpinner {
	private Spinner spinner;
	private Context context;
	private ArrayAdapter<ProfilPrintera> adapter = null;

	public ProfilPrinteraSpinner(Context context, Spinner spinner) {
		this.spinner = spinner;
		this.context = context;

		ArrayList<ProfilPrintera> pl = new ArrayList<ProfilPrintera>();
		// Each profile gets its own new IspisParams, so changing one profile's settings leaves the
		// others untouched; no code page is set on any of them here.
		IspisParams ip = new IspisParams();
		ip.setJezik(JezikIspisa.PCL);
		ip.setSirina(SirinaIspisa.SIRINA_80);
		pl.add(new ProfilPrintera("HP printer (A4)", ip));
		ip = new IspisParams();
		ip.setJezik(JezikIspisa.CPCL);
		ip.setSirina(SirinaIspisa.SIRINA_32);
		pl.add(new ProfilPrintera("Zebra MZ printer", ip));
		ip = new IspisParams();
		ip.setJezik(JezikIspisa.EPSON);
		ip.setSirina(SirinaIspisa.SIRINA_32);
		pl.add(new ProfilPrintera("Epson printer", ip));
		adapter = new ArrayAdapter<ProfilPrintera>(this.context, android.R.layout.simple_spinner_item, pl);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.spinner.setAdapter(adapter);
	}

	/**
	 * Returns null when the spinner has no selection.
	 */
	public ProfilPrintera getProfil() {
		return (ProfilPrintera) spinner.getSelectedItem();
	}

	/**
	 * pp must be non-null; only its name is used, so any profile with an equal name selects the
	 * listed one.
	 */
	public void setProfil(ProfilPrintera pp) {
		setProfil(pp.getIme());
	}
	
	/**
	 * Matching uses the exact name, so "Epson printer" selects index 2, while an unknown name
	 * leaves the selection as it is.
	 */
	public void setProfil(String ime) {
		int idx = -1;
		for (int i=0; i<adapter.getCount(); i++) {
			if (adapter.getItem(i).getIme().equals(ime)) {
				idx = i;
				break;
			}
		}

		if (idx != -1)
			spinner.setSelection(idx);
	}
	
}
