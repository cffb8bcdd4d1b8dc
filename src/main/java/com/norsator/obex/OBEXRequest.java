package com.norsator.obex;

/**
* OBEXRequest
* Bazna klasa za OBEX zahtjeve; zapisuje opcode, duljinu i podatke u polje bajtova
*/
public class OBEXRequest
	{
		
		protected byte[] req_bytes;
		protected byte[] headers;
		protected byte opcode;
		
		protected int cursor = 0;
		
		protected int packet_length;
		
		//Opcode je prvi bajt poruke, pa ponovni getBytes piše od početka
		protected void write_opcode()
			{
				cursor = 0;
				req_bytes[cursor++] = opcode;
			}
		
		protected void write_packet_length()
			{
				write_short((short) packet_length);
			}
		
		protected void write_byte(byte b)
			{
				req_bytes[cursor++] = b;
			}
		
		protected void write_bytes(byte[] buff)
			{
				for (int i = 0; i < buff.length; ++i)
					req_bytes[cursor++] = buff[i];
			}
		
		protected void write_short(short value)
			{
				req_bytes[cursor++] = (byte) ((value >> 8) & 0xff);
				req_bytes[cursor++] = (byte) (value & 0xff);
			}
		
		protected void write_long(long value)
			{
				req_bytes[cursor++] = (byte) ((value >> 24) & 0xff);
				req_bytes[cursor++] = (byte) ((value >> 16) & 0xff);
				req_bytes[cursor++] = (byte) ((value >> 8) & 0xff);
				req_bytes[cursor++] = (byte) (value & 0xff);
			}
		
		
		protected void set_final_opcode(boolean isfinal) 
			{
				opcode = (byte) (opcode | (isfinal ? OBEXOpcode.FINAL_BIT : 0x00));
			}
		
		/**
		* Vraća poruku spremnu za slanje putem Bluetooth-a
		* Poruka u BT formatu je bajt operacije, dvobajt duljina poruke, te poruka
		* Unutar poruka su headeri koji bilježe podatke
		*/
		public byte[] getBytes()
			{
				return null;
			}
		
	}
