/*
 * Stores a printer's output settings (language, width, code page) in a delegated IspisParams
 * object. It saves and loads them as one semicolon-separated key=value string through Param under
 * a ParamTip. getParams reads that string, parses it into a map and picks a subclass from the TIP
 * key. It then lets the subclass read its own keys through initParams and applies the shared keys
 * last. upisi writes the string built by getParamString, which subclasses extend with their own
 * keys in front of the shared ones.
 */
package com.sylero.params;

import android.database.sqlite.SQLiteDatabase;

import com.db.Param;
import com.db.ParamTip;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class PrinterParams implements Serializable {

	private static final long serialVersionUID = 4566495408779083020L;

	private IspisParams ispisParams = null;
	private ParamTip tip = null;

	/**
	 * The db argument is not kept; only tip is stored, and it later selects where upisi writes.
	 */
	public PrinterParams(SQLiteDatabase db, ParamTip tip) {
		ispisParams = new IspisParams();
		this.tip = tip;
	}
	
	public PrinterParams() {
		this(null, null);
		ispisParams = new IspisParams();
	}

	public JezikIspisa getJezik() {
		return ispisParams.getJezik();
	}

	public void setJezik(JezikIspisa jezik) {
		ispisParams.setJezik(jezik);
	}

	public SirinaIspisa getSirina() {
		return ispisParams.getSirina();
	}

	public void setSirina(SirinaIspisa sirina) {
		ispisParams.setSirina(sirina);
	}

	public CodePage getCodePage() {
		return ispisParams.getCodePage();
	}

	public void setCodePage(CodePage codePage) {
		ispisParams.setCodePage(codePage);
	}

	public ParamTip getTip() {
		return tip;
	}

	public void setTip(ParamTip tip) {
		this.tip = tip;
	}

	public void upisi(SQLiteDatabase dbConnection) {
		Param.setParam(dbConnection, tip, getParamString());
	}
	
	/**
	 * Builds JEZIK=…;SIRINA=…;CODEPAGE=…; from each value's oznaka, so all three values must be
	 * non-null when this runs.
	 */
	protected String getParamString() {
		String print = "";
		print += "JEZIK="+ispisParams.getJezik().getOznaka()+";";
		print += "SIRINA="+ispisParams.getSirina().getOznaka()+";";
		print += "CODEPAGE="+ispisParams.getCodePage().getOznaka()+";";
		return print;
	}

	/**
	 * Returns null when the stored string has no TIP key; any TIP value other than BT produces a
	 * UsbPrinterParams.
	 */
	public static PrinterParams getParams(SQLiteDatabase dbConnection, ParamTip tip) {
		String param = Param.getParam(dbConnection, tip);
		Map<String, String> map = parse(param);

		PrinterParams params = null;
		if (map.containsKey("TIP")) {
			if (map.get("TIP").equals("BT"))
				params = new BtPrinterParams(dbConnection, tip);
			else
				params = new UsbPrinterParams(dbConnection, tip);
		} else
			return params;

		// Subclass keys are read before the shared ones, so the object has its concrete type and
		// fields before language, width and code page are applied.
		params.initParams(map);

		if (map.get("JEZIK")!=null)
			params.setJezik(JezikIspisa.getPoOznaci(map.get("JEZIK")));
		// An unrecognised width code makes getPoOznaci return null, and that null is stored as the
		// width.
		if (map.containsKey("SIRINA"))
			params.setSirina(SirinaIspisa.getPoOznaci(map.get("SIRINA")));
		// Without a CODEPAGE key, the code page falls back to the default of the language set just
		// above.
		if (map.get("CODEPAGE")!=null)
			params.setCodePage(CodePage.getPoOznaci(map.get("CODEPAGE")));
		else
			params.setCodePage(params.getJezik().getDefaultCodePage());

		return params;
	}
	
	protected abstract void initParams(Map<String, String> map);

	/**
	 * Each match takes a word-character key, '=', the value up to the next ';', and any run of
	 * ';'; for example "TIP=USB;VENDOR=1208;" gives {TIP=USB, VENDOR=1208}, and a repeated key
	 * keeps its last value.
	 */
	private static Map<String, String> parse(String s) {
		String pat = "(\\w*)=([^;]*);*";
		Pattern pattern = Pattern.compile(pat);
		Matcher m = pattern.matcher(s);

		Map<String, String> map = new HashMap<String, String>();

		while (m.find()) {
			String name = m.group(1);
			String value = m.group(2);
			map.put(name, value);
		}
		return map;
	}
}
