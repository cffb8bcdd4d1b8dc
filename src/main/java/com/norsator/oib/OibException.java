/*
 * Checked exception carrying a message and an OibGreska reason, so callers can tell which OIB
 * check failed.
 */
package com.norsator.oib;

/**
* Prilagođena iznimka za uhvaćene pogreške u oibu
*/
public class OibException extends Exception
    {
        private OibGreska oibGreska = null;

        public OibException (String poruka, OibGreska razlogPogreske) 
            {
                super(poruka);
                oibGreska = razlogPogreske;
            }

        public OibGreska getOibGreska() 
            {
                return oibGreska;
            }


    }
