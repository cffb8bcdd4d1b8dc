/*
 * Builds the three-byte ABORT request: the opcode followed by the big-endian two-byte packet
 * length, with no headers.
 */
package com.norsator.obex;

public class OBEXAbortReq extends OBEXRequest 
	{
		public OBEXAbortReq()
			{
			 opcode = OBEXOpcode.ABORT;
			 packet_length = 3;
			}
		
		@Override
		public byte[] getBytes()
			{
				req_bytes = new byte[3];
			
				write_opcode();
				write_packet_length();
				
				return req_bytes;
			}
		
	}
