package com.talvitro.ispis;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.db.Param;
import com.db.ParamTip;
import com.jalrenix.FiskalParams;
import com.jalrenix.ParamsActivity;
import com.norsator.bluetoothprinter.BTPrinter;
import com.norsator.usbprinter.UsbPrinter;
import com.norsator.usbprinter.UsbPrinterPopis;
import com.stubs.printer.BtPrinterUredjaj;
import com.stubs.printer.UsbPrinterUredjaj;
import com.sylero.params.JezikIspisa;
import com.sylero.params.PostavkePrintera;
import com.sylero.params.SirinaIspisa;
import com.talvitro.BluetoothPrinter;
import com.talvitro.R;
import com.talvitro.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;

import static com.talvitro.ispis.IspisPomoc.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Parametri -> Printer za račune -> Bluetooth/USB -> popis uređaja -> PostavkePrintera. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = UsbPrinterUredjaj.class)
public class OdabirPrinteraTest {

	/** Izbor "Bluetooth"/"USB" u dijalogu načina spajanja otvara popis uređaja. */
	private static <T extends Activity> T popis(ParamsActivity params, int nacin, Class<T> c) {
		klikPostavka(params, "pfPrinterRac");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(nacin);
		idle();
		return sljedeci(params, c);
	}

	/** "Postavke" u retku uređaja otvara PostavkePrintera. */
	private static PostavkePrintera postavke(Activity popis, ListView lv, int redak) {
		lv.getChildAt(redak).findViewById(R.id.btnPostavke).performClick();
		return sljedeci(popis, PostavkePrintera.class);
	}

	private static String printerRac() {
		return Param.getParam(FiskalParams.readDB, ParamTip.DEFAULT_PRINTER_RACUN_PARAMS);
	}

