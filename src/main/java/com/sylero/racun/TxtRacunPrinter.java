/*
 * Builds the plain-text receipt for one invoice. generiraj appends the sections in a fixed order
 * into a single string and hands it to setTxt. Each section method branches on the chosen print
 * width (sirina). Width 80 reuses the parent's layout, while 32, 40 and 48 build narrower layouts
 * that wrap columns onto extra lines. Any other value, including null, takes the empty-string
 * branch. The invoice header (zaglav) and its items supply the data, and FiskalParams supplies
 * formatting, rounding and the flags that add fiscal codes and dual-currency totals. generiraj
 * sets brojZnakova before any section runs, and getNacinPlacanjaString reads that value, so
 * generiraj must be the entry point.
 */
package com.sylero.racun;

import com.db.DStavke;
import com.db.DZaglav;
import com.jalrenix.FiskalParams;
import com.sylero.params.SirinaIspisa;
import com.util.StringUtil;

public class TxtRacunPrinter extends RacunPrinter {


	// Maksimalno 40 znakova
	private static final int SIRINA_40_NAZIV_ARTIKLA = 36;

	/**
	 * Name (36) plus JM (4) fill the first 40-character item line. Kol., Cijena, Popust and Iznos
	 * (8 + 12 + 8 + 12 = 40) fill the second line.
	 */
	private static final int SIRINA_40_JM = 4;
	private static final int SIRINA_40_KOLICINA = 8;
	private static final int SIRINA_40_CIJENA = 12;
	/**
	 * Tax rows pair these 20-wide columns with a 20-wide label, so each tax line is 20 + 20 = 40
	 * characters.
	 */
	private static final int SIRINA_40_OSNOVICA = 20;
	private static final int SIRINA_40_POREZ = 20;
	private static final int SIRINA_40_IZNOS = 12;
	private static final int SIRINA_40_POREZ_UKUPNO = 20;
	private static final int SIRINA_40_IZNOS_POREZ = 20;
	/**
	 * The two wholesale columns (20 + 20) also add up to the 40-character line.
	 */
	private static final int SIRINA_40_CIJENA_BEZ_POREZA = 20;
	private static final int SIRINA_40_IZNOS_BEZ_POREZA = 20;
	private static final int SIRINA_40_POPUST = 8;
	
	

	/**
	 * Same plan for 48 characters: name 43 + JM 5 = 48 on the first line, and 9 + 15 + 9 + 15 = 48
	 * on the second.
	 */
	private static final int SIRINA_48_NAZIV_ARTIKLA = 43;

	private static final int SIRINA_48_JM = 5;
	private static final int SIRINA_48_KOLICINA = 9;
	private static final int SIRINA_48_CIJENA = 15;
	/**
	 * The tax and wholesale columns here pair up as 24 + 24 = 48.
	 */
	private static final int SIRINA_48_OSNOVICA = 24;
	private static final int SIRINA_48_POREZ = 24;
	private static final int SIRINA_48_IZNOS = 15;
	private static final int SIRINA_48_POREZ_UKUPNO = 24;
	private static final int SIRINA_48_IZNOS_POREZ = 24;
	private static final int SIRINA_48_CIJENA_BEZ_POREZA = 24;
	private static final int SIRINA_48_IZNOS_BEZ_POREZA = 24;
	private static final int SIRINA_48_POPUST = 9;

	/**
	 * Character count used for the 80 layout, and the fallback for brojZnakova when no width is
	 * set.
	 */
	private static final int SIRINA_80 = 76;

	/**
	 * 59 + 17 = 76. The wholesale header pads its first title to SIRINA_80 -
	 * SIRINA_80_IZNOS_BEZ_POREZA, which is also 59, so the titles sit above these data columns.
	 */
	private static final int SIRINA_80_CIJENA_BEZ_POREZA = 59;
	private static final int SIRINA_80_IZNOS_BEZ_POREZA = 17;

	/**
	 * Every section compares this value by identity with the SirinaIspisa constants. The exact
	 * constant therefore decides the layout, and null matches none of the branches.
	 */
	protected SirinaIspisa sirina;

	/**
	 * sirina may be null. generiraj then uses 76 characters for brojZnakova.
	 */
	public TxtRacunPrinter(SirinaIspisa sirina) {
		super();

		this.sirina = sirina;
	}

