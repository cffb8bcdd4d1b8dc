/*
 * Lists the supported print widths. Each entry has a short code used in stored parameter strings,
 * a label returned by toString, and a character count.
 */
package com.sylero.params;

public enum SirinaIspisa {

	/**
	 * The S80 entry reports a width of 76 characters, not 80.
	 */
	SIRINA_80("S80", "80 znakova", 76),
	SIRINA_48("S48", "48 znakova", 48),
	SIRINA_40("S40", "40 znakova", 40),
	SIRINA_32("S32", "32 znaka", 32);
	
	private SirinaIspisa(String oznaka, String naziv, int sirina) {
		this.naziv = naziv;
		this.sirina=sirina;
		this.oznaka = oznaka;
	}

	private String naziv;
	private int sirina;
	private String oznaka;

	@Override
	public String toString() {
		return naziv;
	}
	
	public int getSirina() {
		return sirina;
	}
	
	public String getOznaka() {
		return oznaka;
	}

	/**
	 * Returns null for a null or unknown code.
	 */
	public static SirinaIspisa getPoOznaci(String oznaka) {
		for (SirinaIspisa o : values()) {
			if (oznaka!=null && o.getOznaka().equals(oznaka))
				return o;
		}
		return null;
	}
}
