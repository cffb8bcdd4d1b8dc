/*
 * Turns the parent's plain-text receipt into CPCL printer commands. After the parent builds the
 * text, each Croatian diacritic letter is wrapped in font-switch commands and a setup prefix is
 * put in front. The QR code and grand-total line get their own command blocks. Every command ends
 * with the CRLF set in the constructor.
 */
package com.sylero.racun;

import com.jalrenix.FiskalParams;
import com.sylero.params.SirinaIspisa;

public class CPCLRacunPrinter extends TxtRacunPrinter {
	
	public CPCLRacunPrinter(SirinaIspisa ispisa) {
		super(ispisa);
		PRINTER_EOL="\r\n";
	}
	
	@Override
	public void generiraj() 
	{
		super.generiraj();
				
		// $1 puts the matched letter back, so "š" becomes a switch to the DEJAVUSA font, then "š",
		// then a switch back to font 7.
		txt=txt.replaceAll("([čćžđšČĆŽĐŠ])", "! U1 SETLP DEJAVUSA.CPF 0 24" + PRINTER_EOL + "$1! U1 SETLP 7 0 24" + PRINTER_EOL);
		
		String uvod="! U1 SETLF 2" + PRINTER_EOL;

		String uvodSaLinijom=uvod+"! U1 SETLP 7 0 24" + PRINTER_EOL;

		txt=uvodSaLinijom + txt+PRINTER_EOL;
	}
	
	@Override
	protected String GetQRKodEscSekvence(String podaci) 
	{
		String qRkod_model=FiskalParams.getQRkod_model();

		// The margin is set to 40 around the QR block and back to 0 after it; the blank lines
		// leave space below the code.
		String fmt=" "+PRINTER_EOL
				+"! U1 LMARGIN 40"+PRINTER_EOL
				+"B QR 0 0 M "+qRkod_model+""+PRINTER_EOL
				+"MA,"+podaci+"&"+PRINTER_EOL
				+"ENDQR"+PRINTER_EOL
				+" "+PRINTER_EOL
				+" "+PRINTER_EOL
				+" "+PRINTER_EOL
				+" "+PRINTER_EOL
				+" "+PRINTER_EOL
				+" "+PRINTER_EOL
				+" "+PRINTER_EOL
				+"! U1 LMARGIN 0"+PRINTER_EOL
				;

		return fmt;
	}

	@Override
	public String getUkupnoString() 
	{
		String ukupnoString= super.getUkupnoString();
		String bold="! U1 SETBOLD 2"+PRINTER_EOL;
		ukupnoString=bold+ukupnoString;
		
		bold="! U1 SETBOLD 0"+PRINTER_EOL;
		ukupnoString=ukupnoString + bold;		
		return ukupnoString;
	}
}
