/*
 * Receives a DSTask's result or error string, tagged with its id.
 */
package com.talvitro.activation.ds;

public interface DSListener {

	public void onDSMethodOver(int id, Object data);
	public void onDSMethodError(int id, String error);
}
