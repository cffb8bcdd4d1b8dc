package com.talvitro.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.ArrayAdapter;

import com.db.DZaglav;
import com.dialogs.RetainFragment;

import java.util.ArrayList;

/**
 * Dijalog za odabir naplatnih uredjaja definiranih za aplikaciju
 */
public class NaplatniUredjajDialog extends RetainFragment
{
  /**
   * Must be set before the dialog is shown. A null list fails as soon as onCreateDialog reads it.
   */
  private ArrayList<String> uredjaji = null;
  private ArrayAdapter<String> adapter = null;

  // Ukoliko je true, uz svaki uredjaj se prikazuje broj racuna bez JIR-a,
  // a prilikom odabira se taj opis uklanja iz vracenog naziva uredjaja
  private boolean ukljuciBezJira = false;


  // Metoda za kreiranje instance fragmenta
  public static NaplatniUredjajDialog newInstance()
  {
    NaplatniUredjajDialog f = new NaplatniUredjajDialog();
    Bundle b = new Bundle();

    f.setArguments(b);

    return f;
  }




  // Listener za dogadjaj selekcije elementa u listi
  private OnNaplatniUredjajListener mListener = null;
  public interface OnNaplatniUredjajListener
  {
    public void onNaplatniUredjajItemSelected(DialogFragment dialog, String naplatniUredjaj);
  }



  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // Pokusaj referencirati activity
    if (activity instanceof OnNaplatniUredjajListener)
    {
      mListener = (OnNaplatniUredjajListener)activity;
    }
  }



  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Prilagodi stringove uredjaja dodavanjem opisa bez JIR-a, ukoliko je dijalog pozvan s parametrom ukljuciBezJira = true
    ArrayList<String> prikaz = new ArrayList<String>(uredjaji);
    if ( ukljuciBezJira )
    {
      // The labels go into a copy, so the list passed to setUredjaji keeps the plain names and a
      // dialog created again (e.g. after rotation) labels them once more from those.
      for (int i = 0; i < uredjaji.size(); ++i)
      {
        String uredjaj = uredjaji.get(i);
        // E.g. device "2" with 3 bills without a JIR becomes "2 - bez JIR-a 3".
        String uredjajBEZJIR = String.format("%s - bez JIR-a %d", uredjaj, DZaglav.getBrojRacunaBezJira(uredjaj));
        prikaz.set(i, uredjajBEZJIR);
      }
    }

    adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, prikaz);

    // Kreiraj dijalog
    AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    builder.setTitle("Odaberite naplatni uređaj");

    builder.setAdapter(adapter, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // With the label on, the name is cut at the first " - ", so "2 - bez JIR-a 3" gives back
        // "2". A device name that itself contains " - " is returned only up to that point.
        String uredjaj = adapter.getItem(which);

        // Ukloni dodani opis bez JIR-a
        if ( ukljuciBezJira )
          uredjaj = uredjaj.substring(0, uredjaj.indexOf(" - "));

        if (mListener != null)
          mListener.onNaplatniUredjajItemSelected(NaplatniUredjajDialog.this, uredjaj);
      }
    });

    return builder.create();
  }


  //
  // Getteri i setteri
  //
  public ArrayList<String> getUredjaji()
  {
    return uredjaji;
  }

  public void setUredjaji(ArrayList<String> uredjaji)
  {
    this.uredjaji = uredjaji;
  }

  public boolean isUkljuciBezJira()
  {
    return ukljuciBezJira;
  }

  public void setUkljuciBezJira(boolean ukljuciBezJira)
  {
    this.ukljuciBezJira = ukljuciBezJira;
  }
}
