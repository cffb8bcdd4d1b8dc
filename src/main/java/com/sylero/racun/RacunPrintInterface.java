/*
 * Lists the string pieces a receipt printer provides: header, receipt and customer blocks, tax
 * lines by kind, and item and tax table headings.
 */
package com.sylero.racun;

public interface RacunPrintInterface {
	String getZaglavljeString ();
	String getRacunString ();
	String getKupacString ();
	String generirajPorez ( String Naziv, double Osnovica, double Iznos, double Ukupno );
	String generirajPorezPP ( String Naziv, double Osnovica, double Iznos );
	String generirajPorezOstalo ( String Naziv, double Osnovica );
	String generirajStavkeZaglavlje ();
	String generirajStavkePodaci ();
	String generirajPorezZaglavlje ();
}
