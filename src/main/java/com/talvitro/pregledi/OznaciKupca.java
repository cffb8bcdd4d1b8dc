/*
 * Lets the user pick the customer (Partner) for a document and returns it, with the checkbox
 * state, as the activity result. The autocomplete field lists every partner read from
 * FiskalParams.readDB, and NoviPartner is started to create a new partner or edit the chosen one.
 * The chosen partner lives in lastPartner, which only setPartner writes; it also refreshes the
 * info labels. Any edit of the field text clears the choice, so a partner counts as chosen only
 * when it comes from the dropdown, from NoviPartner's result or from saved state. Confirming runs
 * the OIB, address and no-partner checks, each of which can show a dialog before zavrsi returns
 * the result.
 */
package com.talvitro.pregledi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.TextView;

import com.db.Partner;
import com.talvitro.R;
import com.talvitro.unosi.NoviPartner;
import com.jalrenix.FiskalParams;
import com.jalrenix.VrstaObveznika;

import java.util.ArrayList;
import java.util.List;

public class OznaciKupca extends FragmentActivity
{
	/**
	 * Extra key for the partner passed in; it is also the saved-state key for the current choice.
	 */
	public final static String PAR_PARTNER = "P_PAR";
	/**
	 * Extra key for a VrstaObveznika value that sets the checkbox only when a partner was passed
	 * in.
	 */
	public final static String PAR_OBRAZACR = "P_OBR";
	
	/**
	 * Result key for the Partner; the value is null when the user confirms without choosing one.
	 */
	public final static String RET_PARTNER = "PAR";
	public final static String RET_OBRAZACR = "OBR";
	
	private AutoCompleteTextView actvKupac=null;
	private Button btnNovi=null;
	private Button btnIspravak=null;
	private CheckBox cbObrazacR=null;
	private Button btnUpisi=null;
	private Button btnOdustani=null;
	private TextView tvOznaceniKupac=null;
	private TextView tvOIB=null;
	private TextView tvAdresa=null;
	
	/**
	 * Currently chosen partner, or null for none.
	 */
	private Partner lastPartner=null;
	
	private PartneriAdapter partnerAdapter=null;
	