	@Override
	public void generiraj() {
		// brojZnakova must be set here, before any section is built, because the payment-method
		// line derives its padding from it.
		brojZnakova = (sirina == null) ? SIRINA_80 : sirina.getSirina();

		// Sections are appended top to bottom, so the order of these lines is the printed order.
		String txt = "";

		txt +=  getZaglavljeString();
		txt += PRINTER_EOL;
		txt += getProdavacString();
		txt += getObrazacRString();
		txt += getKupacString();
		txt += getRacunString();
		txt += getParagonString();
		// The protective code and the unique invoice identifier lines appear only when invoice
		// fiscalisation is switched on.
		if(FiskalParams.isFiskaliziratiRacune()) {
			txt += getZKIString();	
			txt += getJIRString();
		}
		txt += generirajStavke();

		// The pre-discount total and the discount lines are printed only for a nonzero total
		// discount, so receipts without discount skip both.
		double popust = getUkupniPopust();
		if (popust != 0)
		{
			txt += getPrijePopustaString();
			txt += getPopustString(popust);
		}

		txt += getUkupnoString();

		// Dual display depends on the invoice date. The second-currency total and the fixed
		// conversion rate are added only when that date falls in the enabled period.
		if(FiskalParams.DvojnoIskazivanjeUkljuceno(zaglav.getDatum()))
		{
			txt += getUkupnoDvojnoString();
			txt += getSluzbeniTecajString();
		}


		// The payment-method section ends without a line break, so the PRINTER_EOL that follows
		// closes that line.
		txt +=  getNacinPlacanjaString();	        


		txt += PRINTER_EOL;
		txt += getPoreziString();

		txt += PRINTER_EOL;
		txt += getPodnozjeString();

		// The QR sequence comes after the footer and before the closing account footer.
		txt += getFiskalQRKodEscSekvence(); 
		
		txt += getKontoPodnozje();

		setTxt(txt);
	}
	
	@Override
	protected String getZKIString()
	{
		// At 40 and 48 the label and code share one line. At 32 the code gets its own line below
		// the label.
		if(sirina == SirinaIspisa.SIRINA_80) {
			return super.getZKIString();
		}else if(sirina == SirinaIspisa.SIRINA_40 || sirina == SirinaIspisa.SIRINA_48) {
			String str = "";
			str +=  "ZKI:";
			str += zaglav.getZastitniKod();
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			String str = "";
			str +=  "ZKI:";
			str += PRINTER_EOL;
			str += zaglav.getZastitniKod();
			str += PRINTER_EOL;
			return str;
		}else {
			return "";
		}
	}
	
	@Override
	protected String getJIRString()
	{
		// A missing identifier is handled before the width checks. The placeholder text is
		// therefore printed at every width, including unknown ones.
		if (zaglav.getJir() == null)
			return "JIR: nije dostupan" + PRINTER_EOL;
		if(sirina == SirinaIspisa.SIRINA_80) {
			return "JIR: " + FiskalParams.formatJIR(zaglav.getJir()) + PRINTER_EOL;
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			String str = "";
			str +=  "JIR: ";
			// Splits the identifier after 24 characters, so it must be at least 24 long or
			// substring throws. For example, a 36-character value gives "JIR: " plus 24 characters
			// (29 in total), then 12 characters on the next line.
			str += zaglav.getJir().substring(0, 24);
			str += PRINTER_EOL;
			str += zaglav.getJir().substring(24);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_40 || sirina == SirinaIspisa.SIRINA_48) {
			String str = "";
			// Label and identifier are joined without a space here, unlike the 80 and 32 branches.
			str +=  "JIR:";
			str += zaglav.getJir();
			str += PRINTER_EOL;
			return str;
		}else {
			return "";
		}
	}
	

	@Override
	protected String GetQRKodEscSekvence(String barKod) {

		String txt = "";

		// Niz se lomi u retke sirine ispisa
		if (sirina == SirinaIspisa.SIRINA_40)
		{
			while (barKod.length() > 40)
			{
				txt += barKod.substring(0, 40);
				txt += "\r\n";
				barKod = barKod.substring(40);
			}
			txt += barKod;
			txt += "\r\n";
		}
		else if (sirina == SirinaIspisa.SIRINA_48)
		{
			while (barKod.length() > 48)
			{
				txt += barKod.substring(0, 48);
				txt += "\r\n";
				barKod = barKod.substring(48);
			}
			txt += barKod;
			txt += "\r\n";
		}
		else
		{
			// Widths 32, 80 and unknown emit the string unbroken, with one CRLF.
			txt += barKod;
			txt += "\r\n";
		}

		return txt;
	}

