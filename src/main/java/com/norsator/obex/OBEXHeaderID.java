/*
 * Header identifier bytes; the request builders follow COUNT and LENGTH with a four-byte
 * big-endian value.
 */
package com.norsator.obex;

public class OBEXHeaderID
	{
		public final static byte NAME = 0x01;
		public final static byte TYPE = 0x42;
		public final static byte LENGTH = (byte) 0xC3;
		public final static byte BODY = 0x48;
		public final static byte END_OF_BODY = 0x49;
		public final static byte COUNT = (byte) 0xC0;
		public final static byte CREATOR_ID = (byte) 0xCF;
	}
