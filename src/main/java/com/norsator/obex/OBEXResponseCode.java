package com.norsator.obex;

/**
	Response kodovi za OBEX protokol. 
*/
public class OBEXResponseCode
	{
		public final static byte NOT_IMPLEMENTED = (byte) 0xD1;
		
		public final static byte CONTINUE = (byte) 0x90; 
		
		public final static byte SUCCESS = (byte) 0xA0; 
		
	}
