package com.jalrenix;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;

import com.db.FiskalDB;
import com.db.NacinPlacanja;
import com.db.Param;
import com.db.ParamTip;
import com.db.PoslovniProstor;
import com.db.Prodao;
import com.db.Promjene;
import com.db.UnknownUserException;
import com.db.VrstaPromjene;
import com.norsator.bluetoothprinter.BTPrinter;
import com.norsator.printeri.Printer;
import com.norsator.usbprinter.UsbPrinter;
import com.talvitro.FiskalApp;
import com.talvitro.R;
import com.talvitro.activation.ActivationUtil;
import com.talvitro.ssl.FinaSSLSocketFactory;
import com.sylero.params.BtPrinterParams;
import com.sylero.params.PrinterParams;
import com.sylero.params.UsbPrinterParams;
import com.xml.fiskal.FiskalUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Enumeration;

import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class FiskalParams {
	public static final String URL_PRODUKCIJA = "https://cis.porezna-uprava.hr:8449/FiskalizacijaService";
	public static final String URL_TEST = "https://cistest.apis-it.hr:8449/FiskalizacijaServiceTest";

	public final static double APP_VERZIJA = 1.54;

	// Adresa za provjeru racuna iz QRKoda
	public static final String ADRESA_ZA_PROVJERU_RACUNA = "https://porezna.gov.hr/rn";

	public static String formatVerzija() {
		DecimalFormat decimalFormat = new DecimalFormat("0.00");
		String formatted = decimalFormat.format(APP_VERZIJA);
		return formatted;
	}

	public static final DateTime PRESTANAK_PRIAJVE_PP = new DateTime(2017, 7, 1, 0, 0);

	public static final String KONTO_OIB = "00000000000";
	public static final String KONTO_MAIL = "fiskal.prod@vendor.example";
	public static final String KONTO_MAIL_TEST = "fiskal.test@vendor.example";

	public static final int DEFAULT_POREZNA_STOPA = 4;

	public static final int DECIMALE_KOLICINA = 2;
	public static final int DECIMALE_CIJENA = 2;
	public static final int DECIMALE_POPUST = 2;
	public static final int DECIMALE_RABAT = 2;

	public static final String kontoDir = Environment.getExternalStorageDirectory() + File.separator + "Konto";
	public static final String backupDir = kontoDir + File.separator + "Backup";

	public static boolean alive;

	public static String certPassword = "<cert-password>";

	private static int defaultPorStopa;
	private static NacinPlacanja defaultNacinPlac;
	private static NacinIspisa defaultIspisRacuna;
	private static double iznosKase;
	private static String skraceniNaziv;
	private static String nazivProdMj;
	private static String zaglavljeRac;
	private static String podnozjeRac;
	private static String emailKor;
	private static String maticniOIB;
	private static String qrkod_model;
	private static String qrkod_velicina;
	private static String qrkod_ecl;
	private static VrstaObveznika vrstaObveznika;
	private static boolean automatskiArtikl;
	private static boolean fiskalizacijaIspisQRKoda;
	private static boolean fiskalizacijaNapojnica;
	private static boolean automatskiPartner;
	private static boolean specPoProd;
	private static boolean specPoArtikl;
	private static boolean specPoArtiklPopust;
	private static NacinIspisa defaultIspis;
	private static String email;
	private static boolean obveznikFiskal;
	private static boolean testniRad;
	private static String certTestPutanja;
	private static String certTestLozinka;
	private static String certProdPutanja;
	private static String certProdLozinka;
	private static String rdcRootPutanja;
	private static String oznakaSlijednosti;
	private static String oznakaNU;
	private static MailParams mailParams;
	private static Printer printerRac = null;
	private static PrinterParams printerRacParams = null;
	private static Printer printerOstalo = null;
	private static PrinterParams printerOstaloParams = null;
	private static boolean luPrihvacen = false;
	private static boolean pravaPristupaPrihvacen = false;
	private static DateTime luDatum = null;
	private static boolean fiskaliziratiRacune = false;
	private static String emailKopijaRacuna;

	private static KeyStore store = null;

	public static KeyStore getStore() {
		return store;
	}

	/*
	 * trenutno aktivan aktivacijski kljuc
	 */
	private static String aktKljuc;
	private static boolean validAktivacija;

	public static SQLiteDatabase readDB;
	public static SQLiteDatabase writeDB;

	public static ArrayList<String> init(String username, String password) throws UnknownUserException {
		ArrayList<String> errList = new ArrayList<String>();

		File dir = new File(kontoDir);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		dir = new File(backupDir);

		if (!dir.exists()) {
			dir.mkdir();
		}

		nasnimiFinaRootCertifikat();

		initProgramParams();

		initBaze();

		try {
			prodavac = Prodao.getProdavac(username, password);
			alive = true;
			new Promjene(VrstaPromjene.PRIJAVA_USPJESNA, username, "Prijava kao korisnik: " + username).upisiBezExc();
		} catch (UnknownUserException e) {
			new Promjene(VrstaPromjene.PRIJAVA_NEUSPJESNA, null, "Pokušaj prijave kao korisnik: " + username)
					.upisiBezExc();
			throw e;
		}

		ucitajParametre(errList);

		ucitajPKCS12(errList);

		initSocketFactory();

		return errList;

	}

	public static SSLSocketFactory createAdditionalCertsSSLSocketFactory() {
		try {
			return new FinaSSLSocketFactory(store);
		} catch (final Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static SchemeRegistry scheme = null;

	private static void initSocketFactory() {
		scheme = new SchemeRegistry();
		scheme.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));

		SSLSocketFactory factory = createAdditionalCertsSSLSocketFactory();

		scheme.register(new Scheme("https", factory, 443));
		scheme.register(new Scheme("https", factory, 8449));

	}

	private static void nasnimiFinaRootCertifikat() {
		File f = new File(kontoDir + File.separator + "RDCca.cer");
		if (!f.exists()) {
			try {
				InputStream in = FiskalApp.getContext().getResources().openRawResource(R.raw.rdcca);
				FileOutputStream fos = new FileOutputStream(f);
				byte[] buff = new byte[1024];
				int len = 0;

				while ((len = in.read(buff, 0, 1024)) > 0) {
					fos.write(buff, 0, len);
				}
				fos.flush();
				fos.close();
				in.close();
			} catch (Exception e) {

			}
		}
	}

	private static void initProgramParams() {
		userDFS.setDecimalSeparator(DECIMAL_SEPARATOR);

		// tocka upisana u polje zamjenjuje se decimalnim separatorom
		separatorWatcher = new TextWatcher() {
			boolean changed = false;

			@Override
			public void afterTextChanged(Editable editable) {
				if (changed)
					return;

				changed = true;
				String c = editable.toString().replace('.', FiskalParams.DECIMAL_SEPARATOR);
				editable.clear();
				editable.append(c);
				changed = false;
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		};

		kontoTestMailParams = new MailParams();
		kontoTestMailParams.setAdresa(KONTO_MAIL_TEST);
		kontoTestMailParams.setServer("mail.vendor.example");
		kontoTestMailParams.setPort("465");
		kontoTestMailParams.setAutentifikacija(true);
		kontoTestMailParams.setSsl(true);
		kontoTestMailParams.setUsername(FiskalApp.getContext().getString(R.string.konto_mail_test_username));
		kontoTestMailParams.setPassword(FiskalApp.getContext().getString(R.string.konto_mail_test_password));

		kontoProdMailParams = new MailParams();
		kontoProdMailParams.setAdresa(KONTO_MAIL);
		kontoProdMailParams.setServer("mail.vendor.example");
		kontoProdMailParams.setPort("465");
		kontoProdMailParams.setAutentifikacija(true);
		kontoProdMailParams.setSsl(true);
		kontoProdMailParams.setUsername(FiskalApp.getContext().getString(R.string.konto_mail_prod_username));
		kontoProdMailParams.setPassword(FiskalApp.getContext().getString(R.string.konto_mail_prod_password));

	}

	private static void initBaze() {
		FiskalDB db = new FiskalDB(FiskalApp.getContext());
		readDB = db.getReadableDatabase();
		writeDB = db.getWritableDatabase();

		try {
			if (FiskalDB.areFKEnabled(writeDB) == false) {
				FiskalDB.enableFK(writeDB);
			}
		} catch (Exception ex) {

		}

	}

	private static void ucitajParametre(ArrayList<String> errList) {
		// AKTIVACIJA

		ucitajAktivacijskiKljuc(errList);

		// OSTALI PARAMETRI
		skraceniNaziv = Param.getParam(writeDB, ParamTip.SKRACENI_NAZIV);
		nazivProdMj = Param.getParam(writeDB, ParamTip.NAZIV_PRODMJ);
		emailKor = Param.getParam(writeDB, ParamTip.EMAIL_KOR);
		maticniOIB = Param.getParam(writeDB, ParamTip.MATICNI_OIB);
		qrkod_model = Param.getParam(writeDB, ParamTip.QRKOD_MODEL);
		qrkod_velicina = Param.getParam(writeDB, ParamTip.QRKOD_VELICINA);
		qrkod_ecl = Param.getParam(writeDB, ParamTip.QRKOD_ECL);
		vrstaObveznika = VrstaObveznika
				.getVO(Param.getParam(writeDB, ParamTip.VRSTA_OBVEZNIKA));
		String strAutoArt = Param.getParam(writeDB, ParamTip.AUTO_ARTIKL);
		automatskiArtikl = strAutoArt.equals("1") ? true : false;

		strAutoArt = Param.getParam(writeDB, ParamTip.FISKALIZACIJA_ISPIS_QRKODA);
		fiskalizacijaIspisQRKoda = strAutoArt.equals("1") ? true : false;
		strAutoArt = Param.getParam(writeDB, ParamTip.FISKALIZACIJA_NAPOJNICA);
		fiskalizacijaNapojnica = strAutoArt.equals("1") ? true : false;

		String strPartner = Param.getParam(writeDB, ParamTip.AUTO_PARTNER);
		automatskiPartner = strPartner.equals("1") ? true : false;
		zaglavljeRac = Param.getParam(writeDB, ParamTip.ZAGLAVLJE_RACUNA);
		podnozjeRac = Param.getParam(writeDB, ParamTip.PODNOZJE_RACUNA);
		defaultPorStopa = Integer.valueOf(Param.getParam(writeDB, ParamTip.DEFAULT_POREZNA_STOPA));
		defaultNacinPlac = NacinPlacanja.getPoOznaci(Param.getParam(writeDB, ParamTip.DEFAULT_NACIN_PLACANJA));
		defaultIspisRacuna = NacinIspisa.getNI(Param.getParam(writeDB, ParamTip.DEFAULT_ISPIS_RACUNA));
		String strIznosKase = Param.getParam(writeDB, ParamTip.IZNOS_KASA);

		try {
			iznosKase = parseCijena(strIznosKase);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		specPoProd = Param.getParam(writeDB, ParamTip.SPEC_PRODAVACI).equals("1") ? true : false;
		specPoArtikl = Param.getParam(writeDB, ParamTip.SPEC_ARTIKLI).equals("1") ? true : false;
		specPoArtiklPopust = Param.getParam(writeDB, ParamTip.SPEC_ARTIKLI_POPUST).equals("1") ? true : false;
		defaultIspis = NacinIspisa.getNI(Param.getParam(writeDB, ParamTip.DEFAULT_ISPIS));
		email = Param.getParam(writeDB, ParamTip.DEFAULT_EMAIL);
		String tempOF = Param.getParam(writeDB, ParamTip.OBVEZNIK_FISKALIZACIJE);
		obveznikFiskal = tempOF.equals("1") ? true : false;
		String tempTR = Param.getParam(writeDB, ParamTip.TESTNI_RAD);
		testniRad = tempTR.equals("1") ? true : false;
		certTestPutanja = Param.getParam(writeDB, ParamTip.CERT_TEST_PUTANJA);
		certTestLozinka = Param.getParam(writeDB, ParamTip.CERT_TEST_LOZINKA);
		certProdPutanja = Param.getParam(writeDB, ParamTip.CERT_PROD_PUTANJA);
		certProdLozinka = Param.getParam(writeDB, ParamTip.CERT_PROD_LOZINKA);
		oznakaSlijednosti = Param.getParam(writeDB, ParamTip.OZNAKA_SLIJEDNOSTI);
		oznakaNU = Param.getParam(writeDB, ParamTip.OZNAKA_NAPLATNOG_UREDJAJA);

		mailParams = new MailParams(writeDB);

		printerRacParams = PrinterParams.getParams(writeDB, ParamTip.DEFAULT_PRINTER_RACUN_PARAMS);
		if (printerRacParams != null) {
			if (printerRacParams instanceof UsbPrinterParams) {
				printerRac = new UsbPrinter(FiskalApp.getContext(), (UsbPrinterParams) printerRacParams);
			} else if (printerRacParams instanceof BtPrinterParams) {
				printerRac = new BTPrinter((BtPrinterParams) printerRacParams);
			}
		}

		printerOstaloParams = PrinterParams.getParams(writeDB, ParamTip.DEFAULT_PRINTER_PARAMS);
		if (printerOstaloParams != null) {
			if (printerOstaloParams instanceof UsbPrinterParams) {
				printerOstalo = new UsbPrinter(FiskalApp.getContext(), (UsbPrinterParams) printerOstaloParams);
			} else if (printerOstaloParams instanceof BtPrinterParams) {
				printerOstalo = new BTPrinter((BtPrinterParams) printerOstaloParams);
			}
		}

		pp = PoslovniProstor.getDefault(writeDB);

		emailKopijaRacuna = Param.getParam(writeDB, ParamTip.EMAIL_KOPIJA_RACUNA);

		String strDatum = Param.getParam(readDB, ParamTip.LU_PRIHVACEN);

		try {
			luDatum = parseDateTime(strDatum);
			luPrihvacen = true;
		} catch (Exception ex) {
			luPrihvacen = false;
		}

		strDatum = Param.getParam(readDB, ParamTip.PRAVAPRISTUPA_PRIHVACEN);

		try {
			luDatum = parseDateTime(strDatum);
			pravaPristupaPrihvacen = true;
		} catch (Exception ex) {
			pravaPristupaPrihvacen = false;
		}

		String strFiskaliziratiRacune = Param.getParam(readDB, ParamTip.NE_FISKALIZIRATI_RACUNE);
		fiskaliziratiRacune = strFiskaliziratiRacune.equals("1") ? false : true;

		rdcRootPutanja = Param.getParam(writeDB, ParamTip.RDC_ROOT_PUTANJA);

	}

	private static void ucitajAktivacijskiKljuc(ArrayList<String> errList) {
		validAktivacija = false;
		aktKljuc = Param.getParam(writeDB, ParamTip.AKTIVACIJSKI_KLJUC);
		if (aktKljuc == null || aktKljuc.equals("")) {
			errList.add("Nemate upisan aktivacijski ključ!");
			Param.setParam(writeDB, ParamTip.MATICNI_OIB, "");
			return;
		} else {
			try {
				ActivationUtil.decryptActivationData(aktKljuc);
				validAktivacija = true;
			} catch (Exception e) {
				errList.add("Neispravan aktivacijski ključ! " + e.getMessage());
				Param.setParam(writeDB, ParamTip.MATICNI_OIB, "");
				return;
			}

		}
	}

	public static Boolean DatumJeNakonUvodjenjaEura(DateTime datum) {
		return datum.isAfter(EuroDatumUvodjenja);
	}

	public static Boolean DatumJeNakonUvodjenjaFiskalizacijeNapojnica(DateTime datum) {
		return true;
	}

	public static String GetStringEuroFiksniTecaj() {
		return EURO_FIKSNI_TECAJ.toString() + "0";
	}

	public static Boolean GodinaJeGodinaUvodjenjaEura(Integer godina) {
		int godinaUvodjenja = EuroDatumUvodjenja.getYear();
		return godina == godinaUvodjenja;
	}

	public static Boolean DvojnoIskazivanjeUkljuceno(DateTime datum) {
		return datum.isAfter(EuroDatumPocetkaDvojnogIskazivanja) && datum.isBefore(EuroDatumZavrsetkaDvojnogIskazivanja);
	}

	public static Boolean DvojnoIskazivanjeJeUEUR(DateTime datum) {
		return datum.isAfter(EuroDatumPocetkaDvojnogIskazivanja) && datum.isBefore(EuroDatumUvodjenja);
	}

	public static Boolean DvojnoIskazivanjeJeUKN(DateTime datum) {
		return datum.isAfter(EuroDatumUvodjenja) && datum.isBefore(EuroDatumZavrsetkaDvojnogIskazivanja);
	}

	public static double DvojniIznos(double iznos, DateTime datum) {
		if (DvojnoIskazivanjeJeUEUR(datum)) {
			return roundMoney(iznos / EURO_FIKSNI_TECAJ, 2);
		} else if (DvojnoIskazivanjeJeUKN(datum)) {
			return roundMoney(iznos * EURO_FIKSNI_TECAJ, 2);
		}
		return iznos;
	}

	public static double PreracunajKNuEUR(double iznos) {
		return roundMoney(iznos / EURO_FIKSNI_TECAJ, 2);
	}

	private static void ucitajRDCCertifikat()
			throws CertificateException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableEntryException,
			IOException {

		if (rdcRootPutanja != null && new File(rdcRootPutanja).exists()) {

			FileInputStream fis = null;
			BufferedInputStream bis = null;

			CertificateFactory cf = null;
			fis = new FileInputStream(rdcRootPutanja);

			bis = new BufferedInputStream(fis);

			cf = CertificateFactory.getInstance("X.509");

			if (bis.available() > 0) {
				Certificate cert = cf.generateCertificate(bis);
				putInStore(cert);
			}
		}

	}

	private static X509Certificate cert;

	private static PrivateKey privateKey;

	private static synchronized void ucitajPKCS12(ArrayList<String> errList) {

		if (isFiskaliziratiRacune() == false)
			return;

		String errMsg = null;
		privateKey = null;
		cert = null;
		store = null;
		try {
			ucitajRDCCertifikat();
		} catch (Exception ex) {
			if (errList != null) {
				errList.add("RDC certifikat nije učitan. [" + ex.toString() + " - " + ex.getMessage() + "]");
			}
		}
		try {
			KeyStore p12 = KeyStore.getInstance("PKCS12");

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
				Uri uri = Uri.parse(getCertPutanja());
				InputStream input = null;
				try {
					input = FiskalApp.getContext().getContentResolver().openInputStream(uri);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				p12.load(input, getCertLozinka().toCharArray());
			} else {
				p12.load(new FileInputStream(getCertPutanja()), getCertLozinka().toCharArray());
			}

			Enumeration<String> aliases = p12.aliases();
			String alias = aliases.nextElement();
			privateKey = (PrivateKey) p12.getKey(alias, getCertLozinka().toCharArray());
			cert = (X509Certificate) p12.getCertificate(alias);
			Certificate[] certs = p12.getCertificateChain(alias);
			if (certs != null && certs.length > 1) {
				Certificate razmjenjeniCert = certs[1];
				putInStore(razmjenjeniCert);
			}
		} catch (KeyStoreException e) {
			errMsg = "Greška prilikom učitavanja ključa!";
		} catch (NoSuchAlgorithmException e) {
			errMsg = "Ne mogu provjeriti integritet ključa - nedostaje algoritam. Provjerite da li je putanja postavljena na ispravnu datoteku!";
		} catch (CertificateException e) {
			errMsg = "Certifikati ne mogu biti učitani! Provjerite da li je putanja postavljena na ispravnu datoteku!";
		} catch (UnrecoverableKeyException e) {
			errMsg = "Ne mogu učitati ključ. Provjerite lozinku!";
		} catch (IOException e) {
			errMsg = "I/O greška - " + e.getMessage() + ". Provjerite putanju certifikata i lozinku!";
		} catch (Exception e) {
			errMsg = "Provjerite datoteku certifikata. Nepoznata greška - " + e.getMessage();
		} finally {
			// u testnom radu se uz testni ucitava i produkcijski certifikat
			try {
				if (isTestniRad() == true) {
					privateKeyTest = privateKey;
					certTest = cert;

					KeyStore p12 = KeyStore.getInstance("PKCS12");
					p12.load(new FileInputStream(certProdPutanja), certProdLozinka.toCharArray());

					Enumeration<String> aliases = p12.aliases();
					String alias = aliases.nextElement();
					privateKeyProd = (PrivateKey) p12.getKey(alias, certProdLozinka.toCharArray());
					certProd = (X509Certificate) p12.getCertificate(alias);

					Certificate[] certs = p12.getCertificateChain(alias);
					if (certs != null && certs.length > 1) {
						Certificate razmjenjeniCert = certs[1];
						putInStore(razmjenjeniCert);
					}
				}
			} catch (Exception ex) {
			}
		}

		if (errMsg != null && errList != null) {
			errList.add(errMsg);
		}
	}

	private static void putInStore(Certificate razmjenjeniCert)
			throws KeyStoreException, NoSuchAlgorithmException, CertificateException, IOException, UnrecoverableEntryException {
		if (store == null) {
			store = KeyStore.getInstance("BKS");
			store.load(null, null);
		}

		// prvi slobodni alias: FINACERALIAS, FINACERALIAS-2, FINACERALIAS-3, ...
		String alias = "FINACERALIAS";
		if (store.containsAlias(alias)) {
			int i = 2;
			do {
				alias = "FINACERALIAS" + "-" + Integer.toString(i);
				i++;
			} while (store.containsAlias(alias));
		}

		KeyStore.TrustedCertificateEntry ce = new KeyStore.TrustedCertificateEntry(razmjenjeniCert);
		store.setEntry(alias, ce, null);
	}

	private static PrivateKey privateKeyProd;
	private static PrivateKey privateKeyTest;
	private static X509Certificate certProd;
	private static X509Certificate certTest;

	public static boolean isPKCS12Ready() {
		return privateKey != null && cert != null;
	}

	private static DecimalFormatSymbols userDFS = new DecimalFormatSymbols();
	private static char DECIMAL_SEPARATOR = ',';
	public static TextWatcher separatorWatcher = null;

	public static String formatCijena(Double cijena) {
		DecimalFormat df2 = new DecimalFormat("0.00");
		df2.setDecimalFormatSymbols(userDFS);
		String s = df2.format(cijena);
		String ret = s.replace("\u2212", "-");
		return ret;
	}

	public static String formatCijenaBezPoreza(Double cijBezPoreza) {
		DecimalFormat df2 = new DecimalFormat("0.000");
		df2.setDecimalFormatSymbols(userDFS);
		String s = df2.format(cijBezPoreza);
		String ret = s.replace("\u2212", "-");
		return ret;
	}

	public static String formatPorezPosto(Double porezPosto) {
		DecimalFormat df2 = new DecimalFormat("0.00");
		df2.setDecimalFormatSymbols(userDFS);
		String ret = df2.format(porezPosto);
		return ret;
	}

	public static String formatCijena(Double iznos, boolean withCurrency, DateTime datum) {
		String ret = formatCijena(iznos);
		if (withCurrency) {
			return ret + " " + getValuta(datum);
		} else {
			return ret;
		}
	}

	public static double parseCijena(String iznos_str) throws ParseException {
		DecimalFormat df2 = new DecimalFormat("0.00");
		df2.setDecimalFormatSymbols(userDFS);
		Number n = df2.parse(iznos_str);
		return n.doubleValue();
	}

	private static String DATE_TIME_FORMAT = "dd.MM.yyyy HH:mm:ss";
	private static String DATE_FORMAT = "dd.MM.yyyy";

	public static String formatDateTime(DateTime dateTime) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_TIME_FORMAT);
		String str = formatter.print(dateTime);
		return str;
	}

	public static String formatZkiDateTime(DateTime dateTime) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm:ss");
		String str = formatter.print(dateTime);
		return str;
	}

	public static String formatDate(DateTime date) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
		String str = formatter.print(date);
		return str;
	}

	public static String tryFormatDateTime(DateTime date, String inc) {
		if (date != null) {
			return formatDateTime(date);
		} else {
			return inc;
		}
	}

	public static String formatRacunDateTime(DateTime dateTime) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
		String str = formatter.print(dateTime);
		return str;
	}

	public static String formatRacunTime(DateTime dateTime) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
		String str = formatter.print(dateTime);
		return str;
	}

	public static String formatRacunDate(DateTime dateTime) {
		return formatDate(dateTime);
	}

	public static String formatSQLiteDate(DateTime date) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
		String str = formatter.print(date);

		return str;
	}

	public static String formatSQLiteDateTime(DateTime dateTime) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		String str = formatter.print(dateTime);
		return str;
	}

	public static String formatSQLiteDateTimeOld(DateTime dateTime) {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd kk:mm:ss");
		String str = formatter.print(dateTime);
		return str;
	}

	public static DateTime parseSQLiteDateTime(String dateTime_str) throws ParseException {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
		return formatter.parseDateTime(dateTime_str);
	}

	public static DateTime parseSQLiteDateTimeOld(String dateTime_str) throws ParseException {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd kk:mm:ss");
		return formatter.parseDateTime(dateTime_str);
	}

	public static DateTime parseSQLiteDate(String date_str) throws ParseException {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyy-MM-dd");
		return formatter.parseDateTime(date_str);
	}

	public static DateTime parseDate(String date_str) throws ParseException {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_FORMAT);
		return formatter.parseDateTime(date_str);
	}

	public static DateTime parseDateTime(String dateTime_str) throws ParseException {
		DateTimeFormatter formatter = DateTimeFormat.forPattern(DATE_TIME_FORMAT);
		return formatter.parseDateTime(dateTime_str);
	}

	public static DateTime parseRacunDate(String dateTime_str) throws ParseException {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy");
		return formatter.parseDateTime(dateTime_str);
	}

	public static DateTime parseRacunTime(String dateTime_str) throws ParseException {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("HH:mm");
		return formatter.parseDateTime(dateTime_str);
	}

	public static DateTime parseRacunDateTime(String dateTime_str) throws ParseException {
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd.MM.yyyy HH:mm");
		return formatter.parseDateTime(dateTime_str);
	}

	public static String formatKolicina(double kolicina) {
		DecimalFormat df2 = new DecimalFormat("0.##");
		df2.setDecimalFormatSymbols(userDFS);
		String s = df2.format(kolicina);
		String ret = s.replace("\u2212", "-");
		return ret;
	}

	public static double parseKolicina(String kolicina_str) throws ParseException {
		DecimalFormat df2 = new DecimalFormat("0.##");
		df2.setDecimalFormatSymbols(userDFS);
		Number n = df2.parse(kolicina_str);
		return n.doubleValue();
	}

	public static Double parsePorez(String porez_str) throws ParseException {
		DecimalFormat df2 = new DecimalFormat("0.##");
		df2.setDecimalFormatSymbols(userDFS);
		Number n = df2.parse(porez_str);
		return n.doubleValue();
	}

	public static String formatKolicina(double kolicina, boolean poravnaj) {
		String ret = formatKolicina(kolicina);
		if (poravnaj) {
			// dio od decimalnog zareza nadalje dopunjava se razmacima do tri znaka
			int zarez = ret.indexOf(',');
			int razmaci = 3;
			if (zarez != -1) {
				razmaci = 3 - ret.substring(zarez).length();
			}
			for (int i = 0; i < razmaci; i++) {
				ret = ret + " ";
			}
		}
		return ret;
	}

	public static String formatRabat(double rabat) {
		DecimalFormat df2 = new DecimalFormat("0.00");
		df2.setDecimalFormatSymbols(userDFS);
		String s = df2.format(rabat);
		String ret = s.replace("\u2212", "-");
		return ret;
	}

	public static String formatRabat(double rabat, boolean withPercent) {
		String ret = formatRabat(rabat);
		if (withPercent) {
			return ret + "%";
		} else {
			return ret;
		}
	}

	public static double parseRabat(String rabat_str) throws ParseException {
		DecimalFormat df2 = new DecimalFormat("0.##");
		df2.setDecimalFormatSymbols(userDFS);
		Number n = df2.parse(rabat_str);
		return n.doubleValue();
	}

	public static String formatRabatShort(double rabat) {
		DecimalFormat df2 = new DecimalFormat("0.##");
		df2.setDecimalFormatSymbols(userDFS);
		String s = df2.format(rabat);
		String ret = s.replace("\u2212", "-");
		return ret;
	}

	public static double roundMoney(double iznos) {
		return roundMoney(iznos, 2);
	}

	public static double roundMoney(double iznos, int decimale) {
		if (Double.isNaN(iznos)) {
			return 0.0;
		}
		double faktor = Math.pow(10.0, decimale);
		double predznak = Math.signum(iznos);
		// zaokruzuje se apsolutna vrijednost, predznak se vraca naknadno
		double zaokruzeno = Math.round(Math.abs(iznos) * faktor);
		return predznak * zaokruzeno / faktor;
	}

	private static String valuta = "kn";
	private static String valutaEur = "EUR";
	private static DateTime EuroDatumUvodjenja = new DateTime(2023, 1, 1,0, 0);

	private static DateTime EuroDatumPocetkaDvojnogIskazivanja = new DateTime(2022, 8, 1, 0, 0);
	private static DateTime EuroDatumZavrsetkaDvojnogIskazivanja = new DateTime(2023, 12, 31, 23, 59);
	private static Double EURO_FIKSNI_TECAJ = 7.53450; 
	private static DateTime DatumUvodjenjaFiskalizacijeNapojnica = new DateTime(2024, 1, 1, 0, 0);

	private static String defaultJM = "kom";

	public static String getDefaultJM() {
		return defaultJM;
	}

	public static String getValuta(DateTime datum) {
		if (DatumJeNakonUvodjenjaEura(datum)) {
			return valutaEur;
		}
		return valuta;
	}

	public static String getValutaDvojno(DateTime datum) {
		if (DvojnoIskazivanjeJeUEUR(datum)) {
			return valutaEur;
		} else if (DvojnoIskazivanjeJeUKN(datum)) {
			return valuta;
		} else {
			return valuta;
		}
	}

	public static Printer getPrinterRac() {
		return printerRac;
	}

	public static Printer getPrinterOstalo() {
		return printerOstalo;
	}

	private static PoslovniProstor pp = null;

	public static PoslovniProstor getPoslovniProstor() {
		return pp;
	}

	public static void setPoslovniProstor(PoslovniProstor pp) {
		FiskalParams.pp = pp;
	}

	/*
	 * Tekst QR koda: adresa za provjeru racuna, zatim jir (ako postoji) ili zki,
	 * datum i iznos racuna.
	 */
	public static String GetTextZaQRKodFiskalizacija(String zki, String jir, DateTime datum, Double iznos) {
		String jir_zki_text = "";
		if (jir != null && jir.isEmpty() == false) {
			jir_zki_text = "jir=" + jir;
		} else {
			jir_zki_text = "zki=" + zki;
		}

		String text = ADRESA_ZA_PROVJERU_RACUNA +
				"?" + jir_zki_text + "&datv=" + FiskalUtil.formatDateTimeQRCode(datum)
				+ "&izn=" + FiskalUtil.formatIznosQRCode(iznos);

		return text;

	}

	public static boolean QRKodNaRacunuUkljucen(DateTime datum) {
		return fiskaliziratiRacune
				&& (fiskalizacijaIspisQRKoda || datum.getYear() >= 2021);
	}

	public static String getSkraceniNaziv() {
		return skraceniNaziv;
	}

	public static void setSkraceniNaziv(String skraceniNaziv) {
		if (!FiskalParams.skraceniNaziv.equals(skraceniNaziv)) {
			FiskalParams.skraceniNaziv = skraceniNaziv;
			Param.setParam(writeDB, ParamTip.SKRACENI_NAZIV, skraceniNaziv);
		}
	}

	public static String getNazivProdMj() {
		return nazivProdMj;
	}

	public static void setNazivProdMj(String nazivProdMj) {
		FiskalParams.nazivProdMj = nazivProdMj;
		Param.setParam(writeDB, ParamTip.NAZIV_PRODMJ, nazivProdMj);
	}

	public static String getEMailKor() {
		return emailKor;
	}

	public static void setEMailKor(String emailKor) {
		FiskalParams.emailKor = emailKor;
		Param.setParam(writeDB, ParamTip.EMAIL_KOR, emailKor);
	}

	public static String getMaticniOIB() {
		return maticniOIB;
	}

	public static void setMaticniOIB(String maticniOIB) {
		FiskalParams.maticniOIB = maticniOIB;
		Param.setParam(writeDB, ParamTip.MATICNI_OIB, maticniOIB);
	}

	public static String getQRkod_model() {
		return qrkod_model;
	}

	public static String getQRkod_model_pk() {
		if (qrkod_model.equals("2")) {
			return "2";
		}
		return "1";
	}

	public static void setQRkod_model(String qrkod_model) {
		FiskalParams.qrkod_model = qrkod_model;
		Param.setParam(writeDB, ParamTip.QRKOD_MODEL, qrkod_model);
	}

	public static String getQRkod_velicina() {
		return qrkod_velicina;
	}

	// velicina za printer se salje kao kontrolni znak s vrijednoscu 1-7
	public static String getQRkod_velicina_pk() {
		if (qrkod_velicina.equals("1")) {
			return "\u0001";
		}
		if (qrkod_velicina.equals("2")) {
			return "\u0002";
		}
		if (qrkod_velicina.equals("3")) {
			return "\u0003";
		}
		if (qrkod_velicina.equals("4")) {
			return "\u0004";
		}
		if (qrkod_velicina.equals("5")) {
			return "\u0005";
		}
		if (qrkod_velicina.equals("6")) {
			return "\u0006";
		}
		if (qrkod_velicina.equals("7")) {
			return "\u0007";
		}
		return "\u0005";
	}

	public static void setQRkod_velicina(String qrkod_velicina) {
		FiskalParams.qrkod_velicina = qrkod_velicina;
		Param.setParam(writeDB, ParamTip.QRKOD_VELICINA, qrkod_velicina);
	}

	public static String getQRkod_ecl() {
		return qrkod_ecl;
	}

	public static String getQRkod_ecl_pk() {
		if (qrkod_ecl.equals("1")) {
			return "1";
		}
		if (qrkod_ecl.equals("2")) {
			return "2";
		}
		if (qrkod_ecl.equals("3")) {
			return "3";
		}
		if (qrkod_ecl.equals("0")) {
			return "0";
		}
		return "0";
	}

	public static void setQRkod_ecl(String qrkod_ecl) {
		FiskalParams.qrkod_ecl = qrkod_ecl;
		Param.setParam(writeDB, ParamTip.QRKOD_ECL, qrkod_ecl);
	}

	public static VrstaObveznika getVrstaObveznika() {
		return vrstaObveznika;
	}

	public static void setVrstaObveznika(VrstaObveznika vrstaObveznika) {
		FiskalParams.vrstaObveznika = vrstaObveznika;
		Param.setParam(writeDB, ParamTip.VRSTA_OBVEZNIKA, vrstaObveznika.getOznaka());
	}

	public static boolean isAutomatskiArtikl() {
		return automatskiArtikl;
	}

	public static void setAutomatskiArtikl(boolean automatskiArtikl) {
		FiskalParams.automatskiArtikl = automatskiArtikl;
		Param.setParam(writeDB, ParamTip.AUTO_ARTIKL, automatskiArtikl ? "1" : "0");
	}

	public static boolean isAutomatskiPartner() {
		return automatskiPartner;
	}

	public static void setAutomatskiPartner(boolean automatskiPartner) {
		FiskalParams.automatskiPartner = automatskiPartner;
		Param.setParam(writeDB, ParamTip.AUTO_PARTNER, automatskiPartner ? "1" : "0");
	}

	public static String getZaglavljeRac() {
		return zaglavljeRac;
	}

	public static void setZaglavljeRac(String zaglavljeRac) {
		FiskalParams.zaglavljeRac = zaglavljeRac;
		Param.setParam(writeDB, ParamTip.ZAGLAVLJE_RACUNA, zaglavljeRac);
	}

	public static String getPodnozjeRac() {
		return podnozjeRac;
	}

	public static void setPodnozjeRac(String podnozjeRac) {
		FiskalParams.podnozjeRac = podnozjeRac;
		Param.setParam(writeDB, ParamTip.PODNOZJE_RACUNA, podnozjeRac);
	}

	public static int getDefaultPorStopa() {
		return defaultPorStopa;
	}

	public static void setDefaultPorStopa(int defaultPorStopa) {
		FiskalParams.defaultPorStopa = defaultPorStopa;
		Param.setParam(writeDB, ParamTip.DEFAULT_POREZNA_STOPA, Integer.toString(defaultPorStopa));
	}

	public static NacinPlacanja getDefaultNacinPlac() {
		return defaultNacinPlac;
	}

	public static void setDefaultNacinPlac(NacinPlacanja defaultNacinPlac) {
		FiskalParams.defaultNacinPlac = defaultNacinPlac;
		Param.setParam(writeDB, ParamTip.DEFAULT_NACIN_PLACANJA, defaultNacinPlac.getOznaka());
	}

	public static NacinIspisa getDefaultIspisRacuna() {
		return defaultIspisRacuna;
	}

	public static void setDefaultIspisRacuna(NacinIspisa defaultIspisRacuna) {
		FiskalParams.defaultIspisRacuna = defaultIspisRacuna;
		Param.setParam(writeDB, ParamTip.DEFAULT_ISPIS_RACUNA, defaultIspisRacuna.getOznaka());
	}

	public static double getIznosKase() {
		return iznosKase;
	}

	public static void setIznosKase(double iznosKase) {
		FiskalParams.iznosKase = iznosKase;
		Param.setParam(writeDB, ParamTip.IZNOS_KASA, formatCijena(iznosKase));
	}

	public static boolean isSpecPoProd() {
		return specPoProd;
	}

	public static void setSpecPoProd(boolean specPoProd) {
		FiskalParams.specPoProd = specPoProd;
		Param.setParam(writeDB, ParamTip.SPEC_PRODAVACI, specPoProd ? "1" : "0");
	}

	public static boolean isSpecPoArtikl() {
		return specPoArtikl;
	}

	public static void setSpecPoArtikl(boolean specPoArtikl) {
		FiskalParams.specPoArtikl = specPoArtikl;
		Param.setParam(writeDB, ParamTip.SPEC_ARTIKLI, specPoArtikl ? "1" : "0");
	}

	public static boolean isSpecPoArtiklPopust() {
		return specPoArtiklPopust;
	}

	public static void setSpecPoArtiklPopust(boolean specPoArtiklPopust) {
		FiskalParams.specPoArtiklPopust = specPoArtiklPopust;
		Param.setParam(writeDB, ParamTip.SPEC_ARTIKLI_POPUST, specPoArtiklPopust ? "1" : "0");
	}

	public static NacinIspisa getDefaultIspis() {
		return defaultIspis;
	}

	public static void setDefaultIspis(NacinIspisa defaultIspis) {
		FiskalParams.defaultIspis = defaultIspis;
		Param.setParam(writeDB, ParamTip.DEFAULT_ISPIS, defaultIspis.getOznaka());
	}

	public static String getEmail() {
		return email;
	}

	public static void setEmail(String email) {
		FiskalParams.email = email;
		Param.setParam(writeDB, ParamTip.DEFAULT_EMAIL, email);
	}

	public static boolean isObveznikFiskal() {
		return obveznikFiskal;
	}

	public static void setObveznikFiskal(boolean obveznikFiskal) {
		FiskalParams.obveznikFiskal = obveznikFiskal;
		Param.setParam(writeDB, ParamTip.OBVEZNIK_FISKALIZACIJE, obveznikFiskal ? "1" : "0");
	}

	public static boolean isTestniRad() {
		return testniRad;
	}

	public static void setTestniRad(boolean testniRad) {
		FiskalParams.testniRad = testniRad;
		Param.setParam(writeDB, ParamTip.TESTNI_RAD, testniRad ? "1" : "0");
		if (!testniRad) {
			startPKCS12Thread();
		}
	}

	public static void refreshProdCert() {
		String certProdPutanja = FiskalParams.certProdPutanja;
		if (certProdPutanja != null && !certProdPutanja.equals("")) {
			String certProdLozinka = FiskalParams.certProdLozinka;
			if (certProdLozinka != null && !certProdLozinka.equals("")) {
				startPKCS12Thread();
			}
		}
	}

	public static void startPKCS12Thread() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				FiskalParams.ucitajPKCS12(null);
				FiskalParams.initSocketFactory();
			}
		}).start();
	}

	public static String getCertProdPutanja() {
		return certProdPutanja;
	}

	public static void setCertProdPutanja(String certProdPutanja) {
		FiskalParams.certProdPutanja = certProdPutanja;
		Param.setParam(writeDB, ParamTip.CERT_PROD_PUTANJA, certProdPutanja);
		refreshProdCert();
	}

	public static String getCertProdLozinka() {
		return certProdLozinka;
	}

	public static void setCertProdLozinka(String certProdLozinka) {
		FiskalParams.certProdLozinka = certProdLozinka;
		Param.setParam(writeDB, ParamTip.CERT_PROD_LOZINKA, certProdLozinka);
		refreshProdCert();
	}

	public static String getCertTestPutanja() {
		return certTestPutanja;
	}

	public static void refreshTestCert() {
		String certTestPutanja = FiskalParams.certTestPutanja;
		if (certTestPutanja != null && !certTestPutanja.equals("")) {
			String certTestLozinka = FiskalParams.certTestLozinka;
			if (certTestLozinka != null && !certTestLozinka.equals("")) {
				startPKCS12Thread();
			}
		}
	}

	public static void setCertTestPutanja(String certTestPutanja) {
		FiskalParams.certTestPutanja = certTestPutanja;
		Param.setParam(writeDB, ParamTip.CERT_TEST_PUTANJA, certTestPutanja);
		refreshTestCert();
	}

	public static String getCertTestLozinka() {
		return certTestLozinka;
	}

	public static void setCertTestLozinka(String certTestLozinka) {
		FiskalParams.certTestLozinka = certTestLozinka;
		Param.setParam(writeDB, ParamTip.CERT_TEST_LOZINKA, certTestLozinka);
		refreshTestCert();
	}

	public static String getCertPutanja() {
		if (testniRad) {
			return certTestPutanja;
		}
		return certProdPutanja;
	}

	public static String getCertLozinka() {
		if (testniRad) {
			return certTestLozinka;
		}
		return certProdLozinka;
	}

	public static String getRdcRootPutanja() {
		return rdcRootPutanja;
	}

	public static void setRdcRootPutanja(String rdcRootPutanja) {
		FiskalParams.rdcRootPutanja = rdcRootPutanja;
		Param.setParam(writeDB, ParamTip.RDC_ROOT_PUTANJA, rdcRootPutanja);
	}

	public static String getOznakaNU() {
		return oznakaNU;
	}

	public static void setOznakaNU(String oznakaNU) {
		FiskalParams.oznakaNU = oznakaNU;
		Param.setParam(writeDB, ParamTip.OZNAKA_NAPLATNOG_UREDJAJA, oznakaNU);
	}

	public static String getOznakaSlijednosti() {
		return oznakaSlijednosti;
	}

	public static void setOznakaSlijednosti(String oznakaSlijednosti) {
		FiskalParams.oznakaSlijednosti = oznakaSlijednosti;
		Param.setParam(writeDB, ParamTip.OZNAKA_SLIJEDNOSTI, oznakaSlijednosti);
	}

	public static boolean isLuPrihvacen() {
		return luPrihvacen;
	}

	public static void setLuPrihvacen(boolean luPrihvacen) {
		FiskalParams.luPrihvacen = luPrihvacen;
		Param.setParam(writeDB, ParamTip.LU_PRIHVACEN, luPrihvacen ? formatDateTime(DateTime.now()) : "");
	}

	public static boolean isPravaPristupaPrihvacen() {
		return pravaPristupaPrihvacen;
	}

	public static void setPravaPristupaPrihvacen(boolean pravaPristupaPrihvacen) {
		FiskalParams.pravaPristupaPrihvacen = pravaPristupaPrihvacen;
		Param.setParam(writeDB, ParamTip.PRAVAPRISTUPA_PRIHVACEN,
				pravaPristupaPrihvacen ? formatDateTime(DateTime.now()) : "");
	}

	public static String getEmailKopijaRacuna() {
		return emailKopijaRacuna;
	}

	public static void setEmailKopijaRacuna(String emailKopijaRacuna) {
		FiskalParams.emailKopijaRacuna = emailKopijaRacuna;
		Param.setParam(writeDB, ParamTip.EMAIL_KOPIJA_RACUNA, emailKopijaRacuna);
	}

	public static PrinterParams getPrinterRacParams() {
		return printerRacParams;
	}

	public static void setPrinterRacParams(PrinterParams printerParams) {
		FiskalParams.printerRacParams = printerParams;
		if (printerParams instanceof BtPrinterParams) {
			printerRac = new BTPrinter((BtPrinterParams) printerParams);
		} else if (printerParams instanceof UsbPrinterParams) {
			printerRac = new UsbPrinter(FiskalApp.getContext(), (UsbPrinterParams) printerParams);
		}
	}

	public static PrinterParams getPrinterOstaloParams() {
		return printerOstaloParams;
	}

	public static void setPrinterOstaloParams(PrinterParams printerParams) {
		FiskalParams.printerOstaloParams = printerParams;
		if (printerParams instanceof BtPrinterParams) {
			printerOstalo = new BTPrinter((BtPrinterParams) printerParams);
		} else if (printerParams instanceof UsbPrinterParams) {
			printerOstalo = new UsbPrinter(FiskalApp.getContext(), (UsbPrinterParams) printerParams);
		}
	}

	public static boolean isDefaultObrazacR() {
		return vrstaObveznika != VrstaObveznika.NIJE_OBVEZNIK;
	}

	public static String getAktivacijskiKljuc() {
		return aktKljuc;
	}

	public static void setAktivacijskiKljuc(String aktivacijskiKljuc) {
		aktKljuc = aktivacijskiKljuc;
		Param.setParam(writeDB, ParamTip.AKTIVACIJSKI_KLJUC, aktKljuc);
	}

	private static Prodao prodavac;

	public static Prodao getProdavac() {
		return prodavac;
	}

	public static void setProdavac(Prodao prodavac) {
		FiskalParams.prodavac = prodavac;
	}

	public static X509Certificate getCert() {
		return cert;
	}

	public static PrivateKey getPrivateKey() {
		return privateKey;
	}

	private static MailParams kontoTestMailParams;
	private static MailParams kontoProdMailParams;

	public static MailParams getMailParams() {
		return mailParams;
	}

	public static MailParams getKontoMailParams() {
		if (testniRad)
			return kontoTestMailParams;
		return kontoProdMailParams;
	}

	public static String getKontoMail() {
		if (testniRad)
			return KONTO_MAIL_TEST;
		return KONTO_MAIL;
	}

	public static boolean isRegistracijaAplikacije() {
		DateTime now = new DateTime();
		if (now.isAfter(PRESTANAK_PRIAJVE_PP))
			return true;
		else
			return false;
	}

	public static SchemeRegistry getScheme() {
		return scheme;
	}

	public static String getFiskalUrl() {
		String url = "";
		if (isTestniRad() == true) {
			url = URL_TEST;
		} else {
			url = URL_PRODUKCIJA;
		}
		return url;
	}

	public static boolean isValidAktivacija() {
		return validAktivacija;
	}

	public static void setValidAktivacija(boolean validAktivacija) {
		FiskalParams.validAktivacija = validAktivacija;
	}

	public static boolean isFiskaliziratiRacune() {
		return fiskaliziratiRacune;
	}

	public static boolean isFiskalizacija20() {
		DateTime now = new DateTime();
		boolean isFisk20 = fiskaliziratiRacune && (testniRad || (now.getYear() >= 2026));
		return isFisk20;
	}

	public static void setFiskaliziratiRacune(boolean fiskaliziratiRacune) {
		Param.setParam(writeDB, ParamTip.NE_FISKALIZIRATI_RACUNE, fiskaliziratiRacune ? "0" : "1");
		FiskalParams.fiskaliziratiRacune = fiskaliziratiRacune;
		if (fiskaliziratiRacune) // ponovno ucitaj certifikat
		{
			if (testniRad) {
				FiskalParams.refreshTestCert();
			} else {
				FiskalParams.refreshProdCert();
			}
		}
	}

	public static boolean isFiskalizacijaIspisQRKoda() {
		return fiskalizacijaIspisQRKoda;
	}

	public static void setFiskalizacijaIspisQRKoda(boolean ispisiQRKod) {
		FiskalParams.fiskalizacijaIspisQRKoda = ispisiQRKod;
		Param.setParam(writeDB, ParamTip.FISKALIZACIJA_ISPIS_QRKODA, ispisiQRKod ? "1" : "0");
	}

	public static boolean isFiskalizacijaNapojnica() {
		return FiskalParams.fiskalizacijaNapojnica;
	}

	public static void setFiskalizacijaNapojnica(boolean ispisiNapojnice) {
		FiskalParams.fiskalizacijaNapojnica = ispisiNapojnice;
		Param.setParam(writeDB, ParamTip.FISKALIZACIJA_NAPOJNICA, ispisiNapojnice ? "1" : "0");
	}

	public static boolean isFiskaliziratiNapojnice(DateTime datum) {
		return isFiskaliziratiRacune() && isFiskalizacijaNapojnica()
				&& DatumJeNakonUvodjenjaFiskalizacijeNapojnica(datum);
	}

	public static String formatJIR(String JIR) {
		return JIR;
	}

	public static String formatZastitniKod(String ZKI) {
		return ZKI;
	}

}
