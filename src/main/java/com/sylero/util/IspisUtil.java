/*
 * Chooses a concrete receipt, report or control-strip formatter from the output mode (NacinIspisa)
 * and the configured printer language and width. It then fills that formatter with data and has it
 * generate text. That text becomes either a Mail body or attachment, or the print data of the
 * configured Printer device taken from FiskalParams. Receipts use the receipt printer settings,
 * and reports and strips use the general ones.
 */
package com.sylero.util;

import com.db.DZaglav;
import com.db.IzvjestajKase;
import com.db.VrstaDokumenta;
import com.norsator.mail.Mail;
import com.norsator.printeri.Printer;
import com.talvitro.FiskalApp;
import com.jalrenix.FiskalParams;
import com.jalrenix.NacinIspisa;
import com.sylero.izvjestaji.CPCLIzvjestajPrinter;
import com.sylero.izvjestaji.EpsonIzvjestajPrinter;
import com.sylero.izvjestaji.IzvjestajPrinter;
import com.sylero.izvjestaji.PCLIzvjestajPrinter;
import com.sylero.izvjestaji.TxtIzvjestajPrinter;
import com.sylero.ostalo.CPCLTrakaPrinter;
import com.sylero.ostalo.EpsonTrakaPrinter;
import com.sylero.ostalo.PCLTrakaPrinter;
import com.sylero.ostalo.TrakaPrinter;
import com.sylero.ostalo.TxtTrakaPrinter;
import com.sylero.params.PrinterParams;
import com.sylero.params.SirinaIspisa;
import com.sylero.racun.CPCLRacunPrinter;
import com.sylero.racun.EpsonRacunPrinter;
import com.sylero.racun.PCLRacunPrinter;
import com.sylero.racun.RacunPrinter;
import com.sylero.racun.TxtRacunPrinter;

import java.io.File;
import java.io.IOException;

import javax.mail.MessagingException;

import org.joda.time.DateTime;

public class IspisUtil {
	/**
	 * In PRINTER mode the class comes from the language in params and the width from params;
	 * sirinaIspisa is ignored. Screen mode is fixed at 40 columns. E_MAIL uses sirinaIspisa, or 80
	 * when it is null. An unknown language or mode gives null.
	 */
	public static RacunPrinter getRacunPrinter(NacinIspisa nacinIspisa, SirinaIspisa sirinaIspisa, PrinterParams params) {
		switch (nacinIspisa) {
			case PRINTER:
				switch (params.getJezik()) {
					case CPCL:
						return new CPCLRacunPrinter(params.getSirina());
					case PCL:
						return new PCLRacunPrinter(params.getSirina());
					case EPSON:
						return new EpsonRacunPrinter(params.getSirina());
					default:
						return null;
				}
			case ZASLON_UREDJAJA:
				return new TxtRacunPrinter(SirinaIspisa.SIRINA_40);
			case E_MAIL:
				return new TxtRacunPrinter(sirinaIspisa == null ? SirinaIspisa.SIRINA_80 : sirinaIspisa);
			default:
				return null;
		}
	}
	
	/**
	 * Unlike the receipt factory, the width for E_MAIL is fixed at 80 and cannot be chosen by the
	 * caller.
	 */
	public static IzvjestajPrinter getZakljucakPrinter(NacinIspisa nacinIspisa, PrinterParams params) {
		switch (nacinIspisa) {
			case PRINTER:
				switch (params.getJezik()) {
					case CPCL:
						return new CPCLIzvjestajPrinter(params.getSirina());
					case EPSON:
						return new EpsonIzvjestajPrinter(params.getSirina());
					case PCL:
						return new PCLIzvjestajPrinter(params.getSirina());
					default:
						return null;
				}
			case ZASLON_UREDJAJA:
				return new TxtIzvjestajPrinter(SirinaIspisa.SIRINA_40);
			case E_MAIL:
				return new TxtIzvjestajPrinter(SirinaIspisa.SIRINA_80);
			default:
				return null;
		}
	}
	
