/*
 * Activity that lists Bluetooth devices, lets the user turn Bluetooth on and scan, shows a
 * device's service UUIDs, and opens a settings screen for one device. onCreate checks for an
 * adapter first. Without one it shows a dialog and returns early, and closing that dialog finishes
 * the activity. Otherwise it builds the list adapter, seeded with bonded devices, and registers a
 * receiver that appends each device that discovery reports. When the settings screen returns OK,
 * the device's name and address and its printer parameters go back to the caller as this
 * activity's result.
 */
package com.talvitro;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.bluetooth.util.BluetoothUtil;
import com.dialogs.MsgDialogFragment;
import com.sylero.params.PostavkePrintera;
import com.sylero.params.PrinterParams;

public class BluetoothPrinter extends FragmentActivity implements MsgDialogFragment.OnMsgDialogFinished {
	/**
	 * Action matched in the receiver; it is added to the intent filter next to ACTION_FOUND.
	 */
	private static final String FETCH_UUIDS = "android.bluetooth.device.action.UUID";
	/**
	 * Result extra key holding the chosen device as name and address joined by " - ", set in
	 * onActivityResult.
	 */
	public static final String RET_IME_UREDJAJA = "IME";
	/**
	 * Result extra key holding the PrinterParams that the settings screen returned.
	 */
	public static final String RET_PRINTER_PARAMS = "PARAMS";
	
	private static final int REQUEST_ENABLE_BT = 0;
	/**
	 * Request code for the per-device settings screen; onActivityResult acts only on this code.
	 */
	private static final int REQ_POSTAVKE_PRINTERA = 1;
	
	/**
	 * Null when the device has no Bluetooth. onCreate then returns before any listener or adapter
	 * is set up, so the button handlers and DevicesAdapter only run with it set.
	 */
	private BluetoothAdapter mBTAdapter = null;
	/**
	 * Created in onCreate before the receiver is registered, because the receiver adds found
	 * devices to it.
	 */
	private DevicesAdapter mDevAdapter = null;
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice dev;
			String action = intent.getAction();
			
