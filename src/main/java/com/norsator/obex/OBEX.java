/*
 * Declares parse and connect operations; as shown, both bodies are empty.
 */
package com.norsator.obex;

public class OBEX
{
	
	public void parse(byte[] hexBytes)
		{
		}
		
	public void connect()
		{
			
		}
	
}
