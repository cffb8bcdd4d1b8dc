/*
 * Base for cash-register report printers. It holds the report being printed, the flags that choose
 * which breakdowns go in, and a pair of closing reports with a flag for a range of them, and it
 * builds text blocks for subclasses to put together. generirajZakljucak is the entry point: it
 * copies premises and header data from FiskalParams, stores the report, reads the breakdown flags,
 * then calls generiraj(). Every string helper reads izvjestaj, so that report must be set first.
 */
package com.sylero.izvjestaji;

import com.db.IzvjestajKase;
import com.db.PoslovniProstor;
import com.jalrenix.FiskalParams;
import com.sylero.util.DZaglavPrinter;
import com.util.StringUtil;

public abstract class IzvjestajPrinter extends DZaglavPrinter {
    
    //unutarnji parametri kasnijeg ispisa
    protected boolean specPoProdavacima = false;
    protected boolean specPoArtiklima = false;
    protected boolean specPoPopustimaArtikala = false;
    
    /**
     * Report that every string helper reads. It stays null until setZak or generirajZakljucak
     * runs, and while it is null those helpers throw NullPointerException.
     */
    protected IzvjestajKase izvjestaj = null;
    
    /**
     * The range flag and its two bounds are only read and written through the accessors below;
     * generirajZakljucak leaves them unchanged.
     */
    protected boolean rekapZakljucaka = false; 
    protected IzvjestajKase odZakljucka = null; 
    protected IzvjestajKase doZakljucka = null; 
    
    /**
     * Builds four total rows, each a label padded to 20 columns and an amount padded to 12, ended
     * by PRINTER_EOL, then closes the block with the delimiter.
     */
    public String getUkupnoKasaString() {
        String zapis = "";
        zapis += StringUtil.padRight("Ukupno utržak:", 20);
        zapis += StringUtil.padLeft(FiskalParams.formatCijena(
                izvjestaj.getMPIznos()), 12);
        zapis += PRINTER_EOL;
        zapis += StringUtil.padRight("Ukupno napojnice:", 20);
        zapis += StringUtil.padLeft(FiskalParams.formatCijena(
                izvjestaj.getIznosNapojnice()), 12);
        zapis += PRINTER_EOL;
        zapis += StringUtil.padRight("Sitno u kasi:", 20);
        zapis += StringUtil.padLeft(FiskalParams.formatCijena(
                FiskalParams.getIznosKase()), 12);
        zapis += PRINTER_EOL;
        // The cash-in-register row adds the float from FiskalParams to the report's cash and
        // rounds the sum before formatting, e.g. 100.00 + 245.50 gives 345.50.
        double gotovinaUKasi = izvjestaj.getGotovinaUKasi();
        zapis += StringUtil.padRight("Novaca u kasi:", 20);
        zapis += StringUtil.padLeft(FiskalParams.formatCijena(
                FiskalParams.roundMoney(FiskalParams.getIznosKase() + gotovinaUKasi)), 12);
        zapis += PRINTER_EOL;
        zapis += getDelimiter(); //ispiši graničnik
        return zapis;
    }
    
    public String getPodnozjeString() {
        // Uses the same isZakljucak choice as getDokumentString, so header and footer always agree
        // on closing versus status report.
        String podnozje = "Kraj " + (izvjestaj.isZakljucak() ? "zaključka" : "stanja");
        return podnozje;
    }
    
    /**
     * Stvara red koji direktno ispisuje oznaku prodajnog mjesta
     * @return String s oznakom prodajnog mjesta
     */
    public String getPPString() {
        String oznakaPP = izvjestaj.getOznakaPP();
        String zapis = "Prodajno mjesto: " + oznakaPP;
        zapis += PRINTER_EOL;
        return zapis;
    }
    
    /**
     * Stvara red koji direktno ispisuje oznaku naplatnog uređaja
     * @return String s oznakom naplatnog uređaja
     */
    public String getNUString() {
        String naplatniBroj = izvjestaj.getNaplatni();
        String zapis = "Naplatni uređaj: " + naplatniBroj;
        zapis += PRINTER_EOL;
        return zapis;
    }
    
    //Getteri i setteri:

    public boolean isSpecPoProdavacima() {
        return specPoProdavacima;
    }

    public void setSpecPoProdavacima(boolean specPoProdavacima) {
        this.specPoProdavacima = specPoProdavacima;
    }

    public boolean isSpecPoArtiklima() {
        return specPoArtiklima;
    }

    public void setSpecPoArtiklima(boolean specPoArtiklima) {
        this.specPoArtiklima = specPoArtiklima;
    }

    public boolean isSpecPoPopustimaArtikala() {
        return specPoPopustimaArtikala;
    }

    public void setSpecPoPopustimaArtikala(boolean specPoPopustimaArtikala) {
        this.specPoPopustimaArtikala = specPoPopustimaArtikala;
    }

    public IzvjestajKase getZak() {
        return izvjestaj;
    }

    public void setZak(IzvjestajKase zak) {
        this.izvjestaj = zak;
    }

    protected String getDokumentString() {
        String retval = "STANJE";
        if (izvjestaj.isZakljucak()) {
            retval = "ZAKLJUČAK";
        }
        return retval;
    }
    
    /**
     * The parameter shadows the field; setZak stores it so the helpers can read it. Header data
     * and breakdown flags are all set before generiraj() runs, because generiraj() builds its
     * output from them.
     */
    public void generirajZakljucak(IzvjestajKase izvjestaj) {
        
        PoslovniProstor pp = FiskalParams.getPoslovniProstor();
        setAdresa(pp.getAdresa());
        setNaselje(pp.getNaselje());
        setPosta(pp.getBrojPoste());
        setSkraceniNaziv(FiskalParams.getSkraceniNaziv());
        setNazivPP(FiskalParams.getNazivProdMj());
        setOib(FiskalParams.getMaticniOIB());

        setZaglavljeDodatak(FiskalParams.getZaglavljeRac());

        setZak(izvjestaj);
        
        setSpecPoArtiklima(FiskalParams.isSpecPoArtikl());
        setSpecPoProdavacima(FiskalParams.isSpecPoProd());
        setSpecPoPopustimaArtikala(FiskalParams.isSpecPoArtiklPopust());
        
        generiraj();        
        
    }

    public boolean isRekapZakljucaka() {
        return rekapZakljucaka;
    }

    public void setRekapZakljucaka(boolean rekapZakljucaka) {
        this.rekapZakljucaka = rekapZakljucaka;
    }

    public IzvjestajKase getOdZakljucka() {
        return odZakljucka;
    }

    public void setOdZakljucka(IzvjestajKase odZakljucka) {
        this.odZakljucka = odZakljucka;
    }

    public IzvjestajKase getDoZakljucka() {
        return doZakljucka;
    }

    public void setDoZakljucka(IzvjestajKase doZakljucka) {
        this.doZakljucka = doZakljucka;
    }
    
    
    
}
