/*
 * Checked exception with a fixed message for a mismatched device ID.
 */
package com.talvitro.activation.ds;

public class InvalidIDException extends Exception {

	private static final long serialVersionUID = -7336611019581667497L;

	public InvalidIDException(){
		super("ID uređaja ne odgovara registracijskom kodu.");
	}
}
