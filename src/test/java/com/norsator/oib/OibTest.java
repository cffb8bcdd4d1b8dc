/*
 * Checks Oib.provjeriOib: a valid number passes, and an empty one passes when not required. Each
 * bad input throws an OibException whose error name matches the expected code.
 */
package com.norsator.oib;

import org.junit.Test;

import static org.junit.Assert.*;

public class OibTest {
	@Test
	public void ispravanINeispravanOib() throws Exception {
		assertTrue(Oib.provjeriOib("12345678903", true));
		assertTrue(Oib.provjeriOib("", false));
		for (String[] s : new String[][] { { "12345678901", "KONTROLNA_ZNAMENKA" }, { "1234", "BROJ_ZNAMENKI" },
				{ "1234567890A", "NIJE_BROJ" }, { "", "OBAVEZNO" } }) {
			try {
				Oib.provjeriOib(s[0], true);
				fail(s[0]);
			} catch (OibException e) {
				assertEquals(s[1], e.getOibGreska().name());
			}
		}
	}
}
