/*
 * Builds a complete plain-text cash-register report as one string and hands it to setTxt, laying
 * out every row for one of three print widths chosen by the SirinaIspisa passed to the
 * constructor. generiraj is the single entry point. It concatenates the header pieces, the
 * document title block, an optional count line, a tax-rate table, a discount-by-rate table and a
 * payment-method table, then the article, article-discount and seller tables when the inherited
 * flags are set, and finally the totals and footer. Each table is a header method plus a rows
 * method: the rows method pulls aggregated data from izvjestaj, prints one row per entry, and ends
 * with a delimiter and a total built by adding amounts with FiskalParams.roundMoney after every
 * step. Every formatting method branches on sirina and takes its column widths from the SIRINA_*
 * constants, so a column change must keep the constants, headers and rows of that width in step.
 */
package com.sylero.izvjestaji;

import android.util.SparseArray;

import com.db.Artikl;
import com.db.DZaglav;
import com.db.IzvjestajKase;
import com.jalrenix.FiskalParams;
import com.sylero.params.SirinaIspisa;
import com.util.StringUtil;

/**
 * Relies on inherited state (izvjestaj, brojZnakova, PRINTER_EOL, the rekap fields and the spec
 * flags) being set before generiraj runs. Its only field of its own is sirina, fixed at
 * construction.
 */
public class TxtIzvjestajPrinter extends IzvjestajPrinter {

    /**
     * Widths for the 80-column tax rows: a 16-character name column (SIRINA_80_PS_POREZ) and three
     * 12-character amount columns, so a full row is 16 + 12 + 12 + 12 = 52 characters. The header
     * and the rows pad the base column with SIRINA_80_PS_IZNOS.
     */
    protected static final int SIRINA_80_PS_OSNOVICA = 12;
    protected static final int SIRINA_80_PS_POREZ = 16;
    protected static final int SIRINA_80_PS_IZNOS = 12;
    protected static final int SIRINA_80_PS_UKUPNO = 12;

    /**
     * At 80 columns a payment-method row is a 20-character left-aligned label plus a 12-character
     * right-aligned amount, 32 characters in all.
     */
    protected static final int SIRINA_80_NP_NAZIV = 20;
    protected static final int SIRINA_80_NP_IZNOS = 12;

    /**
     * At 80 columns all six article columns share one line: 6 + 20 + 5 + 12 + 12 + 12 = 67
     * characters. generirajArtikliUkupno pads its label over the first five columns (55) so the
     * total lands under the last one.
     */
    private static final int SIRINA_80_ART_SIFRA = 6;
    private static final int SIRINA_80_ART_NAZIV = 20;
    private static final int SIRINA_80_ART_JM = 5;
    private static final int SIRINA_80_ART_IZLAZ = 12;
    private static final int SIRINA_80_ART_MPIZNOS = 12;
    private static final int SIRINA_80_ART_UKUPNO = 12;

    /**
     * Seller rows at 80 columns: 6-character id, 30-character name and 12-character total, 48
     * characters per line. The total line pads its label over 6 + 30 = 36.
     */
    private static final int SIRINA_80_PROD_SIFRA = 6;
    private static final int SIRINA_80_PROD_NAZIV = 30;
    private static final int SIRINA_80_PROD_UKUPNO = 12;

    //ispis u 32 znaka
    private static final int SIRINA_32_PS_OSNOVICA = 16;
    /**
     * At 32 columns each tax entry takes two lines of 16 + 16 = 32 characters: name and base on
     * the first, tax and total on the second.
     */
    private static final int SIRINA_32_PS_POREZ = 16;
    private static final int SIRINA_32_PS_IZNOS = 16;
    private static final int SIRINA_32_PS_UKUPNO = 16;

    /**
     * Same 20 + 12 split as the 80- and 40-column payment-method rows.
     */
    private static final int SIRINA_32_NP_NAZIV = 20;
    private static final int SIRINA_32_NP_IZNOS = 12;

    /**
     * An article entry at 32 columns has a code line of 6 + 21 + 5 = 32 characters (code, name
     * piece, unit) and a last line of 10 + 10 + 12 = 32 (quantity, average, total).
     */
    private static final int SIRINA_32_ART_SIFRA = 6;
    private static final int SIRINA_32_ART_NAZIV = 21;
    private static final int SIRINA_32_ART_JM = 5;
    private static final int SIRINA_32_ART_IZLAZ = 10;
    private static final int SIRINA_32_ART_MPIZNOS = 10;
    private static final int SIRINA_32_ART_UKUPNO = 12;

    /**
     * Seller rows at 32 columns: 6 + 14 + 12 = 32 characters.
     */
    private static final int SIRINA_32_PROD_SIFRA = 6;
    private static final int SIRINA_32_PROD_NAZIV = 14;
    private static final int SIRINA_32_PROD_UKUPNO = 12;

    //ispis u 40 znakova
    private static final int SIRINA_40_PS_OSNOVICA = 20;
    /**
     * At 40 columns each tax entry also takes two lines, each 20 + 20 = 40 characters.
     */
    private static final int SIRINA_40_PS_POREZ = 20;
    private static final int SIRINA_40_PS_IZNOS = 20;
    private static final int SIRINA_40_PS_UKUPNO = 20;

    private static final int SIRINA_40_NP_NAZIV = 20;
    private static final int SIRINA_40_NP_IZNOS = 12;

    /**
     * An article entry at 40 columns is 6 + 29 + 5 = 40 characters on the code line and 12 + 14 +
     * 14 = 40 on the amounts line.
     */
    private static final int SIRINA_40_ART_SIFRA = 6;
    private static final int SIRINA_40_ART_NAZIV = 29;
    private static final int SIRINA_40_ART_JM = 5;
    private static final int SIRINA_40_ART_IZLAZ = 12;
    private static final int SIRINA_40_ART_MPIZNOS = 14;
    private static final int SIRINA_40_ART_UKUPNO = 14;

    /**
     * Seller rows at 40 columns: 6 + 16 + 12 = 34 characters.
     */
    private static final int SIRINA_40_PROD_SIFRA = 6;
    private static final int SIRINA_40_PROD_NAZIV = 16;
    private static final int SIRINA_40_PROD_UKUPNO = 12;

    /**
     * Compared with == in every formatting method. A value other than SIRINA_80, SIRINA_40 or
     * SIRINA_32 matches no branch: most methods then return an empty string, and
     * getIzvjestajString returns null.
     */
    private SirinaIspisa sirina;

    /**
     * Stores the layout and copies getSirina() into the inherited brojZnakova. The centering in
     * getIzvjestajString and the narrow-layout article total use that value as the full line
     * width.
     */
    public TxtIzvjestajPrinter(SirinaIspisa sirina) {
        this.sirina = sirina;
        this.brojZnakova = sirina.getSirina();
    }

