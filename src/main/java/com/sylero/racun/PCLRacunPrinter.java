/*
 * Wraps the parent's plain-text receipt in a PCL document with a symbol set, normal weight and a
 * closing form feed. The grand-total line is set at weight 3 and then returned to weight 0.
 */
package com.sylero.racun;

import com.norsator.bluetooth.PCLDokument;
import com.sylero.params.SirinaIspisa;

public class PCLRacunPrinter extends TxtRacunPrinter {
	
	public PCLRacunPrinter(SirinaIspisa ispisa) {
		super(ispisa);
		PRINTER_EOL="\r\n";
	}
	
	@Override
	public void generiraj() 
	{
		super.generiraj();
		PCLDokument dok=new PCLDokument();
		dok.setSymbolset("\033(17U");
		dok.setWeight(0);
		dok.dodajRaw(txt);
		dok.setFormFeed();
		txt=dok.getDokument();
	}
	
	@Override
	public String getUkupnoString() 
	{
		String ukupnoString=super.getUkupnoString();
		PCLDokument dok=new PCLDokument();
		dok.setWeight(3);
		dok.dodajRaw(ukupnoString);
		dok.setWeight(0);
		ukupnoString=dok.getText();
		
		return ukupnoString;
	}
	
}
