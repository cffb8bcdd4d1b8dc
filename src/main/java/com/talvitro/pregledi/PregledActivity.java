/*
 * Abstract base for list screens. It inflates the shared layout, sends row taps to onStavkaClick
 * and context-menu choices to onEditItem or onDeleteItem. The search button and ACTION_SEARCH
 * intents go to performSearch, which stores searchQuery and calls refreshData. refreshData
 * replaces the list adapter with a fresh one from getAdapter, which is where subclasses read
 * searchQuery. The onCreate overloads take extra arguments, so they do not override the
 * framework's onCreate(Bundle). They run only when a subclass calls them, and they call
 * super.onCreate themselves. EndlessDataAdapter wraps an ArrayAdapter and pages rows in blocks
 * through EndlessAdapter.
 */
package com.talvitro.pregledi;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Spinner;

import com.talvitro.R;

import java.util.ArrayList;

public abstract class PregledActivity extends FragmentActivity
{
	protected ListView lvStavke=null;
	protected Button btnNovi=null;
	protected Spinner cmbGodina=null;
	protected ImageButton btnSearch=null;
	protected EditText edSearch=null;
	
	protected ProgressDialog pd=null;
	
	protected EndlessDataAdapter<?> mAdapter=null;
	
	protected String searchQuery=null;
	
	/**
	 * Default block size: 20 rows per load.
	 */
	protected final int LOAD_BLOCK=20;
	
	protected abstract EndlessDataAdapter<?> getAdapter();
	
	/**
	 * Shows the "new" button and hides the year spinner, because prikaziGodina defaults to false.
	 */
	public void onCreate(Bundle savedInstanceState, EndlessDataAdapter<?> adapter)
	{
		onCreate(savedInstanceState, adapter, new Params(true, true));
	}
	
	public void onCreate(Bundle savedInstanceState, EndlessDataAdapter<?> adapter, Params params)
	{
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.pregled);
	    getComponents();
	    
	    getWindow().setSoftInputMode(WindowManager.LayoutParams.
			SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	    
	    // A null adapter is allowed; the list stays empty until setAdapter or refreshData supplies
	    // one.
	    if (adapter!=null)
	    	setAdapter(adapter);
	    
	    lvStavke.setOnItemClickListener(new OnItemClickListener()
	    {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int index, long id)
			{
				onStavkaClick(index);
			}
	    });
	    
	    btnSearch.setOnClickListener(new OnClickListener()
	    {
			@Override
			public void onClick(View v)
			{
				// Empty text becomes null, meaning no filter.
				String query=edSearch.getText().toString();
				if (query.equals(""))
					query=null;
				performSearch(query);
			}
	    });
	    // INVISIBLE keeps the widgets' space in the layout.
	    btnNovi.setVisibility(params.isPrikaziNovi() ? View.VISIBLE : View.INVISIBLE);
	    cmbGodina.setVisibility(params.isPrikaziGodina() ? View.VISIBLE : View.INVISIBLE);
	    