	/**
	 * Request codes that tell onActivityResult which NoviPartner call returned.
	 */
	protected final static int REQ_NOVI_PARTNER=0;
	protected final static int REQ_ISPRAVAK_PARTNERA=1;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_oznaci_kupca);
	    getComponents();
	    
	    Partner par;
		// Saved state wins over the intent, so a rotation keeps the user's latest choice, not the
		// initial one.
		if (savedInstanceState!=null)
			par=(Partner) savedInstanceState.getSerializable(PAR_PARTNER);
		else
			par=(Partner) getIntent().getSerializableExtra(PAR_PARTNER);
	    
	    if (par!=null)
	    {
	    	// The text watcher is not attached yet, so this setText cannot clear the partner set
	    	// on the next line.
	    	actvKupac.setText(par.getNaziv());
	    	setPartner(par);
	    }
	    
		// Read from the intent even when restoring.
		VrstaObveznika vo=(VrstaObveznika) getIntent().getSerializableExtra(PAR_OBRAZACR);
		if (par!=null)
		{
			// vo null gives unchecked but enabled; NIJE_OBVEZNIK gives unchecked and disabled; any
			// other value gives checked and enabled.
			cbObrazacR.setChecked(vo!=null && vo!=VrstaObveznika.NIJE_OBVEZNIK);
			cbObrazacR.setEnabled(vo!=VrstaObveznika.NIJE_OBVEZNIK);
		}
		else
		{
			// With no partner, the checkbox default and whether it may be changed come from
			// FiskalParams.
			cbObrazacR.setChecked(FiskalParams.isDefaultObrazacR());
			cbObrazacR.setEnabled(FiskalParams.getVrstaObveznika()!=VrstaObveznika.NIJE_OBVEZNIK);
		}
	    
	    // The threshold is 1, but the filter returns nothing for a single non-digit character.
	    partnerAdapter=new PartneriAdapter(this, Partner.getPartneri(FiskalParams.readDB));
	    actvKupac.setAdapter(partnerAdapter);
	    actvKupac.setThreshold(1);
	    actvKupac.setDropDownHeight(LayoutParams.WRAP_CONTENT);
	    
	    actvKupac.addTextChangedListener(new TextWatcher()
	    {
			@Override
			public void afterTextChanged(Editable edit)
			{
				// Fires on every edit, including programmatic setText, so the user must pick again
				// after typing.
				setPartner(null);
			}

			@Override
			public void beforeTextChanged(CharSequence cs, int start,
					int count, int after) {}

			@Override
			public void onTextChanged(CharSequence cs, int start, int before,
					int count) {}
	    	
	    });
	    
	    actvKupac.setOnItemClickListener(new OnItemClickListener()
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int pos, long id)
			{
				// pos indexes the adapter's current filtered contents, not the full partner list.
				Partner par=partnerAdapter.getItem(pos);
				// setText triggers the watcher, which clears the partner; setPartner must come
				// after it to set it again.
				actvKupac.setText(par.getNaziv());
				setPartner(par);
			}
	    });
	    
	    btnNovi.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				Intent i=new Intent(OznaciKupca.this, NoviPartner.class);
				String naziv=actvKupac.getText().toString();
				// Only non-blank text is passed, so NoviPartner can prefill the name.
				if (!naziv.trim().equals(""))
					i.putExtra("naziv", naziv);
				startActivityForResult(i, REQ_NOVI_PARTNER);
			}
	    });
	    
	    btnIspravak.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// The button is disabled while no partner is chosen; this guard covers the same
				// case.
				if (lastPartner!=null)
				{
					Intent i=new Intent(OznaciKupca.this, NoviPartner.class);
					i.putExtra("Partner", lastPartner);
					startActivityForResult(i, REQ_ISPRAVAK_PARTNERA);
				}
			}
	    });
	    
	    btnOdustani.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				finish();
			}
	    });
	    
	    btnUpisi.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// Checks run in order: a missing OIB blocks, a missing address only asks for
				// confirmation, and both apply only while the checkbox is checked.
				if (lastPartner!=null)
				{
					if (cbObrazacR.isChecked() && !lastPartner.imaOib())
					{
						NemaOibDialog.newInstance().show(getSupportFragmentManager(), "nemaoib-dialog");
					}
					else
					if (cbObrazacR.isChecked() && lastPartner.getLokacija()==null)
					{
						NemaAdresuDialog.newInstance().show(getSupportFragmentManager(), "nemaadr-dialog");
					}
					else
						zavrsi();
				}
				else
				{
					NemaPartneraDialog.newInstance().show(getSupportFragmentManager(), "nema-dialog");
				}
			}
	    });
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stores null when nothing is chosen; onCreate and onRestoreInstanceState both read it
		// back.
		outState.putSerializable(PAR_PARTNER, lastPartner);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState)
	{
		// The framework puts the saved text back after onCreate, which fires the watcher and clears
		// the partner, so the saved one is set again here.
		super.onRestoreInstanceState(savedInstanceState);
		setPartner((Partner) savedInstanceState.getSerializable(PAR_PARTNER));
	}
	
	/**
	 * Must run after setContentView, or every lookup returns null.
	 */
	private void getComponents()
	{
		actvKupac=(AutoCompleteTextView) findViewById(R.id.actvKupac);
		btnNovi=(Button) findViewById(R.id.btnNovi);
		btnIspravak=(Button) findViewById(R.id.btnIspravak);
		cbObrazacR=(CheckBox) findViewById(R.id.cbObrazacR);
		btnUpisi=(Button) findViewById(R.id.btnUpisi);
		btnOdustani=(Button) findViewById(R.id.btnOdustani);
		tvOznaceniKupac=(TextView) findViewById(R.id.tvOznaceniKupac);
		tvOIB=(TextView) findViewById(R.id.tvOIB);
		tvAdresa=(TextView) findViewById(R.id.tvAdresa);
	}
	
	/**
	 * Returns RESULT_OK even when lastPartner is null, which happens when the no-partner dialog is
	 * confirmed.
	 */
	private void zavrsi()
	{
		Intent i=new Intent();
		i.putExtra(RET_PARTNER, lastPartner);
		i.putExtra(RET_OBRAZACR, cbObrazacR.isChecked());
		setResult(RESULT_OK, i);
		finish();
	}
	
	/**
	 * Single place that updates the choice and its labels. For partner 15 named Foo, the label
	 * reads "15 - Foo" in white; null shows red text and dashes.
	 */
	private void setPartner(Partner par)
	{
		lastPartner=par;
		btnIspravak.setEnabled(lastPartner!=null);
		if (lastPartner==null)
		{
			tvOznaceniKupac.setTextColor(Color.RED);
			tvOznaceniKupac.setText("nije označen");
			tvOIB.setText("-");
			tvAdresa.setText("-");
		}
		else
		{
			tvOznaceniKupac.setTextColor(Color.WHITE);
			String opis=String.format("%d - %s",
					lastPartner.getPartner(),
					lastPartner.getNaziv());
			tvOznaceniKupac.setText(opis);
			tvOIB.setText(lastPartner.getOIB()==null ? "-" : 
				lastPartner.getOIB());
			String adresa=lastPartner.getLokacija();
			tvAdresa.setText(adresa!=null ? adresa : "-");
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A new-partner result with no Partner still calls setPartner(null), clearing the choice;
		// an edit result with no Partner keeps the current choice.
		if (requestCode==REQ_NOVI_PARTNER)
		{
			if (resultCode==RESULT_OK && data!=null)
			{
				Partner par=(Partner) data.getSerializableExtra(RET_PARTNER);
				if (par!=null)
				{
					// Same order as in the item click: setText clears the choice through the
					// watcher, then setPartner sets it.
					actvKupac.setText(par.getNaziv());
				}
				setPartner(par);
			}
		}
		else
		if (requestCode==REQ_ISPRAVAK_PARTNERA)
		{
			if (resultCode==RESULT_OK && data!=null)
			{
				Partner par=(Partner) data.getSerializableExtra(RET_PARTNER);
				if (par!=null)
				{
					actvKupac.setText(par.getNaziv());
					setPartner(par);
				}
			}
		}
	}
	
	/**
	 * Dropdown adapter whose filter matches by partner number, OIB or name.
	 */
	private class PartneriAdapter extends ArrayAdapter<Partner>
	{
		/**
		 * Full list to filter from; ArrayAdapter's own contents are replaced by clear and add on
		 * every filter result.
		 */
		private ArrayList<Partner> partneri=null;
		private Context context=null;
		private Filter idFilter=new Filter()
		{
            @Override 
            public String convertResultToString(Object resultValue)
            {
				// Text put into the field when a row is picked is the partner's name.
				final Partner par=(Partner) resultValue;
				return par.getNaziv();
            }

            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults retval=new FilterResults();
                // An empty FilterResults has count 0, so publishResults leaves the current rows.
                if (constraint==null)
                	return retval;
                // a numeric constraint is matched against the partner number or OIB
                Long oib=null;
                try
                {
                	// Text that parses as a Long switches to number matching; "12a" throws and
                	// falls back to name matching.
                	oib=Long.valueOf(constraint.toString());
                }
                catch (Exception e) {}
                // One digit is enough for number matching, but name matching needs at least 2
                // characters.
                if (oib==null && constraint.length()<2)
                	return retval;
                List<Partner> sublist=new ArrayList<Partner>();
                for (Partner par : partneri)
                {
                	if (oib!=null)
                	{
                		// For "7", partner number 7 matches, and so does any OIB containing "7".
                		// Because oib.toString() drops leading zeros, "007" also searches OIBs for
                		// "7".
                		if (par.getPartner()==oib.intValue())
                			sublist.add(par);
                		else
                			if (par.getOIB()!=null &&
                				par.getOIB().contains(oib.toString()))
                				sublist.add(par);
                	}
                	else
	                	if (par.getNaziv().toLowerCase().contains(
	                		constraint.toString().toLowerCase()))
	                		sublist.add(par);
                }
              
                retval.count=sublist.size();
                retval.values=sublist;
                return retval;
            }

            @SuppressWarnings("unchecked")
			@Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                @SuppressWarnings("rawtypes")
				ArrayList arl=(ArrayList) results.values;
                // Rows are replaced only when something matched; with zero matches the previous
                // rows stay listed.
                if (results!=null && results.count>0)
                {
                    clear();
                    for (Partner par : (ArrayList<Partner>) arl)
						add(par);
                    notifyDataSetChanged();
                }
            }
        };
		
		@SuppressWarnings("unchecked")
		public PartneriAdapter(Context context, ArrayList<Partner> partneri)
		{
			super(context, android.R.layout.simple_dropdown_item_1line, partneri);
			setDropDownViewResource(R.layout.spinner_zk);
			this.context=context;
			// Copied because the list passed to super becomes the adapter's own contents, which
			// filtering clears.
			this.partneri=(ArrayList<Partner>) partneri.clone();
		}
		
		@Override
        public Filter getFilter()
        {
            return idFilter;
        }
		
		/**
		 * Every row uses spinner_zk, whatever layouts the constructor set. The TextView is cached
		 * in a ViewHolder tag so recycled rows skip findViewById.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			if (convertView==null)
			{
				LayoutInflater inf=LayoutInflater. from(context);
				convertView=inf.inflate(R.layout.spinner_zk, null);
				ViewHolder vh=new ViewHolder();
				vh.tvOpis=(TextView) convertView.findViewById(R.id.tvOpis);
				convertView.setTag(vh);
			}
			Partner par=getItem(position);
			ViewHolder vh=(ViewHolder) convertView.getTag();
			String adr=par.getLokacija();
			// The row reads "number - name (OIB): address". The OIB part is left out when it is
			// null or blank, and the address part when it is null.
			vh.tvOpis.setText(String.format("%d - %s%s%s",
				par.getPartner(),
				par.getNaziv(),
				par.getOIB()!=null && par.getOIB().trim().length()!=0 ?
					" ("+par.getOIB()+")" : "",
				adr!=null ? ": "+adr : ""));
			return(convertView);
		}
		
		class ViewHolder
		{
			TextView tvOpis=null;
			
			ViewHolder() {}
		}
	}
	
	/**
	 * Asks for confirmation when the partner has no address. "Da" returns the result through
	 * zavrsi; "Ne" only closes the dialog.
	 */
	public static class NemaAdresuDialog extends DialogFragment
	{
		public static NemaAdresuDialog newInstance()
		{
			return(new NemaAdresuDialog());
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder bld=new AlertDialog.Builder(getActivity());
			bld.setTitle("Upozorenje");
			bld.setMessage("Želite ispisati R-1/2 račun, ali partner nema zadanu adresu."+
				" Jeste li sigurni da želite ići dalje?");
			bld.setPositiveButton("Da", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((OznaciKupca)getActivity()).zavrsi();
					getActivity().finish();
				}
			});
			
			bld.setNegativeButton("Ne", null);
			return(bld.create());
		}
	}
	
	/**
	 * Only informs the user; its single button dismisses it and the activity stays open so the
	 * partner can be edited.
	 */
	public static class NemaOibDialog extends DialogFragment
	{
		public static NemaOibDialog newInstance()
		{
			return(new NemaOibDialog());
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder bld=new AlertDialog.Builder(getActivity());
			bld.setTitle("Upozorenje");
			bld.setMessage("Želite ispisati R-1/2 račun, ali "+
				"partner nema zadan OIB. Morate zadati OIB partnera!");
			
			bld.setNegativeButton("U redu", null);
			return(bld.create());
		}
	}
	
	/**
	 * Asks whether to continue without a partner; "Da" finishes with a null partner in the result.
	 */
	public static class NemaPartneraDialog extends DialogFragment
	{
		public static NemaPartneraDialog newInstance()
		{
			return(new NemaPartneraDialog());
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			AlertDialog.Builder bld=new AlertDialog.Builder(getActivity());
			bld.setTitle("Upozorenje");
			bld.setMessage("Niste zadali partnera. Želite li nastaviti?");
			
			bld.setPositiveButton("Da", new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((OznaciKupca)getActivity()).zavrsi();
					getActivity().finish();
				}
			});
			
			bld.setNegativeButton("Ne", null);
			return(bld.create());
		}
	}
}