    /**
     * Assembles the whole report top to bottom in one String, adding an extra PRINTER_EOL after
     * each section, and stores it through setTxt; nothing is printed here. The unreported-count
     * block appears only when FiskalParams.isFiskaliziratiRacune() is true. The three optional
     * tables follow specPoArtiklima, specPoPopustimaArtikala and specPoProdavacima. Section order
     * on paper is exactly the order of these statements.
     */
    @Override
    public void generiraj() {
        String txt = "";

        //zaglavlje
        txt += getZaglavljeString();
        txt += PRINTER_EOL;
        txt += getPPString();
        txt += getNUString();
        txt += PRINTER_EOL;

        //dokument
        txt += getIzvjestajString();
        txt += PRINTER_EOL;

        //specifikacija neprijavljenih
        if (FiskalParams.isFiskaliziratiRacune()) {
            txt += getBezJIRa();
            txt += PRINTER_EOL;
        }

        //specifikacija
        txt += generirajSpecPorezneStope();
        txt += PRINTER_EOL;
        txt += generirajSpecPopusti();
        txt += PRINTER_EOL;
        txt += generirajSpecNacinPlacanja();
        txt += PRINTER_EOL;
        // The three spec flags are inherited, and this class reads them only here, so each one
        // turns a whole table on or off.
        if (specPoArtiklima) {
            txt += generirajSpecArtikli();
            txt += PRINTER_EOL;
        }
        if (specPoPopustimaArtikala) {
            txt += generirajSpecArtikliPopust();
            txt += PRINTER_EOL;
        }
        if (specPoProdavacima) {
            txt += generirajSpecProdavaci();
            txt += PRINTER_EOL;
        }

        txt += getUkupnoKasaString();
        txt += PRINTER_EOL;
        txt += getPodnozjeString();
        // generiraj returns nothing, so the finished text is available only through what setTxt
        // stores.
        setTxt(txt);
    }

    /**
     * Returns one line with the total from DZaglav.getBrojRacunaBezJira(). When
     * FiskalParams.getOznakaNU() is non-null, a second line follows with the count for that value;
     * when it is null, only the first line is produced.
     */
    private String getBezJIRa() {
        String str = "Broj NEPRIJAVLJENIH ra" + "\u010d" +":" + Integer.toString(DZaglav.getBrojRacunaBezJira()) + PRINTER_EOL;
        if (FiskalParams.getOznakaNU() != null)
            str += "Neprijavljeni na ovom NU:" + Integer.toString(DZaglav.getBrojRacunaBezJira(FiskalParams.getOznakaNU())) + PRINTER_EOL;
        return str;
    }

    //Centriraj string, formatiraj broj dokumenta i datum
    public String getIzvjestajString() {
        // Builds the title block. Each centered line left-pads an empty string to (brojZnakova -
        // text length) / 2 and prepends it: with brojZnakova 80 and a 30-character title that is
        // 25 spaces, and integer division drops an odd leftover space. The 80 branch keeps the
        // recap range on the title line and formats the date with formatRacunDateTime. The 40 and
        // 32 branches move the range to its own line, use formatDate and leave the operator line
        // uncentered. For any other sirina the result stays null.
        String result = null;
        if (sirina == SirinaIspisa.SIRINA_80) {
            result = "";
            //line 1: Naslov + broj
            //ako je rekap, onda naslov pretvaramo u rekapitulaciju
            String naslov = null;
            // When rekapZakljucaka is set, the title becomes a range of document numbers taken
            // from odZakljucka and doZakljucka, so both must be set. izvjestaj is still read below
            // for the date and operator.
            if (rekapZakljucaka)
                naslov = "REKAPITULACIJA ZAKLJU" + "\u010C" + "AKA KASE od " + Integer.toString(odZakljucka.getBrojDokumenta()) + " do " + Integer.toString(doZakljucka.getBrojDokumenta());
            else
                naslov = getDokumentString() +
                        " KASE br.: " + Integer.toString(izvjestaj.getBrojDokumenta());
            String curr = StringUtil.padLeft("", (brojZnakova - naslov.length()) / 2) + naslov;
            result += curr;
            result += PRINTER_EOL;

            //line 2: Datum dokumenta
            String datum = "Datum: " + FiskalParams.formatRacunDateTime(izvjestaj.getDatum());
            curr = StringUtil.padLeft("", (brojZnakova - datum.length()) / 2) + datum;
            result += curr;
            result += PRINTER_EOL;

            //line 3: Operater (id i ime)
            String operater = String.format("Operater: %d - %s", izvjestaj.getProdao().getProdao(), izvjestaj.getProdao().getIme());
            curr = StringUtil.padLeft("", (brojZnakova - operater.length()) / 2) + operater;
            result += curr;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40 || sirina == SirinaIspisa.SIRINA_32) {
            result = "";
            //line 1: Naslov + broj
            //ako je rekap, onda naslov pretvaramo u rekapitulaciju
            String naslov = null;
            // Narrow layouts keep only the fixed recap text on the title line, and the range
            // follows on its own centered line.
            if (rekapZakljucaka)
                naslov = "REKAPITULACIJA ZAKLJU" + "\u010C" + "AKA KASE";
            else
                naslov = getDokumentString() +
                        " KASE br.: " + Integer.toString(izvjestaj.getBrojDokumenta());
            String curr = StringUtil.padLeft("", (brojZnakova - naslov.length()) / 2) + naslov;
            result += curr;
            result += PRINTER_EOL;

            // Printed only for recaps. For example, "od 12 do 15" (11 characters) at a width of 32
            // gets (32 - 11) / 2 = 10 leading spaces.
            if (rekapZakljucaka) {
                naslov = "od " + Integer.toString(odZakljucka.getBrojDokumenta()) + " do " + Integer.toString(doZakljucka.getBrojDokumenta());
                curr = StringUtil.padLeft("", (brojZnakova - naslov.length()) / 2) + naslov;
                result += curr;
                result += PRINTER_EOL;
            }
            //line 2: Datum dokumenta
            String datum = "Datum: " + FiskalParams.formatDate(izvjestaj.getDatum());
            curr = StringUtil.padLeft("", (brojZnakova - datum.length()) / 2) + datum;
            result += curr;
            result += PRINTER_EOL;

            //line 3: Operater (id i ime), bez centriranja
            String operater = String.format("Operater: %d - %s", izvjestaj.getProdao().getProdao(), izvjestaj.getProdao().getIme());
            // Appended with no padding, so it starts at the first column whatever its length.
            result += operater;
            result += PRINTER_EOL;
        }
        return result;
    }

    /**
     * Tax-rate section: generirajPSZaglavlje(false) supplies the title and labels, then
     * generirajPSStavke(false) supplies the rows and total. generirajSpecPopusti builds the same
     * table with the flag set to true.
     */
    public String generirajSpecPorezneStope() {
        String result = "";
        result += generirajPSZaglavlje();
        result += generirajPSStavke();
        return result;
    }

    /**
     * Thin wrapper. false selects the tax-rate titles; the column labels are the same either way.
     */
    public String generirajPSZaglavlje() {
        return generirajPSZaglavlje(false);
    }

    /**
     * Thin wrapper. true selects the discount-by-rate titles for the same table layout.
     */
    public String generirajPopustiZaglavlje() {
        return generirajPSZaglavlje(true);
    }

