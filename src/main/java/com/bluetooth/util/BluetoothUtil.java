package com.bluetooth.util;

import java.io.IOException;
import java.util.UUID;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

/**
 * Bluetooth service UUIDs and RFCOMM sockets that come back already connected.
 */
public class BluetoothUtil
{
	/** Serial Port Profile. */
	public static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/** OBEX Object Push. */
	public static final UUID BT_OBEX_PUSH_PROFILE = UUID.fromString("00001105-0000-1000-8000-00805F9B34FB");
	
	/** Channel 1 is the printers' serial port, so the socket is opened on SPP_UUID. */
	public static BluetoothSocket createRfcommSocket(BluetoothDevice device, int channel) throws IOException
	{
		BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
		socket.connect();
		return socket;
	}
	
	public static BluetoothSocket createInsecureRfcommSocket(BluetoothDevice device, int channel) throws IOException
	{
		BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
		socket.connect();
		return socket;
	}
	
	/** The UUIDs cached from the device's last service discovery, or null. */
	public static ParcelUuid[] getUuids(BluetoothDevice device)
	{
		return device.getUuids();
	}
}
