package com.norsator.usbprinter;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.norsator.printeri.Printer;
import com.talvitro.FiskalApp;
import com.jalrenix.FiskalParams;
import com.sylero.params.UsbPrinterParams;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * USB implementacija Printer klase
 */
public class UsbPrinter extends Printer {
	private int vendorId=-1, productId=-1;
	private UsbDevice mUsbPrinter=null; //koristiti vendor i product id za nac usb printer
	private UsbManager mManager = null; //da mozemo vidjeti spojene USB uredjaje
	private UsbInterface mPrinterIf=null; //interface uredjaja za sylero
	private UsbEndpoint mOutput=null; //izlazni endpoint (printer) prema USB uredjaju
	private UsbDeviceConnection mConn=null;
    boolean forceClaim = true; //send even if kernel claims the usb device
	private FileOutputStream fosLog;

	/**
	 * Konstruktor
	 * 
	 * @param ctx - context activity koja poziva
	 * @param params - parametri odabranog usb uredjaja (vendor i product ID)
	 */
	public UsbPrinter(Context ctx, UsbPrinterParams params) {
		this.vendorId = params.getVendorId();
		this.productId = params.getProductId();
		this.params = params;
		//dohvatiti uredjaj
		mManager = (UsbManager) ctx.getSystemService(Context.USB_SERVICE); //service
		mUsbPrinter = getUsbPrinter(vendorId, productId);

		try {
			// Opened without append, so each new UsbPrinter starts log.txt empty. If opening
			// fails, fosLog stays null.
			fosLog = new FileOutputStream(new File(FiskalParams.kontoDir,"log.txt"));
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
	}
	
	private void toLog(String s) {
		if (fosLog == null) return;
		try {
			s+="\r\n";
			fosLog.write(s.getBytes());
		} catch (IOException e) {
			e.printStackTrace();
		}
	}


	@Override
	public void print() throws Exception {
		// Kept outside try, so closePrinter, which uses mConn, runs only after initPrinter has
		// returned.
		initPrinter();
		 try {
			 int length = printData.length;
			 int timeout=1000;
			 // All data goes in one bulk transfer, waiting up to 1000 ms. A negative result means
			 // an error, and a smaller count means only part of the data was sent.
			 int ret = mConn.bulkTransfer(mOutput, printData, length, timeout);
			 if (ret<0) throw new Exception("Slanje podataka na USB uređaj nije uspjelo.");
			 if (ret < length) throw new Exception("Nisu poslani svi podaci na USB uređaj.");
		 }
		 finally {
			 closePrinter();
		 }
	}
	
	@Override
	public void finalize() {
		// Closes a connection still open when the object is collected.
		if (mConn!=null) closePrinter();
	}
	
	public boolean hasPermission() {
		// Looked up again because the device may have been unplugged or replugged since
		// construction.
		mUsbPrinter = getUsbPrinter(vendorId, productId);
		if (mUsbPrinter==null) return false;
		return mManager.hasPermission(mUsbPrinter);
	}

	
	
	/**
     * Open a connection to the printer device.
     * 
     * @throws Exception UsbNoBulkEndpointException, NoUsbPrinterException, UsbPrintingNotSupportedException, UsbPrinterPermissionException
     */
	private void initPrinter() throws Exception {
		// Looked up on every print because closePrinter clears mUsbPrinter and a replugged device
		// is a new object.
		mUsbPrinter = getUsbPrinter(vendorId, productId);
		if (mUsbPrinter == null) throw new NoUsbPrinterException();

    	//provjeriti da li imamo permission za usb uredjaj
		if (!mManager.hasPermission(mUsbPrinter))
			throw new UsbPrinterPermissionException();
		
		//dohvatiti interface za dati usb uredjaj
		mPrinterIf = getPrinterInterface(mUsbPrinter);
		if (mPrinterIf==null) {
			throw new UsbPrintingNotSupportedException();
		}
		
		//dohvatiti output stream za dati interface usb uredjaja
		mOutput = getPrinterOutput(mPrinterIf);
		if (mOutput==null) {
			throw new UsbNoBulkEndpointException();
		}
		
		//open usb device
        mConn = mManager.openDevice(mUsbPrinter);
        if (mConn == null) throw new Exception("Nije moguće ostvariti konekciju na USB uređaj.");
        if (!mConn.claimInterface(mPrinterIf, forceClaim)) {
        	mConn.close();
        	mConn = null;
        	throw new Exception("Nije moguće dobiti USB interface");
        }
	}

	private void closePrinter() {
		// Releasing failure is only logged, so close still runs.
		if (!mConn.releaseInterface(mPrinterIf)) {
			toLog("Interface cannot be released.");
		}
		
		mConn.close();
		mConn = null;
		// After this, getFriendlyName returns null until the device is looked up again.
		mUsbPrinter = null;
	}

	private UsbDevice getUsbPrinter(int vendorId, int productId) {
		// Uses the application context, so the lookup does not depend on the activity passed to
		// the constructor.
		mManager = (UsbManager)FiskalApp.getContext().getSystemService(Context.USB_SERVICE);
        UsbDevice dev = null;
        HashMap<String, UsbDevice> devMap = mManager.getDeviceList();
        Iterator<UsbDevice> devIt = devMap.values().iterator();
        while (devIt.hasNext()) {
            dev = devIt.next();
            // The first device matching both ids is returned. With two identical printers, the
            // HashMap order decides which.
            if (dev.getVendorId()==vendorId && dev.getProductId()==productId) {
            	return dev;
            }
        }
        return null;
	}
	
	private static UsbInterface getPrinterInterface(UsbDevice mUsbPrinter) {
		UsbInterface mPrinterIf=null, mIf = null;
        //usb device considered printer if at least one of its
        //interfaces is Printer
        for (int vi=0; vi < mUsbPrinter.getInterfaceCount(); vi++) {
            mIf = mUsbPrinter.getInterface(vi);
            // Only the first interface of the printer class is used.
            if (mIf.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER) {
                mPrinterIf = mIf;
                break;
            }
        }
        if (mPrinterIf!=null)
            return mPrinterIf;

        return null;
	}
	private static UsbEndpoint getPrinterOutput(UsbInterface printerIf) {
        UsbEndpoint ep;
        for (int vi=0; vi < printerIf.getEndpointCount(); vi++) {
            ep = printerIf.getEndpoint(vi);
            // Printing only writes, so IN and non-bulk endpoints are skipped.
            if ((ep.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) &&
                 (ep.getDirection() == UsbConstants.USB_DIR_OUT)) {
                //endpoint fetched
            	return ep;
            }
        }

        return null;
	}
	
	@Override
	public byte[] getPrintData() {
		return printData;
	}

	@Override
	public void setPrintData(byte[] printData) {
		this.printData = printData;
	}
	
	
	/**
	 * Provjerava da li je USB uredjaj printer (ima interface klase 7 s bulk izlazom)
	 */
	public static boolean jePrinter(UsbDevice mUsbPrinter) {
	    UsbInterface printerIf = getPrinterInterface(mUsbPrinter);
	    if (printerIf == null) return false;
	    UsbEndpoint mOutput = getPrinterOutput(printerIf);
	    if (mOutput == null) return false;
	    return true;
	}
	@Override
	public String getFriendlyName() {
		return mUsbPrinter==null ? null : "[USB] "+mUsbPrinter.getDeviceName();
	}
	public UsbDevice getDevice() {
		mUsbPrinter = getUsbPrinter(vendorId, productId);
		return mUsbPrinter;
	}

	@Override
	public boolean isReady() {
		// Always reports ready. Connection problems surface only as exceptions from print().
		return true;
	}
}
