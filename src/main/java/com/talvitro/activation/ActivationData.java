package com.talvitro.activation;

import java.nio.ByteBuffer;

public class ActivationData {
	
	private final static String GRESKA_FORMAT = "Format aktivacijskog ključa MORA biti: OIB-Poslovni prostor-Naplatni uređaj. Npr: 01234567890-PP1-1.";

	private String oib = null;
	private String pp = null;
	private Integer nu = null;
	
	public ActivationData(){
		
	}

	public String getOib() {
		return oib;
	}

	public void setOib(String oib) {
		this.oib = oib;
	}

	public Integer getNu() {
		return nu;
	}

	public void setNu(Integer nu) {
		this.nu = nu;
	}

	public String getPp() {
		return pp;
	}

	public void setPp(String pp) {
		this.pp = pp;
	}
	
	/**
	 * Needs oib, pp and nu set first, as decode does, and a null field throws. Example for
	 * 01234567890-PP1-1: 6 OIB bytes, plus 4 for PP1 and its terminator, plus 2 for the device
	 * number, give 12; the checksum makes 13, padding makes 16 and the marker makes 17.
	 */
	public byte[] getBytes(){
		ByteBuffer buffer = ByteBuffer.allocate(100);
		
		buffer.put(getOIBBytes());
		buffer.put(getPPBytes());
		// The device number is narrowed to a short, so values beyond 16 bits do not round-trip.
		buffer.putShort(nu.shortValue());
		
		byte[] data = new byte[buffer.position()];
		System.arraycopy(buffer.array(), 0, data, 0, data.length);
		
		buffer.put(getCRC(data));
		data = new byte[buffer.position()];
		System.arraycopy(buffer.array(), 0, data, 0, data.length);
		
		data = obfuscateBytes(data);
		byte[] final_bytes = new byte[data.length + 1];
		
		// Format version marker.
		final_bytes[0] = (byte) 1;
		
		System.arraycopy(data, 0, final_bytes, 1, data.length);

		return final_bytes;
	}
	
	/**
	 * Splits at the first two dashes, and everything after the second dash must parse as an
	 * integer, so 01234567890-PP1-1-2 fails with the device-number message. The OIB is checked for
	 * length only, not for digits.
	 */
	public static ActivationData decode(String j_activation_code) throws Exception{
		ActivationData aData = new ActivationData();
		
		int firstD = j_activation_code.indexOf('-');
		
		if (firstD == -1) throw new Exception(GRESKA_FORMAT);
		
		String jOib = j_activation_code.substring(0, firstD);
		
		if (jOib.length() != 11) throw new Exception("Duljina OIB-a mora biti 11 znakova.");
		
		String sub = j_activation_code.substring(firstD + 1);
		
		int othD = sub.indexOf('-');
		
		if (othD == -1) throw new Exception(GRESKA_FORMAT);
		
		String jPP = sub.substring(0, othD);
		
		if (jPP.length() < 1 || jPP.length() > 20) throw new Exception("Duljina poslovnog prostora mora biti između 1 i 20 znakova.");
		
		String jNU = sub.substring(othD + 1);
		
		if (jNU.length() < 1) throw new Exception("Oznaka naplatnog uređaja mora biti zadana.");
		
		Integer jNUInt;
		try{
			jNUInt = Integer.valueOf(jNU);
		} catch(Exception e){
			throw new Exception("Naplatni uređaj mora biti broj.");
		}
		
		aData.setOib(jOib);
		aData.setPp(jPP);
		aData.setNu(jNUInt);
		
		return aData;
	}
	
	private byte[] doXOR(byte[] key, byte[] data) {
		byte[] new_bytes = new byte[data.length];

		for (int i = 0; i < data.length; i ++)
			new_bytes[i] = (byte) (key[i % key.length] ^ data[i]);
		
		return new_bytes;
	}

