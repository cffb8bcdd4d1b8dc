// No-op stand-in for Google app indexing, which is not served here.
package com.google.android.gms.common.api;

import android.content.Context;

public class GoogleApiClient
{
	public void connect()
	{
	}
	
	public void disconnect()
	{
	}
	
	public static class Builder
	{
		public Builder(Context context)
		{
		}
		
		public Builder addApi(Object api)
		{
			return this;
		}
		
		public GoogleApiClient build()
		{
			return new GoogleApiClient();
		}
	}
}
