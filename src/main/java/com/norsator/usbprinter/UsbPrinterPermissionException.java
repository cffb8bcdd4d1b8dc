/*
 * Thrown when the app has no permission to open the matched USB device.
 */
package com.norsator.usbprinter;

public class UsbPrinterPermissionException extends Exception {
    public UsbPrinterPermissionException() {
    	super("Nemate prava za USB uređaj.");
    }	 
}
