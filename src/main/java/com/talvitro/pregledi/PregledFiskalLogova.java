/*
 * Shows a paged, read-only list of fiskal message records with their send, receive and processing
 * times and whether each went to production or test. Opening the screen also writes a change-log
 * entry naming the current seller. Each row offers two buttons that show the stored request XML
 * and the stored response XML in a message dialog. An endless adapter loads the records from the
 * read database in pages and wraps a row adapter that fills each row.
 */
package com.talvitro.pregledi;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.db.DZaglav;
import com.db.Fiskal;
import com.db.Promjene;
import com.db.VrstaPromjene;
import com.dialogs.MsgDialogFragment;
import com.talvitro.R;
import com.jalrenix.FiskalParams;

public class PregledFiskalLogova extends PregledActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState, new LogoviEndlessAdapter(new LogoviAdapter(this)),
				new Params(false, true));
		
		// Each time onCreate runs, a PREGLED_FISKAL_LOGA entry is written through upisiBezExc,
		// which is called here without a try block.
		new Promjene(VrstaPromjene.PREGLED_FISKAL_LOGA, FiskalParams.getProdavac().getIme(), null).upisiBezExc();
	}
	
	@Override
	protected EndlessDataAdapter<?> getAdapter() {
		
		// Returns the same adapter pair that onCreate builds.
		return new LogoviEndlessAdapter(new LogoviAdapter(this));
	}

	/**
	 * Left empty, so a delete request on a row has no effect on this screen.
	 */
	@Override
	public void onDeleteItem(int position) 
	{
	}

	/**
	 * Left empty as well, so a log record cannot be edited here.
	 */
	@Override
	public void onEditItem(int position) 
	{
	}

	
	public class LogoviEndlessAdapter extends EndlessDataAdapter<Fiskal>
	{
		public LogoviEndlessAdapter(ArrayAdapter<Fiskal> wrapped) {
			super(wrapped);
		}

		@Override
		protected boolean cacheInBackground() throws Exception {
			// Pages are read from readDB within the range from getFrom() to getTo(), filtered by
			// the current search query.
			cachedList = Fiskal.getFiskal(FiskalParams.readDB, getFrom(), getTo(), searchQuery); 
			// A page of at least block records returns true, and a shorter page returns false, as
			// in the article list.
			return (cachedList.size() >= block);
		}
	}
	
	public class LogoviAdapter extends ArrayAdapter<Fiskal>
	{
		public LogoviAdapter(Context context) 
		{
			super(context, R.layout.fiskal_log_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// Views are looked up only when a row is first inflated; recycled rows reuse the
			// ViewHolder stored in their tag.
			if(convertView == null)
			{
				LayoutInflater inflater = LayoutInflater.from(PregledFiskalLogova.this);
				convertView = inflater.inflate(R.layout.fiskal_log_item, parent, false);
				ViewHolder viewHolder = new ViewHolder();
				viewHolder.tvNaziv = (TextView)convertView.findViewById(R.id.tvNaziv);
				viewHolder.tvVrSlanja = (TextView)convertView.findViewById(R.id.tvVrSlanja);
				viewHolder.tvVrPrimanja = (TextView)convertView.findViewById(R.id.tvVrPrimanja);
				viewHolder.tvVrObrade = (TextView)convertView.findViewById(R.id.tvVrObrade);
				viewHolder.tvTipPoruke = (TextView)convertView.findViewById(R.id.tvTipPoruke);
				viewHolder.tvUUID = (TextView)convertView.findViewById(R.id.tvUUID);
				viewHolder.btnPoslano = (Button)convertView.findViewById(R.id.btnPoslano);
				viewHolder.btnOdgovor = (Button)convertView.findViewById(R.id.btnOdgovor);
				convertView.setTag(viewHolder);
			}
			
			final Fiskal fiskal = getItem(position);
			// The linked document header can be null, and then the title carries no document
			// number.
			final DZaglav zag = fiskal.getZaglavObj();
			ViewHolder holder = (ViewHolder) convertView.getTag();
			
			String nazivChars = String.format("%d - %s", fiskal.getFiskal(), fiskal.getTip().getNaziv());
			
			if(zag != null)
			{
				// The document number is joined from number, premises mark and register, e.g.
				// fiskal 12 with header 5, P1 and 1 gives "12 - <type name> (5/P1/1)".
				String brDok = String.format("%s/%s/%s", zag.getBrojDokumenta(), zag.getOznakaPP(), zag.getNaplatni());
				nazivChars += " (" + brDok + ")";
			}
			
			holder.tvNaziv.setText(nazivChars);
			holder.tvUUID.setText(fiskal.getUUID());
			holder.tvTipPoruke.setText((fiskal.isProdukcija() ? "Produkcija" : "Test"));
			// Each time is formatted through tryFormatDateTime with "Nema" passed as the fallback
			// text.
			holder.tvVrObrade.setText(FiskalParams.tryFormatDateTime(fiskal.getVrijemeObrade(), "Nema"));
			holder.tvVrPrimanja.setText(FiskalParams.tryFormatDateTime(fiskal.getVrijemePrimanja(), "Nema"));
			holder.tvVrSlanja.setText(FiskalParams.tryFormatDateTime(fiskal.getVrijemeSlanja(), "Nema"));
			// Listeners are set again on every call because rows are recycled and must point at
			// the record now shown, captured in the final fiskal.
			holder.btnOdgovor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// A record with no response XML gets a short notice instead of an empty
					// dialog.
					if(fiskal.getXmlOdgovor() == null)
					{
						MsgDialogFragment df = MsgDialogFragment.
								newInstance("Ne postoji odgovor za ovaj zahtjev!");
						df.show(getSupportFragmentManager(), "dialog-nema-odgovora");
						return;
					}
					MsgDialogFragment df = MsgDialogFragment.newInstance("Poruka odgovor:" + "\n"
				+ fiskal.getXmlOdgovor());
					df.show(getSupportFragmentManager(), "dialog-odgovor");
				}
			});
			holder.btnPoslano.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) 
				{
					// The request button follows the same pattern: a notice when there is no sent
					// XML, otherwise the XML under a heading.
					if(fiskal.getXmlPoslano() == null)
					{
						MsgDialogFragment df = MsgDialogFragment.newInstance("Ne postoji poruka zahtjeva!");
						df.show(getSupportFragmentManager(), "dialog-nema-zahtjeva");
						return;
					}
					MsgDialogFragment df = MsgDialogFragment.newInstance("Poruka zahtjeva:" + "\n"
				+ fiskal.getXmlPoslano());
					df.show(getSupportFragmentManager(), "dialog-zahtjev");
				}
			});
			
			return convertView;
		}
		
		class ViewHolder
		{
			TextView tvNaziv = null;
			TextView tvVrSlanja = null;
			TextView tvVrPrimanja = null;
			TextView tvVrObrade = null;
			TextView tvTipPoruke = null;
			TextView tvUUID = null;
			Button btnPoslano = null;
			Button btnOdgovor = null;
		}
	}

}
