package com.norsator.obex;

public class OBEXOpcode
	{
		
		///Dohvati GET
		public final static byte GET = 0x03;
		
		///Operacija šalji
		public final static byte PUT = 0x02;

		///Finalni bit, kad je 1 ovaj paket je zadnji. inače se očekuje još podataka
		public final static byte FINAL_BIT = (byte) 0x80;
		
		///Spoji se na dogovorenom portu i inicijaliziraj sesiju
		public final static byte CONNECT = (byte) 0x80;

		///Zakini s dogovorenog porta i zatvori sesiju
		public final static byte DISCONNECT = (byte) 0x81;

		///Operacija šalji s final bitom
		public final static byte PUT_FINAL = (byte) 0x82;
		
		///Prekini tekuću transakciju
		public final static byte ABORT = (byte) 0xFF;
		
		
	}
