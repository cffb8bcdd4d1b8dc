/*
 * Checked exception with a fixed message, thrown when the Bluetooth adapter is disabled.
 */
package com.norsator.bluetooth;

public class BluetoothNeaktivanException extends Exception{
	public BluetoothNeaktivanException() {
		super("Bluetooth nije aktiviran - morate ga aktivirati prije korištenja printera!");
	}
}
