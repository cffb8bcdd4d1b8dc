/*
 * Builds a PUT request: opcode with optional final bit, two-byte packet length, a LENGTH header,
 * then an optional BODY or END_OF_BODY header wrapping the body bytes. Body, end flag and total
 * length are set before getBytes, which sizes the buffer and writes fields in order.
 */
package com.norsator.obex;

public class OBEXPutReq extends OBEXRequest
	{
		private byte[] body = null;
		public boolean end_of_body = false;
		
		private int totalLength = -1;
		
		
		public OBEXPutReq(boolean is_final)
			{
				opcode = OBEXOpcode.PUT;
				set_final_opcode(is_final);
			}
		
		public String BytesToString(byte[] data, int count)
		{
			String result = "";
			for (int i = 0; i < count; i++)
				result += String.format(" %02X", data[i]);
			return result;
		}
		
		public void setBody(byte[] data)
			{
				body = data;
			}
		
		@Override
		public byte[] getBytes()
			{
				// Eight fixed bytes (opcode, packet length, LENGTH id, four-byte value); a body
				// adds its id and two-byte length, so 10 body bytes give 21.
				int put_req_len = 8;
				
				if (body != null)
					{
						put_req_len += body.length + 3;
					}
				
				
				req_bytes = new byte[put_req_len];
				packet_length = put_req_len;

				//Zapiši opcode
				write_opcode();
				
				//Zapiši length
				write_packet_length();
										
				//Message length
				write_byte(OBEXHeaderID.LENGTH);
				// An unset total length falls back to this packet's body size, or 0 without a
				// body.
				if (totalLength == -1)
					{
						write_long(body != null ? body.length : 0);
					}
				else 
					{
						write_long(totalLength);
					}
				
				
				if (body != null)
					{
						//End of body
						if (end_of_body)
							write_byte(OBEXHeaderID.END_OF_BODY);
						else
							write_byte(OBEXHeaderID.BODY);
						
						short len = (short) (body.length + 3);
						write_short(len);
						write_bytes(body);
						return req_bytes;
					}
				
				
				return req_bytes;
			}

		public int getTotalLength()
			{
				return totalLength;
			}

		public void setTotalLength(int totalLength)
			{
				this.totalLength = totalLength;
			}
		
	}
