package com.norsator.oib;

/**
* Oib
* Operacije nad oibom
*/
public class Oib {

    /**
    * Provjeri je li oib valjan po mod 11 algoritmu
    * Ako je oib neispravan, baca se iznimka unutar koje je poruka o pogrešci, te razlog pogreške
    */
    public static boolean provjeriOib(String oib, Boolean obavezno) throws OibException
    {

        if (obavezno == false && (oib == null || oib.isEmpty()))
                return true;

        if (obavezno == true && (oib == null || oib.isEmpty()))
            throw new OibException("OIB je obavezan.", OibGreska.OBAVEZNO);

        //Broj znamenki u oibu
        if (oib.length() != 11) {
            throw new OibException("OIB nema odgovarajući broj znamenki.", OibGreska.BROJ_ZNAMENKI);
        }

        //OIB mora biti broj
        int r;

        try {
            Long.parseLong(oib);
        }
        catch (NumberFormatException nfe) {
            throw new OibException("OIB mora biti broj.", OibGreska.NIJE_BROJ);
        }

        //mod11 petlja kroz prvih 10 znamenki
        r = 10;
        for (int i = 0; i < 10; i ++)
            {
                r = r + Integer.parseInt(oib.substring(i,i+1));
                r = r % 10;
                if (r == 0) {
                    r = 10;
                }

                r = (2 * r) % 11;
        }

        r = 11 - r;
        if (r == 10){
                r = 0;
        }


        if (r != Integer.parseInt(oib.substring(10,11)) ) {
            //OIB nije ispravan
            throw new OibException("Kontrolna znamenka OIB-a nije ispravna.", OibGreska.KONTROLNA_ZNAMENKA);
        }

        return true;
    }
}
