/*
 * Thrown when no attached USB device matches the configured vendor and product IDs.
 */
package com.norsator.usbprinter;

public class NoUsbPrinterException extends Exception {
    public NoUsbPrinterException() {
    	super("USB printer trenutno nije spojen!");
    }	 
}
