/*
 * Thrown when the printer interface has no bulk OUT endpoint to send data through.
 */
package com.norsator.usbprinter;

public class UsbNoBulkEndpointException extends Exception {
    public UsbNoBulkEndpointException() {
    	super("Ne mogu slati podatke na USB uređaj - nepodržani izlaz.");
    }	 
}
