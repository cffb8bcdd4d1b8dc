package com.util;

/**
 * Base64 (RFC 4648) encoding on one line, with no line wraps.
 */
public class Base64 {

	public static String encode(byte[] data) {
		return java.util.Base64.getEncoder().encodeToString(data);
	}
}
