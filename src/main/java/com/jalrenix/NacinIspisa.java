/*
 * Lists the output targets for printing, each with a display label for lists and a one-letter code
 * for storage, and converts between code and constant.
 */
package com.jalrenix;

import java.util.ArrayList;

public enum NacinIspisa {
	E_MAIL("E-mail", "E"), PRINTER("Printer", "P"), ZASLON_UREDJAJA(
			"Na zaslon uređaja", "Z");

	private String opis, oznaka ;

	private NacinIspisa(String opis, String oznaka) {
		this.opis = opis; this.oznaka = oznaka ;
	}

	@Override
	public String toString() {
		return opis;
	}

	public String getOznaka() {
		return oznaka;
	}

	// NE DIZE EXCEPTION, VEC VRACA null
	public static NacinIspisa getNI(String oznaka) {
		// Linear search by code; a null or an unknown code such as "X" falls through to null.
		NacinIspisa values[] = NacinIspisa.values();
		for (int i = 0; i < values.length; i++)
			if (values[i].getOznaka().equals(oznaka))
				return values[i];

		return null;
	}

	public static ArrayList<NacinIspisa> getList() {
		ArrayList<NacinIspisa> list = new ArrayList<NacinIspisa>();
		NacinIspisa values[] = NacinIspisa.values();
		for (NacinIspisa x : values)
			list.add(x);

		return list;
	}

	/**
	 * Builds the same three constants by hand, so a constant added to the enum appears here only
	 * if it is added here too.
	 */
	public static ArrayList<NacinIspisa> getListZakljucak() {
		ArrayList<NacinIspisa> list = new ArrayList<NacinIspisa>();
		list.add(E_MAIL);
		list.add(PRINTER);
		list.add(ZASLON_UREDJAJA);

		return list;
	}

	// ZA POSTAVKE LISTPREF
	public static CharSequence[] getEntries() {
		NacinIspisa values[] = NacinIspisa.values();
		CharSequence list[] = new CharSequence[values.length];
		for (int i = 0; i < values.length; i++)
			list[i] = values[i].toString();

		return list;
	}

	// ZA POSTAVKE LISTPREF
	public static CharSequence[] getEntryValues() {
		// Index i here matches index i of getEntries, so index 1 gives the pair "Printer" and "P".
		NacinIspisa values[] = NacinIspisa.values();
		CharSequence list[] = new CharSequence[values.length];
		for (int i = 0; i < values.length; i++)
			list[i] = values[i].getOznaka();

		return list;
	}
}
