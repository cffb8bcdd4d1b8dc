package com.norsator.printeri;

import com.norsator.bluetooth.PCLDokument;
import com.jalrenix.FiskalParams;
import com.sylero.params.PrinterParams;
import com.util.Encodings;

import org.joda.time.DateTime;

/**
 * Klasa koja predstavlja jedan privezani printer
 * Ovo je bazna klasa koja nema funkcionalnosti ni nad kakvim printerom, griješ ako
 * koristiš samo ovu klasu, za ispravno priključenje i generiranje printa na jednom
 * printeru moraš instancirati jednu od klasa koje naslijeđuju ovu!
 */
public abstract class Printer {
	/**
	 * Parametri printera
	 */
	protected PrinterParams params = null;

	/**
	 * Byte polje koje predstavlja dokument za sylero
	 */
	protected byte[] printData = null;

	protected boolean ponoviZnakove = false;

	public boolean isPonoviZnakove() {
		return ponoviZnakove;
	}

	public void setPonoviZnakove(boolean ponoviZnakove) {
		this.ponoviZnakove = ponoviZnakove;
	}

	/**
	 * Generiraj QR kôd za Epson
	 */
	private String GetEPSONTestQRKodEscSekvence () 
		{
			String print = "";
			String model = "";
			String ecl = ""; 
			String velicina = "";
			
			String qrdata = FiskalParams.GetTextZaQRKodFiskalizacija("","", new DateTime(), 100.0);
			
			//Duljina podataka + 3
			int pL = qrdata.length() + 3;
			//Duljina se zapisuje kao dva bajta: niži (pL1) i viši (pL2)
			
			int pL1 = pL % 0x100;
			int pL2 = pL / 0x100; 
			model = FiskalParams.getQRkod_model_pk();
			ecl = FiskalParams.getQRkod_ecl_pk();
			velicina = FiskalParams.getQRkod_velicina_pk();
			
			print += "";
			print += "\u001d(k\u0004\u00001A" + model;
			print += "\u0000\u001d(k\u0003\u00001C" + velicina;
			print += "\u001d(k\u0003\u00001E" + ecl;
			print += "\u001d(k" + Character.toString ((char)(pL1)) + Character.toString ((char)(pL2)); 
			print += "1P0" + qrdata;
			print += "\u001d(k\u0003\u00001Q0";
			
			return  print + "";
		}
	
	
	private String GetCPCLTestQRKodEscSekvence() 
		{
			String print = "";
			String model = "";
			String qrdata = FiskalParams.GetTextZaQRKodFiskalizacija("","", new DateTime(), 100.0);
			model = FiskalParams.getQRkod_model();
			print += "" + model + qrdata + "";
			
			return  print + "";
		}
	
	

	/**
	 * Generiraj test page
	 */
	public void setTestPage() {

		String print = "";

		switch (params.getJezik()) {
		case CPCL:
			print +=  "" + GetCPCLTestQRKodEscSekvence();
			break;
		case EPSON:
			print +=  "" + GetEPSONTestQRKodEscSekvence();
			break;
		case PCL: {
			PCLDokument pclDokument = new PCLDokument();
			pclDokument.setSymbolset("\033(17U");
			pclDokument.setWeight(0);
			pclDokument.dodajRaw("");
			pclDokument.setWeight(3);
			pclDokument.dodajRaw("");
			pclDokument.setWeight(0);
			pclDokument.dodajLiniju("");
			pclDokument.dodajLiniju("");
			pclDokument.dodajLiniju("");
			
			pclDokument.dodajLiniju("");
			pclDokument.dodajLiniju("");
			
			//FormFeed, dakle ispis
			pclDokument.setFormFeed();
			print += pclDokument.getDokument();
			break;
		}

		default:
			break;
		}

		setPrintData(Encodings.encode(print,params.getCodePage()));

	}

	/**
	 * Dohvati parametre
	 */
	public PrinterParams getParams() {
		return params;
	}

	/**
	 * Postavi parametre
	 */
	public void setParams(PrinterParams params) {
		this.params = params;
	}

	/**
	 * Vraća generirani print za ovaj printer
	 */
	public byte[] getPrintData() {
		return printData;
	}

	public void setPrintData(byte[] printData) {
		this.printData = printData;
	}

	public void setPrintData(String data) {
		this.printData = Encodings.encode(data,params.getCodePage());
	}

	/**
	 * Uraditi print
	 * 
	 * @throws Exception
	 */
	public abstract void print() throws Exception;

	/**
	 * Vraća prijateljsko ime ovog printera
	 */
	public abstract String getFriendlyName();

	/**
	 * Vraća true ako je printer spreman
	 */
	public abstract boolean isReady();
}
