/*
 * Holds the ESC character and a symbol-set selection command built from it.
 */
package com.norsator.bluetooth;

public class PCLKonstante
{
	public static final String ESCAPE = "\u001b";
	public static final String SYMBOLSET_DOS852 = "17U";
	public static final String CMD_SYMBOLSET_DOS852 = ESCAPE+"("+SYMBOLSET_DOS852;
}
