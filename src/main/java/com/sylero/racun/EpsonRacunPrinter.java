package com.sylero.racun;

import com.jalrenix.FiskalParams;
import com.sylero.params.SirinaIspisa;

public class EpsonRacunPrinter extends TxtRacunPrinter {
	
	public EpsonRacunPrinter(SirinaIspisa ispisa) 
	{
		super(ispisa);
		PRINTER_EOL="\r\n";
	}
	
	@Override
	protected String GetQRKodEscSekvence(String podaci) 
	{
		int iCL=podaci.length()+3;
		int iPL=iCL%256;
		int iPH=iCL/256;

		String qRkod_model_pk=FiskalParams.getQRkod_model_pk();
		String qRkod_ecl_pk=FiskalParams.getQRkod_ecl_pk();		//stupanj korekcije		
		String qRkod_velicina_pk=FiskalParams.getQRkod_velicina_pk();

		String fmt="\u001d(k\u0004\u00001A";
		fmt+=qRkod_model_pk;
		fmt+="\u0000\u001d(k\u0003\u00001C";
		fmt+=qRkod_velicina_pk;
		fmt+="\u001d(k\u0003\u00001E";
		fmt+=qRkod_ecl_pk;
		fmt+="\u001d(k";
		fmt+=Character.toString((char)iPL);
		fmt+=Character.toString((char)iPH);
		fmt+="1P0";
		fmt+=podaci;
		fmt+="\u001d(k\u0003\u00001Q0";

		return fmt;
	}
	
	@Override
	public void generiraj() 
	{
		super.generiraj();
		txt = "\033" + "t" + (char) 18+txt;
		txt+=PRINTER_EOL+PRINTER_EOL+PRINTER_EOL+PRINTER_EOL;
		
	}
}
