/*
 * Base for formatters: holds the generated text and the printer line ending, and can write the
 * text to a file.
 */
package com.sylero.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class RawPrinter {
	protected String PRINTER_EOL = "\n"; //end of line - ovisi o printeru
    protected String txt = null;
    
    public String getTxt() {
		return txt;
	}

	public void setTxt(String txt) {
		this.txt = txt;
	}
	
	public String getPrinterEOL() {
		return PRINTER_EOL;
	}
	
	public void setPrinterEOL(String printerEOL) {
		this.PRINTER_EOL = printerEOL;
	}

	/**
	 * Overwrites the file with txt encoded as UTF-8; a null txt throws before anything is written.
	 * The stream is closed in finally even when the write fails.
	 */
	public void saveTo(File file) throws IOException {
		FileOutputStream out;
		
		out = new FileOutputStream(file);
		
		try {
			out.write(txt.getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}
}
