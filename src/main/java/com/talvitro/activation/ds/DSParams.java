/*
 * Composes the base REST address of the registration service from fixed protocol, host, port and
 * path constants.
 */
package com.talvitro.activation.ds;

public class DSParams {
	public static final String PROTOCOL = "http";
	public static final String IP_ADDR = "192.168.43.178";
	public static final int PORT = 9999;
	public static final String DS_ADDR = "datasnap/rest/TRegMethods";
	
	public static String getBaseAddr(){
		return PROTOCOL + "://" + IP_ADDR + ":" + Integer.toString(PORT) + "/" + DS_ADDR;
	}
}