	@Test
	public void bluetoothIUsbPrinterOdabraniIProbniIspis() throws Exception {
		TestApp.prijava();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BtPrinterUredjaj bt = new BtPrinterUredjaj("Zebra", "00:11:22:33:44:55");
		ParamsActivity params = Robolectric.buildActivity(ParamsActivity.class).setup().get();

		// Bluetooth: upareni printer je na popisu; pretraživanje donosi uređaje koje nađe
		BluetoothPrinter btPopis = popis(params, 0, BluetoothPrinter.class);
		ListView lv = lista(btPopis, R.id.lvBTUredjaji);
		assertEquals(1, lv.getCount());
		assertEquals("Stanje: upareni", ((TextView) lv.getChildAt(0).findViewById(R.id.tvStanje)).getText().toString());
		klikni(btPopis, R.id.btnTraziUredjaje);
		BluetoothDevice drugi = adapter.getRemoteDevice("66:77:88:99:AA:BB");
		shadowOf(drugi).setName("Slušalice");
		shadowOf(drugi).setBluetoothClass(new BluetoothClass(BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES));
		for (BluetoothDevice d : new BluetoothDevice[] { drugi, bt.uredjaj })
			btPopis.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, d));
		lv = lista(btPopis, R.id.lvBTUredjaji);
		assertEquals(2, lv.getCount());

		PostavkePrintera pp = postavke(btPopis, lv, 1);
		assertEquals("Zebra - 00:11:22:33:44:55", ((TextView) pp.findViewById(R.id.tvOpisPrintera)).getText().toString());
		odaberi(pp, R.id.cmbJezik, JezikIspisa.EPSON);
		odaberi(pp, R.id.cmbSirinaIspisa, SirinaIspisa.SIRINA_32);
		bt.cekajVezu(false);
		klikni(pp, R.id.btnTestniIspis);
		cekaj(() -> "Testna stranica uspješno poslana na printer".equals(ShadowToast.getTextOfLatestToast()));
		// testna stranica: ESC/POS QR kôd (model, veličina, razina ispravljanja, spremi podatke, ispiši)
		String s = new String(bt.primljeno(), StandardCharsets.ISO_8859_1);
		assertTrue(s, s.startsWith("\u001d(k\u0004\u00001A" + FiskalParams.getQRkod_model_pk() + "\u0000\u001d(k\u0003\u00001C"
				+ FiskalParams.getQRkod_velicina_pk() + "\u001d(k\u0003\u00001E" + FiskalParams.getQRkod_ecl_pk() + "\u001d(k"));
		int podaci = s.indexOf("1P0") + 3, kraj = s.indexOf("\u001d(k\u0003\u00001Q0");
		assertEquals(s.length() - 8, kraj);
		assertEquals(kraj - podaci + 3, s.charAt(podaci - 5) + 256 * s.charAt(podaci - 4));

		// Bluetooth isključen, a korisnik ode u pozadinu prije kraja probnog ispisa: grešku vidi kad se vrati
		lv.getChildAt(1).findViewById(R.id.btnPostavke).performClick();
		ActivityController<PostavkePrintera> c = Robolectric.buildActivity(PostavkePrintera.class, shadowOf(btPopis).getNextStartedActivity()).setup();
		shadowOf(adapter).setEnabled(false);
		c.get().findViewById(R.id.btnTestniIspis).performClick();
		c.pause().saveInstanceState(new Bundle()).stop();
		cekaj(() -> c.get().getSupportFragmentManager().findFragmentByTag("dialog-print-error") != null);
		c.start().resume();
		assertTrue(poruka(c.get(), "dialog-print-error").startsWith("Greška prilikom ispisa."));
		shadowOf(adapter).setEnabled(true);

		klikni(pp, R.id.btnOdaberi);
		vrati(btPopis, pp);
		vrati(params, btPopis);
		assertEquals("TIP=BT;ADR=00:11:22:33:44:55;KOM=SSP;JEZIK=EPSON;SIRINA=S32;CODEPAGE=DOS852;", printerRac());
		assertEquals("Zebra - 00:11:22:33:44:55", params.findPreference("pfPrinterRac").getSummary());
		assertEquals("00:11:22:33:44:55", ((BTPrinter) FiskalParams.getPrinterRac()).getAddress());

		// USB: priključeni printer još bez dozvole; probni ispis PCL-om traži dozvolu, a kad je korisnik
		// da, sustav javlja uređaj i dozvolu kroz PendingIntent ekrana i ispis ide izravno na uređaj
		UsbDevice usb = UsbPrinterUredjaj.prikljuci(1208, 514, false);
		UsbPrinterPopis usbPopis = popis(params, 1, UsbPrinterPopis.class);
		lv = lista(usbPopis, R.id.lvUsbUredjaji);
		assertEquals(1, lv.getCount());
		pp = postavke(usbPopis, lv, 0);
		odaberi(pp, R.id.cmbJezik, JezikIspisa.PCL);
		odaberi(pp, R.id.cmbSirinaIspisa, SirinaIspisa.SIRINA_80);
		klikni(pp, R.id.btnTestniIspis);
		assertEquals(0, UsbPrinterUredjaj.primljeno().length);
		usbDozvola(pp, "mPermissionIntent", usb);
		s = new String(UsbPrinterUredjaj.primljeno(), StandardCharsets.ISO_8859_1);
		assertTrue(s, s.startsWith("\033(17U\033(s0B") && s.endsWith("\r\n\f"));

		klikni(pp, R.id.btnOdaberi);
		vrati(usbPopis, pp);
		vrati(params, usbPopis);
		assertEquals("TIP=USB;VENDOR=1208;PRODUCT=514;JEZIK=PCL;SIRINA=S80;CODEPAGE=DOS852;", printerRac());
		assertEquals(usb.getDeviceName(), params.findPreference("pfPrinterRac").getSummary());
		assertTrue(FiskalParams.getPrinterRac() instanceof UsbPrinter);
	}
}
