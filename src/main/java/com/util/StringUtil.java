/*
 * Text helpers for hex dumps, padding to a fixed width, and splitting text into fixed-size chunks
 * or word-wrapped lines.
 */
package com.util;

import java.util.ArrayList;

public class StringUtil {
	public static String BytesToString(byte[] bytes, int len) {
		String s = "";
		for (int b = 0; b < len; b++) {
			// Puts a space before each byte, e.g. {0x0A, (byte)0xFF} with len 2 gives " 0A FF".
			// len must not exceed bytes.length.
			s += String.format(" %02X", bytes[b]);
		}

		return s;
	}
	
	public static String padRight(String str, int padSize) {
		// padSize must be at least 1. A longer string is returned whole, not truncated.
		return String.format("%1$-" + padSize + "s", str);
	}
	
	public static String padLeft(String str, int padSize) {
		return String.format("%1$" + padSize + "s", str);
	}
	
	public static String padLeft(String str, char padChar, int padSize) {
		int diff = padSize - str.length();
		StringBuilder sb = new StringBuilder();
		
		for(int i = 0; i < diff; i++) {
			sb.append(padChar);
		}
		
		sb.append(str);
		
		return sb.toString();
	}
	
	public static String padRight(String str, char padChar, int padSize) {
		int diff = padSize - str.length();
		StringBuilder sb = new StringBuilder();
		
		sb.append(str);
		
		for(int i = 0; i < diff; i++) {
			sb.append(padChar);
		}
		
		return sb.toString();
	}
	
	public static String[] splitStringEvery(String s, int interval) {
		// Gives ceil(length/interval) pieces with the remainder in the last one, e.g. "abcdefg"
		// with 3 gives "abc", "def", "g". s must be non-empty, because an empty result array has
		// no last slot.
		int arrayLength = (int) Math.ceil(((s.length() / (double)interval)));
		String[] result = new String[arrayLength];

	    int j = 0;
	    int lastIndex = result.length - 1;
	    for (int i = 0; i < lastIndex; i++) {
	        result[i] = s.substring(j, j + interval);
	        j += interval;
	    } 
	    result[lastIndex] = s.substring(j);

	    return result;
	}
	
	public static String[] splitStringSmart(String text, int len) {
		ArrayList<String> result = new ArrayList<String>();
		String[] tokens = text.split(" ");

		String partialLine = "";

		for (int i = 0; i < tokens.length; i++) {
			String t = tokens[i];

			// If adding the new word will make the current line longer than max,
			// start a new line
			if (t.length() + partialLine.length() > len && partialLine.length() > 0) {
				result.add(partialLine.substring(0, partialLine.length() - 1));
				partialLine = ""; // Start a new line
			}

			// add current word to partial line
			partialLine += t + " ";
		}

		if (partialLine.length() > 0)
			result.add(partialLine.substring(0, partialLine.length() - 1));

		String[] r = new String[result.size()];
		return result.toArray(r);
	}
}
