/*
 * Adds a USB vendor id and product id to the shared printer settings, writing them under the
 * VENDOR and PRODUCT keys and reading them back from the parsed map.
 */
package com.sylero.params;

import android.database.sqlite.SQLiteDatabase;

import com.db.ParamTip;

import java.util.Map;

public class UsbPrinterParams extends PrinterParams {
	private static final long serialVersionUID = -1524261511681935611L;

	/**
	 * Both ids stay -1 unless a setter or initParams assigns them.
	 */
	private int vendorId = -1;
	private int productId = -1;

	public UsbPrinterParams(SQLiteDatabase db, ParamTip tip) {
		super(db, tip);
	}

	/**
	 * Subclass keys come first; vendor 1208 and product 3 give
	 * "TIP=USB;VENDOR=1208;PRODUCT=3;JEZIK=…", and the TIP=USB prefix is what lets getParams
	 * rebuild this class.
	 */
	@Override
	protected String getParamString() {
		String paramString = "TIP=USB;";
		paramString += "VENDOR=" + Integer.toString(vendorId) + ";";
		paramString += "PRODUCT=" + Integer.toString(productId) + ";";
		paramString += super.getParamString();
		return paramString;
	}

	/**
	 * A missing key leaves the current value, and a non-numeric value makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	@Override
	protected void initParams(Map<String, String> map) {
		if (map.get("VENDOR") != null)
			vendorId = Integer.parseInt(map.get("VENDOR"));
		if (map.get("PRODUCT") != null)
			productId = Integer.parseInt(map.get("PRODUCT"));
	}

	public int getVendorId() {
		return vendorId;
	}

	public void setVendorId(int vendorId) {
		this.vendorId = vendorId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

}