	/**
	 * Returns null for a printer language with no control strip printer.
	 */
	public static TrakaPrinter getTrakaPrinter(NacinIspisa nacinIspisa, PrinterParams params) {
		switch (nacinIspisa) {
			case PRINTER:
				switch (params.getJezik()) {
					case CPCL:
						return new CPCLTrakaPrinter(params.getSirina());
					case PCL:
						return new PCLTrakaPrinter(params.getSirina());
					case EPSON:
						return new EpsonTrakaPrinter(params.getSirina());
					default:
						return null;
				}
			case ZASLON_UREDJAJA:
				return new TxtTrakaPrinter(SirinaIspisa.SIRINA_40);
			case E_MAIL:
				return new TxtTrakaPrinter(SirinaIspisa.SIRINA_80);
			default:
				return null;
		}
	}
	
	/**
	 * SMS has no case here, so it falls to the default and nothing happens.
	 */
	public static void ispisRacuna(Object obj, NacinIspisa nacinIspisa, DZaglav zaglav) {
		switch (nacinIspisa) {
		case PRINTER:
			ispisRacunaPrinter(obj, zaglav);
			break;
		case ZASLON_UREDJAJA:
			ispisRacunaZaslon(obj, zaglav);
			break;
		case E_MAIL:
			ispisRacunaEmail(obj, zaglav);
			break;
		default:
			break;
		}
	}
	
	/**
	 * The report text is built for E_MAIL at 80 columns and used as the body. The subject depends
	 * on the document type: a ZAKLJUCAK_KASE with number 12 gives "<name> - zaključak kase 12",
	 * and any other type gives "<name> - stanje kase 12".
	 */
	public static Mail getIzvjestajMail(IzvjestajKase izvjestajKase, String mailAddress) {
		IzvjestajPrinter izp = getIzvjestajLogicalPrinter(NacinIspisa.E_MAIL, izvjestajKase);
		Mail mail;
		
		mail = new Mail();
		mail.setParams(FiskalParams.getMailParams());
		mail.setTo(mailAddress);
		mail.setSubject(String.format("%s - %s %d", FiskalParams.getSkraceniNaziv(), izvjestajKase.getDokum() == VrstaDokumenta.ZAKLJUCAK_KASE ? "zaključak kase" : "stanje kase", izvjestajKase.getBrojDokumenta()));
		mail.setBody(izp.getTxt());
		
		return mail;
	}
	
	/**
	 * The receipt goes in as a text attachment rather than the body, and null is returned when no
	 * formatter matches. Failures creating or writing the temp file propagate as IOException.
	 */
	public static Mail getRacunMail(DZaglav zaglav, String mailAddress) throws IOException, MessagingException {
		Mail mail;
		RacunPrinter rp;
		File fRacun;
		
		rp = getRacunPrinter(NacinIspisa.E_MAIL, SirinaIspisa.SIRINA_80, FiskalParams.getPrinterRacParams());
		
		if (rp == null)
			return null;
		
		rp.generirajRacun(zaglav);

		mail = new Mail();
		
		mail.setParams(FiskalParams.getMailParams());
		mail.setTo(mailAddress);
		mail.setSubject(FiskalParams.getSkraceniNaziv() + " - račun " + zaglav.getRacunString());
		mail.setBody("Račun " + zaglav.getRacunString() + " se nalazi u privitku poruke.");
		
		// createTempFile gives each call a unique name in the app cache dir, and the recipient
		// sees the fixed name racun.txt.
		fRacun = File.createTempFile("racun_", ".txt", FiskalApp.getContext().getCacheDir());
		
		rp.saveTo(fRacun);
		mail.addAttachment(fRacun.getAbsolutePath(), "racun.txt");
		
		return mail;
	}
	
	/**
	 * Any exception from preparing or generating the strip is caught, so null means either that no
	 * strip formatter exists or that generation failed.
	 */
	public static Mail getKontrolnaTrakaMail(IzvjestajKase izk, IzvjestajKase izkd, String mailAddress) {
		Mail mail;
		TrakaPrinter tp;
		
		tp = getTrakaPrinter(NacinIspisa.E_MAIL, FiskalParams.getPrinterOstaloParams());
		
		if (tp == null)
			return null;
		
		tp.setZakOd(izk);
		tp.setZakDo(izkd);
		
		try {
			tp.pripremi();
			tp.generiraj();
		} catch (Exception e) {
			return null;
		}
		
		mail = new Mail();
		
		mail.setParams(FiskalParams.getMailParams());
		mail.setTo(mailAddress);
		mail.setSubject(FiskalParams.getSkraceniNaziv() + " - kontrolna traka");
		mail.setBody(tp.getTxt());
		
		return mail;
	}
	
