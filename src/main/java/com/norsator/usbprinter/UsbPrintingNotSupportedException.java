/*
 * Thrown when none of the USB device's interfaces has the printer class.
 */
package com.norsator.usbprinter;

public class UsbPrintingNotSupportedException extends Exception {
    public UsbPrintingNotSupportedException() {
    	super("USB uređaj ne podržava sylero!");
    }
}
