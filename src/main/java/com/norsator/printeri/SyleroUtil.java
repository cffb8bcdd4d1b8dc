package com.norsator.printeri;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.support.v4.app.FragmentActivity;

import com.dialogs.MsgDialogFragment;
import com.norsator.bluetoothprinter.BTPrinter;
import com.norsator.usbprinter.UsbPrinter;
import com.talvitro.FiskalApp;

public class SyleroUtil
	{
		//Funkcija koja provjerava spremnost printanja
		//Opća funkcija koja se koristi na svim mjestima, da se mogu bilo kada dodati još provjere
		public static boolean ProvjeriSpremnostPrintera (com.norsator.printeri.Printer printer, FragmentActivity activity, PendingIntent permissionIntent, int RESULT_BTOPEN)
			{
				//Bluetooth probaj uključiti prvo, jedina kritična stvar
				if (printer instanceof BTPrinter)
					{
						// Dohvati lokalni BT adapter
						BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
						// Ako postoji BLUETOOTH na uređaju
						if (btAdapter != null)
							{
								// Ako nije upaljen
								if (!btAdapter.isEnabled())
									{
										Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
										// ... upali ga
										activity.startActivityForResult(enableBTIntent, RESULT_BTOPEN);
										return false;
									}
							}
						else
							{
								MsgDialogFragment msgDialogFragment = MsgDialogFragment
												.newInstance("Uređaj ne podržava Bluetooth. Promijenite printer za račune u neku drugu vrstu printera, primjerice USB printer.");
								msgDialogFragment.show(activity.getSupportFragmentManager(), "nema-bt-dialog");
								return false;
							}
					}
				else if (printer instanceof UsbPrinter)
					{
						//Ako ne postoji dozvola za ovaj uređaj tog printera, zatraži je
						UsbManager usbManager = (UsbManager) FiskalApp.getContext().getSystemService(Context.USB_SERVICE);
						UsbPrinter usbPrinter = (UsbPrinter) printer;
						if (usbPrinter.getDevice() == null)
							{
								MsgDialogFragment msgDialogFragment = MsgDialogFragment
												.newInstance("USB printer nije trenutno spojen. Spojite ga pa ponovno probajte printati.");
								msgDialogFragment.show(activity.getSupportFragmentManager(), "");
								return false;
							}
						else if (!usbPrinter.hasPermission())
							{
								usbManager.requestPermission(usbPrinter.getDevice(), permissionIntent);
								return false;
							}
					}
				return true;
			}
	}
