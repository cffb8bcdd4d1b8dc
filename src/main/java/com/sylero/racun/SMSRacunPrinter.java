/*
 * Builds a compact SMS-style receipt. generiraj joins these parts into txt: the short shop name
 * with OIB, the operator, the document number with date and total, the items, the taxes, the ZKI
 * and the JIR. The QR hook returns its payload text unchanged instead of printer codes. Several
 * parts carry no line end, so they run straight into the next one.
 */
package com.sylero.racun;

import com.db.DStavke;
import com.db.DZaglav;
import com.db.Prodao;
import com.jalrenix.FiskalParams;

public class SMSRacunPrinter extends RacunPrinter {

	@Override
	public void generiraj() 
	{
		String ret = "";
		ret += getZaglavljeString ();
		ret += getProdavacString ();
		ret += getRacunString();
		ret += getStavkeString ();
		ret += getPoreziString ();
		ret += getZKIString ();
		ret += getJIRString ();
		txt=ret;
	}
	
	/**
	 * No escape codes are added; the payload goes out as is.
	 */
	@Override
	protected String GetQRKodEscSekvence(String podaci) 
	{
		return podaci;
	}
	
	@Override
	public String getZaglavljeString () 
	{
		String retval="";
		retval=skraceniNaziv+","+oib+PRINTER_EOL;
		return retval;
	}
	
	@Override
	public String getJIRString () {
		String retval="";
	
		// A missing JIR gives a placeholder text. Otherwise the bare JIR is returned without a
		// label.
		if(zaglav.getJir()==null)
		{
			retval="JIR:nije dostupan";
		}
		else
		{
			retval += zaglav.getJir();
		}
		return retval;
	}
	
	@Override
	protected String getProdavacString() 
	{
		String retval="";
		Prodao p = zaglav.getProdao();
		
		String line = String.format("Prod:%d-%s",p.getProdao(),p.getIme());
		retval=line;
		
		return retval;
	}
	
	public String getRacunString () 
	{
		String retval="";
		String racunString = "";
		
		// Number, date and total are appended with no separator between them.
		String brojDok = "" + zaglav.getBrojDokumenta ();
		racunString += brojDok;
		
		String datum=FiskalParams.formatRacunDateTime(zaglav.getDatum());
		
		racunString += ""+datum;
		
		String ukupanIznos=""+FiskalParams.formatCijena(zaglav.getMPIznos());
		
		racunString += ""+ukupanIznos+PRINTER_EOL;
		
		retval+=racunString ;
		
		return retval;
	}
	
	public String getStavkeString () 
	{		
		String retval="";
		for ( DStavke st : zaglav.getStavke() ) 
		{
			String stavka=String.format("",
						st.getStavka(),
						st.getArtikl().getNaziv(),
						st.getArtikl().getJM(),
						FiskalParams.formatKolicina(st.getIzlaz()),
						FiskalParams.formatCijena(st.getArtikl().getMPC()),
						(st.getRabat()==0) ? "" : ("-popust "+FiskalParams.formatRabatShort(st.getRabat())+"%"),
						FiskalParams.formatCijena(st.getMPIznos())
						);
			retval += stavka;
			
		}
		
		return retval;
	}
	
	public String getPoreziString() 
	{
		String retval="";
		
		try
		{		
			// izracunajPoreze groups the amounts by tax. Any exception is printed, and the lines
			// built so far are returned.
			DZaglav.PorezIznosi izracunPoreza = zaglav.izracunajPoreze ();

			for ( DZaglav.PorezIznos iz : izracunPoreza.getPDVPoreze ().values ()) {
				// VAT groups with a zero base are skipped. PNP groups are listed whatever their
				// base. The three remaining categories appear only when their base is nonzero.
				if ( iz.osnovica == 0 )
					continue;
				// The total passed in is base plus tax, rounded as money; for example, 100.00 +
				// 25.00 gives 125.00.
				retval = retval+ generirajPorez ( iz.getPDVIme (), iz.osnovica, iz.iznosPoreza, FiskalParams.roundMoney( iz.osnovica + iz.iznosPoreza ) );
			}
			
			for ( DZaglav.PorezIznos iz : izracunPoreza.getPNPPoreze ().values () ) 
			{				
				retval = retval + generirajPorezPP ( iz.getPNPIme (), iz.osnovica, iz.iznosPoreza );
			}
			
			if(izracunPoreza.oslobodjeno.osnovica!=0)
				retval=retval + generirajPorezOstalo ( "Oslobođeno poreza", izracunPoreza.oslobodjeno.osnovica );
			if(izracunPoreza.nePodlijeze.osnovica!=0)
				retval=retval + generirajPorezOstalo ( "Ne podl.opor.", izracunPoreza.nePodlijeze.osnovica );
			if(izracunPoreza.povNak.osnovica!=0)
				retval=retval + generirajPorezOstalo ( "", izracunPoreza.povNak.osnovica );
		} catch (Exception ex) {
			ex.printStackTrace ();
		}		
		return retval;
	}	
	
	protected String generirajPorez ( String Naziv, double Osnovica, double Iznos, double Ukupno ) 
	{
		String line = String.format ( "",
				Naziv, FiskalParams.formatCijena(Osnovica), FiskalParams.formatCijena(Iznos) )+";";
		
		return line;		
	}
	
	protected String generirajPorezPP ( String Naziv, double Osnovica, double Iznos ) 
	{
		// PNP lines reuse the VAT line format with a total of 0.
		return generirajPorez ( Naziv, Osnovica, Iznos, 0 );
	}
	
	protected String generirajPorezOstalo ( String Naziv, double Osnovica ) 
	{
		String line = String.format ( "",FiskalParams.formatCijena(Osnovica) )+";";
		
		return line;
	}	
}