	public static Mail getRekapitulacijaZakljucakaMail(IzvjestajKase izk, IzvjestajKase izkd, String mailAddress) {
		Mail mail;
		IzvjestajPrinter zp;
		
		zp = getRekapLogicalPrinter(NacinIspisa.E_MAIL, izk, izkd);
		
		mail = new Mail();
		
		mail.setParams(FiskalParams.getMailParams());
		mail.setTo(mailAddress);
		mail.setSubject(FiskalParams.getSkraceniNaziv() + " - rekapitulacija zaključaka");
		mail.setBody(zp.getTxt());
		
		return mail;
	}
	
	/**
	 * The settings are checked first, then the device, then its readiness, each failure throwing a
	 * user-facing message. Only after that is the receipt text generated at 40 columns. The device
	 * is returned with its data loaded; this method does not send it.
	 */
	public static Printer getRacunPrinter(DZaglav zaglav) throws Exception {
		RacunPrinter rp;
		Printer result;
		
		if (FiskalParams.getPrinterRacParams() == null) {
			throw new Exception("Nemate zadan printer za račune. Postavite printer na Administracija->Parametri->Printer za račune pa nakon toga ispišite račun."); 
		}
		
		result = FiskalParams.getPrinterRac();
		
		if (result == null) {
			throw new Exception("Printer za ispis računa nije zadan.");
		}
		
		if (!result.isReady()) {
			throw new Exception("Printer za ispis računa nije spreman.");
		}
		
		rp = getRacunPrinter(NacinIspisa.PRINTER, SirinaIspisa.SIRINA_40, FiskalParams.getPrinterRacParams());
		rp.generirajRacun(zaglav);
		result.setPrintData(rp.getTxt());
		
		return result;
	}
	
	/**
	 * Unlike the receipt case, the report text is generated before the device is fetched, so
	 * generation runs even when the device is then found missing or not ready.
	 */
	public static Printer getIzvjestajPrinter(IzvjestajKase izk) throws Exception {
		IzvjestajPrinter zp;
		Printer result;
		
		if (FiskalParams.getPrinterOstaloParams() == null) {
			throw new Exception("Nemate zadan printer za izvještaje. Postavite printer na Administracija->Parametri->Standardni printer");
		}
		
		zp = getIzvjestajLogicalPrinter(NacinIspisa.PRINTER, izk);
		
		result = FiskalParams.getPrinterOstalo();
		
		if (result == null) {
			throw new Exception("Printer za ispis izvještaja nije zadan.");
		}
		
		if (!result.isReady()) {
			throw new Exception("Printer za ispis izvještaja nije spreman.");
		}
		
		result.setPrintData(zp.getTxt());
		
		return result;
	}

	public static Printer getKontrolnaTrakaPrinter(IzvjestajKase izk, IzvjestajKase izkd) throws Exception {
		Printer result;
		TrakaPrinter tp;
		
		if (FiskalParams.getPrinterOstaloParams() == null) {
			throw new Exception("Nemate zadan printer za izvještaje. Postavite printer na Administracija->Parametri->Standardni printer");
		}

		tp = getTrakaPrinter(NacinIspisa.PRINTER, FiskalParams.getPrinterOstaloParams());
		
		// An unsupported language returns null instead of throwing, so callers must handle both
		// outcomes.
		if (tp == null)
			return null;
		
		// The range is set first, then pripremi and generiraj run in that order, as in
		// getKontrolnaTrakaMail. All of this happens before the device checks below.
		tp.setZakOd(izk);
		tp.setZakDo(izkd);
		tp.pripremi();
		tp.generiraj();
		
		result = FiskalParams.getPrinterOstalo();
		
		if (result == null) {
			throw new Exception("Printer za ispis izvještaja nije zadan.");
		}
		
		if (!result.isReady()) {
			throw new Exception("Printer za ispis izvještaja nije spreman.");
		}
		
		result.setPrintData(tp.getTxt());
		
		return result;
	}
	
