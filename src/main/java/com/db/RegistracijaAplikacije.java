/*
 * Holds the data a user enters to register the application: a business-premises mark, an e-mail,
 * and either a street address or an alternative type. Every setter turns an empty string into
 * null, so validate can detect missing input with null checks alone. validate throws an Exception
 * whose Croatian message names the first missing item, and returns normally when all required data
 * is present. The class is Serializable, so an instance can be passed or stored whole.
 */
package com.db;

import com.jalrenix.FiskalParams;

import java.io.Serializable;

public class RegistracijaAplikacije implements Serializable {


    private static final long serialVersionUID = -1263059202145817709L;

    private String oznaka = null;
    private String email = null;
    private String ulica = null;
    private String kbr = null;
    private String brojPoste = null;
    private String naselje = null;
    private String opcina = null;
    private String ostaliTip = null;

    /**
     * Checks run in a fixed order and stop at the first failure: mark, activation key from
     * FiskalParams (null or empty), e-mail, then the five address fields. When ostaliTip is set,
     * the address fields are not required at all; for example, a null ulica passes if ostaliTip is
     * non-empty.
     */
    public void validate() throws Exception {
        if (oznaka == null) throw new Exception("Oznaka poslovnog prostora mora biti zadana!");
        if (FiskalParams.getAktivacijskiKljuc() == null || FiskalParams.getAktivacijskiKljuc().equals("")) {
            throw new Exception("Aktivacijski ključ mora biti zadan!");
        }
        if (email == null) throw new Exception("E-mail adresa korisnika mora biti zadana!");
        if (ostaliTip == null) {
            if (ulica == null) throw new Exception("Morate zadati ime ulice");
            if (kbr == null) throw new Exception("Morate zadati kućni broj");
            if (brojPoste == null) throw new Exception("Morate zadati broj pošte");
            if (naselje == null) throw new Exception("Morate zadati naselje");
            if (opcina == null) throw new Exception("Morate zadati općinu");
        }
    }

    public String getOznaka() {
        return oznaka;
    }

    public void setOznaka(String oznaka) {
        // Empty input is stored as null, the same as no input, and validate treats it as missing;
        // whitespace-only strings are kept as given.
        if (oznaka == null || oznaka.equals("")) {
            this.oznaka = null;
        } else {
            this.oznaka = oznaka;
        }
    }

    public String getUlica() {
        return ulica;
    }

    public void setUlica(String ulica) {
        if (ulica == null || ulica.equals("")) {
            this.ulica = null;
        } else {
            this.ulica = ulica;
        }
    }

    public String getKbr() {
        return kbr;
    }

    public void setKbr(String kbr) {
        if (kbr == null || kbr.equals("")) {
            this.kbr = null;
        } else {
            this.kbr = kbr;
        }
    }

    public String getBrojPoste() {
        return brojPoste;
    }

    public void setBrojPoste(String brojPoste) {
        if (brojPoste == null || brojPoste.equals("")) {
            this.brojPoste = null;
        } else {
            this.brojPoste = brojPoste;
        }
    }

    public String getNaselje() {
        return naselje;
    }

    public void setNaselje(String naselje) {
        if (naselje == null || naselje.equals("")) {
            this.naselje = null;
        } else {
            this.naselje = naselje;
        }
    }

    public String getOpcina() {
        return opcina;
    }

    public void setOpcina(String opcina) {
        if (opcina == null || opcina.equals("")) {
            this.opcina = null;
        } else {
            this.opcina = opcina;
        }
    }

    public String getEMail() {
        return email;
    }

    public void setEMail(String mail) {
        if (mail == null || mail.equals("")) {
            this.email = null;
        } else {
            email = mail;
        }
    }

    public String getOstaliTip() {
        return ostaliTip;
    }

    /**
     * A non-empty value here makes validate skip street, house number, postal code, settlement and
     * municipality.
     */
    public void setOstaliTip(String ostaliTip) {
        if (ostaliTip == null || ostaliTip.equals("")) {
            this.ostaliTip = null;
        } else {
            this.ostaliTip = ostaliTip;
        }
    }

}
