package com.talvitro;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Looper;

import com.db.Param;
import com.db.ParamTip;
import com.jalrenix.FiskalParams;
import com.stubs.fiskal.FiskalServer;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.security.KeyStore;
import java.time.Duration;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test setup: the state a user or the host gives the app. */
public class TestApp {
	public static final File CERTS = new File(System.getProperty("certs.dir", "target/certs"));
	public static final String LOZINKA = "test123";

	/** Logs in as the seeded admin, as Login does; a fresh sandbox holds no session. */
	public static void prijava() throws Exception {
		FiskalParams.init("admin", "");
	}

	/** The user's test certificate and fiscalization on, as set in the settings; then a new login. */
	public static void fiskalizacija() throws Exception {
		prijava();
		Param.setParam(FiskalParams.writeDB, ParamTip.CERT_TEST_PUTANJA, Uri.fromFile(new File(CERTS, "korisnik.p12")).toString());
		Param.setParam(FiskalParams.writeDB, ParamTip.CERT_TEST_LOZINKA, LOZINKA);
		Param.setParam(FiskalParams.writeDB, ParamTip.NE_FISKALIZIRATI_RACUNE, "0");
		Param.setParam(FiskalParams.writeDB, ParamTip.MATICNI_OIB, "12345678903");
		FiskalParams.init("admin", "");
	}

	public static FiskalServer server() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(new File(CERTS, "server.p12"))) {
			ks.load(in, LOZINKA.toCharArray());
		}
		return FiskalServer.start(8449, ks, LOZINKA.toCharArray());
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** A finished screen's result goes back to the one that started it, as the system does. */
	public static void vrati(Activity roditelj, Activity dijete) {
		assertTrue(dijete.isFinishing());
		shadowOf(roditelj).receiveResult(dijete.getIntent(), shadowOf(dijete).getResultCode(), shadowOf(dijete).getResultIntent());
		idle();
	}

	public static void klikni(Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	/** The user allows the USB printer: the system answers through the PendingIntent the screen keeps in the named field. */
	public static void usbDozvola(Activity a, String polje, UsbDevice d) throws Exception {
		shadowOf((UsbManager) a.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(d, true);
		Field f = a.getClass().getDeclaredField(polje);
		f.setAccessible(true);
		((PendingIntent) f.get(a)).send(a, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, d).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
		idle();
	}

	/** Runs the main looper until the background work the screen started has ended. */
	public static void cekaj(Callable<Boolean> gotovo) throws Exception {
		for (int i = 0; i < 300 && !gotovo.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
