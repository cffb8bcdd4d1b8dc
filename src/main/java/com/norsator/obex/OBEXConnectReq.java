/*
 * Serializes a CONNECT request: opcode, two-byte length, a version byte, a zero flags byte and the
 * two-byte maximum packet size, then COUNT and LENGTH headers (id plus four-byte value) only when
 * those fields are positive. getBytes sizes the buffer first, then writes fields in order through
 * the base-class cursor helpers.
 */
package com.norsator.obex;

public class OBEXConnectReq extends OBEXRequest
	{
		public byte obex_ver = 0x01;
		public byte obex_subver = 0x00;
		
		private int max_obex = 4096;

		//-1 znači da nije specificirano
		public int count = -1;
		public int length = -1;
		
		
		
		public OBEXConnectReq()
			{
				super();
				opcode = OBEXOpcode.CONNECT;
				packet_length = 0;
			}

		public byte[] getBytes()
			{
				// Seven fixed bytes: opcode 1, length 2, version 1, flags 1, max size 2; each
				// header adds 5.
				short total_len = 7;
				
				if (count > 0)
					total_len += 5;
				if (length > 0)
					total_len += 5;
				
				req_bytes = new byte[total_len];
				packet_length = total_len;
				
				write_opcode();
				write_packet_length();
				
				//Opći ver je u prva 4 najbitnija MSB bita, podver u prva 4 najmanje bitna LSB bita
				byte gn_ver = (byte)((byte)(obex_ver << 4) | (byte)(obex_subver & 0x0f));
				write_byte(gn_ver);
				
				//Flags, za sada ostaviti 0x00
				write_byte((byte) 0x00);
				
				short max_obex_length = (short) max_obex;
				
				write_short(max_obex_length);
				
				if (count > 0)
					{
						write_byte(OBEXHeaderID.COUNT);
						write_long(count);
					}
				if (length > 0)
					{
						write_byte(OBEXHeaderID.LENGTH);
						write_long(length);
					}
				
				return req_bytes;
			}
		
		
		public int getMaxObex()
			{
				return max_obex;
			}
		
		/**
		 * Clamps into 255..65535, so 70000 becomes 65535 and 100 becomes 255.
		 */
		public void setMaxObex(int max)
			{
				if (max > 0xffff)
					{
						max_obex = 0xffff;
						return;
					}
				
				if (max < 0xff)
					{
						max_obex = 0xff;
						return;
					}
				
				max_obex = max;
			}
		
	}
