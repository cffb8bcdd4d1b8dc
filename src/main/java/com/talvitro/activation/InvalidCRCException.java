/*
 * Checked exception with a fixed message for a checksum mismatch.
 */
package com.talvitro.activation;

public class InvalidCRCException extends Exception {

	private static final long serialVersionUID = 4415316013055452698L;

	public InvalidCRCException(){
		super("CRC does not match!");
	}
}