	    // Needed for the list's long-press to reach onCreateContextMenu.
	    registerForContextMenu(lvStavke);
	}
	
	protected void setAdapter(EndlessDataAdapter<?> adapter)
	{
		mAdapter=adapter;
		lvStavke.setAdapter(mAdapter);
	}
	
	public void onStavkaClick(int index)
	{
		
	}
	
	public abstract void onDeleteItem(int index);
	public abstract void onEditItem(int index);
	
	private void getComponents()
	{
		lvStavke=(ListView) findViewById(R.id.lvStavke);
		btnNovi=(Button) findViewById(R.id.btnNovi);
		cmbGodina=(Spinner) findViewById(R.id.cmbGodina);
		edSearch=(EditText) findViewById(R.id.edFilter);
		btnSearch=(ImageButton) findViewById(R.id.btnFilter);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inf=getMenuInflater();
		inf.inflate(R.menu.ctx_pregled, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// position is the long-pressed row's index in the list's adapter, passed straight to the
		// subclass.
		AdapterView.AdapterContextMenuInfo mi=(AdapterContextMenuInfo) item.getMenuInfo();
		
		switch (item.getItemId())
		{
			case R.id.miPromijeni:
				onEditItem(mi.position);
				return(true);
				
			case R.id.miObrisi:
				onDeleteItem(mi.position);
				return(true);
				
			default:
				return(super.onContextItemSelected(item));
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true without adding items.
		return(true);
	}
	
	@Override
    protected void onNewIntent(Intent intent) {
        // Updates getIntent so later reads see the search intent and not the launching one.
        setIntent(intent);
        handleIntent(intent);
    }
	
	/**
	 * Reached only through onNewIntent.
	 */
	private void handleIntent(Intent intent)
	{
		if (Intent.ACTION_SEARCH.equals(intent.getAction()))
		{
	    	String query=intent.getStringExtra(SearchManager.QUERY);
	    	if (query.equals(""))
	    		query=null;
	    	performSearch(query);
		}
	}
	
	private void performSearch(String query)
	{
		setSearchQuery(query);
		refreshData();
	}
	
	private void setSearchQuery(String query)
	{
		searchQuery=query;
	}
	
	protected void refreshData()
	{
		// A new adapter from getAdapter replaces the old one, so paging starts again from the
		// first block with the current searchQuery.
		mAdapter=getAdapter();
		lvStavke.setAdapter(mAdapter);
	}
	
	/**
	 * Inner, non-static class, so an instance needs an enclosing activity.
	 */
	public class Params
	{
		private boolean prikaziNovi=true;
		private boolean prikaziSearch=true;
		private boolean prikaziGodina=false;
		
		public Params(boolean prikaziNovi, boolean prikaziSearch)
		{
			setPrikaziNovi(prikaziNovi);
			setPrikaziSearch(prikaziSearch);
		}
		
		public Params(boolean prikaziNovi, boolean prikaziSearch, boolean prikaziGodina)
		{
			setPrikaziNovi(prikaziNovi);
			setPrikaziSearch(prikaziSearch);
			setPrikaziGodina(prikaziGodina);
		}

		public boolean isPrikaziNovi()
		{
			return prikaziNovi;
		}

		public void setPrikaziNovi(boolean prikaziNovi)
		{
			this.prikaziNovi = prikaziNovi;
		}

		public boolean isPrikaziSearch()
		{
			return prikaziSearch;
		}

		public void setPrikaziSearch(boolean prikaziSearch)
		{
			this.prikaziSearch = prikaziSearch;
		}

		public boolean isPrikaziGodina()
		{
			return prikaziGodina;
		}

		public void setPrikaziGodina(boolean prikaziGodina)
		{
			this.prikaziGodina = prikaziGodina;
		}
	}
	
	/**
	 * Subclasses fill cachedList; appendCachedData then adds each cached item to the wrapped
	 * adapter, so cachedList must be non-null by then.
	 */
	public abstract class EndlessDataAdapter<T> extends EndlessAdapter
	{
		protected ArrayList<T> cachedList=null;
		protected int block=LOAD_BLOCK;
		
		/**
		 * Kept with its element type so add() needs no cast from getWrappedAdapter().
		 */
		protected ArrayAdapter<T> adapter=null;
		
		public EndlessDataAdapter(ArrayAdapter<T> wrapped, int block)
		{
			super(wrapped);
			this.block=block;
			adapter=wrapped;
		}
		
		public EndlessDataAdapter(ArrayAdapter<T> wrapped)
		{
			this(wrapped, LOAD_BLOCK);
		}
		
		protected int getFrom()
		{
			// Rounds the row count down to a block boundary. With count 45 and block 20, from is
			// 40 and getTo gives 60; with count 40, the range is 40 to 60.
			int count=getWrappedAdapter().getCount();
			return(count/block*block);
		}
		
		protected int getTo()
		{
			int from=getFrom();
			return(from+block);
		}
		
		@Override
		protected void appendCachedData()
		{
			for (int i=0; i<cachedList.size(); i++)
			{
				adapter.add(cachedList.get(i));
			}
		}
		
		@Override
		protected View getPendingView(ViewGroup parent)
		{
			// Row shown at the end of the list while the next block loads.
			return(getLayoutInflater().inflate(R.layout.loading_item, null));
		}
	}
}
