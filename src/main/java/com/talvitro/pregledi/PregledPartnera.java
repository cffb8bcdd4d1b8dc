/*
 * Lists partners in pages filtered by searchQuery, with adding, editing and confirmed deletion.
 * Both the new button and onEditItem open NoviPartner under NOVI_PARTNER, and a RESULT_OK reloads
 * the list. Deletion goes through PartnerDeleteDialog, which carries the partner in its arguments
 * and calls brisiPartnera on the hosting activity. brisiPartnera deletes the partner, logs the
 * change and reloads the list.
 */
package com.talvitro.pregledi;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.db.Partner;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.talvitro.R;
import com.talvitro.unosi.NoviPartner;
import com.jalrenix.FiskalParams;

public class PregledPartnera extends PregledActivity {
	
	private final int NOVI_PARTNER = 1;
	
	/**
	 * The log entry is written after the delete, using the partner's description. A logging
	 * failure is only printed, and the list is still refreshed.
	 */
	protected void brisiPartnera(Partner p) {
		p.obrisi(FiskalParams.writeDB);
		
		Promjene pr = new Promjene(VrstaPromjene.BRISANJE_PARTNERA, FiskalParams.getProdavac().getIme(), p.getOpisPartnera());
		try {
			pr.upisi(FiskalParams.writeDB);
		} catch (Exception e) {	  e.printStackTrace();  }

		refreshData();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState, new PartneriEndlessAdapter(new PartneriAdapter(this)));
		
		btnNovi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent prIntent = new Intent(PregledPartnera.this, NoviPartner.class);
				startActivityForResult(prIntent, NOVI_PARTNER );
			}
		});		
	}

	@Override
	protected EndlessDataAdapter<?> getAdapter()
	{
		return new PartneriEndlessAdapter(new PartneriAdapter(this));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK reloads, so a cancelled add or edit leaves the list as it was.
		if (requestCode == NOVI_PARTNER && resultCode == RESULT_OK) {
			refreshData();
		}
	}

	@Override
	public void onEditItem(int position) {
		// The position is used as an index into the wrapped PartneriAdapter, not into mAdapter.
		PartneriAdapter partneriAdapter= (PartneriAdapter)mAdapter.getWrappedAdapter();
		Partner partner=partneriAdapter.getItem(position);
		
		Intent npIntent = new Intent(this, NoviPartner.class);
		// Editing passes the partner as the "Partner" extra; the new-partner path passes none.
		npIntent.putExtra("Partner", partner);
		startActivityForResult(npIntent, NOVI_PARTNER);
	}

	@Override
	public void onDeleteItem(int position) {
		
		PartneriAdapter partneriAdapter= (PartneriAdapter)mAdapter.getWrappedAdapter();
		Partner partner=partneriAdapter.getItem(position);
		
		PartnerDeleteDialog dlg=PartnerDeleteDialog.newInstance(partner);
		dlg.show(getSupportFragmentManager(), "fragment_brisi_partner");
	}
	
	/**
	 * Static, with the partner stored in arguments, so the system can recreate the dialog after a
	 * configuration change.
	 */
	public static class PartnerDeleteDialog extends DialogFragment {
	    private Partner partner = null;
	 
	    public static PartnerDeleteDialog newInstance(Partner partner) {
	    	PartnerDeleteDialog pdd = new PartnerDeleteDialog();
	        Bundle b = new Bundle();
	        b.putSerializable("par", partner);
	        pdd.setArguments(b);
	
	        return pdd;
	    }
	 
	    @Override
	    public Dialog onCreateDialog(Bundle savedInstanceState) {
	    	
	    	final Partner partner= (Partner)getArguments().getSerializable("par");
	    	
	    	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    		builder.setTitle("Upozorenje");

            // The question shows the partner number and name.
            builder.setMessage(String.format("Jeste li sigurni da želite obrisati partnera %d - %s?",partner.getPartner(), partner.getNaziv()));
    	    builder.setPositiveButton("Da", new DialogInterface.OnClickListener() {
				// Casts the host to PregledPartnera, so this dialog must be shown from that
				// activity.
				public void onClick(DialogInterface dialog, int whichButton) {
					((PregledPartnera)getActivity()).brisiPartnera(partner);		
				}
			});
    	    // A null listener on the negative button just dismisses the dialog.
    	    builder.setNegativeButton("Ne", null);
    	    
        	return builder.create();	    	
	    }
	 
	}
	
	public class PartneriEndlessAdapter extends EndlessDataAdapter<Partner> {
	    public PartneriEndlessAdapter(ArrayAdapter<Partner> adapter) {
			super(adapter);
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
	       // Same paging rule as the report list: true only when a full block of rows came back.
	       cachedList = Partner.getPartneri(getFrom(), getTo(), searchQuery);					
			return(cachedList.size() >= block);
		}
	}
	
	
	public class PartneriAdapter extends ArrayAdapter<Partner> {
		public PartneriAdapter(Context context) {
			super(context, R.layout.partner_item);
		}
		
		class ViewHolder {
			TextView tvNaziv=null;
			TextView tvLokacija=null;
			TextView tvOIB=null;
			TextView tvKrajnjaPotrosnja=null;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater li = LayoutInflater.from(PregledPartnera.this);
				v = li.inflate(R.layout.partner_item, parent, false);
				
				ViewHolder vh = new ViewHolder();
				
				vh.tvNaziv=(TextView)v.findViewById(R.id.tvNaziv);
				vh.tvLokacija=(TextView)v.findViewById(R.id.tvLokacija);
				vh.tvOIB=(TextView)v.findViewById(R.id.tvOIB);
				vh.tvKrajnjaPotrosnja=(TextView)v.findViewById(R.id.tvKrajnjaPotrosnja);
				
				v.setTag(vh);
			}
			
			Partner partner = getItem(position);
			ViewHolder vh = (ViewHolder)v.getTag();
			vh.tvNaziv.setText(partner.getPartner()+" - "+partner.getNaziv());
			
			// A missing location or OIB shows placeholder text instead of "null". Krajnja
			// potrošnja reads Da or Ne according to jeFizickaOsoba.
			String s=partner.getLokacija();
			vh.tvLokacija.setText(String.format("Adresa: %s", s==null? "nije zadana" : s));
			vh.tvOIB.setText("OIB: "+ (partner.getOIB()==null ? "nije unesen" : partner.getOIB()));
			vh.tvKrajnjaPotrosnja.setText("Krajnja potrošnja: " + (partner.jeFizickaOsoba()? "Da" : "Ne"));
			
			return v;		
		}
	}
}