    /**
     * Emits the title line and column labels for a tax table, laid out to match generirajPorez at
     * the same width. At 80 columns the labels fit on one 52-character row. At 32 and 40 they wrap
     * to two rows, name and base first, then tax and total, mirroring the two-line entries. Every
     * known width ends with getDelimiter(); an unknown sirina yields an empty string.
     */
    public String generirajPSZaglavlje(boolean popusti) {
        String result = "";

        String header = "Specifikacija po poreznim stopama:";
        String shortHeader = "Spec. po poreznim stopama:";
        // popusti only swaps the wording of the full and short titles. The 80-column branch prints
        // header, and the narrower branches print shortHeader.
        if (popusti) {
            header = "Specifikacija popusta po por.stopama:";
            shortHeader = "Spec. popusta po por.st.:";
        }

        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            //line 1: Naslov iznad tabele
            col = header;
            result += col;
            result += PRINTER_EOL;

            //line 2: Zaglavlje tabele (header)
            col = "Porez";
            // Label widths match generirajPorez: 16 for the name column, then 12 for each amount
            // column.
            col = StringUtil.padRight(col, SIRINA_80_PS_POREZ);
            result += col;

            col = "Osnovica";
            col = StringUtil.padLeft(col, SIRINA_80_PS_IZNOS);
            result += col;

            col = "I." + "\u0070" + "oreza";
            col = StringUtil.padLeft(col, SIRINA_80_PS_IZNOS);
            result += col;

            col = "Ukupno";
            col = StringUtil.padLeft(col, SIRINA_80_PS_UKUPNO);
            result += col;
            result += PRINTER_EOL;

            //ubacujemo minus liniju
            result += getDelimiter();
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            //line 1: Naslov iznad tabele
            col = shortHeader;
            result += col;
            result += PRINTER_EOL;

            //line 2: Zaglavlje tabele (header)
            col = "Porez";
            // Both labels on this row are padded to 16, so the base label ends at column 32, above
            // the base printed on the first line of each entry.
            col = StringUtil.padRight(col, SIRINA_32_PS_OSNOVICA);
            result += col;

            col = "Osnovica:";
            col = StringUtil.padLeft(col, SIRINA_32_PS_IZNOS);
            result += col;
            result += PRINTER_EOL;

            col = "I." + "\u0070" + "oreza";
            col = StringUtil.padLeft(col, SIRINA_32_PS_POREZ);
            result += col;

            col = "Ukupno";
            col = StringUtil.padLeft(col, SIRINA_32_PS_UKUPNO);
            result += col;
            result += PRINTER_EOL;

            //ubacujemo minus liniju
            result += getDelimiter();
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            //line 1: Naslov iznad tabele
            col = shortHeader;
            result += col;
            result += PRINTER_EOL;

            //line 2: Zaglavlje tabele (header)
            col = "Porez";
            // The 40-column first label row is 20 + 20 characters, matching the first line of each
            // two-line entry.
            col = StringUtil.padRight(col, SIRINA_40_PS_OSNOVICA);
            result += col;

            col = "Osnovica";
            col = StringUtil.padLeft(col, SIRINA_40_PS_IZNOS);
            result += col;
            result += PRINTER_EOL;

            col = "I." + "\u0070" + "oreza";
            col = StringUtil.padLeft(col, SIRINA_40_PS_POREZ);
            result += col;

            col = "Ukupno";
            col = StringUtil.padLeft(col, SIRINA_40_PS_UKUPNO);
            result += col;
            result += PRINTER_EOL;

            //ubacujemo minus liniju
            result += getDelimiter();
        }
        return result;
    }

    /**
     * Thin wrapper for the plain tax rows; generirajPopustiStavke passes true instead.
     */
    public String generirajPSStavke() {
        return generirajPSStavke(false);
    }

    public String generirajPopustiStavke() {
        return generirajPSStavke(true);
    }

    /**
     * Builds the rows and total of a tax table from izvjestaj.izracunajPoreze(popusti). PDV
     * entries come first, in getPDVPoreze() iteration order, then PNP entries, then the fixed
     * groups: oslobodjeno, nePodlijeze, povNak (skipped when popusti is true) and nijeObveznik.
     * Entries with a zero osnovica get no row, but generirajPSUkupno still adds every entry into
     * the totals. Any exception is printed, and the text built so far is returned, possibly
     * without the delimiter and total.
     */
    public String generirajPSStavke(boolean popusti) {
        String result = "";
        try {
            //iznosi po poreznim stopama
            DZaglav.PorezIznosi iznosi = izvjestaj.izracunajPoreze(popusti);

            //prvo ispisujemo PDV-ove
            for (DZaglav.PorezIznos porez : iznosi.getPDVPoreze().values()) {
                // The row total is osnovica + iznosPoreza rounded once, e.g. 100.00 + 25.00 =
                // 125.00. generirajPSUkupno rounds each PDV pair the same way, so the rows add up
                // to the total line.
                if (porez.osnovica != 0) {
                    double ukupno = FiskalParams.roundMoney(porez.osnovica + porez.iznosPoreza);
                    result += generirajPorez(porez.getPDVIme(), porez.osnovica, porez.iznosPoreza, ukupno);
                }
            }

            //zatim PP-ove
            for (DZaglav.PorezIznos porez : iznosi.getPNPPoreze().values()) {
                // PNP rows carry base and tax only; no total column is printed for them.
                if (porez.osnovica != 0)
                    result += generirajPorezPP(porez.getPNPIme(), porez.osnovica, porez.iznosPoreza);
            }

            //zatim slijede ostali porezi
            if (iznosi.oslobodjeno.osnovica != 0)
                result += generirajPorezOstalo("Osl. poreza", iznosi.oslobodjeno.osnovica);

            if (iznosi.nePodlijeze.osnovica != 0)
                result += generirajPorezOstalo("Ne podl. opor.", iznosi.nePodlijeze.osnovica);

            // In the popusti table povNak never gets a row, whatever its value, but
            // generirajPSUkupno still counts it.
            if (!popusti)
                if (iznosi.povNak.osnovica != 0)
                    result += generirajPorezOstalo("Pov. naknada", iznosi.povNak.osnovica);

            if (iznosi.nijeObveznik.osnovica != 0)
                result += generirajPorezOstalo("Nije obveznik", iznosi.nijeObveznik.osnovica);

            //crtica
            result += getDelimiter();

            //i dodajemo UKUPNO
            result += generirajPSUkupno(iznosi);
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }

    //ispisuje sumu po svim poreznim stopama - zadnji red u tabeli
    private String generirajPSUkupno(DZaglav.PorezIznosi iznosi) {
        // Sums three columns separately, rounding after every addition. The base sum takes PDV
        // entries and the four fixed groups but no PNP bases. The tax sum takes every entry. The
        // gross sum takes base + tax per PDV entry, only the tax of PNP entries, and base + tax of
        // the fixed groups. Example: PDV 100.00 + 25.00 and PNP 100.00 + 3.00 give a base of
        // 100.00, tax of 28.00 and gross of 125.00 + 3.00 = 128.00.
        String result = null;

        //zbrojimo sve osnovice i poreze
        //OPREZ! koristimo series round operacije

        //osnovica suma
        double osnovica = 0;
        // Passing each partial sum through roundMoney keeps residue from one addition out of the
        // next, so the result can differ from rounding the raw sum once at the end.
        for (DZaglav.PorezIznos porez : iznosi.getPDVPoreze().values())
            osnovica = FiskalParams.roundMoney(osnovica + porez.osnovica);
        //osnovica PP-ova ne ulazi u sumu
        osnovica = FiskalParams.roundMoney(osnovica + iznosi.nePodlijeze.osnovica);
        osnovica = FiskalParams.roundMoney(osnovica + iznosi.oslobodjeno.osnovica);
        osnovica = FiskalParams.roundMoney(osnovica + iznosi.povNak.osnovica);
        osnovica = FiskalParams.roundMoney(osnovica + iznosi.nijeObveznik.osnovica);

        //porez suma
        double pdv = 0;
        for (DZaglav.PorezIznos porez : iznosi.getPDVPoreze().values())
            pdv = FiskalParams.roundMoney(pdv + porez.iznosPoreza);
        for (DZaglav.PorezIznos porez : iznosi.getPNPPoreze().values())
            pdv = FiskalParams.roundMoney(pdv + porez.iznosPoreza);
        pdv = FiskalParams.roundMoney(pdv + iznosi.nePodlijeze.iznosPoreza);
        pdv = FiskalParams.roundMoney(pdv + iznosi.oslobodjeno.iznosPoreza);
        pdv = FiskalParams.roundMoney(pdv + iznosi.povNak.iznosPoreza);
        pdv = FiskalParams.roundMoney(pdv + iznosi.nijeObveznik.iznosPoreza);

        //s porezom
        //za PDV osnovica + porez, za PP samo porez
        double sPorezom = 0;
        for (DZaglav.PorezIznos porez : iznosi.getPDVPoreze().values()) {
            // Each PDV pair is rounded before it is added, the same value generirajPSStavke prints
            // as that row's total.
            double ukOv = FiskalParams.roundMoney(porez.osnovica + porez.iznosPoreza);
            sPorezom = FiskalParams.roundMoney(sPorezom + ukOv);
        }
        // PNP adds only its rounded tax, consistent with the base sum leaving PNP bases out.
        for (DZaglav.PorezIznos porez : iznosi.getPNPPoreze().values())
            sPorezom = FiskalParams.roundMoney(sPorezom + FiskalParams.roundMoney(porez.iznosPoreza));

        sPorezom = FiskalParams.roundMoney(sPorezom + FiskalParams.roundMoney(iznosi.nePodlijeze.osnovica + iznosi.nePodlijeze.iznosPoreza));
        sPorezom = FiskalParams.roundMoney(sPorezom + FiskalParams.roundMoney(iznosi.oslobodjeno.osnovica + iznosi.oslobodjeno.iznosPoreza));
        sPorezom = FiskalParams.roundMoney(sPorezom + FiskalParams.roundMoney(iznosi.povNak.osnovica + iznosi.povNak.iznosPoreza));
        sPorezom = FiskalParams.roundMoney(sPorezom + FiskalParams.roundMoney(iznosi.nijeObveznik.osnovica + iznosi.nijeObveznik.iznosPoreza));

        result = generirajPorez("Ukupno", osnovica, pdv, sPorezom);

        // The note is appended whenever the PNP map has any entry at all, including one whose zero
        // base kept it out of the rows.
        if (iznosi.getPNPPoreze().size() > 0) //ako postoji ijedan PP na dokumentu
            result += "Osnovica PPOT ne ulazi u sumu osnovica." + PRINTER_EOL;

        return result;
    }

    //metoda koja formatira ispis specificnog poreza
    protected String generirajPorez(String naziv, double osnovica, double porez, double ukupno) {
        // Formats one tax entry with four values. At 80 columns it is a single 52-character line:
        // the name left-aligned in 16, then base, tax and total right-aligned in 12 each. At 32
        // and 40 it takes two lines, name and base on the first, tax and total on the second, each
        // half 16 or 20 wide. Amounts only pass through FiskalParams.formatCijena; the callers in
        // this class hand over totals they have already rounded.
        String result = "";
        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            //naziv poreza
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_80_PS_POREZ);
            result += col;

            //osnovica
            col = FiskalParams.formatCijena(osnovica);
            col = StringUtil.padLeft(col, SIRINA_80_PS_IZNOS);
            result += col;

            //iznos poreza
            col = FiskalParams.formatCijena(porez);
            col = StringUtil.padLeft(col, SIRINA_80_PS_IZNOS);
            result += col;

            //ukupno
            col = FiskalParams.formatCijena(ukupno);
            col = StringUtil.padLeft(col, SIRINA_80_PS_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            //line 1: naziv i osnovica
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_32_PS_OSNOVICA);
            // Name and base are joined before the line break, so they share the first line.
            col += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_32_PS_IZNOS);
            result += col + PRINTER_EOL;

            //line 2: iznos poreza i ukupno
            col = StringUtil.padLeft(FiskalParams.formatCijena(porez), SIRINA_32_PS_POREZ);
            result += col;

            col = FiskalParams.formatCijena(ukupno);
            col = StringUtil.padLeft(col, SIRINA_32_PS_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            //naziv poreza
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_40_PS_OSNOVICA);
            result += col;

            //osnovica
            col = FiskalParams.formatCijena(osnovica);
            col = StringUtil.padLeft(col, SIRINA_40_PS_IZNOS);
            result += col;
            result += PRINTER_EOL;

            //iznos poreza
            col = FiskalParams.formatCijena(porez);
            col = StringUtil.padLeft(col, SIRINA_40_PS_POREZ);
            result += col;

            //ukupno
            col = FiskalParams.formatCijena(ukupno);
            col = StringUtil.padLeft(col, SIRINA_40_PS_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }

        return result;
    }

    //metoda koja formatira ispis specificnog poreza na potrosnju
    protected String generirajPorezPP(String naziv, double osnovica, double porez) {
        // Same layout as generirajPorez without the total column. At 80 columns that is 16 + 12 +
        // 12 = 40 characters. At 32 and 40 the second line holds only the tax, right-aligned in
        // the same 16- or 20-character slot that generirajPorez uses for tax.
        String result = "";
        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            //naziv poreza
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_80_PS_POREZ);
            result += col;

            //osnovica
            col = FiskalParams.formatCijena(osnovica);
            col = StringUtil.padLeft(col, SIRINA_80_PS_IZNOS);
            result += col;

            //iznos poreza
            col = FiskalParams.formatCijena(porez);
            col = StringUtil.padLeft(col, SIRINA_80_PS_IZNOS);
            result += col;

            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            //line 1: naziv i osnovica
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_32_PS_OSNOVICA);
            col += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_32_PS_IZNOS);
            result += col + PRINTER_EOL;

            //line 2: iznos poreza
            col = StringUtil.padLeft(FiskalParams.formatCijena(porez), SIRINA_32_PS_POREZ);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            //naziv poreza
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_40_PS_OSNOVICA);
            result += col;

            //osnovica
            col = FiskalParams.formatCijena(osnovica);
            col = StringUtil.padLeft(col, SIRINA_40_PS_IZNOS);
            result += col;
            result += PRINTER_EOL;

            //iznos poreza
            col = FiskalParams.formatCijena(porez);
            col = StringUtil.padLeft(col, SIRINA_40_PS_IZNOS);
            result += col;
            result += PRINTER_EOL;
        }

        return result;
    }

    //metoda koja generira ostale porezne iznose
    protected String generirajPorezOstalo(String naziv, double osnovica) {
        // Formats a group that has only a base. At 80 columns the name and base share one line. At
        // 32 and 40 the base line is followed by an empty line, so the entry takes two lines like
        // the other tax entries.
        String result = "";
        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            //naziv
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_80_PS_POREZ);
            result += col;

            //osnovica
            col = FiskalParams.formatCijena(osnovica);
            col = StringUtil.padLeft(col, SIRINA_80_PS_IZNOS);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            //line 1: naziv i osnovica
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_32_PS_OSNOVICA);
            col += StringUtil.padLeft(FiskalParams.formatCijena(osnovica), SIRINA_32_PS_IZNOS);
            result += col + PRINTER_EOL;

            //line 2: prazna
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            //naziv
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_40_PS_OSNOVICA);
            result += col;

            //osnovica
            col = FiskalParams.formatCijena(osnovica);
            col = StringUtil.padLeft(col, SIRINA_40_PS_IZNOS);
            result += col;
            result += PRINTER_EOL;

            //line 2: prazna
            result += PRINTER_EOL;
        }

        return result;
    }

    //podrazumijeva da se tabela sastoji od samo Naziv i Iznos
    public String generirajSpecNacinPlacanja() {
        // Payment-method section: a title and labels, then one row per method, a delimiter and the
        // sum.
        String result = "";
        result += generirajNPZaglavlje();
        result += generirajNPStavke();
        return result;
    }

    /**
     * All widths use a 20-character label column and a 12-character amount column; the branches
     * differ only in the title wording, long at 80 and short otherwise. The delimiter is added
     * after the branch, so it is emitted even for an unknown sirina.
     */
    public String generirajNPZaglavlje() {
        String result = "";
        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            col = "Specifikacija po na" + "\u010D" + "inu pla" + "\u0107" + "anja:";
            result += col;
            result += PRINTER_EOL;
            col = "Na" + "\u010D" + "in pl.";
            col = StringUtil.padRight(col, SIRINA_80_NP_NAZIV);
            result += col;

            col = "Iznos";
            col = StringUtil.padLeft(col, SIRINA_80_NP_IZNOS);
            result += col;

            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            col = "Spec. po na" + "\u010D" + "inu pla" + "\u0107" + "anja:";
            result += col;
            result += PRINTER_EOL;
            col = "Na" + "\u010D" + "in pl.";
            col = StringUtil.padRight(col, SIRINA_32_NP_NAZIV);
            result += col;

            col = "Iznos";
            col = StringUtil.padLeft(col, SIRINA_32_NP_IZNOS);
            result += col;

            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            col = "Spec. po na" + "\u010D" + "inu pla" + "\u0107" + "anja:";
            result += col;
            result += PRINTER_EOL;
            col = "Na" + "\u010D" + "in pl.";
            col = StringUtil.padRight(col, SIRINA_40_NP_NAZIV);
            result += col;

            col = "Iznos";
            col = StringUtil.padLeft(col, SIRINA_40_NP_IZNOS);
            result += col;

            result += PRINTER_EOL;
        }
        //ubacujemo minus liniju
        result += getDelimiter();

        return result;
    }

    //podrazumijeva da se tabela sastoji od samo Naziv i Iznos
    public String generirajNPStavke() {
        // Reads izvjestaj.izracunajPoNacinuPlacanja() and walks it by index. SparseArray keeps its
        // keys sorted, so rows come out in ascending key order. Every entry gets a row, zero
        // amounts included, labelled with np.toString().
        String result = "";

        SparseArray<IzvjestajKase.PlacanjeIznos> stavke = izvjestaj.izracunajPoNacinuPlacanja();
        for (int i = 0; i < stavke.size(); i++) {
            IzvjestajKase.PlacanjeIznos np = stavke.valueAt(i);
            result += generirajNP(np.np.toString(), np.iznos);
        }

        //ubacujemo minus liniju
        result += getDelimiter();

        //i dodajemo UKUPNO
        result += generirajNPUkupno(stavke);

        return result;
    }

    //ispisuje sumu po svim nacinima placanja - zadnji red u tabeli
    private String generirajNPUkupno(SparseArray<IzvjestajKase.PlacanjeIznos> stavke) {
        // Adds every iznos, rounding after each step: for 10.10, 5.25 and 0.65 the partial sums
        // are 15.35 and then 16.00. The result is printed through generirajNP so it aligns with
        // the rows.
        String result = null;

        //OPREZ! koristimo series round operacije
        double sum = 0;
        for (int i = 0; i < stavke.size(); i++)
            sum = FiskalParams.roundMoney(sum + stavke.valueAt(i).iznos);

        result = generirajNP("Ukupno:", sum);

        return result;
    }

    //metoda koja formatira stavku nacina placanja
    public String generirajNP(String naziv, double iznos) {
        // Formats one row: the label left-aligned to the label width, then the amount from
        // formatCijena right-aligned to the amount width. The rows and the total both use it, so
        // they line up.
        String result = "";
        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_80_NP_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(iznos);
            col = StringUtil.padLeft(col, SIRINA_80_NP_IZNOS);
            result += col;

            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_32_NP_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(iznos);
            col = StringUtil.padLeft(col, SIRINA_32_NP_IZNOS);
            result += col;

            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            col = naziv;
            col = StringUtil.padRight(col, SIRINA_40_NP_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(iznos);
            col = StringUtil.padLeft(col, SIRINA_40_NP_IZNOS);
            result += col;

            result += PRINTER_EOL;
        }
        return result;
    }

    /**
     * Discount-by-rate section. It uses the same builders as generirajSpecPorezneStope with the
     * flag set to true, so the data comes from izracunajPoreze(true) and povNak is never listed.
     */
    public String generirajSpecPopusti() {
        String result = "";
        result += generirajPopustiZaglavlje();
        result += generirajPopustiStavke();
        return result;
    }

    /**
     * Article section; the rows come from izracunajPoArtiklu(false).
     */
    public String generirajSpecArtikli() {
        String result = "";
        result += generirajArtikliZaglavlje();
        result += generirajArtikliStavke();
        return result;
    }

    /**
     * Same table with popust set to true, which changes the titles and labels and passes the flag
     * to izracunajPoArtiklu.
     */
    public String generirajSpecArtikliPopust() {
        String result = "";
        result += generirajArtikliZaglavlje(true);
        result += generirajArtikliStavke(true);
        return result;
    }

    /**
     * Thin wrapper for the plain article labels.
     */
    private String generirajArtikliZaglavlje() {
        return generirajArtikliZaglavlje(false);
    }

    //razlika je u parametru popust - ako je popust stavi da je Ukupno popust.
    private String generirajArtikliZaglavlje(boolean popust) {
        // popust only swaps the title, the average-column label and the total-column label. At 80
        // columns all six labels go on one row. At 32 and 40 they split into a code/name/unit row
        // and a quantity/average/total row, matching the two-part entries written by
        // generirajArtikl. Narrow layouts use the shorter average label to fit the 10- or
        // 14-character column.
        String result = "";
        String col;

        String header = "Specifikacija po artiklima:";
        String shortHeader = "Spec. po artiklima:";
        if (popust) {
            header = "Spec. popusta po artiklima:";
            shortHeader = "Spec. popusta po artiklima";
        }

        String proCol = "Pros.cijena";
        String proColShort = "Pros.cij.";
        if (popust) {
            proCol = "Pros.popust";
            proColShort = "Pros.pop.";
        }

        String ukCol = "Uk.iznos";
        if (popust)
            ukCol = "Uk.popust";

        if (sirina == SirinaIspisa.SIRINA_80) {
            //line 1: Naslov iznad tabele
            col = header;
            result += col;
            result += PRINTER_EOL;

            //line 2: Zaglavlje tabele (header)
            col = "\u0160ifra";
            col = StringUtil.padRight(col, SIRINA_80_ART_SIFRA);
            result += col;

            col = "Naziv";
            col = StringUtil.padRight(col, SIRINA_80_ART_NAZIV);
            result += col;

            col = "JM";
            col = StringUtil.padLeft(col, SIRINA_80_ART_JM);
            result += col;

            col = "Izlaz";
            col = StringUtil.padLeft(col, SIRINA_80_ART_IZLAZ);
            result += col;

            col = proCol;
            col = StringUtil.padLeft(col, SIRINA_80_ART_MPIZNOS);
            result += col;

            col = ukCol;
            col = StringUtil.padLeft(col, SIRINA_80_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;

            //crtica
            result += getDelimiter();
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            //line 1: Naslov iznad tabele
            col = shortHeader;
            result += col;
            result += PRINTER_EOL;

            //line 2: Zaglavlje tabele (header)
            col = "\u0160ifra";
            col = StringUtil.padRight(col, SIRINA_32_ART_SIFRA);
            result += col;

            col = "Naziv";
            col = StringUtil.padRight(col, SIRINA_32_ART_NAZIV);
            result += col;

            col = "JM";
            col = StringUtil.padLeft(col, SIRINA_32_ART_JM);
            result += col;
            // The first label row ends here at 6 + 21 + 5 = 32 characters; the amount labels
            // follow on their own row.
            result += PRINTER_EOL;

            col = "Izlaz";
            col = StringUtil.padLeft(col, SIRINA_32_ART_IZLAZ);
            result += col;

            col = proColShort;
            col = StringUtil.padLeft(col, SIRINA_32_ART_MPIZNOS);
            result += col;

            col = ukCol;
            col = StringUtil.padLeft(col, SIRINA_32_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;

            //crtica
            result += getDelimiter();
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            //line 1: Naslov iznad tabele
            col = shortHeader;
            result += col;
            result += PRINTER_EOL;

            //line 2: Zaglavlje tabele (header)
            col = "\u0160ifra";
            col = StringUtil.padRight(col, SIRINA_40_ART_SIFRA);
            result += col;

            col = "Naziv";
            col = StringUtil.padRight(col, SIRINA_40_ART_NAZIV);
            result += col;

            col = "JM";
            col = StringUtil.padLeft(col, SIRINA_40_ART_JM);
            result += col;
            result += PRINTER_EOL;

            col = "Izlaz";
            col = StringUtil.padLeft(col, SIRINA_40_ART_IZLAZ);
            result += col;

            col = proColShort;
            col = StringUtil.padLeft(col, SIRINA_40_ART_MPIZNOS);
            result += col;

            col = ukCol;
            col = StringUtil.padLeft(col, SIRINA_40_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;

            //crtica
            result += getDelimiter();
        }
        return result;
    }

    private String generirajArtikliStavke() {
        return generirajArtikliStavke(false);
    }

    /**
     * Rows come from izvjestaj.izracunajPoArtiklu(popust), in ascending key order. Entries whose
     * kolicina is exactly 0 get no row, yet generirajArtikliUkupno sums ukIznos over every entry,
     * so such an entry's amount still counts in the total.
     */
    private String generirajArtikliStavke(boolean popust) {
        String result = "";

        SparseArray<IzvjestajKase.ArtiklIznos> stavke = izvjestaj.izracunajPoArtiklu(popust);
        for (int i = 0; i < stavke.size(); i++) {
            IzvjestajKase.ArtiklIznos ai = stavke.valueAt(i);
            if (ai.kolicina != 0) //ne smijemo ispisivati artikle cija kolicina je 0!!!
                result += generirajArtikl(ai.artikl, ai.kolicina, ai.ukIznos);
        }

        //ubacujemo minus liniju
        result += getDelimiter();

        //i dodajemo UKUPNO
        result += generirajArtikliUkupno(stavke);

        return result;
    }

    //ispisuje sumu po svim artiklima - zadnji red u tabeli
    private String generirajArtikliUkupno(SparseArray<IzvjestajKase.ArtiklIznos> stavke) {
        // Sums every ukIznos with per-step rounding and right-aligns the result under the last
        // column. At 80 columns the label is padded to 6 + 20 + 5 + 12 + 12 = 55, so the total
        // fills characters 56 to 67. At 32 and 40 the label is padded to brojZnakova minus the
        // total width, e.g. 32 - 12 = 20 when brojZnakova is 32.
        String result = "";

        //OPREZ! koristimo series round operacije
        double sum = 0;
        for (int i = 0; i < stavke.size(); i++)
            sum = FiskalParams.roundMoney(sum + stavke.valueAt(i).ukIznos);

        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            col = "Ukupno:";
            col = StringUtil.padRight(col, SIRINA_80_ART_SIFRA +
                    SIRINA_80_ART_NAZIV + SIRINA_80_ART_JM + SIRINA_80_ART_IZLAZ + SIRINA_80_ART_MPIZNOS);
            result += col;

            col = FiskalParams.formatCijena(sum);
            col = StringUtil.padLeft(col, SIRINA_80_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            col = "Ukupno:";
            col = StringUtil.padRight(col, brojZnakova - SIRINA_32_ART_UKUPNO);
            result += col;

            col = FiskalParams.formatCijena(sum);
            col = StringUtil.padLeft(col, SIRINA_32_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            col = "Ukupno:";
            col = StringUtil.padRight(col, brojZnakova - SIRINA_40_ART_UKUPNO);
            result += col;

            col = FiskalParams.formatCijena(sum);
            col = StringUtil.padLeft(col, SIRINA_40_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        return result;
    }

    //metoda koja formatira stavku artikla
    private String generirajArtikl(Artikl artikl, double kolicina, double ukIznos) {
        // Writes one article entry. StringUtil.splitStringEvery cuts the name into pieces of the
        // name-column width, and each piece is trimmed. The first piece shares a line with the
        // code and unit; each further piece gets its own line with blank code and unit columns. At
        // 80 columns the amounts sit on the first line; at 32 and 40 they follow on a separate
        // line after all the name pieces.
        String result = "";
        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            //dugacki nazivi se dijele na dijelove sirine stupca naziva,
            //svaki dio ide u svoj red
            String[] tmpNazivi = StringUtil.splitStringEvery(artikl.getNaziv(), SIRINA_80_ART_NAZIV);

            //prvi red
            String curNaziv = tmpNazivi[0].trim();

            //sifra poravnata desno, iza nje razmak
            col = Integer.toString(artikl.getArtikl());
            // The code is right-aligned in one less than the code width and followed by a space, 5
            // + 1 = 6, so it never touches the name.
            col = StringUtil.padLeft(col, SIRINA_80_ART_SIFRA - 1) + " ";
            col += StringUtil.padRight(curNaziv, SIRINA_80_ART_NAZIV);
            result += col;

            col = "";
            col = artikl.getJM();
            col = StringUtil.padLeft(col, SIRINA_80_ART_JM);
            result += col;

            //prebacimo kolicinu
            col = FiskalParams.formatKolicina(kolicina);
            col = StringUtil.padLeft(col, SIRINA_80_ART_IZLAZ);
            result += col;

            //izracunajmo prosjecnu cijenu
            if (kolicina != 0)
                col = FiskalParams.formatCijena(ukIznos / kolicina);
            else
                col = "-"; //jer ako je nula, ne znamo koliko je artikl kostao u prosjeku
            // The average is ukIznos / kolicina; e.g. 30.00 over 4 units shows 7.50. A zero
            // quantity shows a dash instead of dividing.
            col = StringUtil.padLeft(col, SIRINA_80_ART_MPIZNOS);
            result += col;

            //ukupna vrijednost u posljednjem stupcu
            col = FiskalParams.formatCijena(ukIznos);
            col = StringUtil.padLeft(col, SIRINA_80_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;

            //svaki sljedeci red ide u istom stilu,
            //samo ce imati popunjen naziv
            for (int i = 1; i < tmpNazivi.length; i++) {
                // Continuation lines pad the empty code, unit and amount columns as well, so each
                // has the same column layout as the first line.
                curNaziv = tmpNazivi[i].trim();
                col = "";
                col = StringUtil.padRight(col, SIRINA_80_ART_SIFRA);
                result += col;

                col = StringUtil.padRight(curNaziv, SIRINA_80_ART_NAZIV);
                result += col;
                col = "";
                col = StringUtil.padLeft(col, SIRINA_80_ART_JM);
                result += col;

                col = "";
                col = StringUtil.padLeft(col, SIRINA_80_ART_IZLAZ);
                result += col;
                col = "";
                col = StringUtil.padLeft(col, SIRINA_80_ART_MPIZNOS);
                result += col;
                col = "";
                col = StringUtil.padLeft(col, SIRINA_80_ART_UKUPNO);
                result += col;
                result += PRINTER_EOL;
            }
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            // At 32 columns the name is cut into 21-character pieces; the code, the first piece
            // and the unit fill 6 + 21 + 5 = 32 characters.
            String[] tmpNazivi = StringUtil.splitStringEvery(artikl.getNaziv(), SIRINA_32_ART_NAZIV);
            //prvi red
            String curNaziv = tmpNazivi[0].trim();

            //sifra poravnata desno, iza nje razmak
            col = Integer.toString(artikl.getArtikl());
            col = StringUtil.padLeft(col, SIRINA_32_ART_SIFRA - 1) + " ";
            col += StringUtil.padRight(curNaziv, SIRINA_32_ART_NAZIV);
            result += col;

            col = "";
            col = artikl.getJM();
            col = StringUtil.padLeft(col, SIRINA_32_ART_JM);
            result += col;
            result += PRINTER_EOL;

            //svaki sljedeci red ide u istom stilu,
            //samo ce imati popunjen naziv
            for (int i = 1; i < tmpNazivi.length; i++) {
                // Each extra name piece sits under the first, with blank code and unit columns.
                curNaziv = tmpNazivi[i].trim();
                col = "";
                col = StringUtil.padRight(col, SIRINA_32_ART_SIFRA);
                result += col;
                col = StringUtil.padRight(curNaziv, SIRINA_32_ART_NAZIV);
                result += col;
                col = "";
                col = StringUtil.padLeft(col, SIRINA_32_ART_JM);
                result += col;
                result += PRINTER_EOL;
            }

            //prebacimo kolicinu
            col = FiskalParams.formatKolicina(kolicina);
            // The amounts line comes after every name line, so a long name pushes quantity,
            // average and total down: 10 + 10 + 12 = 32 characters.
            col = StringUtil.padLeft(col, SIRINA_32_ART_IZLAZ);
            result += col;

            //izracunajmo prosjecnu cijenu
            if (kolicina != 0)
                col = FiskalParams.formatCijena(ukIznos / kolicina);
            else
                col = "-"; //jer ako je nula, ne znamo koliko je artikl kostao u prosjeku
            col = StringUtil.padLeft(col, SIRINA_32_ART_MPIZNOS);
            result += col;

            //ukupna vrijednost u posljednjem stupcu
            col = FiskalParams.formatCijena(ukIznos);
            col = StringUtil.padLeft(col, SIRINA_32_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            // At 40 columns the name pieces are 29 characters long, and the layout follows the
            // 32-column branch with 6 + 29 + 5 and 12 + 14 + 14.
            String[] tmpNazivi = StringUtil.splitStringEvery(artikl.getNaziv(), SIRINA_40_ART_NAZIV);
            //prvi red
            String curNaziv = tmpNazivi[0].trim();

            //sifra poravnata desno, iza nje razmak
            col = Integer.toString(artikl.getArtikl());
            col = StringUtil.padLeft(col, SIRINA_40_ART_SIFRA - 1) + " ";
            col += StringUtil.padRight(curNaziv, SIRINA_40_ART_NAZIV);
            result += col;

            col = "";
            col = artikl.getJM();
            col = StringUtil.padLeft(col, SIRINA_40_ART_JM);
            result += col;
            result += PRINTER_EOL;

            //svaki sljedeci red ide u istom stilu,
            //samo ce imati popunjen naziv
            for (int i = 1; i < tmpNazivi.length; i++) {
                curNaziv = tmpNazivi[i].trim();
                col = "";
                col = StringUtil.padRight(col, SIRINA_40_ART_SIFRA);
                result += col;
                col = StringUtil.padRight(curNaziv, SIRINA_40_ART_NAZIV);
                result += col;
                col = "";
                col = StringUtil.padLeft(col, SIRINA_40_ART_JM);
                result += col;
                result += PRINTER_EOL;
            }

            //prebacimo kolicinu
            col = FiskalParams.formatKolicina(kolicina);
            col = StringUtil.padLeft(col, SIRINA_40_ART_IZLAZ);
            result += col;

            //izracunajmo prosjecnu cijenu
            if (kolicina != 0)
                col = FiskalParams.formatCijena(ukIznos / kolicina);
            else
                col = "-"; //jer ako je nula, ne znamo koliko je artikl kostao u prosjeku
            col = StringUtil.padLeft(col, SIRINA_40_ART_MPIZNOS);
            result += col;

            //ukupna vrijednost u posljednjem stupcu
            col = FiskalParams.formatCijena(ukIznos);
            col = StringUtil.padLeft(col, SIRINA_40_ART_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        return result;
    }

    /**
     * Seller section: a title and labels, then one row per seller, a delimiter and the sum.
     */
    private String generirajSpecProdavaci() {
        String result = "";
        result += generirajProdZaglavlje();
        result += generirajProdStavke();
        return result;
    }

    /**
     * A title plus one label row (code, name, total) using the same widths as generirajProdao,
     * then the delimiter. The 32 and 40 titles use the shortened wording.
     */
    private String generirajProdZaglavlje() {
        String result = "";
        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            col = "Specifikacija po prodava" + "\u010D" + "ima:";
            result += col;
            result += PRINTER_EOL;
            col = "\u0160ifra";
            col = StringUtil.padRight(col, SIRINA_80_PROD_SIFRA);
            result += col;

            col = "Ime";
            col = StringUtil.padRight(col, SIRINA_80_PROD_NAZIV);
            result += col;

            col = "Uk.iznos";
            col = StringUtil.padLeft(col, SIRINA_80_PROD_UKUPNO);
            result += col;

            result += PRINTER_EOL;

            //ubacujemo minus liniju
            result += getDelimiter();
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            result += "Spec. po prodava" + "\u010D" + "ima:";
            result += PRINTER_EOL;
            col = "\u0160ifra";
            col = StringUtil.padRight(col, SIRINA_32_PROD_SIFRA);
            result += col;

            col = "Ime";
            col = StringUtil.padRight(col, SIRINA_32_PROD_NAZIV);
            result += col;

            col = "Uk.iznos";
            col = StringUtil.padLeft(col, SIRINA_32_PROD_UKUPNO);
            result += col;

            result += PRINTER_EOL;

            //ubacujemo minus liniju
            result += getDelimiter();
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            result += "Spec. po prodava" + "\u010D" + "ima:";
            result += PRINTER_EOL;
            col = "\u0160ifra";
            col = StringUtil.padRight(col, SIRINA_40_PROD_SIFRA);
            result += col;

            col = "Ime";
            col = StringUtil.padRight(col, SIRINA_40_PROD_NAZIV);
            result += col;

            col = "Uk.iznos";
            col = StringUtil.padLeft(col, SIRINA_40_PROD_UKUPNO);
            result += col;

            result += PRINTER_EOL;

            //ubacujemo minus liniju
            result += getDelimiter();
        }
        return result;
    }

    /**
     * Rows come from izvjestaj.izracunajPoProdavacu() in ascending key order. Every entry is
     * printed, with no filter on a zero iznos, then the delimiter and total.
     */
    private String generirajProdStavke() {
        String result = "";

        SparseArray<IzvjestajKase.ProdaoIznos> stavke = izvjestaj.izracunajPoProdavacu();
        for (int i = 0; i < stavke.size(); i++) {
            IzvjestajKase.ProdaoIznos pi = stavke.valueAt(i);
            result += generirajProdao(pi.prodao.getProdao(), pi.prodao.getIme(), pi.iznos);
        }

        //ubacujemo minus liniju
        result += getDelimiter();

        //i dodajemo UKUPNO
        result += generirajProdaoUkupno(stavke);

        return result;
    }

    //ispisuje sumu po svim prodavacima - zadnji red u tabeli
    private String generirajProdaoUkupno(SparseArray<IzvjestajKase.ProdaoIznos> stavke) {
        // Per-step rounded sum of every iznos. The label is padded over the code and name widths
        // (36, 20 or 22), so the total lines up with the rows' last column.
        String result = "";

        //OPREZ! koristimo series round operacije
        double sum = 0;
        for (int i = 0; i < stavke.size(); i++)
            sum = FiskalParams.roundMoney(sum + stavke.valueAt(i).iznos);

        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            col = "Ukupno:";
            col = StringUtil.padRight(col, SIRINA_80_PROD_SIFRA +
                    SIRINA_80_PROD_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(sum);
            col = StringUtil.padLeft(col, SIRINA_80_PROD_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            col = "Ukupno:";
            col = StringUtil.padRight(col, SIRINA_32_PROD_SIFRA +
                    SIRINA_32_PROD_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(sum);
            col = StringUtil.padLeft(col, SIRINA_32_PROD_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            col = "Ukupno:";
            col = StringUtil.padRight(col, SIRINA_40_PROD_SIFRA +
                    SIRINA_40_PROD_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(sum);
            col = StringUtil.padLeft(col, SIRINA_40_PROD_UKUPNO);
            result += col;
            result += PRINTER_EOL;
        }
        return result;
    }

    //metoda koja formatira stavku prodavaca
    private String generirajProdao(int id, String ime, double iznos) {
        // Seller row: the id as decimal text left-aligned in the code column, unlike article
        // codes, which are right-aligned. Then the name left-aligned and the total right-aligned
        // via formatCijena. The name is not split across lines the way article names are in
        // generirajArtikl.
        String result = "";
        String col;
        if (sirina == SirinaIspisa.SIRINA_80) {
            col = Integer.toString(id);
            col = StringUtil.padRight(col, SIRINA_80_PROD_SIFRA);
            result += col;

            col = ime;
            col = StringUtil.padRight(col, SIRINA_80_PROD_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(iznos);
            col = StringUtil.padLeft(col, SIRINA_80_PROD_UKUPNO);
            result += col;

            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_32) {
            col = Integer.toString(id);
            col = StringUtil.padRight(col, SIRINA_32_PROD_SIFRA);
            result += col;

            col = ime;
            col = StringUtil.padRight(col, SIRINA_32_PROD_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(iznos);
            col = StringUtil.padLeft(col, SIRINA_32_PROD_UKUPNO);
            result += col;

            result += PRINTER_EOL;
        }
        else if (sirina == SirinaIspisa.SIRINA_40) {
            col = Integer.toString(id);
            col = StringUtil.padRight(col, SIRINA_40_PROD_SIFRA);
            result += col;

            col = ime;
            col = StringUtil.padRight(col, SIRINA_40_PROD_NAZIV);
            result += col;

            col = FiskalParams.formatCijena(iznos);
            col = StringUtil.padLeft(col, SIRINA_40_PROD_UKUPNO);
            result += col;

            result += PRINTER_EOL;
        }
        return result;
    }
}