	public static Printer getRekapitulacijaZakljucakaPrinter(IzvjestajKase izk, IzvjestajKase izkd) throws Exception {
		IzvjestajPrinter zp;
		Printer result;
		
		if (FiskalParams.getPrinterOstaloParams() == null) {
			throw new Exception("Nemate zadan printer za izvještaje. Postavite printer na Administracija->Parametri->Standardni printer");
		}
		
		zp = getRekapLogicalPrinter(NacinIspisa.PRINTER, izk, izkd);
		
		result = FiskalParams.getPrinterOstalo();
		
		if (result == null) {
			throw new Exception("Printer za ispis izvještaja nije zadan.");
		}
		
		if (!result.isReady()) {
			throw new Exception("Printer za ispis izvještaja nije spreman.");
		}
		
		result.setPrintData(zp.getTxt());
		
		return result;
	}
	
	/**
	 * Uses the general printer settings for every mode, and the result of getTrakaPrinter is used
	 * without a null check.
	 */
	public static TrakaPrinter getTrakaLogicalPrinter(NacinIspisa nacinIspisa, IzvjestajKase izk, IzvjestajKase izkd) throws Exception {
		TrakaPrinter tp;
		
		tp = getTrakaPrinter(nacinIspisa, FiskalParams.getPrinterOstaloParams());
		
		tp.setZakOd(izk);
		tp.setZakDo(izkd);
		tp.pripremi();
		tp.generiraj();
		
		return tp;
	}
	
	/**
	 * Builds a new ZAKLJUCAK_KASE report that spans izk to izkd, dated now and credited to the
	 * current seller. For example, izk.getBroj1()=5 and izkd.getBroj2()=9 give the new report
	 * Broj1 5 and Broj2 9, with the year taken from izk.
	 */
	public static IzvjestajPrinter getRekapLogicalPrinter(NacinIspisa nacinIspisa, IzvjestajKase izk, IzvjestajKase izkd) {
		IzvjestajKase izv;
		IzvjestajPrinter zp;
		
		izv = new IzvjestajKase(FiskalParams.writeDB, izk.getOznakaPP(), izk.getNaplatni(), VrstaDokumenta.ZAKLJUCAK_KASE);
		izv.setDatum(new DateTime());
		izv.setProdao(FiskalParams.getProdavac());
		izv.setBroj1(izk.getBroj1());
		izv.setBroj2(izkd.getBroj2());
		izv.setGodina(izk.getGodina());
		// The naplatni from izk, passed to the constructor, is replaced here by that of izkd. The
		// amount sums below still query with izk's naplatni.
		izv.setNaplatni(izkd.getNaplatni());
		izv.ucitajStavke();
		izv.setMPIznos(IzvjestajKase.zbrojiIznoseZakljucaka(FiskalParams.readDB, izk.getNaplatni(), izk, izkd));
		izv.setIznosNapojnice(IzvjestajKase.zbrojiIznoseNapojnicaZakljucaka(FiskalParams.readDB, izk.getNaplatni(), izk, izkd));
		
		// The range and the rekap flag are set before generirajZakljucak, which then formats izv
		// as a recapitulation.
		zp = getZakljucakPrinter(nacinIspisa, FiskalParams.getPrinterOstaloParams());
		zp.setOdZakljucka(izk);
		zp.setDoZakljucka(izkd);
		zp.setRekapZakljucaka(true);
		zp.generirajZakljucak(izv);
		
		return zp;
	}
	
	public static IzvjestajPrinter getIzvjestajLogicalPrinter(NacinIspisa nacinIspisa, IzvjestajKase izk) {
		IzvjestajPrinter zp;
		
		zp = getZakljucakPrinter(nacinIspisa, FiskalParams.getPrinterOstaloParams());
		zp.generirajZakljucak(izk);
		
		return zp;
	}
	
	/**
	 * The width argument 40 only matters for E_MAIL, so an emailed receipt built here is 40
	 * columns, whereas getRacunMail asks for 80.
	 */
	public static RacunPrinter getRacunLogicalPrinter(NacinIspisa nacinIspisa, DZaglav zaglav) {
		RacunPrinter rp;
		
		rp = getRacunPrinter(nacinIspisa, SirinaIspisa.SIRINA_40, FiskalParams.getPrinterRacParams());
		rp.generirajRacun(zaglav);
		
		return rp;
	}
	
	public static void ispisRacunaZaslon(Object obj, DZaglav zaglav) {
	}
	
	public static void ispisRacunaPrinter(Object obj, DZaglav zaglav) {
	}
	
	public static void ispisRacunaSMS(Object obj, DZaglav zaglav) {
	}
	
	public static void ispisRacunaEmail(Object obj, DZaglav zaglav) {
	}
}
