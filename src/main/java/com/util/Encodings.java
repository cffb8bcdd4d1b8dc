/*
 * Turns text into byte arrays for a chosen CodePage. Two code pages use hand-written tables for
 * the ten Croatian letters with diacritics, and any other CodePage has those letters replaced by
 * plain Latin ones.
 */
package com.util;

import com.sylero.params.CodePage;

public class Encodings {
	public static byte[] encode(String s, CodePage codePage) {
		if(codePage == CodePage.WIN1250) {
			return getBytesWIN1250(s);
		} else if(codePage == CodePage.DOS852) {
			return getBytesCP852(s);
		} else {
			return getBytesBezHrvZnakova(s);
		}
	}

	public static byte[] getBytesWIN1250(String s) {
		// Writes one output byte per char, so the result length always equals s.length(). A char
		// outside the table whose value exceeds 0xFF becomes 0x3F, every other char keeps its low
		// byte, and a surrogate pair gives two 0x3F bytes.
		byte[] r = new byte[s.length()];

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 'č') {
				r[i] = (byte) 0xE8;
			} else if (c == 'ć') {
				r[i] = (byte) 0xE6;
			} else if (c == 'ž') {
				r[i] = (byte) 0x9E;
			} else if (c == 'đ') {
				r[i] = (byte) 0xF0;
			} else if (c == 'š') {
				r[i] = (byte) 0x9A;
			} else if (c == 'Č') {
				r[i] = (byte) 0xC8;
			} else if (c == 'Ć') {
				r[i] = (byte) 0xC6;
			} else if (c == 'Ž') {
				r[i] = (byte) 0x8E;
			} else if (c == 'Đ') {
				r[i] = (byte) 0xD0;
			} else if (c == 'Š') {
				r[i] = (byte) 0x8A;
			} else {
				if ((c & 0xFF00) != 0) { // high bytes remove
					r[i] = 0x3F;
				} else {
					r[i] = (byte) (c & 0xFF);
				}
			}
		}
		return r;
	}

	public static byte[] getBytesBezHrvZnakova(String s) {
		s = s.replace('č', 'c');
		s = s.replace('ć', 'c');
		s = s.replace('š', 's');
		s = s.replace('đ', 'd');
		s = s.replace('ž', 'z');

		s = s.replace('Č', 'C');
		s = s.replace('Ć', 'C');
		s = s.replace('Š', 'S');
		s = s.replace('Đ', 'D');
		s = s.replace('Ž', 'Z');

		// The remaining text is encoded with the platform default charset, so other non-ASCII
		// chars may take several bytes or be replaced.
		return s.getBytes();
	}

	public static byte[] getBytesCP852(String s) {
		// Same scheme as getBytesWIN1250, with its own byte table.
		byte[] r = new byte[s.length()];

		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == 'č') {
				r[i] = (byte) 0x9F;
			} else if (c == 'ć') {
				r[i] = (byte) 0x86;
			} else if (c == 'ž') {
				r[i] = (byte) 0xA7;
			} else if (c == 'đ') {
				r[i] = (byte) 0xD0;
			} else if (c == 'š') {
				r[i] = (byte) 0xE7;
			} else if (c == 'Č') {
				r[i] = (byte) 0xAC;
			} else if (c == 'Ć') {
				r[i] = (byte) 0x8F;
			} else if (c == 'Ž') {
				r[i] = (byte) 0xA6;
			} else if (c == 'Đ') {
				r[i] = (byte) 0xD1;
			} else if (c == 'Š') {
				r[i] = (byte) 0xE6;
			} else {
				if ((c & 0xFF00) != 0) { // high bytes remove
					r[i] = 0x3F;
				} else {
					r[i] = (byte) (c & 0xFF);
				}
			}
		}

		return r;
	}
}
