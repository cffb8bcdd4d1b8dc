/*
 * Builds the Racun invoice element: setters add header properties, a BrRac number, tax groups
 * (Pdv, Pnp, OstaliPor), fees, amounts, payment method, protective code and an optional tip.
 * generirajZastitniKod reads back Oib, DatVrijeme, the BrRac parts and IznosUkupno, so setOib,
 * setDatumIzdavanja, setBrojRacuna and setUkupno must be called before it. Amounts pass through
 * FiskalUtil.formatIznos and the issue time through FiskalUtil.formatDateTime. RacunZahtjev or
 * NapojnicaZahtjev then wraps the finished Racun.
 */
package com.xml.fiskal.racun;

import com.db.NacinPlacanja;
import com.calnetra.SoapElement;
import com.xml.fiskal.FiskalSoapElement;
import com.xml.fiskal.FiskalUtil;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.util.Date;

public class Racun extends FiskalSoapElement {

    public Racun() {
        super("Racun");
    }

    public Racun(String nsAlias) {
        super("Racun", nsAlias);
    }

    public void setOib(String oib) {
        addProperty("Oib", oib);
    }

    public void setUSustavuPDV(boolean usustavuPDV) {
        // Booleans are written as the literal strings true or false.
        addProperty("USustPdv", usustavuPDV ? "true" : "false");
    }

    public void setDatumIzdavanja(Date datum) {
        // This formatted time is later part of the protective-code input.
        addProperty("DatVrijeme", FiskalUtil.formatDateTime(datum).toString());
    }

    public void setOznakaSlijednosti(boolean paragon) {
        // true gives P, false gives N.
        addProperty("OznSlijed", paragon ? "P" : "N");
    }

    public void setBrojRacuna(String oznakaRacuna, String oznakaPP, String oznakaNU) {
        // The BrRac child takes this element's alias and is added even when all three parts are
        // null.
        BrojRacuna brojRacuna = new BrojRacuna(nsAlias);

        if (oznakaRacuna != null) brojRacuna.setBrojRacuna(oznakaRacuna);
        if (oznakaPP != null) brojRacuna.setOznakaPP(oznakaPP);
        if (oznakaNU != null) brojRacuna.setOznakaNU(oznakaNU);

        addSoapElement(brojRacuna);
    }

    public void setPDV(PDV pdv) {
        addSoapElement(pdv);
    }

    public void setPNP(PNP pnp) {
        addSoapElement(pnp);
    }

    public void setOstaliPorezi(OstaliPorezi ostaliPorezi) {
        addSoapElement(ostaliPorezi);
    }

    public void setIznosOslobodjenja(Double iznosOslobodjenja) {
        // The exempt, margin and non-taxable amounts and the total all go through
        // FiskalUtil.formatIznos.
        addProperty("IznosOslobPdv", FiskalUtil.formatIznos(iznosOslobodjenja));
    }

    public void setIznosOporMarze(Double iznosOporMarze) {
        addProperty("IznosMarza", FiskalUtil.formatIznos(iznosOporMarze));
    }

    public void setIznosBezPoreza(Double iznosBezPoreza) {
        addProperty("IznosNePodlOpor", FiskalUtil.formatIznos(iznosBezPoreza));
    }

    public void setNaknade(Naknade naknade) {
        addSoapElement(naknade);
    }

    public void setUkupno(Double ukupno) {
        addProperty("IznosUkupno", FiskalUtil.formatIznos(ukupno));
    }

    public void setNacinPlacanja(NacinPlacanja nacinPlacanja) {
        // nacinPlacanja must not be null, since getOznaka is called on it; the returned code is
        // stored.
        addProperty("NacinPlac", nacinPlacanja.getOznaka());
    }

    public void setOibOperatera(String oibOperatera) {
        addProperty("OibOper", oibOperatera);
    }

    // Signs the concatenated invoice fields and stores the MD5 hex of the signature as ZastKod
    public String generirajZastitniKod(PrivateKey privateKey) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException {
        String zastitniKodString = null;
        String oib = getProperty("Oib");
        String datumVrijeme = getProperty("DatVrijeme");
        // The lookup uses the local name BrRac in the f73 namespace URI, so the child must have
        // been created in that namespace; otherwise brRacEl is null and the next line throws
        // NullPointerException.
        SoapElement brRacEl = (SoapElement) getFirstChildElement("BrRac", "http://www.apis-it.hr/fin/2012/types/f73");
        String oznakaRacuna = brRacEl.getProperty("BrOznRac");
        String oznakaPP = brRacEl.getProperty("OznPosPr");
        String oznakaNU = brRacEl.getProperty("OznNapUr");
        String iznosUkupno = getProperty("IznosUkupno");

        // Fields are joined with no separator in a fixed order: with Oib 111, time T, BrOznRac 5,
        // OznPosPr P1, OznNapUr 2 and total 10.00 the input is 111 followed by T and then
        // 5P1210.00. A missing part is concatenated as the text null.
        String racunString = oib + datumVrijeme + oznakaRacuna + oznakaPP + oznakaNU + iznosUkupno;
        // getBytes uses the platform default charset to turn the string into bytes before the
        // RSA-SHA1 signature is made.
        byte[] racunSigniranString = FiskalUtil.RSASHA1Signature(racunString.getBytes(), privateKey);

        // ZastKod is the MD5 hex of the signature bytes, not of the invoice fields.
        zastitniKodString = FiskalUtil.MD5DigestHex(racunSigniranString);
        // The code is both stored on the element as ZastKod and returned to the caller.
        setZastitniKod(zastitniKodString);

        return zastitniKodString;
    }

    public void setZastitniKod(String zastitniKodString) {
        addProperty("ZastKod", zastitniKodString);
    }

    /**
     * Adds NakDost as true or false.
     */
    public void setNaknadnaDostava(boolean naknadnaDostava) {
        addProperty("NakDost", naknadnaDostava ? "true" : "false");
    }

    public void setNapojnica(Double iznosNapojnice, NacinPlacanja nacinPlacanjaNapojnice) {
        Napojnica napojnica = new Napojnica(nsAlias);
        // A Napojnica child is added even if both arguments are null, and in that case it holds no
        // properties.
        if (iznosNapojnice != null) napojnica.setIznosNapojnice(iznosNapojnice);
        if (nacinPlacanjaNapojnice != null) napojnica.setNapojnicaNacinPlac(nacinPlacanjaNapojnice);

        addSoapElement(napojnica);
    }

    public void setOznakaParagonRacuna(String oznakaParagonaRacuna) {
        // Unlike setBrojRacuna, this setter and the two after it pass their values to addProperty
        // without a null check.
        addProperty("ParagonBrRac", oznakaParagonaRacuna);
    }

    public void setSpecNamjena(String specNamjena) {
        addProperty("SpecNamj", specNamjena);
    }

    public void setOibPrimateljaRacuna(String oibPrimateljaRac){
        addProperty("OibPrimateljaRacuna",oibPrimateljaRac);
    }
}
