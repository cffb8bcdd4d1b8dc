package com.talvitro.pregledi;

import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

/**
 * Wraps a ListAdapter and, while more data may follow, shows one pending row at the end. When
 * that row is shown, cacheInBackground runs off the UI thread and appendCachedData on it.
 */
public abstract class EndlessAdapter extends BaseAdapter
{
	private ListAdapter wrapped;
	private View pendingView=null;
	private boolean keepOnAppending=true;
	private boolean loading=false;
	
	public EndlessAdapter(ListAdapter wrapped)
	{
		this.wrapped=wrapped;
	}
	
	/** Loads the next rows; returns false when no more rows follow. */
	protected abstract boolean cacheInBackground() throws Exception;
	
	/** Adds the rows loaded by cacheInBackground to the wrapped adapter (UI thread). */
	protected abstract void appendCachedData();
	
	protected abstract View getPendingView(ViewGroup parent);
	
	public ListAdapter getWrappedAdapter()
	{
		return(wrapped);
	}
	
	@Override
	public int getCount()
	{
		return(wrapped.getCount()+(keepOnAppending ? 1 : 0));
	}
	
	@Override
	public Object getItem(int position)
	{
		if (position>=wrapped.getCount())
			return(null);
		return(wrapped.getItem(position));
	}
	
	@Override
	public long getItemId(int position)
	{
		if (position>=wrapped.getCount())
			return(-1);
		return(wrapped.getItemId(position));
	}
	
	@Override
	public int getViewTypeCount()
	{
		return(wrapped.getViewTypeCount()+1);
	}
	
	@Override
	public int getItemViewType(int position)
	{
		if (position>=wrapped.getCount())
			return(IGNORE_ITEM_VIEW_TYPE);
		return(wrapped.getItemViewType(position));
	}
	
	@Override
	public boolean areAllItemsEnabled()
	{
		return(false);
	}
	
	@Override
	public boolean isEnabled(int position)
	{
		if (position>=wrapped.getCount())
			return(false);
		return(wrapped.isEnabled(position));
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		if (position<wrapped.getCount())
			return(wrapped.getView(position, convertView, parent));
		
		if (pendingView==null)
			pendingView=getPendingView(parent);
		if (!loading)
		{
			loading=true;
			new AppendTask().execute();
		}
		return(pendingView);
	}
	
	private class AppendTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params)
		{
			try
			{
				return(cacheInBackground());
			}
			catch (Exception e)
			{
				// A failed load stops paging; nothing is appended.
				e.printStackTrace();
				return(null);
			}
		}
		
		@Override
		protected void onPostExecute(Boolean more)
		{
			keepOnAppending=(more!=null && more);
			if (more!=null)
				appendCachedData();
			loading=false;
			notifyDataSetChanged();
		}
	}
}
