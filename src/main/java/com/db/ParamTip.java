/*
 * Defines the fixed set of application settings. Each constant pairs the key string under which
 * the setting is stored with a flag saying whether it is required and an optional default value.
 * Callers get the key through toString, which can differ from the constant's own name, and use
 * hasDefault or getDefault to fill in a missing value.
 */
package com.db;

import com.jalrenix.FiskalParams;

public enum ParamTip
{
	//OPCENITI PARAMETRI
	AKTIVACIJSKI_KLJUC ("AKTIVACIJSKI_KLJUC"),
	/**
	 * The stored key differs from the constant name here, and also for DEFAULT_PRINTER_PARAMS, so
	 * settings must be looked up by toString, not name().
	 */
	ZADNJA_AKTIVACIJA ("AKT_ZADNJA"),

	SKRACENI_NAZIV ("SKRACENI_NAZIV", true, "Konto DEMO"),
	NAZIV_PRODMJ ("NAZIV_PRODMJ", true, "Konto DEMO prodajno mjesto"),
	MATICNI_OIB ("MATICNI_OIB", true),
	VRSTA_OBVEZNIKA ("VRSTA_OBVEZNIKA", true, "1"),
	AUTO_ARTIKL ("AUTO_ARTIKL", false, "1"),
	AUTO_PARTNER ("AUTO_PARTNER", false,"1"),

	ZAGLAVLJE_RACUNA ("ZAGLAVLJE_RAC"),
	PODNOZJE_RACUNA ("PODNOZJE_RAC"),
	/**
	 * The default is computed once, when the enum is initialised, as the decimal text of
	 * FiskalParams.DEFAULT_POREZNA_STOPA.
	 */
	DEFAULT_POREZNA_STOPA ("DEFAULT_POREZNA_STOPA", true, Integer.toString(FiskalParams.DEFAULT_POREZNA_STOPA)),
	DEFAULT_NACIN_PLACANJA ("DEFAULT_NACIN_PLACANJA", true, "G"),
	DEFAULT_ISPIS_RACUNA ("DEFAULT_ISPIS_RACUNA", true, "Z"),
	DEFAULT_PRINTER_RACUN ("DEFAULT_PRINTER_RACUN"),
	DEFAULT_PRINTER_RACUN_PARAMS ("DEFAULT_PRINTER_RACUN_PARAMS"),

	IZNOS_KASA ("IZNOS_KASA", false, "0.00"),
	SPEC_PRODAVACI ("SPEC_PRODAVACI", false, "0"),
	SPEC_ARTIKLI ("SPEC_ARTIKLI", false, "0"),
	SPEC_ARTIKLI_POPUST ("SPEC_ARTIKLI_POPUST", false, "0"),

	DEFAULT_ISPIS ("DEFAULT_ISPIS", true, "Z"),
	DEFAULT_EMAIL ("DEFAULT_EMAIL"),
	DEFAULT_PRINTER ("DEFAULT_PRINTER"),
	DEFAULT_PRINTER_PARAMS ("DEFAULT_PRINTER_PARAM"),

	//PARAMETRI ZA FISKALIZACIJU
	OBVEZNIK_FISKALIZACIJE ("OBVEZNIK_FISKALIZACIJE", true, "1"),
	TESTNI_RAD ("TESTNI_RAD", true, "1"),
	CERT_TEST_PUTANJA ("CERT_TEST_PUTANJA", true),
	CERT_TEST_LOZINKA ("CERT_TEST_LOZINKA"),
	CERT_PROD_PUTANJA ("CERT_PROD_PUTANJA", true),
	CERT_PROD_LOZINKA ("CERT_PROD_LOZINKA"),
	OZNAKA_NAPLATNOG_UREDJAJA ("OZNAKA_NAPLATNOG_UREDJAJA", true, "1"),
	OZNAKA_SLIJEDNOSTI ("OZNAKA_SLIJEDNOSTI", true, "N"),

	//PARAMETRI ZA EMAIL
	EMAIL_KOR ("EMAIL_KOR"),
	EMAIL_ADRESA ("EMAIL_ADRESA"),
	EMAIL_SERVER ("EMAIL_SERVER"),
	EMAIL_PORT ("EMAIL_PORT"),
	EMAIL_USERNAME ("EMAIL_USERNAME"),
	EMAIL_PASSWORD ("EMAIL_PASSWORD"),
	EMAIL_KORISTISSL ("EMAIL_KORISTISSL"),
	EMAIL_KORISTITLS ("EMAIL_KORISTITLS"),
	EMAIL_AUTENTIFIKACIJA ("EMAIL_AUTENTIFIKACIJA"),
	EMAIL_KOPIJA_RACUNA ("EMAIL_KOPIJA_RACUNA"),

	//PARAMETRI ZA INFORMACIJE O PRIHVACANJU
	LU_PRIHVACEN ("LU_PRIHVACEN",true, ""),
	PRAVAPRISTUPA_PRIHVACEN ("PRAVAPRISTUPA_PRIHVACEN",true, ""),

	//PROGRAM POSTAVKE
	RDC_ROOT_PUTANJA ("RDC_ROOT_PUTANJA"),
	NE_FISKALIZIRATI_RACUNE ("NE_FISKALIZIRATI_RACUNE"),

	//POSTAVKE ZA QR KOD
	FISKALIZACIJA_ISPIS_QRKODA ("FISKALIZACIJA_ISPIS_QRKODA", false, "1"),
	FISKALIZACIJA_NAPOJNICA ("FISKALIZACIJA_NAPOJNICA", false, "1"),
	QRKOD_MODEL ("QRKOD_MODEL",true,"1"),
	QRKOD_VELICINA ("QRKOD_VELICINA", true, "5"),
	QRKOD_ECL ("QRKOD_ECL", true, "0"),


	//PRIKAZ DONACIJE - BROJAC
	PRIKAZ_DONACIJE_BROJAC ("PRIKAZ_DONACIJE_BROJAC",true,"0");

	private String ime;
	private boolean obavezan;
	private String defVrijednost;	// neki potrebni parametri mogu imati zadanu vrijednost, npr. porezna stopa, nacin placanja...

	/**
	 * The shorter constructors chain to the full one: a key alone means not required, and a
	 * missing default becomes the empty string, never null.
	 */
	private ParamTip(String ime) { this(ime, false, ""); }
	private ParamTip(String ime, boolean obavezan) { this(ime, obavezan, ""); }
	private ParamTip(String ime, boolean obavezan, String defVrijednost)
	{
		this.ime = ime;
		this.obavezan = obavezan;
		this.defVrijednost = defVrijednost;
	}

	@Override
	public String toString() { return ime; }

	public boolean isObavezan() { return obavezan; }

	/**
	 * An empty default counts as no default, so a constant declared with "" behaves the same as
	 * one declared with only a key.
	 */
	public boolean hasDefault()
	{
		return defVrijednost != null && defVrijednost.length() != 0;
	}

	/**
	 * Returns an empty string rather than null when there is no default, so callers can use the
	 * result directly.
	 */
	public String getDefault()
	{
		if(hasDefault()) return defVrijednost;
		else return "";
	}
} // enum ParamTip
