/*
 * Lists Prodao rows page by page and lets the user add, edit and delete them, subject to role
 * checks against the logged-in Prodao from FiskalParams. ProdaoEndlessAdapter fetches pages by
 * range and search text, and ProdaoAdapter draws each row with its admin flag. Adding and editing
 * start NoviProdavac under NOVI_PRODAVAC, and a RESULT_OK reply reloads the list. A delete goes
 * through BrisiDialog, which stores the chosen Prodao in its arguments and calls brisiProdavaca
 * back on this activity when the user confirms.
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
import android.widget.CheckBox;
import android.widget.TextView;

import com.db.Prodao;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.MsgDialogFragment;
import com.talvitro.R;
import com.talvitro.unosi.NoviProdavac;
import com.jalrenix.FiskalParams;

public class PregledProdavaca extends PregledActivity 
{
	/**
	 * Adding and editing share this request code, so onActivityResult tests only this one value.
	 */
	private static final int NOVI_PRODAVAC=1;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState, new ProdaoEndlessAdapter(new ProdaoAdapter(this)));
		
		btnNovi.setOnClickListener(
				new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{
						Intent intent = new Intent(PregledProdavaca.this, NoviProdavac.class);
						PregledProdavaca.this.startActivityForResult(intent, NOVI_PRODAVAC);
					}	
				});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Only a confirmed save from NoviProdavac reloads the list. A cancel leaves it unchanged.
		if(requestCode == NOVI_PRODAVAC && resultCode == RESULT_OK)
		{
			refreshData();
		}
	}

	@Override
	public void onEditItem(int position)
	{
		Prodao pr = (Prodao) mAdapter.getItem(position);
		Prodao ulogPr = FiskalParams.getProdavac();

		// An admin may edit any row. Anyone else may edit only the row whose getProdao matches
		// their own.
		if(ulogPr.isAdmin() || pr.getProdao() == ulogPr.getProdao())
		{
			Intent intent = new Intent(this, NoviProdavac.class);
			intent.putExtra("PRODAO", pr);
			startActivityForResult(intent, NOVI_PRODAVAC);	
		}
		else
		{
			MsgDialogFragment.newInstance("Jedino administrator može mijenjati ostale prodavače! Prodavač smije mijenjati samo svoje podatke!").show(this.getSupportFragmentManager(), "dialog-edit-error");	
		}
	}

	@Override
	public void onDeleteItem(int position)
	{
		Prodao prodavac = FiskalParams.getProdavac();
		// Only an admin gets the confirmation dialog. The chosen row travels with the dialog, so
		// nothing is deleted until the user confirms.
		if(prodavac.isAdmin())
		{
			BrisiDialog bd = BrisiDialog.newInstance((Prodao) mAdapter.getItem(position));
			bd.show(this.getSupportFragmentManager(), "dialog-brisi");
		}
		else
		{
			MsgDialogFragment.newInstance("Jedino administrator može brisati prodavače!").show(this.getSupportFragmentManager(), "dialog-edit-error");	
		}
	}
	
	private void obrisiProdavaca(Prodao pr)
	{
		try
		{
			pr.obrisi(FiskalParams.writeDB);
			refreshData();
		}
		catch(Exception ex)
		{
			MsgDialogFragment f = MsgDialogFragment.newInstance("Greška prilikom brisanja. " + ex.getMessage());
			f.show(getSupportFragmentManager(), "dialog-brisanje-error");
		}
	}
	
	//===========================================================
	
	public class ProdaoAdapter extends ArrayAdapter<Prodao> 
	{
		class ViewHolder
		{
			TextView tvNaziv = null;
			CheckBox cbAdmin = null;
			TextView tvOIB = null;
		};
		
		public ProdaoAdapter(Context ctx)
		{
			super(ctx, R.layout.prodavaci_item);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// This is the view-holder pattern: inflation and view lookups happen only for a new
			// row view, and a recycled convertView reuses the holder kept in its tag.
			if(convertView == null) 
			{
				LayoutInflater inflater = LayoutInflater.from(PregledProdavaca.this);
				convertView = inflater.inflate(R.layout.prodavaci_item, parent, false);
				
				ViewHolder holder = new ViewHolder();
				
				holder.tvNaziv = (TextView) convertView.findViewById(R.id.tvNazivProdavaca);
				holder.tvOIB = (TextView) convertView.findViewById(R.id.tvOIB);
				holder.cbAdmin = (CheckBox) convertView.findViewById(R.id.cbAdmin);
				
				convertView.setTag(holder);
			}
			
			Prodao pr = getItem(position);
			
			ViewHolder holder = (ViewHolder) convertView.getTag();

			// For example, prodao 2 named "A" is shown as "2 - A".
			String desc = String.format("%d - %s", pr.getProdao(), pr.getIme());
			holder.tvNaziv.setText(desc);
			holder.tvOIB.setText(String.format("OIB: %s", pr.getOIB()));
			// The checkbox only mirrors isAdmin. Nothing here listens for changes to it.
			holder.cbAdmin.setChecked(pr.isAdmin());
			
			return convertView;
		}
	};
	
	//===========================================================
	
	public class ProdaoEndlessAdapter extends EndlessDataAdapter<Prodao>
	{
		public ProdaoEndlessAdapter(ArrayAdapter<Prodao> adapter)
		{
			super(adapter);
		}
		
		@Override
		protected boolean cacheInBackground() throws Exception
		{
			cachedList = Prodao.getProdavaci(getFrom(), getTo(), searchQuery);
			// Returns true when the fetch filled a whole block, meaning more rows may follow. With
			// a block of 20, a result of 20 rows gives true and 19 gives false.
			return cachedList.size() >= block;
		}

	};
	
	//===========================================================

	@Override
	protected EndlessDataAdapter<?> getAdapter()
	{
		return new ProdaoEndlessAdapter(new ProdaoAdapter(this));
	}
	
	//===========================================================
	
	protected void brisiProdavaca(Prodao pr)
	{
		try
		{
			pr.obrisi(FiskalParams.writeDB);
			
			// Writing the log entry has its own try with an empty catch. A failed log write
			// therefore does not hide a delete that succeeded, and the list is still refreshed.
			try
			{
				new Promjene(VrstaPromjene.BRISANJE_PRODAVACA, FiskalParams.getProdavac().getIme(), pr.getOpisString()).
						upisi(FiskalParams.writeDB);
			}
			catch(Exception ex){}
			
			refreshData();
		}
		catch (Exception e)
		{
			MsgDialogFragment d;

			// If the delete fails, the message names the row and the cause. For example, prodao 3
			// "A" with error "E" gives "prodavača 3 - A. Opis: E.".
			d = MsgDialogFragment.newInstance(
				String.format("Greška prilikom brisanja prodavača %d - %s. Opis: %s.", 
						pr.getProdao(), pr.getIme(), e.getMessage()));
				
			d.show(PregledProdavaca.this.getSupportFragmentManager(), "dialog-error");
		}	
	}
	
	//===========================================================
	
    public static class BrisiDialog extends DialogFragment
    {
        /**
         * The Prodao is stored in the arguments Bundle as a Serializable rather than in a field.
         * This lets the dialog rebuild its message after the framework recreates the fragment.
         */
        public static BrisiDialog newInstance(Prodao pr)
        {
            BrisiDialog f = new BrisiDialog();

            Bundle args = new Bundle();
            args.putSerializable("pr", pr);
            f.setArguments(args);

            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) 
        {
        	final Prodao pr = (Prodao) getArguments().getSerializable("pr");
        	
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Upozorenje");
            builder.setMessage(String.format("Jeste li sigurni da želite obrisati prodavača %d - %s?", pr.getProdao(), pr.getIme()));
            builder.setPositiveButton("Da", new DialogInterface.OnClickListener()
            {
				// The cast requires this dialog to be shown only from PregledProdavaca. Its click
				// handler calls brisiProdavaca on that activity.
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					((PregledProdavaca)getActivity()).brisiProdavaca(pr);
				}
            });
            
            // A null listener makes "Ne" simply dismiss the dialog without deleting.
            builder.setNegativeButton("Ne", null);

            return builder.create();
        }
    }
}