	@Override
	public String getPrijePopustaString()
	{
		// Sums each item's pre-discount amount, rounding after every addition so the running total
		// stays at money precision. The 80 branch returns the parent's line and does not use this
		// sum.
		double iznos = 0;
		for (DStavke stavka : zaglav.getStavke())
		{
			iznos += stavka.getMPIznosPP();
			iznos = FiskalParams.roundMoney(iznos);
		}

		if (sirina == SirinaIspisa.SIRINA_80)
		{
			return super.getPrijePopustaString();
		} else if(sirina == SirinaIspisa.SIRINA_32) {
			String str = "";
			// Label column plus amount column fill the width: 20 + 12 = 32. The 40 branch uses 28
			// + 12 and the 48 branch uses 33 + 15. The 32 branch also uses a shorter label to fit.
			str += StringUtil.padRight("Ukupno bez popusta:", 12 + 8);
			str += StringUtil.padLeft(FiskalParams.formatCijena(iznos), 12);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			String str = "";
			str += StringUtil.padRight("Ukupno prije popusta:", 20 + 8);
			str += StringUtil.padLeft(FiskalParams.formatCijena(iznos), 12);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			String str = "";
			str += StringUtil.padRight("Ukupno prije popusta:", 24 + 9);
			str += StringUtil.padLeft(FiskalParams.formatCijena(iznos), 15);
			str += PRINTER_EOL;
			return str;
		}else {
			return "";
		}


	}

