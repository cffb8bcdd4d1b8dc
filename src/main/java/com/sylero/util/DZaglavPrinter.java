/*
 * Abstract base for printers that start their output with a seller header. Callers fill the header
 * fields through the setters. getZaglavljeString then joins them into lines ending in the
 * inherited PRINTER_EOL, and getDelimiter gives a dashed separator line; subclasses produce the
 * output in generiraj.
 */
package com.sylero.util;

import com.util.StringUtil;

public abstract class DZaglavPrinter extends RawPrinter {
	
	protected String zaglavljeDodatak = null; //custom zaglavlje
    /**
     * Starts at -1, and nothing in this class assigns it, so the delimiter width depends on a
     * subclass setting it.
     */
    protected int brojZnakova = -1;
    protected String oib = null;
    protected String skraceniNaziv = null;
    protected String nazivPP = null;
    protected String adresa = null;
    protected String posta = null;
    protected String naselje = null;
    
    protected String getDelimiter() {
    	return StringUtil.padLeft("", '-', brojZnakova) + PRINTER_EOL;
    }

    /**
     * The name and the OIB are always written, and a null value is concatenated as the text null.
     * The optional lines are skipped when their value is null; nazivPP, adresa and
     * zaglavljeDodatak are also skipped when empty.
     */
    protected String getZaglavljeString() {
		String result;
		
		result = skraceniNaziv + PRINTER_EOL;
		result += "OIB: " + oib + PRINTER_EOL;
		
		if (nazivPP != null && !nazivPP.equals(""))
			result += nazivPP + PRINTER_EOL;

		if (adresa != null && !adresa.equals(""))
			result += adresa + PRINTER_EOL;
			
		// Only a null posta is skipped, so an empty one still yields a line. For example, posta
		// "10000" with naselje "Zagreb" gives "10000 Zagreb".
		if (posta != null)
			result += posta + (naselje != null ? " " + naselje : "") + PRINTER_EOL;
		
		if (zaglavljeDodatak != null && !zaglavljeDodatak.equals("")) {
			// The converted text is written back into the field, so getZaglavljeDodatak returns
			// the EOL-converted value after the first call.
			zaglavljeDodatak = zaglavljeDodatak.replace("\n", PRINTER_EOL);
			result += zaglavljeDodatak + PRINTER_EOL;
		}
		
		return result;
	}
	
	public String getZaglavljeDodatak() {
		return zaglavljeDodatak;
	}

	public void setZaglavljeDodatak(String zaglavljeDodatak) {
		this.zaglavljeDodatak = zaglavljeDodatak;
	}

	public String getOib() {
		return oib;
	}

	public void setOib(String oib) {
		this.oib = oib;
	}

	public String getSkraceniNaziv() {
		return skraceniNaziv;
	}

	public void setSkraceniNaziv(String skraceniNaziv) {
		this.skraceniNaziv = skraceniNaziv;
	}

	public String getAdresa() {
		return adresa;
	}

	public void setAdresa(String adresa) {
		this.adresa = adresa;
	}

	public String getPosta() {
		return posta;
	}

	public void setPosta(String posta) {
		this.posta = posta;
	}

	public String getNaselje() {
		return naselje;
	}

	public void setNaselje(String naselje) {
		this.naselje = naselje;
	}

	public String getNazivPP() {
		return nazivPP;
	}

	public void setNazivPP(String nazivPP) {
		this.nazivPP = nazivPP;
	}

	public abstract void generiraj();
}
