/*
 * Base for receipt printers. generirajRacun loads premises, names, OIB, extra header text and
 * footer from FiskalParams, stores the receipt and taxpayer kind, then calls generiraj. The
 * subclasses shown override generiraj to join the block helpers defined here. Each helper reads
 * the stored zaglav and ends its lines with PRINTER_EOL, so zaglav must be set before any of them
 * runs. Wrapping and alignment use brojZnakova, and total lines sit in a 35-column block at the
 * right. Subclasses supply the JIR text and the printer-specific QR sequence.
 */
package com.sylero.racun;

import com.db.DStavke;
import com.db.DZaglav;
import com.db.NacinPlacanja;
import com.db.Partner;
import com.db.PoslovniProstor;
import com.db.Prodao;
import com.jalrenix.FiskalParams;
import com.jalrenix.VrstaObveznika;
import com.sylero.util.DZaglavPrinter;
import com.util.StringUtil;
import com.xml.fiskal.FiskalUtil;

import org.joda.time.DateTime;

public abstract class RacunPrinter extends DZaglavPrinter {
	protected String podnozje = null;
	protected VrstaObveznika vo = null;
	protected DZaglav zaglav = null;
	private byte[] res=null;
	
	
	protected abstract String getJIRString();
	
	protected String getVOString() 
	{
		if ( vo == null )
			return null;
		return vo.getPrintTekst ();
	}

	protected String getObrazacRString()
	{
		if(zaglav.getObrazacR()==null || zaglav.getObrazacR() == VrstaObveznika.NIJE_OBVEZNIK)
			return "";

		return String.format("Obrazac %s",zaglav.getObrazacR().toString())+PRINTER_EOL;
	}
	
	protected String getKupacString() 
	{
		Partner p=zaglav.getPartner();

		String kupac="";
		String retval="";
		if(p!=null)
		{
			String n=p.getLokacija();
			// The location, when present, is added after a comma.
			n=n==null ? "" : ", "+n;
			kupac=String.format("Kupac: %s%s",p.getNaziv(),n);

			// A line longer than the width is wrapped with splitStringSmart, one piece per line.
			// The OIB line follows, with "-" when the partner has none.
			if(kupac.length()>brojZnakova)
			{
				String[] savijeniKupac=StringUtil.splitStringSmart(kupac, brojZnakova);
				for(int i=0;i<savijeniKupac.length;i++)
				{
					retval+=savijeniKupac[i]+PRINTER_EOL;
				}
			}
			else
			{
				retval=kupac+PRINTER_EOL;
			}
			kupac=String.format("OIB: %s",p.getOIB()==null ? "-" : p.getOIB());

			return retval+kupac+PRINTER_EOL;
		}

		return "";
	}

	protected String getProdavacString() 
	{
		Prodao p = zaglav.getProdao();
		String prodao = String.format("Operater: %d - %s",p.getProdao(),p.getIme());

		return prodao+PRINTER_EOL;
	}
	
	protected String getDatumString() 
	{
		String retval;
		String line = FiskalUtil.formatDate(zaglav.getDatum());
		
		// -1 means no fixed width. Otherwise the date is padded on the left so it sits at the
		// right edge.
		if(brojZnakova!=-1)
		{
			retval=StringUtil.padLeft(line,brojZnakova);
		}
		else
			retval=line;
		
		return retval;
	}
	
	protected String getParagonString() 
	{			
		String retval="";
		if(zaglav.getBrojParagona()!=null)
		{
			if(zaglav.getBrojParagona().trim().length()>0)
				retval="Paragon: "+zaglav.getBrojParagona()+PRINTER_EOL;
		}
		return retval;
	}
	
	protected String getZKIString() 
	{		
		return "ZKI: " + FiskalParams.formatZastitniKod(zaglav.getZastitniKod())+PRINTER_EOL;
	}
	
	protected String getPrijePopustaString() 
	{
		double iznos=0;
		// Money is rounded after each addition, not once at the end.
		for ( DStavke st : zaglav.getStavke() ) 
			iznos = FiskalParams.roundMoney(iznos + st.getMPIznosPP() );		
		
		return getUkupnoString(iznos,"Ukupno prije popusta:");
	}
	
	protected double getUkupniPopust() 
	{
		double popust = 0.0;
		for ( DStavke st : zaglav.getStavke() )
		{
			popust = FiskalParams.roundMoney(popust + st.getIznosMPRabat() );
		}
		
		return popust;
	}
	
	protected String getPopustString(double iznos) 
	{			
		return getUkupnoString(iznos,"Popust:");
	}
	
	protected String getUkupnoString() 
	{
		return getUkupnoString(zaglav.getMPIznos(),"Ukupno za platiti:");
	}
	
	protected String getUkupnoDvojnoString() 
	{
		return getUkupnoDvojnoString(zaglav.getMPIznos(),"Ukupno za platiti:",zaglav.getDatum());
	}
	
	protected String getSluzbeniTecajString() 
	{
		return getSluzbeniTecajString("Službeni tečaj konverzije");
	}
	
