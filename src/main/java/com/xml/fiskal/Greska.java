/*
 * Reads one Greska element into an error code and a message; either stays null when its child
 * element is missing, and FiskalOdgovor.getGreske then prints it as null.
 */
package com.xml.fiskal;

import nu.xom.Element;

public class Greska {
        public String sifra = null;
        public String poruka = null;

        public Greska(nu.xom.Element e)
        {
            nu.xom.Element se = e.getFirstChildElement("SifraGreske", FiskalUtil.NAMESPACE_APIS);
            nu.xom.Element pe = e.getFirstChildElement("PorukaGreske", FiskalUtil.NAMESPACE_APIS);
            if (se != null)
                sifra = se.getValue();
            if (pe != null)
                poruka = pe.getValue();
        }
    }
