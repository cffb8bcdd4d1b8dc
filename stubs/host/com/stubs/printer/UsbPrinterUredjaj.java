// Stand-in for a receipt printer device on USB: a printer-class device with a bulk OUT endpoint,
// attached through Robolectric's UsbManager shadow; as the shadow of its device connection it keeps
// the bytes the app sends to that endpoint with bulkTransfer. Tests name it in @Config(shadows = ...).
package com.stubs.printer;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class UsbPrinterUredjaj extends ShadowUsbDeviceConnection {
	private static final ByteArrayOutputStream primljeno = new ByteArrayOutputStream();

	/** Plugs the printer in; with dozvola the user has already allowed the app to use it. */
	public static UsbDevice prikljuci(int vendorId, int productId, boolean dozvola) {
		UsbEndpoint ulaz = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint izlaz = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface sucelje = new UsbInterface(0, 0, "Printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
		sucelje.setEndpoints(new Parcelable[] { ulaz, izlaz });
		UsbConfiguration konfiguracija = new UsbConfiguration(1, null, 0xC0, 50);
		konfiguracija.setInterfaces(new Parcelable[] { sucelje });
		UsbDevice d = new UsbDevice.Builder("/dev/bus/usb/001/002", vendorId, productId, 0, 0, 0, "Printer", "Receipt printer",
				"1.00", new UsbConfiguration[] { konfiguracija }, "1", false, false, false, false, false).build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String paket) {
						return "1";
					}
				});
		UsbManager m = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
		shadowOf(m).addOrUpdateUsbDevice(d, dozvola);
		ocisti();
		return d;
	}

	/** What the printer has printed since it was plugged in or cleared. */
	public static byte[] primljeno() {
		synchronized (primljeno) {
			return primljeno.toByteArray();
		}
	}

	public static void ocisti() {
		synchronized (primljeno) {
			primljeno.reset();
		}
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
		if (endpoint.getDirection() != UsbConstants.USB_DIR_OUT)
			return -1;
		synchronized (primljeno) {
			primljeno.write(buffer, 0, length);
		}
		return length;
	}
}
