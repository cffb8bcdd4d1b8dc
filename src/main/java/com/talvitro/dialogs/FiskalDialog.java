/*
 * Shows a list of Fiskal records in a list dialog, each row labelled with its receive time, and
 * passes the tapped record to the hosting activity. The caller sets the list with setFiskals
 * before showing the dialog, because onCreateDialog builds the adapter from it. onAttach picks up
 * the host as listener if it implements the interface.
 */
package com.talvitro.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.db.Fiskal;
import com.dialogs.RetainFragment;
import com.jalrenix.FiskalParams;

import java.util.ArrayList;

/**
 * Dijalog za prikaz liste Fiskal zahtjeva. Korisnik odabire jedan zahtjev iz ponuđene liste.
 */
public class FiskalDialog extends RetainFragment
{
  // Lista fiskal objekata
  private ArrayList<Fiskal> fiskals = null;

  // Adapter za punjenje liste
  private FiskalAdapter adapter = null;


  // Metoda za kreiranje instance fragmenta
  public static FiskalDialog newInstance()
  {
    // No arguments are set, so the list reaches the dialog only through setFiskals.
    FiskalDialog f = new FiskalDialog();

    return f;
  }



  // Listener za dogadjaj selekcije elementa u listi
  private OnFiskalDialogListener mListener = null;
  public interface OnFiskalDialogListener
  {
    /**
     * The dialog itself is passed so that a host showing several of these can tell them apart by
     * tag.
     */
    public void onFiskalDialogItemSelected(DialogFragment dialog, Fiskal fiskal);
  }



  @Override
  public void onAttach(Activity activity)
  {
    super.onAttach(activity);

    // Pokusaj referencirati activity
    if (activity instanceof OnFiskalDialogListener)
    {
      // If the activity does not implement the interface, mListener stays null and taps only close
      // the dialog.
      mListener = (OnFiskalDialogListener) activity;
    }
  }



  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState)
  {
    // Uses whatever list setFiskals stored at this moment.
    adapter = new FiskalAdapter(getActivity(), fiskals);

    // Kreiraj dijalog
    AlertDialog.Builder builder  = new AlertDialog.Builder(getActivity());
    builder.setTitle("Odaberite zahtjev");

    builder.setAdapter(adapter, new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        // which is the tapped row position, so it indexes the same list the rows were drawn from.
        Fiskal f = adapter.getItem(which);
        if (mListener != null)
          mListener.onFiskalDialogItemSelected(FiskalDialog.this, f);
      }
    });

    return builder.create();
  }




  // Adapter za formatiranje podatka u listi (datum vrijeme primanja)
  public class FiskalAdapter extends ArrayAdapter<Fiskal>
  {
    private Context context;

    public FiskalAdapter(Context context, ArrayList<Fiskal> fiskals)
    {
      super(context, android.R.layout.simple_spinner_dropdown_item, fiskals);

      this.context = context;
    }



    // Prikaz jednog elementa u listi, dohvati element na odredjenoj poziciji
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
      LayoutInflater inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

      View rowView = convertView;

      // A recycled row is reused as is, and a new one is inflated only when there is none.
      if (convertView == null)
        rowView = inflater.inflate(android.R.layout.simple_spinner_dropdown_item, null);

      TextView text1 = (TextView) rowView.findViewById(android.R.id.text1);
      // adapter is the outer field, which onCreateDialog set to this same instance.
      text1.setText( String.format("Poruka od: %s",
          FiskalParams.formatDateTime(adapter.getItem(position).getVrijemePrimanja())) );

      return rowView;
    } // getView
  }



  //
  // Getteri i setteri
  //
  public ArrayList<Fiskal> getFiskals()
  {
    return fiskals;
  }

  public void setFiskals(ArrayList<Fiskal> fiskals)
  {
    // Stores the caller's list itself, not a copy.
    this.fiskals = fiskals;
  }
}