	private String getUkupnoString(double iznos, String ime) 
	{
		String retval;
		
		String iznosString = StringUtil.padLeft(FiskalParams.formatCijena(iznos) + " "+FiskalParams.getValuta(zaglav.getDatum()),14);
		// With brojZnakova 48 this gives 13 spaces, the label padded to 21 and the amount padded
		// to 14: 13+21+14=48, so the amount ends at the right edge. Any U+2212 minus sign is
		// replaced by an ASCII hyphen.
		String line = StringUtil.padLeft("", brojZnakova-35) + StringUtil.padRight(ime, 21)+iznosString.replace("\u2212","-");
		
		retval=line+PRINTER_EOL;

		return retval;
	}
	
	private String getUkupnoDvojnoString(double iznos, String ime,DateTime datum) 
	{
		String retval="";

		// Same layout, but the amount is converted by DvojniIznos for the receipt date and
		// labelled with the second currency.
		String iznosString = StringUtil.padLeft(FiskalParams.formatCijena(FiskalParams.DvojniIznos(iznos,datum)) + " "+FiskalParams.getValutaDvojno(datum),14);
		String line = StringUtil.padLeft("", brojZnakova-35) + StringUtil.padRight(ime, 21)+iznosString.replace("\u2212","-");
		
		retval=line+PRINTER_EOL;

		return retval;
	}
	
	private String getSluzbeniTecajString(String ime) 
	{
		String retval;
		String line = StringUtil.padLeft("", brojZnakova-35) + StringUtil.padRight(ime, 21);
		
		retval=line+PRINTER_EOL;

		return retval;
	}
	
	protected String getNacinPlacanjaString() 
	{			
		return getNacinPlacanjaString (zaglav.getNacinPlacanja());
	}
	
	
	protected String getPodnozjeString() 
	{
		String retval="";
		if(podnozje!=null && !podnozje.equals(""))
		{
			// The footer is cut every brojZnakova characters, unlike the customer name, which uses
			// smart splitting.
			String[] savijenoPodnozje=StringUtil.splitStringEvery(podnozje, brojZnakova);
			for(int i=0;i<savijenoPodnozje.length;i++)
				retval+=savijenoPodnozje[i]+PRINTER_EOL;
		}
		return retval;
	}
	
	protected String getKontoPodnozje() 
	{
		return "Software: www.softver.example"+PRINTER_EOL;
	}
	
	protected String getFiskalQRKodEscSekvence() 
	{
		String retval="";
		DateTime datum=zaglav.getDatum();
		// The QR code is added only when it is enabled for the receipt date. Its payload is built
		// from the formatted ZKI, JIR, date and total, and is handed to the subclass's
		// GetQRKodEscSekvence.
		if(FiskalParams.QRKodNaRacunuUkljucen(datum))
		{
			String zastKod=FiskalParams.formatZastitniKod(zaglav.getZastitniKod());
	
			String kodZaQR=FiskalParams.GetTextZaQRKodFiskalizacija(zastKod,zaglav.getJir(),datum,zaglav.getMPIznos());
			retval=GetQRKodEscSekvence(kodZaQR)+PRINTER_EOL;
		}

		return retval;
	}
	
	protected String getDigitsOctfromInt(int num)
	{
		if(num==0)
			return "0";
		else if(num==1)
			return "1";
		else if(num==2)
			return "2";
		else if(num==3)
			return "3";
		else if(num==4)
			return "4";
		else if(num==5)
			return "5";
		else if(num==6)
			return "6";
		else if(num==7)
			return "7";
		else if(num==8)
			return "";
		else if(num==9)
			return "";
		else
			return null;
	}	
	
	protected abstract String GetQRKodEscSekvence(String podaci);
	
	private String getNacinPlacanjaString(NacinPlacanja nacinPlacanja) 
	{
		String retval;
		// A 16-character label plus a 19-character value fill the same 35-column block as the
		// totals. No line end is added here.
		String line = StringUtil.padLeft("", brojZnakova-35)+StringUtil.padRight("Način plaćanja:", 16);
	
		line+=StringUtil.padLeft(nacinPlacanja.getImeZaIspis(), 19);
		
		retval=line;
 
		return retval;
	}
	

	
	public String getPodnozje() {
		return podnozje;
	}

	public void setPodnozje(String podnozje) {
		this.podnozje = podnozje;
	}

	public byte[] getBytes() 
	{
		return res;
	}

	public VrstaObveznika getVrstaObveznika() {
		return vo;
	}

	public void setVrstaObveznika(VrstaObveznika vo) {
		this.vo = vo;
	}

	public DZaglav getZaglav() {
		return zaglav;
	}

	public void setZaglav(DZaglav zaglav) {
		this.zaglav = zaglav;
	}

	// Generira dokument od DZaglava
	public void generirajRacun ( DZaglav d ) 
	{
		// All fields are set before generiraj runs, because the block helpers read them during
		// generation.
		PoslovniProstor pp = FiskalParams.getPoslovniProstor();

		setAdresa(pp.getAdresa());
		setNaselje(pp.getNaselje());
		setPosta(pp.getBrojPoste());
		setSkraceniNaziv(FiskalParams.getSkraceniNaziv());
		setNazivPP(FiskalParams.getNazivProdMj());
		setOib(FiskalParams.getMaticniOIB());

		setZaglavljeDodatak(FiskalParams.getZaglavljeRac());
		setPodnozje(FiskalParams.getPodnozjeRac());

		setZaglav(d);
		setVrstaObveznika(FiskalParams.getVrstaObveznika());

		generiraj();
	}
}