	private byte[] obfuscateBytes(byte[] bytes){
		int len = bytes.length;

		// Pad length up to a multiple of 4.
		boolean add = (len % 4) != 0;
		// Example: 13 bytes give 13 % 4 = 1, so 3 zero bytes raise len to 16.
		len += (add) ? 4 - (len % 4) : 0;

		byte[] enc_bytes = new byte[len];

		byte[] key = new byte[]{0x01, 0x02, 0x03, 0x04};
		byte[] vKey = new byte[]{0, 0, 0, 0};
		byte[] data;
		
		// Each 4-byte block is XORed with the previous output block and the key.
		for (int j = 0; j < len / 4; j ++){
			data = new byte[4];
			
			// The last block copies only the bytes that remain and leaves the rest of data zero;
			// for 13 bytes, block 3 copies one byte.
			System.arraycopy(bytes, j * 4, data, 0, ((j * 4) + 4 >= bytes.length) ? bytes.length - (j * 4) : 4);
			
			data = doXOR(vKey, data);
			data = doXOR(key, data);
			
			// Each output block feeds the next, so blocks must be reversed in the same order.
			vKey = data;
			
			System.arraycopy(data, 0, enc_bytes, j * 4, 4);
		}
		
		return enc_bytes;
	}
	
	private byte[] deobfuscateBytes(byte[] e_bytes){
		byte[] d_bytes = new byte[e_bytes.length];
		
		byte[] key = new byte[]{0x01, 0x02, 0x03, 0x04};
		byte[] vKey = new byte[]{0, 0, 0, 0};
		byte[] data;
		
		for (int j = 0; j < e_bytes.length / 4; j ++){
			data = new byte[4];
			
			System.arraycopy(e_bytes, j * 4, data, 0, 4);
			
			data = doXOR(key, data);
			data = doXOR(vKey, data);
			
			vKey = new byte[4];
			
			System.arraycopy(e_bytes, j * 4, vKey, 0, 4);
			System.arraycopy(data, 0, d_bytes, j * 4, 4);
		}
		
		return d_bytes;
	}
	
	/**
	 * Sums signed byte values and keeps the low 8 bits: bytes 1, 2 and 3 give 6, and overflow
	 * wraps.
	 */
	private byte getCRC(byte[] bytes){
		int crc = 0;
		
		for (int i = 0; i < bytes.length; i ++)
			crc += bytes[i];
		
		return (byte) (crc);
	}
	
	// Packs the 11 OIB digits as nibbles into 6 bytes.
	private byte[] getOIBBytes(){
		byte[] bytes = new byte[6];
		
		for (int i = 0; i < 6; i ++){
			// Digits are read as the character minus '0'. At i = 5 index 11 is past the last
			// digit, so the low nibble of the sixth byte is zero.
			bytes[i] = (byte) ((((oib.charAt(i * 2) - 48) & 0xf) << 4) | ((i * 2) + 1 <= 10 ? ((oib.charAt((i * 2) + 1) - 48) & 0xf) : 0));
			if (((i * 2) + 1) > 10) return bytes;
		}

		return bytes;
	}
	
	private static String getOIBString(byte[] bytes){
		StringBuilder builder = new StringBuilder();
		
		char c;
		for (int i = 0; i < 6; i ++){
			c = (char) (((bytes[i] & 0xf0) >> 4) + 48);
			builder.append(c);
			
			if (((i * 2) + 1) > 10) return builder.toString();
			
			c = (char) ((bytes[i] & 0xf) + 48);
			builder.append(c);
		}

		return builder.toString();
	}
	
	private byte[] getPPBytes(){
		// The zero terminator marks the end for getPPString; the label is encoded with the
		// platform default charset.
		return (pp + '\0').getBytes();
	}
	
	private static String getPPString(ByteBuffer buffer){
		StringBuilder builder = new StringBuilder();
		
		char c = 0; byte b = 0;
		do{
			b = buffer.get();
			c = (char) b;
			
			if (c != 0) builder.append(c);
		} while(c != 0);
		
		return builder.toString();
	}
}