			// Each discovery hit is appended to the adapter shown in lvDevices.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				mDevAdapter.add(dev);
			} else if (FETCH_UUIDS.equals(action)) {
				dev = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				intent.getParcelableArrayExtra(BluetoothDevice.EXTRA_UUID);
			}
		}
	};

	private Button btnUkljuciBT = null, btnTrazi = null;
	private ListView lvDevices = null;
	private PrinterParams printerParams = null;
	
	
	/**
	 * Must run after setContentView, since findViewById searches the inflated layout.
	 */
	private void getComponents() {
		btnUkljuciBT = (Button) findViewById(R.id.btnUkljuciBT);
		btnTrazi = (Button) findViewById(R.id.btnTraziUredjaje);
		lvDevices = (ListView) findViewById(R.id.lvBTUredjaji);
	}

	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bluetooth_printer);
		
		getComponents();

		// Parameters passed in by the caller under "printer"; each row's settings button forwards
		// them unchanged to the settings screen.
		printerParams = (PrinterParams) getIntent().getSerializableExtra("printer");
		
		// Without an adapter, setup stops here. onMsgDialogFinished closes the activity when this
		// dialog, tagged dialog-no-bt, finishes.
		if((mBTAdapter = BluetoothAdapter.getDefaultAdapter()) == null) {
			MsgDialogFragment.newInstance(
					"Vaš uređaj nema ugrađen Bluetooth radio. " +
					"Nije moguće postaviti Bluetooth printer."
			).show(getSupportFragmentManager(), "dialog-no-bt");
			return;
		}
		
		btnUkljuciBT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				enableBT();			
			}
		});
		btnTrazi.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				traziUredjaje();
			}
		});
		
		// Any exception from building the adapter or registering the receiver is only logged. The
		// screen then stays open with no list adapter and no receiver.
		try {
				mDevAdapter = new DevicesAdapter();
				lvDevices.setAdapter(mDevAdapter);
	
				// skeniranje novih uređaja
				IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
				filter.addAction(FETCH_UUIDS);
				
				// API 26 and up use the overload that takes flags, passing RECEIVER_NOT_EXPORTED;
				// older versions use the two-argument form.
				if(Build.VERSION.SDK_INT >= 26)
					registerReceiver(mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				else
					registerReceiver(mReceiver, filter);
			}
			catch(Exception e) {
				Log.e("BT_DevicesAdapter", Log.getStackTraceString(e));
			}
	}
	
	@Override
	public void onDestroy() {
		try {
			// Also reached when onCreate returned before registering, which is why the exception
			// below is caught.
			unregisterReceiver(mReceiver);
		}
		catch(IllegalArgumentException e) {
			// receiver nije registriran (npr. uređaj bez Bluetootha)
		}
		super.onDestroy();
	}
	
	private void enableBT() {
		try {
			// Asks only when Bluetooth is off; the system dialog's answer returns to
			// onActivityResult under REQUEST_ENABLE_BT.
			if (! mBTAdapter.isEnabled()) {
				Intent enableBTIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
				startActivityForResult(enableBTIntent, REQUEST_ENABLE_BT);
			}
		}
		catch(Exception e) {
			// Only a message containing "Permission Denial" gets the user dialog; every exception
			// is logged.
			if(e.getMessage().contains("Permission Denial")) {
				MsgDialogFragment.newInstance("Aplikacija nema potrebna dopuštenja za pristup " +
						"Bluetooth uređaju. Odite u postavke i dopustite korištenje"
					).show(getSupportFragmentManager(), "dialog-discovery-error");
			}
			Log.e("BT_enableBT", Log.getStackTraceString(e));
		}
	}
	
	private void traziUredjaje() {
		try {
			// Clearing first also removes the bonded devices added in the constructor, so after a
			// scan the list holds only devices found by this discovery.
			mDevAdapter.clear();
			// Any running discovery is cancelled before a new one starts. startDiscovery returns
			// false when it cannot start, and that case gets the dialog below.
			mBTAdapter.cancelDiscovery();
			if (! mBTAdapter.startDiscovery()) {
				MsgDialogFragment.newInstance("Nije moguće pokrenuti pretraživanje uređaja. " +
						"Provjerite je li Bluetooth uključen."
					).show(getSupportFragmentManager(), "dialog-discovery-error");
				return;
			}
		}
		catch(Exception e) {
			// Any exception here gets the permission message, then is logged.
			MsgDialogFragment.newInstance("Aplikacija nema potrebna dopuštenja za pristup Bluetooth " +
					"uređaju. Dopuštenja može promjeniti u postavkama uređaja"
				).show(getSupportFragmentManager(), "dialog-discovery-error");
			Log.e("BT_enableBT", Log.getStackTraceString(e));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent resIntent) {
		// Only the settings screen's result is handled; the enable-Bluetooth result passes through
		// with no action.
		if(requestCode == REQ_POSTAVKE_PRINTERA) {
			if(resultCode == RESULT_OK && resIntent != null) {
				BluetoothDevice dev = resIntent.getParcelableExtra("PRINTER");
				PrinterParams pParams = (PrinterParams) resIntent.getSerializableExtra("PARAMS");
				Intent retIntent = new Intent();
				// Name and address are joined with " - " into one display string.
				retIntent.putExtra(RET_IME_UREDJAJA, dev.getName() + " - " + dev.getAddress());
				retIntent.putExtra(RET_PRINTER_PARAMS, pParams);
				setResult(RESULT_OK, retIntent);
				this.finish();
			}
		}
	}
	
	// interfejs callbacka OnMsgDialogFinished
	@Override
	public void onMsgDialogFinished(DialogFragment dlg) {
		// Only the no-Bluetooth dialog closes the activity; other tags such as dialog-uuids just
		// close the dialog.
		if(dlg.getTag().equalsIgnoreCase("dialog-no-bt"))
			finish();
	}

	
	/**
	 * Row adapter over BluetoothDevice. The constructor fills it with bonded devices, the receiver
	 * appends discovered ones, and each row wires a settings button and a UUID details button.
	 */
	private class DevicesAdapter extends ArrayAdapter<BluetoothDevice> {

		public DevicesAdapter() {
			super(BluetoothPrinter.this, R.layout.btdevice_item);
			// Requires mBTAdapter to be set, which onCreate checks before it constructs this
			// adapter.
			for (BluetoothDevice dev: mBTAdapter.getBondedDevices())
				add(dev);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Rows are inflated once and their views are cached in a ViewHolder on the tag.
			// Recycled rows reuse that holder, so every text and listener below is set again for
			// the new position.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.btdevice_item, null);
				ViewHolder holder = new ViewHolder();
				holder.tvNaziv = (TextView) convertView.findViewById(R.id.tvNaziv);
				holder.tvAdresa = (TextView) convertView.findViewById(R.id.tvAdresa);
				holder.tvStanje = (TextView) convertView.findViewById(R.id.tvStanje);
				holder.tvContents = (TextView) convertView.findViewById(R.id.tvContents);
				holder.btnPostavke = (Button) convertView.findViewById(R.id.btnPostavke);
				holder.btnDetalji = (Button) convertView.findViewById(R.id.btnDetalji);
				convertView.setTag(holder);
			}
			
			final BluetoothDevice dev = getItem(position);
			ViewHolder holder = (ViewHolder) convertView.getTag();
			holder.tvNaziv.setText("Naziv: " + dev.getName());
			// Imaging-class devices get a green name, others black; both branches set a colour so
			// a recycled row never keeps the old one.
			boolean isPrinter = (dev.getBluetoothClass().getMajorDeviceClass() == BluetoothClass.Device.Major.IMAGING);
			holder.tvNaziv.setTextColor(isPrinter? Color.GREEN : Color.BLACK);
			holder.tvAdresa.setText("Adresa: " + dev.getAddress());
			String bondState;
			// Any bond state outside the three known ones gets the default label.
			switch(dev.getBondState()) {
			case BluetoothDevice.BOND_BONDED:
				bondState = "upareni"; break;
			case BluetoothDevice.BOND_BONDING:
				bondState = "u procesu"; break;
			case BluetoothDevice.BOND_NONE:
				bondState = "neupareni"; break;
			default:
				bondState = "bez statusa";
			}
			holder.tvStanje.setText("Stanje: " + bondState);
			BluetoothClass btc = dev.getBluetoothClass();
			holder.tvContents.setText("Major/minor class: " + 
					btc.getMajorDeviceClass() + "/" + btc.getDeviceClass());
			// Listeners are replaced on every bind, so a recycled row's buttons act on the device
			// now at this position, captured as final dev.
			holder.btnPostavke.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(BluetoothPrinter.this, PostavkePrintera.class);
					intent.putExtra("PRN", dev);
					intent.putExtra("printerParams", printerParams);
					// Its OK result is handled in onActivityResult under REQ_POSTAVKE_PRINTERA.
					startActivityForResult(intent, REQ_POSTAVKE_PRINTERA);
				}
			});
			holder.btnDetalji.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// For an unpaired device, a channel-1 RFCOMM socket is created through
					// BluetoothUtil and closed at once. The secure variant is tried first and the
					// insecure one only if it throws; both errors are only printed.
					if(dev.getBondState() == BluetoothDevice.BOND_NONE) {
						try {
							BluetoothUtil.createRfcommSocket(dev, 1).close();
						}
						catch(Exception e) {
							e.printStackTrace();
							try {
								BluetoothUtil.createInsecureRfcommSocket(dev, 1).close();
							}
							catch(Exception e2) {
								e2.printStackTrace();
							}
						}
					}
					// Null UUIDs give the single line "nema"; otherwise each UUID gets its own
					// line under the heading.
					ParcelUuid[] uuids = BluetoothUtil.getUuids(dev);
					String msg = "Podržani UUID-ovi:\n";
					if(uuids != null) {
						for(ParcelUuid uuid: uuids)
							msg += uuid.toString() + "\n";
					}
					else
						msg += "nema\n";
					MsgDialogFragment.newInstance(msg)
						.show(getSupportFragmentManager(), "dialog-uuids");
				}
			});
			
			return convertView;
		}
		
		class ViewHolder {
			TextView tvNaziv = null;
			TextView tvAdresa = null;
			TextView tvStanje = null;
			TextView tvContents = null;
			Button btnPostavke = null;
			Button btnDetalji = null;
		}
	}
}
