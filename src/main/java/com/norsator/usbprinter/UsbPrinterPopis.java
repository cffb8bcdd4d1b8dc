/*
 * Activity that lists the attached USB devices, keeps the list current through attach and detach
 * broadcasts, and lets the user open printer settings for any listed device. Rows whose device has
 * a printer-class interface with a bulk output are shown in blue. The settings screen is started
 * for a result. When it returns OK with data, this activity passes the device name and the
 * returned UsbPrinterParams back to its own caller, then finishes.
 */
package com.norsator.usbprinter;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.talvitro.R;
import com.sylero.params.PostavkePrintera;
import com.sylero.params.PrinterParams;
import com.sylero.params.UsbPrinterParams;

import java.util.HashMap;

public class UsbPrinterPopis extends Activity {
	private static final String ACTION_USB_PERMISSION = "com.example.usbprintanje.USB_PERMISSION";
	
	/**
	 * Request code that routes the settings screen's result to onActivityResult.
	 */
	private static final int REQ_POSTAVKE_PRINTERA = 1;
	
	private UsbDevAdapter mAdapter = null;
	private ListView lvUsbUredjaji=null;
	private Button btnOsvjezi=null;

	private UsbManager mManager=null;
	private PrinterParams printerParams=null;
	/**
	 * Extra keys for the result sent back to the caller: the chosen device name and its printer
	 * parameters.
	 */
	public static final String RET_IME_UREDJAJA="IME", RET_PRINTER_PARAMS="PARAMS";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_usb_printer_popis);
		mManager=(UsbManager) getSystemService(Context.USB_SERVICE);
		
		//dohvati printer params ako je postavljeno
		printerParams = (PrinterParams)getIntent().getSerializableExtra("printer");
		
		btnOsvjezi = (Button)findViewById(R.id.btnOsvjezi);
		btnOsvjezi.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getUsbDevices();
			}
		});
		
		// The adapter must exist before getUsbDevices runs, because that method clears and fills
		// it. The list view is bound to it afterwards.
		mAdapter = new UsbDevAdapter(this);

		//dohvatiti spojene usb uredjaje
		getUsbDevices();

		//prikazati uredjaje u listi
		lvUsbUredjaji = (ListView)findViewById(R.id.lvUsbUredjaji);
		lvUsbUredjaji.setAdapter(mAdapter);

		//receiveri za prikacivanje/odkacivanje USB uredjaja
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From Android O on, the receiver is registered as not exported, so other apps cannot
        // deliver broadcasts to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			registerReceiver(mUsbReceiver, filter, RECEIVER_NOT_EXPORTED);
		else
			registerReceiver(mUsbReceiver, filter);
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterReceiver(mUsbReceiver);
    }
	
	/**
	 * Keeps the adapter in step with hot-plug events: an attached device is appended and a
	 * detached one removed, and the adapter refreshes the list.
	 */
	BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
	
		//get attached device
		if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			mAdapter.add(device);
		}
		else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
			UsbDevice device = (UsbDevice)intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			// remove drops the first item equal to this device; if none matches, the list stays
			// unchanged.
			mAdapter.remove(device);
		}
	}
	};
	
	/**
	 * Rebuilds the list from the manager's current device map. Clearing first avoids duplicate
	 * rows when the refresh button calls this again, and an empty map gives an empty list.
	 */
	private void getUsbDevices() {
		mAdapter.clear();
		HashMap<String, UsbDevice> devMap = mManager.getDeviceList();
		mAdapter.addAll(devMap.values());
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the settings request is handled. A non-OK result or null data leaves this activity
		// open.
		switch(requestCode) {
		case REQ_POSTAVKE_PRINTERA:
			if (resultCode==RESULT_OK) {
				if (data!=null) {
					UsbDevice prn = (UsbDevice)data.getParcelableExtra("PRINTER");
					UsbPrinterParams params = (UsbPrinterParams)data.getSerializableExtra("PARAMS");
					Intent ret = new Intent();
					ret.putExtra(RET_IME_UREDJAJA, prn.getDeviceName());
					ret.putExtra(RET_PRINTER_PARAMS, params);
					setResult(RESULT_OK, ret);
					finish();
				}
			}
			break;
		}
	}
	
	/**
	 * Adapter over UsbDevice objects that builds each row from usbdevice_item and reuses recycled
	 * rows through a ViewHolder kept in the view tag.
	 */
	public class UsbDevAdapter extends ArrayAdapter<UsbDevice> {
	    public UsbDevAdapter(Context context) {
	        super(context, R.layout.usbdevice_item);
	    }
	 
	    class ViewHolder {
	        TextView tvName;
	        TextView tvClass;
	        TextView tvManufId;
	        Button btnPostavke;
	    }
	 
	    @Override
	    public View getView(int pos, View view, ViewGroup parent) {
	    	final UsbDevice dev; 
	        ViewHolder viewHolder;
	        // A null view means there is no recycled row, so one is inflated and its child views
	        // are looked up once and cached.
	        if (view == null) {
	        	LayoutInflater li = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            view = li.inflate(R.layout.usbdevice_item, null);
	            viewHolder = new ViewHolder();
	            viewHolder.tvName = (TextView) view.findViewById(R.id.tvName);
	            viewHolder.tvClass = (TextView) view.findViewById(R.id.tvClass);
	            viewHolder.tvManufId = (TextView) view.findViewById(R.id.tvManufId);
	            viewHolder.btnPostavke = (Button)view.findViewById(R.id.btnPostavke);
	            view.setTag(viewHolder);
	        } else {
	            viewHolder = (ViewHolder) view.getTag();
	        }

	        dev = getItem(pos);
	        
	        viewHolder.tvName.setText("Ime: "+dev.getDeviceName());
	        // Blue marks devices that jePrinter accepts: a printer-class interface with a bulk OUT
	        // endpoint.
	        viewHolder.tvName.setTextColor(UsbPrinter.jePrinter(dev) ? Color.BLUE : Color.BLACK);
	        viewHolder.tvClass.setText(String.format("Klasa: %d/%d",dev.getDeviceClass(),dev.getDeviceSubclass()));
	        viewHolder.tvManufId.setText(String.format("Proizv./uređaj: %d/%d", dev.getVendorId(),dev.getProductId()));
	        // The listener is set on every bind because a recycled row may have shown another
	        // device. Each listener captures the dev for this position.
	        viewHolder.btnPostavke.setOnClickListener(new  View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//otvoriti postavke
					Intent i = new Intent(UsbPrinterPopis.this,PostavkePrintera.class);
					// The settings screen gets the device under PRN along with any preset printer
					// params. Its result is read back as the PRINTER and PARAMS extras.
					i.putExtra("PRN", dev);
					i.putExtra("printerParams", printerParams);
					startActivityForResult(i, REQ_POSTAVKE_PRINTERA);
				}
			});
	 
	        return view;
	    }
	}
}