	@Override
	public String getPopustString(double iznos)
	{
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			return super.getPopustString(iznos);
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			String str = "";
			// Same column widths as the pre-discount line, so the discount amount lines up under
			// that total.
			str += StringUtil.padRight("Popust:", 12 + 8);
			str += StringUtil.padLeft(FiskalParams.formatCijena(iznos), 12);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			String str = "";
			str += StringUtil.padRight("Popust:", 20 + 8);
			str += StringUtil.padLeft(FiskalParams.formatCijena(iznos), 12);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			String str = "";
			str += StringUtil.padRight("Popust:", 24 + 9);
			str += StringUtil.padLeft(FiskalParams.formatCijena(iznos), 15);
			str += PRINTER_EOL;
			return str;
		}else {
			return "";
		}
	}	

	@Override
	protected String getUkupnoString()
	{
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			return super.getUkupnoString();
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			String str = "";
			// 18 + 14 = 32 characters. The amount and currency are right-aligned together in the
			// last 14.
			str += StringUtil.padRight("Ukupno za platiti:", 18);
			str += StringUtil.padLeft(FiskalParams.formatCijena(zaglav.getMPIznos()) + " " + FiskalParams.getValuta(zaglav.getDatum()), 14);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			String str = "";
			// 26 + 14 = 40 characters.
			str += StringUtil.padRight("Ukupno za platiti:", 26);
			str += StringUtil.padLeft(FiskalParams.formatCijena(zaglav.getMPIznos()) + " " + FiskalParams.getValuta(zaglav.getDatum()), 14);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			String str = "";
			// 30 + 18 = 48 characters.
			str += StringUtil.padRight("Ukupno za platiti:", 30);
			str += StringUtil.padLeft(FiskalParams.formatCijena(zaglav.getMPIznos()) + " " + FiskalParams.getValuta(zaglav.getDatum()), 18);
			str += PRINTER_EOL;
			return str;
		}else {
			return "";
		}
	}
	
	@Override
	protected String getUkupnoDvojnoString()
	{
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			return super.getUkupnoDvojnoString();
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			String str = "";
			// Uses the same widths as getUkupnoString so the second-currency total aligns under
			// the first. Only the amount and currency source differ.
			str += StringUtil.padRight("Ukupno za platiti:", 18);
			str += StringUtil.padLeft(FiskalParams.formatCijena(zaglav.getMPIznosDvojno()) + 
					" " + FiskalParams.getValutaDvojno(zaglav.getDatum()), 14);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			String str = "";
			str += StringUtil.padRight("Ukupno za platiti:", 26);
			str += StringUtil.padLeft(FiskalParams.formatCijena(zaglav.getMPIznosDvojno()) + 
					" " + FiskalParams.getValutaDvojno(zaglav.getDatum()), 14);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			String str = "";
			str += StringUtil.padRight("Ukupno za platiti:", 30);
			str += StringUtil.padLeft(FiskalParams.formatCijena(zaglav.getMPIznosDvojno()) + 
					" " + FiskalParams.getValutaDvojno(zaglav.getDatum()), 18);
			str += PRINTER_EOL;
			return str;
		}else {
			return "";
		}
	}
	
	
	@Override
	protected String getSluzbeniTecajString() {
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			return super.getSluzbeniTecajString();
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			String str = "";
			// At 32 the label takes its own line, and the fixed rate is right-aligned across all
			// 32 characters on the next line.
			str += StringUtil.padRight("Slu\u017Ebeni te\u010Daj konverzije:", 28);
			str += PRINTER_EOL;
			str += StringUtil.padLeft(FiskalParams.GetStringEuroFiksniTecaj(), 32);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			String str = "";
			// 26 + 14 = 40, and at 48 it is 30 + 18. Label and rate stay on one line.
			str += StringUtil.padRight("Slu\u017Ebeni te\u010Daj konverzije:", 26);
			str += StringUtil.padLeft(FiskalParams.GetStringEuroFiksniTecaj(), 14);
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			String str = "";
			str += StringUtil.padRight("Slu\u017Ebeni te\u010Daj konverzije:", 30);
			str += StringUtil.padLeft(FiskalParams.GetStringEuroFiksniTecaj(), 18);
			str += PRINTER_EOL;
			return str;
		}else {
			return "";
		}
	}

	
	@Override
	protected String getNacinPlacanjaString()
	{
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			return super.getNacinPlacanjaString();
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			String str = "";
			// The short label is 7 characters, so the payment method is right-aligned into the
			// remaining brojZnakova - 7. At 32 that leaves 25 characters.
			str += "Na\u010D.pl:";
			str += StringUtil.padLeft(zaglav.getNacinPlacanja().toString(), brojZnakova - 7);
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_40 || sirina == SirinaIspisa.SIRINA_48) {
			String str = "";
			// This label is 15 characters. The method fills brojZnakova - 15, for example 25 at 40
			// and 33 at 48.
			str += "Na\u010Din pla\u0107anja:";
			str += StringUtil.padLeft(zaglav.getNacinPlacanja().toString(), brojZnakova - 15);
			return str;
		}else {
			return "";
		}
	}

	
	protected String getRacunString()
	{		
		// The %d placeholder needs an integral document number; any other type makes String.format
		// throw. The other two parts are printed through %s.
		String str = String.format("Ra\u010dun: %d/%s/%s", zaglav.getBrojDokumenta(),
				zaglav.getOznakaPP(), zaglav.getNaplatni());

		String datum = FiskalParams.formatRacunDateTime(zaglav.getDatum());

		// At 80 the date follows the number on the same line after " od ". Narrower widths move it
		// to its own "Vrijeme:" line. Unknown widths drop the whole invoice-number line.
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			str += " od ";
			str += datum; 				
			str += PRINTER_EOL;
			return str;
		}else if(sirina == SirinaIspisa.SIRINA_48 || 
				 sirina == SirinaIspisa.SIRINA_40 || 
				 sirina == SirinaIspisa.SIRINA_32) {
			str += PRINTER_EOL;
			str += "Vrijeme: ";
			str += datum;
			str += PRINTER_EOL;
			return str;
		}else {
			return "";
		}
		
	}

	public String getPoreziString()
	{
		String txt = "";

		String porezStavke = generirajPorezStavke();

		// This reference comparison works because generirajPorezStavke returns its initial ""
		// literal untouched when it appends nothing, and string literals are interned. Any
		// appended text produces a new object, so a non-empty section always passes.
		if (porezStavke != "")
		{
			// A blank line, then the tax header, then the rows, which already end with their own
			// delimiter.
			txt += PRINTER_EOL;

			// Ispis zaglavlja
			txt += generirajPorezZaglavlje();

			// Ispis poreza
			txt += porezStavke;
		}

		return txt;
	}

	protected String generirajStavke()
	{
		// Item header first, then one block per item, and the rows close with a delimiter.
		String txt = "";

		txt += generirajStavkeZaglavlje();

		txt += generirajStavkePodaci();

		return txt;

	}

	protected String generirajPorezStavke()
	{
		String txt = "";

		DZaglav.PorezIznosi porezi;
		try {
			// Row order is fixed: VAT rates first, then the other tax, then the four untaxed
			// categories. A category with a zero base is skipped.
			porezi = zaglav.izracunajPoreze();

			for (DZaglav.PorezIznos porez : porezi.getPDVPoreze().values())
			{
				if(porez.osnovica != 0) {
					// VAT rows show base, tax and base + tax. For example, a base of 100.00 with
					// 25.00 tax shows 125.00, rounded to money precision.
					txt += generirajPorez(porez.getPDVIme(), porez.osnovica, porez.iznosPoreza, 
							FiskalParams.roundMoney(porez.osnovica + porez.iznosPoreza));
				}				
			}

			for (DZaglav.PorezIznos porez : porezi.getPNPPoreze().values())
			{
				if(porez.osnovica != 0) {
					// These rows carry no with-tax total. The third column stays empty.
					txt += generirajPorezPP(porez.getPNPIme(), porez.osnovica, porez.iznosPoreza);
				}
			}

			if(porezi.oslobodjeno.osnovica != 0) {
				txt += generirajPorezOstalo("Osl.poreza", porezi.oslobodjeno.osnovica);
			}
			if(porezi.nePodlijeze.osnovica != 0) {
				txt += generirajPorezOstalo("Ne podl.opor.", porezi.nePodlijeze.osnovica);
			}
			if(porezi.povNak.osnovica != 0) {
				txt += generirajPorezOstalo("Pov.naknada", porezi.povNak.osnovica);
			}
			if(porezi.ostaleProlazne.osnovica != 0) {
				txt += generirajPorezOstalo("Ost. prol. st.", porezi.ostaleProlazne.osnovica);
			}

			// Same interned-literal check as in getPoreziString. The closing delimiter is added
			// only when at least one row was written.
			if (txt != "") {
				txt += getDelimiter();
			}

			return txt;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return txt;
	}



	


	public SirinaIspisa getSirina()
	{
		return sirina;
	}

	/**
	 * Changing the width after generiraj does not update brojZnakova until generiraj runs again.
	 */
	public void setSirina(SirinaIspisa sirina)
	{
		this.sirina = sirina;
	}

	public String generirajStavkeZaglavlje()
	{
		String delimiter = getDelimiter();

		// The header is framed by delimiters on both sides. An unknown width still yields the two
		// delimiters with an empty line between them.
		String txt = delimiter;
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			String zaglavlje = "";
			// Title widths 31 + 5 + 9 + 11 + 8 + 12 = 76 match the data columns in
			// generirajStavkePodaci.
			zaglavlje += StringUtil.padRight("Naziv robe ili usluge", 31);
			zaglavlje += StringUtil.padLeft("JM", 5);
			zaglavlje += StringUtil.padLeft("Koli\u010Dina", 9);
			zaglavlje += StringUtil.padLeft("Cijena", 11);
			zaglavlje += StringUtil.padLeft("Popust", 8);
			zaglavlje += StringUtil.padLeft("Iznos", 12);
			if (zaglav.isVeleprodajniRacun())
			{
				zaglavlje += PRINTER_EOL;
				// The wholesale titles go on a second line: 59 + 17 = 76.
				zaglavlje += StringUtil.padLeft("Cijena bez poreza", SIRINA_80 - SIRINA_80_IZNOS_BEZ_POREZA);
				zaglavlje += StringUtil.padLeft("Iznos bez poreza", SIRINA_80_IZNOS_BEZ_POREZA);
			}
			txt += zaglavlje;
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			String zaglavlje = "";
			// 21 + 4 + 7 = 32 on the first line, and 12 + 8 + 12 = 32 on the second. The 32 layout
			// adds no wholesale header line because its rows print their own labels.
			zaglavlje += StringUtil.padRight("Naziv robe/usluge", 21);
			zaglavlje += StringUtil.padLeft("JM", 4);
			zaglavlje += StringUtil.padLeft("Kol.", 7);
			zaglavlje += PRINTER_EOL;
			zaglavlje += StringUtil.padLeft("Cijena", 12);
			zaglavlje += StringUtil.padLeft("Popust", 8);
			zaglavlje += StringUtil.padLeft("Iznos", 12);
			if (zaglav.isVeleprodajniRacun())
			{
			}
			txt += zaglavlje;
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			String zaglavlje = "";
			// At 40 and 48 the titles use the same SIRINA_ constants as the data rows, so each
			// title sits above its column.
			zaglavlje += StringUtil.padRight("Naziv robe ili usluge", SIRINA_40_NAZIV_ARTIKLA);
			zaglavlje += StringUtil.padLeft("JM", SIRINA_40_JM);
			zaglavlje += PRINTER_EOL;
			zaglavlje += StringUtil.padLeft("Kol.", SIRINA_40_KOLICINA);
			zaglavlje += StringUtil.padLeft("Cijena", SIRINA_40_CIJENA);
			zaglavlje += StringUtil.padLeft("Popust", SIRINA_40_POPUST);
			zaglavlje += StringUtil.padLeft("Iznos", SIRINA_40_IZNOS);
			if (zaglav.isVeleprodajniRacun())
			{
				zaglavlje += PRINTER_EOL;
				zaglavlje += StringUtil.padLeft("Cijena bez poreza", SIRINA_40_CIJENA_BEZ_POREZA);
				zaglavlje += StringUtil.padLeft("Iznos bez poreza", SIRINA_40_IZNOS_BEZ_POREZA);
			}
			txt += zaglavlje;
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			String zaglavlje = "";
			zaglavlje += StringUtil.padRight("Naziv robe ili usluge", SIRINA_48_NAZIV_ARTIKLA);
			zaglavlje += StringUtil.padLeft("JM", SIRINA_48_JM);
			zaglavlje += PRINTER_EOL;
			zaglavlje += StringUtil.padLeft("Kol.", SIRINA_48_KOLICINA);
			zaglavlje += StringUtil.padLeft("Cijena", SIRINA_48_CIJENA);
			zaglavlje += StringUtil.padLeft("Popust", SIRINA_48_POPUST);
			zaglavlje += StringUtil.padLeft("Iznos", SIRINA_48_IZNOS);
			if (zaglav.isVeleprodajniRacun())
			{
				zaglavlje += PRINTER_EOL;
				zaglavlje += StringUtil.padLeft("Cijena bez poreza", SIRINA_48_CIJENA_BEZ_POREZA);
				zaglavlje += StringUtil.padLeft("Iznos bez poreza", SIRINA_48_IZNOS_BEZ_POREZA);
			}
			txt += zaglavlje;
		}
		txt += PRINTER_EOL;
		txt += getDelimiter();

		return txt;
	}

	public String generirajStavkePodaci()
	{
		String txt = "";
		String[] pom;

		// For each item: the name split into pieces, the first piece beside JM (and quantity at 80
		// and 32), extra pieces on their own lines, then the price, discount and amount columns,
		// then the optional wholesale line.
		for (DStavke stavka : zaglav.getStavke())
		{
			if (sirina == SirinaIspisa.SIRINA_80)
			{
				// The name is cut into 31-character pieces. For example, 70 characters become 31,
				// 31 and 8, and only the first piece shares a line with the numbers.
				pom = StringUtil.splitStringEvery(stavka.getArtikl().getNaziv(), 31);

				txt += StringUtil.padRight(pom[0], 31); // Naziv stavke
				txt += StringUtil.padLeft(stavka.getArtikl().getJM(), 5); // Jedinica mjere

				txt += StringUtil.padLeft(FiskalParams.formatKolicina(stavka.getIzlaz(), true), 9);
				txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getArtikl().getMPC()), 11);//  Jedinicna cijena
				txt += StringUtil.padLeft(FiskalParams.formatRabat(stavka.getRabat()) + "%", 8);
				txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getMPIznos()), 12);

				txt += PRINTER_EOL;

				// Continuation pieces are padded to the name column only. At 80 these lines are
				// not filled out to 76.
				for (int k = 1; k < pom.length; k++)
				{
					txt += StringUtil.padRight(pom[k], 31);
					txt += PRINTER_EOL;
				}

				if (zaglav.isVeleprodajniRacun())
				{
					txt += StringUtil.padLeft(FiskalParams.formatCijenaBezPoreza(stavka.getCijenaBezPoreza()), SIRINA_80_CIJENA_BEZ_POREZA);
					txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getIznosBezPoreza()), SIRINA_80_IZNOS_BEZ_POREZA);
					txt += PRINTER_EOL;
				}
			}else if(sirina == SirinaIspisa.SIRINA_32) {
				// Pieces are 20 characters but padded to 21, which leaves at least one space
				// before the JM column.
				pom = StringUtil.splitStringEvery(stavka.getArtikl().getNaziv(), 20);

				txt += StringUtil.padRight(pom[0], 21); // Naziv stavke
				txt += StringUtil.padLeft(stavka.getArtikl().getJM(), 4); // Jedinica mjere
				txt += StringUtil.padLeft(FiskalParams.formatKolicina(stavka.getIzlaz(), true), 7);
				txt += PRINTER_EOL;

				// Blank JM and quantity columns keep continuation lines the full 32 characters
				// wide.
				for (int k = 1; k < pom.length; k++)
				{
					txt += StringUtil.padRight(pom[k], 21);
					txt += StringUtil.padLeft("", 4);
					txt += StringUtil.padLeft("", 7);
					txt += PRINTER_EOL;
				}
				
				txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getArtikl().getMPC()), 12);//  Jedinicna cijena
				txt += StringUtil.padLeft(FiskalParams.formatRabat(stavka.getRabat())+ "%", 8);
				txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getMPIznos()), 12);
				txt += PRINTER_EOL;

				if (zaglav.isVeleprodajniRacun())
				{
					String bezPoreza = FiskalParams.formatCijenaBezPoreza(stavka.getCijenaBezPoreza());
					String iznosBezPoreza = FiskalParams.formatCijena(stavka.getIznosBezPoreza());
					// Both labels are 19 characters. Each value's pad width is taken from the
					// other value's length (plus or minus one), so the two numbers are aligned
					// against each other rather than to a fixed column.
					txt += "Cijena bez poreza: " + StringUtil.padLeft(bezPoreza, iznosBezPoreza.length() + 1) + PRINTER_EOL;
					txt += "Iznos bez poreza : " + StringUtil.padLeft(iznosBezPoreza, bezPoreza.length() - 1) + PRINTER_EOL;
				}
			}else if(sirina == SirinaIspisa.SIRINA_40) {
				// 35-character pieces padded to 36 leave a one-space gap before JM, as the 48
				// branch does with 42 and 43.
				pom = StringUtil.splitStringEvery(stavka.getArtikl().getNaziv(), 35);

				txt += StringUtil.padRight(pom[0],  SIRINA_40_NAZIV_ARTIKLA); 
				txt += StringUtil.padLeft(stavka.getArtikl().getJM(), SIRINA_40_JM);
				txt += PRINTER_EOL;

				for (int k = 1; k < pom.length; k++)
				{
					txt += StringUtil.padRight(pom[k], SIRINA_40_NAZIV_ARTIKLA);
					txt += StringUtil.padLeft("", SIRINA_40_JM);
					txt += PRINTER_EOL;
				}

				// The numeric line follows all name pieces. Its four columns add up to the full 40
				// characters.
				txt += StringUtil.padLeft(FiskalParams.formatKolicina(stavka.getIzlaz()), SIRINA_40_KOLICINA);
				txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getArtikl().getMPC()), SIRINA_40_CIJENA);
				txt += StringUtil.padLeft(FiskalParams.formatRabat(stavka.getRabat(), true), SIRINA_40_POPUST);
				txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getMPIznos()), SIRINA_40_IZNOS);
				txt += PRINTER_EOL;

				if (zaglav.isVeleprodajniRacun())
				{
					txt += StringUtil.padLeft(FiskalParams.formatCijenaBezPoreza(stavka.getCijenaBezPoreza()), SIRINA_40_CIJENA_BEZ_POREZA);
					txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getIznosBezPoreza()), SIRINA_40_IZNOS_BEZ_POREZA);
					txt += PRINTER_EOL;
				}
			}else if(sirina == SirinaIspisa.SIRINA_48) {
				pom = StringUtil.splitStringEvery(stavka.getArtikl().getNaziv(), 42);

				txt += StringUtil.padRight(pom[0],  SIRINA_48_NAZIV_ARTIKLA); 
				txt += StringUtil.padLeft(stavka.getArtikl().getJM(), SIRINA_48_JM);
				txt += PRINTER_EOL;

				for (int k = 1; k < pom.length; k++)
				{
					txt += StringUtil.padRight(pom[k], SIRINA_48_NAZIV_ARTIKLA);
					txt += StringUtil.padLeft("", SIRINA_48_JM);
					txt += PRINTER_EOL;
				}

				txt += StringUtil.padLeft(FiskalParams.formatKolicina(stavka.getIzlaz()), SIRINA_48_KOLICINA);
				txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getArtikl().getMPC()), SIRINA_48_CIJENA);
				txt += StringUtil.padLeft(FiskalParams.formatRabat(stavka.getRabat(), true), SIRINA_48_POPUST);
				txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getMPIznos()), SIRINA_48_IZNOS);
				txt += PRINTER_EOL;

				if (zaglav.isVeleprodajniRacun())
				{
					txt += StringUtil.padLeft(FiskalParams.formatCijenaBezPoreza(stavka.getCijenaBezPoreza()), SIRINA_48_CIJENA_BEZ_POREZA);
					txt += StringUtil.padLeft(FiskalParams.formatCijena(stavka.getIznosBezPoreza()), SIRINA_48_IZNOS_BEZ_POREZA);
					txt += PRINTER_EOL;
				}
			}
			
		}

		// One closing delimiter after all items. An empty item list yields only this delimiter.
		txt += getDelimiter();

		return txt;
	}

	public String generirajPorezZaglavlje()
	{
		String zaglavlje = "";
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			// 28 + 14 + 14 + 16 = 72 characters. These are the same widths that generirajPorez
			// uses for its values.
			zaglavlje += StringUtil.padRight("Porez", 28);
			zaglavlje += StringUtil.padLeft("Osnovica", 14);
			zaglavlje += StringUtil.padLeft("Iznos poreza", 14);
			zaglavlje += StringUtil.padLeft("Iznos s porezom", 16);
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			// At 32, 40 and 48 the header wraps: label and base on the first line, tax and
			// with-tax amounts on the second, each pair filling the width (14 + 18, 16 + 16 at
			// 32).
			zaglavlje += StringUtil.padRight("Porez", 14);
			zaglavlje += StringUtil.padLeft("Osnovica", 18);
			zaglavlje += PRINTER_EOL;
			zaglavlje += StringUtil.padLeft("Iznos poreza", 16);
			zaglavlje += StringUtil.padLeft("Iznos s porezom", 16);
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			zaglavlje += StringUtil.padRight("Porez", 20);
			zaglavlje += StringUtil.padLeft("Osnovica", SIRINA_40_OSNOVICA);
			zaglavlje += PRINTER_EOL;
			zaglavlje += StringUtil.padLeft("Iznos poreza", SIRINA_40_POREZ);
			zaglavlje += StringUtil.padLeft("Iznos s porezom", SIRINA_40_IZNOS_POREZ);
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			zaglavlje += StringUtil.padRight("Porez", 24);
			zaglavlje += StringUtil.padLeft("Osnovica", SIRINA_48_OSNOVICA);
			zaglavlje += PRINTER_EOL;
			zaglavlje += StringUtil.padLeft("Iznos poreza", SIRINA_48_POREZ);
			zaglavlje += StringUtil.padLeft("Iznos s porezom", SIRINA_48_IZNOS_POREZ);
		}
		zaglavlje += PRINTER_EOL;

		zaglavlje += getDelimiter();

		return zaglavlje;
	}




	public String generirajPorezPP(String naziv, double osnovica, double iznosPoreza)
	{
		String txt = "";

		if (sirina == SirinaIspisa.SIRINA_80)
		{
			// Same columns as generirajPorez, minus the with-tax amount.
			txt += StringUtil.padRight(naziv, 28);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), 14);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosPoreza), 14);
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			txt += StringUtil.padRight(naziv, 14);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), 18);
			txt += PRINTER_EOL;
			// On narrow widths the second line holds only the tax amount, under the "Iznos poreza"
			// title.
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosPoreza), 16);
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			txt += StringUtil.padRight(naziv, 20);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_40_OSNOVICA);
			txt += PRINTER_EOL;
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosPoreza), SIRINA_40_POREZ);
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			txt += StringUtil.padRight(naziv, 24);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_48_OSNOVICA);
			txt += PRINTER_EOL;
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosPoreza), SIRINA_48_POREZ);
		}

		txt += PRINTER_EOL;

		return txt;
	}
	
	public String generirajPorezOstalo(String naziv, double osnovica){
		String txt = "";
		
		if (sirina == SirinaIspisa.SIRINA_80)
		{
			// One line with label and base only, using the first two tax-header columns.
			txt += StringUtil.padRight(naziv, 28);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), 14);
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			txt += StringUtil.padRight(naziv, 14);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), 18);
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			txt += StringUtil.padRight(naziv, 20);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_40_OSNOVICA);
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			txt += StringUtil.padRight(naziv, 24);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_48_OSNOVICA);
		}
		txt += PRINTER_EOL;
		
		return txt;
	}

	public String generirajPorez(String naziv, double osnovica, double iznosPoreza, double iznosSaPorezom)
	{
		String txt = "";

		if (sirina == SirinaIspisa.SIRINA_80)
		{
			// Each width reuses the tax-header column widths, so every value sits under its title.
			// The narrow layouts wrap after the base.
			txt += StringUtil.padRight(naziv, 28);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), 14);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosPoreza), 14);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosSaPorezom), 16);
		}else if(sirina == SirinaIspisa.SIRINA_32) {
			txt += StringUtil.padRight(naziv, 14);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), 18);
			txt += PRINTER_EOL;
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosPoreza), 16);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosSaPorezom), 16);
		}else if(sirina == SirinaIspisa.SIRINA_40) {
			txt += StringUtil.padRight(naziv, 20);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_40_OSNOVICA);
			txt += PRINTER_EOL;
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosPoreza), SIRINA_40_POREZ);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosSaPorezom), SIRINA_40_IZNOS_POREZ);
		}else if(sirina == SirinaIspisa.SIRINA_48) {
			txt += StringUtil.padRight(naziv, 24);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_48_OSNOVICA);
			txt += PRINTER_EOL;
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosPoreza), SIRINA_48_POREZ);
			txt += StringUtil.padLeft(FiskalParams.formatCijena(iznosSaPorezom), SIRINA_48_IZNOS_POREZ);
		}
		txt += PRINTER_EOL;

		return txt;
	}
}
