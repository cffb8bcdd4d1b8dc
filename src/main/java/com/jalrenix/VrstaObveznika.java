/*
 * Taxpayer types, each with a display name, a stored one-character code and form text for
 * printing; getVO maps a code back and returns null for unknown codes.
 */
package com.jalrenix;

public enum VrstaObveznika {
	/**
	 * NIJE_OBVEZNIK has no print text, so getPrintTekst returns null for it.
	 */
	R_1("R-1", "1", "Obrazac R-1"), R_2("R-2", "2", "Obrazac R-2"), NIJE_OBVEZNIK(
	"Nije obveznik", "N", null);

	private String ime, oznaka, printTekst;

	private VrstaObveznika(String ime, String oznaka, String printTekst) {
		this.ime = ime;
		this.oznaka = oznaka;
		this.printTekst = printTekst;
	}

	@Override
	public String toString() {
		return ime;
	}

	public static VrstaObveznika getVO(String oznaka) {
		VrstaObveznika values[] = VrstaObveznika.values();

		for (int i = 0; i < values.length; i++)
			if (values[i].getOznaka().equals(oznaka))
				return values[i];

		return null;
	}

	public String getOznaka() {
		return oznaka;
	}

	public String getPrintTekst() {
		return printTekst;
	}
}
