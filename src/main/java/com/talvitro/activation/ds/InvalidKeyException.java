/*
 * Checked exception with a fixed message for an incorrect activation code.
 */
package com.talvitro.activation.ds;

public class InvalidKeyException extends Exception {

	private static final long serialVersionUID = 4720203321700893788L;

	public InvalidKeyException(){
		super("Aktivacijski kod nije točan.");
	}
}
