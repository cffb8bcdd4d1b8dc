/*
 * Represents one document header row of the DZAGLAV table, for document types that include RACUN
 * and ZAKLJUCAK_KASE. It loads a header from a cursor, inserts it with a running number per year
 * and VPDOKUM code, and updates single columns such as ZKI, JIR, tip state and the printed flag.
 * Static queries list, count and fetch headers by type range, number, point of sale and missing
 * JIR. For fiscalization, items are loaded into stavke and summed per tax rate by the inner
 * PorezIznosi/PorezIznos classes. They are then turned into a signed request, and the reply's JIR
 * or tip status is written back to the row. The header must be inserted first so dZaglavId is set,
 * because every later update, delete and item load is keyed on it.
 */
package com.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.jalrenix.FiskalParams;
import com.jalrenix.VrstaObveznika;
import com.xml.fiskal.FiskalUtil;
import com.xml.fiskal.racun.Naknade;
import com.xml.fiskal.racun.NapojnicaOdgovor;
import com.xml.fiskal.racun.NapojnicaZahtjev;
import com.xml.fiskal.racun.PDV;
import com.xml.fiskal.racun.PNP;
import com.xml.fiskal.racun.Racun;
import com.xml.fiskal.racun.RacunOdgovor;
import com.xml.fiskal.racun.RacunZahtjev;

import java.io.IOException;
import java.io.Serializable;
import java.net.SocketTimeoutException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.TreeSet;

import org.apache.http.client.ClientProtocolException;
import org.joda.time.DateTime;

public class DZaglav extends DBTablica implements Serializable
{
    private static final long serialVersionUID = -676337863247093292L;
    /**
     * Row id of DZAGLAV; stays -1 until upisi stores the id returned by insertOrThrow, and is then
     * the key for every single-column update, the delete and ucitajStavke.
     */
    private int dZaglavId = -1;
    private Integer godina = null;
    /**
     * vrstaDokum is the document type, while dokum is the stored VPDOKUM code (type ID plus the
     * numeric point of sale), recomputed by getVpDokumBroj in both upisi and izmijeni.
     */
    protected VrstaDokumenta vrstaDokum = null;
    protected Integer dokum = null;
    /**
     * Running number inside one year and VPDOKUM code, assigned by getSljedeciBrojDokumenta at
     * insert time.
     */
    private Integer brojDokumenta = null;

    private DateTime datum = null;
    /**
     * For ZAKLJUCAK_KASE, broj2 is compared with the highest BROJ2 already stored for the same
     * code and year, so each new closing must end above the previous one.
     */
    private Integer broj1 = null;
    private Integer broj2 = null;

    private Prodao prodao = null;
    private String brojParagona = null;
    private String oibPrimateljaRacuna = null; //Ne zapisuje se U tablicu
    private NacinPlacanja nacinPlacanja = null;

    /**
     * Protective code built by generirajZastitniKod; it is written to the row before the request
     * is sent, so a later delivery can reuse it.
     */
    private String zastitniKod = null;
    
    /**
     * A null JIR marks a receipt still waiting for fiscalization; getRacuneBezJira and
     * getBrojRacunaBezJira select on exactly that.
     */
    private String jir = null;
    
    private DateTime vrijemeObrade = null;
    /**
     * Retail total, set directly or summed by izracunajMPIznos; it is sent as the request total
     * and is one of the ZKI inputs.
     */
    private double MPIznos = 0.0;

    private double iznosNapojnice = 0;

    private Integer fiskNapojnice = null;  // 1 = račun fiskaliziran, 2 ili 3 prema šifri poruke odgovora na napojnicu

    private Partner partner = null;

    private VrstaObveznika obrazacR = null;
    
    /**
     * Persisted as "D" when true and as an empty string when false.
     */
    private boolean  ispisan = false;
    
    /**
     * Point-of-sale number kept as text; it must parse as an integer because getVpDokumBroj adds
     * it to the type ID.
     */
    private String naplatni = null;
    private String oznakaPP = null;
    
    //Neperzistentne varijable u db
    private ArrayList<DStavke> stavke = null;


    public DZaglav()
    {
        
    }
    /**
     * The cursor must already be positioned on a DZAGLAV row; columns are looked up by name, so
     * rows from SELECT * work.
     */
    public DZaglav(Cursor c)
    {
        Fill(c);
    }
    
    /**
     * Copies each column into its field. Unparsable dates become null, and seller, partner,
     * payment method and obrazac objects are built only when their key column holds a value.
     */
    private void Fill(Cursor c)
    {
        CursorEx ex = new CursorEx(c);
        
        dZaglavId = ex.getInt("DZAGLAV");
        
        godina  = ex.getInt("GODINA");
        
        dokum = ex.getInt("VPDOKUM");
        vrstaDokum = VrstaDokumenta.getByID(dokum);
        
        brojDokumenta = ex.getInt("BROJ");

        try 
        {
            datum = ex.getDateTime("DATUM");
        } 
        catch (ParseException e) 
        {
            datum = null;
        }
        
        broj1 = ex.getInt("BROJ1");
        broj2 = ex.getInt("BROJ2");
        
        // A seller object is created only when PRODAO is non-null; otherwise prodao stays null.
        Integer  iProdao = ex.getInt("PRODAO");
        if(iProdao!=null)
        {
            prodao = new Prodao();
            prodao.setProdao(iProdao);
            prodao.setIme(ex.getString("PRODAOIME"));
            prodao.setOIB(ex.getString("PRODAOOIB"));
        }
        
        brojParagona = ex.getString("BROJPARAGONA");
        
        String nacP = ex.getString("NACINPLACANJA");
        if(nacP!=null)
            nacinPlacanja = NacinPlacanja.getPoOznaci(nacP);
        else
            nacinPlacanja =null;
        
        zastitniKod = ex.getString("ZKI");
        jir = ex.getString("JIR");
        
        try 
        {
            vrijemeObrade = ex.getDate("VRIJEMEOBRADE");
        } 
        catch (ParseException e) 
        {
            vrijemeObrade = null;
        }
        
        MPIznos = ex.getDouble("MPIZNOS");
        fiskNapojnice = ex.getInt("FISKNAPOJNICE");
        iznosNapojnice = ex.getDouble("IZNOSNAPOJNICE");
        
        // A PARTNER value of 0 is handled like null and leaves partner null.
        Integer  iPartner = ex.getInt("PARTNER");
        if(iPartner!=null && iPartner!=0)
        {
            partner  = new Partner();
            partner.setPartner(iPartner);
            partner.setNaziv(ex.getString("NAZIV"));
            partner.setAdresa(ex.getString("ADRESA"));
            partner.setPosta(ex.getString("POSTA"));
            partner.setMjesto(ex.getString("MJESTO"));
            partner.setOIB(ex.getString("PARTNEROIB"));
        }
        
        String obrazR = ex.getString("OBRAZACR");
        if(obrazR!=null)
            obrazacR = VrstaObveznika.getVO(obrazR);
        else
            obrazacR = null;
        
        String sIspisan = ex.getString("ISPISAN");
        
        // Only the exact value "D" means printed, matching the "D"/empty encoding that getValues
        // and updateIspisan write.
        if(sIspisan!=null && sIspisan.equals("D"))
            ispisan = true;
        else
            ispisan = false;

        oznakaPP = ex.getString("OZNAKAPP");
        naplatni = ex.getString("NAPLATNI");

    }
    

    /**
     * Rejects a closing whose broj2 is not above the highest BROJ2 already stored for the same
     * VPDOKUM code and year. For example, if a stored closing ends at 120, a new one with broj2 of
     * 120 or lower throws. broj2, godina and naplatni must be set, since they are unboxed or
     * parsed.
     */
    public void validateDupliZakljucak(SQLiteDatabase wsDB) throws Exception
    {
        int maxIzdaniRacun = zadnjiBroj2ZaZakljucakKase(wsDB, vrstaDokum, naplatni, godina);

       if((maxIzdaniRacun >= broj2))
            {
                throw new Exception("Zaključak se ne može upisati. Već postoji zaključak do računa "
                        +maxIzdaniRacun+". Provjerite upisane zaključke u Pregled->Zaključci kasa.");
            }
    }

    /**
     * The closing check runs before any number is assigned, so a rejected closing consumes no
     * number. After that, VPDOKUM and the next number are set and the row is inserted;
     * insertOrThrow throws on failure instead of returning -1.
     */
    @Override
    public void upisi(SQLiteDatabase wsDB) throws Exception
    {
        if(vrstaDokum == VrstaDokumenta.ZAKLJUCAK_KASE)
        {
            //Ne smije postojati zaključak koji pokriva neki prethodni račun
           validateDupliZakljucak(wsDB);
        }
        
        // Derived here from type and point, so any dokum value set earlier is overwritten.
        dokum = getVpDokumBroj(vrstaDokum, naplatni);
        brojDokumenta = getSljedeciBrojDokumenta(wsDB, vrstaDokum, naplatni, godina);
        
        dZaglavId = (int)wsDB.insertOrThrow("DZAGLAV", null,
                getValues(false));
    }


    //Upisuje zaglav i, ako je zadano, sve stavke u jednoj transakciji
    public void upisi(SQLiteDatabase wsDB, boolean uZilaznoStanje) throws Exception 
    {
        // If any insert throws, endTransaction runs without setTransactionSuccessful, so the
        // header and every item already written are rolled back before the exception is rethrown.
        wsDB.beginTransaction();
        try 
        {
            upisi(wsDB);
            if(uZilaznoStanje && stavke != null)
            {
                for(int i = 0; i < stavke.size(); i++)
                {
                    // Each item is linked to the new header id and numbered from 1 in list order;
                    // three items get Stavka 1, 2 and 3, the order in which ucitajStavke reads
                    // them back.
                    stavke.get(i).setDZaglav(dZaglavId);
                    stavke.get(i).setStavka(i+1);
                    stavke.get(i).upisi(wsDB);
                }
            }
            // The transaction is marked successful only after every item insert has returned, and
            // it is committed by the endTransaction that follows.
            wsDB.setTransactionSuccessful();
            wsDB.endTransaction();
        } 
        catch (Exception e1) 
        {
            wsDB.endTransaction();
            throw e1;
        }
    }

    @Override
    public void izmijeni(SQLiteDatabase wsDB) 
    {
        // Only recomputes dokum in memory; the passed database is not written.
        dokum = getVpDokumBroj(vrstaDokum, naplatni);
    }

    /**
     * Validates the tip first, then writes only FISKNAPOJNICE and IZNOSNAPOJNICE for this row, so
     * all other stored columns keep their values.
     */
    public void izmijeniNapojnice(SQLiteDatabase wsDB) throws Exception
    {
        this.validateNapojnice();
        
        wsDB.update("DZaglav", getValuesNapojnice(), 
                "DZaglav = " + Integer.toString(dZaglavId),  null);
    }
    
    @Override
    public void obrisi(SQLiteDatabase wsDB) 
    {
        // Deletes the header row only; DSTAVKE rows are not touched here.
        wsDB.delete("DZAGLAV", "DZAGLAV = "+getDZaglav(),  null);
    }
    
    private ContentValues getValuesNapojnice()
    {
    	ContentValuesEx ex = new ContentValuesEx();
    	
    	ex.put("FISKNAPOJNICE", fiskNapojnice);
    	ex.put("IZNOSNAPOJNICE", iznosNapojnice);
    	
    	return ex.getValues();
    }

    /**
     * Builds the full column set for insert. Seller, payment-method and partner columns are left
     * out when their object is null, while OBRAZACR is written as an empty string and ISPISAN as
     * "D" or an empty string.
     */
    private ContentValues getValues(boolean uZilaznomStanju)
    {
        ContentValuesEx ex = new ContentValuesEx();
        
        ex.put("GODINA", godina);
        
        ex.put("VPDOKUM", dokum);
        ex.put("BROJ", brojDokumenta);

        ex.put("DATUM", datum, true);
    	
        ex.put("BROJ1", broj1);
        ex.put("BROJ2", broj2);
    	
    	if(prodao!=null)
    	{
            ex.put("PRODAO", prodao.getProdao());
            ex.put("PRODAOIME", prodao.getIme());
            ex.put("PRODAOOIB", prodao.getOIB());
    	}
    	ex.put("BROJPARAGONA", brojParagona);

        if(nacinPlacanja!=null)
            ex.put("NACINPLACANJA", nacinPlacanja.getOznaka());

        ex.put("ZKI", zastitniKod);
        ex.put("JIR", jir);
    	
        ex.put("VRIJEMEOBRADE", vrijemeObrade);
        
    	ex.put("MPIZNOS", MPIznos);

        ex.put("FISKNAPOJNICE", fiskNapojnice);
        ex.put("IZNOSNAPOJNICE", iznosNapojnice);

        if(partner!=null)
    	{
            ex.put("PARTNER", partner.getPartner());
            ex.put("NAZIV", partner.getNaziv());
            ex.put("ADRESA", partner.getAdresa());
            ex.put("POSTA", partner.getPosta());
            ex.put("MJESTO", partner.getMjesto());
            ex.put("PARTNEROIB", partner.getOIB());
    	}
        
    	String sObr = "";
    	if(obrazacR != null) 
            sObr = obrazacR.getOznaka();
    	
        ex.put("OBRAZACR", sObr);
        ex.put("ISPISAN", ispisan==true? "D":"");
        ex.put("NAPLATNI", naplatni);
        ex.put("OZNAKAPP", oznakaPP);

        return ex.getValues();
    }
 
    /**
     * Adds the numeric point of sale to the type ID, so each point gets its own code and its own
     * number sequence; for naplatni "3" the result is the type ID plus 3. Integer.valueOf throws
     * NumberFormatException when naplatni is null or not a number.
     */
    protected static Integer getVpDokumBroj(VrstaDokumenta dokumType, String naplatni)
    {
        int np = Integer.valueOf(naplatni);
        
        return dokumType.getID() + np;
    }

    /**
     * An aggregate query always returns one row, and with no matching rows MAX is NULL, which the
     * SQLite cursor's getInt reads as 0. So the first document of a year gets 1, and after number
     * 57 the next is 58.
     */
    public static int getSljedeciBrojDokumenta(SQLiteDatabase wsDB, VrstaDokumenta dokumType, String naplatnoMjesto, int godina)
    {
        int ret =0;
        Cursor c;
        Integer vpDokumBroj = getVpDokumBroj(dokumType, naplatnoMjesto);
        
        c = wsDB.rawQuery("SELECT MAX(Broj) FROM DZAGLAV"
                +" WHERE Godina = "+Integer.toString(godina) + " AND VpDokum = "+Integer.toString(vpDokumBroj),  null);

        if(c.moveToFirst()) 	ret = c.getInt(0) + 1;
        else			    	ret = 1;
        c.close();
        
        return ret;
    }


    /**
     * Returns the highest BROJ2 for the code and year, or 0 when no row matches, through the same
     * NULL-as-0 reading.
     */
    public static int zadnjiBroj2ZaZakljucakKase(SQLiteDatabase wsDB, VrstaDokumenta dokumType, String naplatnoMjesto, int godina)
    {
        int ret =0;
        Cursor c;
        Integer vpDokumBroj = getVpDokumBroj(dokumType, naplatnoMjesto);
        
        c = wsDB.rawQuery("SELECT MAX(Broj2) FROM DZAGLAV"
                +" WHERE Godina = "+Integer.toString(godina) + " AND VpDokum = "+Integer.toString(vpDokumBroj),  null);

        if(c.moveToFirst()) 	ret = c.getInt(0);
        else			    	ret = 0;
        c.close();
        
        return ret;
    }

    /**
     * Lists each distinct NAPLATNI value across all document types and years, in the order SQLite
     * returns them; a NULL column value appears in the list as null.
     */
    public static ArrayList<String> getNapUr()
    {
        ArrayList<String> nu = new ArrayList<>();

        Cursor c = FiskalParams.readDB.rawQuery(
                "SELECT DISTINCT NAPLATNI FROM DZAGLAV", null);

        if(c.moveToFirst())  
        {
            do 
            {
                nu.add(c.getString(0));
            }while(c.moveToNext());
        }
        c.close();


        return nu;
    }

    //Brisanje svih stavki i zaglavlja
    public static void obrisiSve()
    {
        // Items are deleted before headers, and every row of both tables is removed.
        SQLiteDatabase db = FiskalParams.writeDB;
        db.delete("DSTAVKE", null, null);
        db.delete("DZAGLAV", null, null);
    }

    public String getRacunString()
    {
        // For number 15, oznakaPP "PP1" and naplatni "2" the result is "15/PP1/2"; a null part
        // prints as "null".
        return String.format("%d/%s/%s", brojDokumenta, oznakaPP, naplatni);
    }

    public Integer getGodina() {
        return godina;
    }
    public void setGodina(Integer godina) {
        this.godina = godina;
    }
    public VrstaDokumenta getDokum() {
        return vrstaDokum;
    }
    public void setDokum(VrstaDokumenta dokum) {
        this.vrstaDokum = dokum;
    }
    public Integer getBrojDokumenta() {
        return brojDokumenta;
    }
    public void setBrojDokumenta(Integer brojDokumenta) {
        this.brojDokumenta = brojDokumenta;
    }
    public DateTime getDatum() {
        return datum;
    }
    public void setDatum(DateTime datum) {
        // Keeps a copy with seconds and milliseconds dropped, so 10:15:42.300 is stored as
        // 10:15:00.000. The constructor uses the default time zone, and a null argument throws.
        this.datum =  new DateTime(datum.getYear(), datum.getMonthOfYear(), datum.getDayOfMonth(),
                datum.getHourOfDay(), datum.getMinuteOfHour(), 0);
    }

    public Integer getBroj1() {
        return broj1;
    }

    public void setBroj1(Integer broj1) {
        this.broj1 = broj1;
    }

    public Integer getBroj2() {
        return broj2;
    }

    public void setBroj2(Integer broj2) {
        this.broj2 = broj2;
    }

    public Prodao getProdao() {
        return prodao;
    }
    public void setProdao(Prodao prodao) {
        this.prodao = prodao;
    }
    public String getBrojParagona() {
        return brojParagona;
    }
    public void setBrojParagona(String brojParagona) {
        this.brojParagona = brojParagona;
    }
    public NacinPlacanja getNacinPlacanja() {
        return nacinPlacanja;
    }
    public void setNacinPlacanja(NacinPlacanja nacinPlacanja) {
        this.nacinPlacanja = nacinPlacanja;
    }
    public String getZastitniKod() {
        return zastitniKod;
    }
    public void setZastitniKod(String zastitniKod) {
        this.zastitniKod = zastitniKod;
    }
    public String getJir() {
        return jir;
    }
    public void setJir(String jir) {
        this.jir = jir;
    }
    public DateTime getVrijemeObrade() {
        return vrijemeObrade;
    }
    public void setVrijemeObrade(DateTime vrijemeObrade) {
        this.vrijemeObrade = vrijemeObrade;
    }

    public double getMPIznos() {
        return MPIznos;
    }
    
    public double getMPIznosDvojno() {
        return FiskalParams.DvojniIznos(MPIznos, datum);
    }
    
    public void setMPIznos(double MPIznos) {
        this.MPIznos = MPIznos;
    }

    public double getIznosNapojnice() {
    	return this.iznosNapojnice;
    }
    
    public void setIznosNapojnice(double iznosNapojnice) {
    	this.iznosNapojnice = iznosNapojnice;
    }

    public Integer getFiskNapojnice() {
        return this.fiskNapojnice;
    }

    public void setFiskNapojnice(Integer fiskNapojnice) {
        this.fiskNapojnice = fiskNapojnice;
    }
    
    public Partner getPartner() {
        return partner;
    }
    public void setPartner(Partner partner) {
        this.partner = partner;
    }
    public VrstaObveznika getObrazacR() {
        return obrazacR;
    }
    public void setObrazacR(VrstaObveznika obrazacR) {
        this.obrazacR = obrazacR;
    }
        
    public Boolean isIspisan() {
        return ispisan;
    }
  
    public void setIspisan(Boolean ispisan) {
        this.ispisan = ispisan;
    }
    public int getDZaglav() {
        return dZaglavId;
    }
   
    public void setDZaglav(int dZaglav) {
        this.dZaglavId = dZaglav;
    }

    /**
     * True only for obrazac R_1 or R_2; a null or any other value gives false.
     */
    public boolean isVeleprodajniRacun()
    {
        if(     this.obrazacR == VrstaObveznika.R_1
             || this.obrazacR == VrstaObveznika.R_2)
        {
            return true;
        }
        return false;
    }
    //Dohvati sve račune u određenim intervalima
    public static ArrayList<DZaglav> getRacuni(int offset, int limit, String naziv, 
                                               String naplatni, boolean filterBezJira, int godina)
    {
        // Builds the query from optional filters. args must stay in the same order as the ?
        // placeholders: the two search patterns first, then naplatni.
        SQLiteDatabase db = FiskalParams.readDB;
        ArrayList<DZaglav> rac = new ArrayList<>();
        ArrayList<String> args = new ArrayList<>();
        String q;
        
        String trazi = null;
        
        if(naziv!=null)
        {
            //Ako je broj, traži broj
            try
            {
                // If naziv parses as an integer, the search is by document number, so "42" becomes
                // Broj = 42; any other text such as "abc" falls through to the name search.
                trazi = "Broj = " + Integer.toString(Integer.valueOf(naziv));
            }
            catch (Exception e)
            {
                //To nije broj, traži po imenu partnera ili prodavača 		
                trazi = "(LOWER(ProdaoIme) LIKE ? OR LOWER(Naziv) LIKE ?)";
                // The same lower-cased pattern is added once for each LIKE, and the % on both
                // sides makes it a substring match.
                args.add("%"+naziv.toLowerCase()+"%");
                args.add("%"+naziv.toLowerCase()+"%");
            }
        }
        
        // A range is used rather than a single code, because VPDOKUM differs per point of sale.
        q = "SELECT * FROM DZaglav WHERE VpDokum >= "+Integer.toString(VrstaDokumenta.RACUN.getMinBroj());
        q += " AND VpDokum <= "+Integer.toString(VrstaDokumenta.RACUN.getMaxBroj()); 
        
        if(trazi!=null)		q+=" AND " + trazi;
        
        if(naplatni!=null)
        {
            q+=" AND NAPLATNI = ?";
            args.add(naplatni);
        }
        
        if(filterBezJira)	q+=" AND JIR IS NULL";
        
        // A godina of 0 means every year.
        if(godina != 0)		q+=" AND GODINA = "+Integer.toString(godina);
            
        // The row count is limit minus offset, so limit acts as an end position: offset 20 with
        // limit 40 returns rows 20 to 39 of the newest-first ordering.
        q += " ORDER BY Godina DESC, Broj DESC LIMIT "+ (limit - offset) + " OFFSET " + offset;
        

        Cursor c = db.rawQuery(q, args.toArray(new String[0]));

        if(c.moveToFirst()) 
        {
            do 
            {
                rac.add(new DZaglav(c));
            }while(c.moveToNext());
        }

        c.close();

        return rac;
    }

    public static ArrayList<DZaglav> getRacuniPoBrojuUGodini(int brojOd, int brojDo, String naplatniBroj, int godina)
    {
        SQLiteDatabase db = FiskalParams.readDB;

        // Both number bounds below are inclusive, and only RACUN headers of the given point and
        // year match; for example, 10 to 12 returns at most three headers. There is no ORDER BY,
        // so their order is not fixed.
        int vpDokum = getVpDokumBroj(VrstaDokumenta.RACUN, naplatniBroj);
        
        ArrayList<DZaglav> rac = new ArrayList<DZaglav>();


        Cursor c = db.rawQuery(
                "SELECT * FROM DZaglav WHERE VPDOKUM = "+Integer.toString(vpDokum)
                        +" AND BROJ >= "+Integer.toString(brojOd)
                        +" AND BROJ <= "+Integer.toString(brojDo)
                        +" AND GODINA = "+Integer.toString(godina),  null);

        if(c.moveToFirst()) 
        {
            do 
            {
                rac.add(new DZaglav(c));
            }while(c.moveToNext());
        }
        c.close();

        return rac;

    }


    //Dohvati račun po click ID
    public static DZaglav getRacunPoDZaglav(Integer click)
    {
        // Returns null when no row has this id. click is unboxed for Integer.toString, so it must
        // be non-null.
        SQLiteDatabase db = FiskalParams.readDB;
        DZaglav rac=null;

        Cursor c = db.rawQuery(
                "SELECT * FROM DZaglav WHERE DZaglav = "+Integer.toString(click),  null);

        if(c.moveToFirst()) 
        {
            rac = new DZaglav(c);
        }
        c.close();

        return rac;
    }

    public static int getBrojRacunaBezJira()
    {
        // Counts RACUN headers without a JIR across every point of sale.
        return getBrojRacunaBezJira(null);
    }

    public static int getBrojRacunaBezJira(String naplatni)
    {
        SQLiteDatabase db = FiskalParams.readDB;
        int broj = 0;
        String[] args = null;
        String q = "SELECT COUNT(*) FROM DZAGLAV"
                +" WHERE VpDokum >= "+Integer.toString(VrstaDokumenta.RACUN.getMinBroj())
                +" AND VpDokum <= "+Integer.toString(VrstaDokumenta.RACUN.getMaxBroj())
                +"  AND JIR IS NULL";

        // With a null naplatni the point filter is left out and args stays null, which rawQuery
        // accepts when the query has no placeholders.
        if(naplatni != null)
        {
            q += " AND NAPLATNI = ?";
            args = new String[] { naplatni };
        }

        Cursor c = db.rawQuery(q,  args);
        
        if(c.moveToFirst()) 
        {
            broj = c.getInt(0);
        }
        c.close();
        
        return broj;
    }

    public static DZaglav[] getRacuneBezJira()
    {
        // Returns null rather than an empty array when every receipt has a JIR, so callers must
        // check for null. The array is sized from getCount before it is filled.
        SQLiteDatabase db = FiskalParams.readDB;
        DZaglav[] racuni = null;

        Cursor c = db.rawQuery("SELECT * FROM DZAGLAV"
                +" WHERE VpDokum >= "+Integer.toString(VrstaDokumenta.RACUN.getMinBroj())
                +" AND VpDokum <= "+Integer.toString(VrstaDokumenta.RACUN.getMaxBroj())
                +"  AND JIR IS NULL",  null);
        
        if(c.moveToFirst())
        {
                racuni = new DZaglav[c.getCount()];
                int i = 0;
                do 
                {
                        racuni[i] = new DZaglav(c);
                        i++;
                }while(c.moveToNext());

        }
        c.close();
        
        return racuni;
    }

    public static DZaglav[] getNefiskaliziraneNapojnice()
    {
        // Selects receipts that already hold a JIR and whose tip state is 2, the value
        // FiskNapojnicePremaSifraPoruke sets for any reply code other than p002; states 1 and 3
        // are not selected. Returns null when none match.
        SQLiteDatabase db = FiskalParams.readDB;
        DZaglav[] racuni = null;

        Cursor c = db.rawQuery("SELECT * FROM DZAGLAV"
                +" WHERE VpDokum >= "+Integer.toString(VrstaDokumenta.RACUN.getMinBroj())
                +" AND VpDokum <= "+Integer.toString(VrstaDokumenta.RACUN.getMaxBroj())
                +"  AND JIR IS NOT NULL "
                +" AND (FiskNapojnice = 2)",  null);

        if(c.moveToFirst())
        {
                racuni = new DZaglav[c.getCount()];
                int i = 0;
                do
                {
                        racuni[i] = new DZaglav(c);
                        i++;
                }while(c.moveToNext());

        }
        c.close();

        return racuni;
    }

    public ArrayList<DStavke> getStavke() {
        return stavke;
    }
    public void setStavke(ArrayList<DStavke> stavke) {
        this.stavke = stavke;
    }

    public void izracunajMPIznos()
    {
        // Sums the item totals and rounds the running sum after each addition. When stavke is null
        // MPIznos is left unchanged, and an empty list sets it to 0.0.
        if(stavke!=null)
        {
            double iznos = 0.0;
            for(int i = 0; i < stavke.size(); i++)
            	iznos = FiskalParams.roundMoney(iznos + stavke.get(i).getMPIznos());
            this.MPIznos = iznos;
        }
    }

    /*
     * Fiskalizacija
     */

    public void prijavi(boolean nd) throws Exception
    {
        // Fiscalizes this receipt, with nd marking a subsequent delivery. Without a loaded key
        // store it fails here, before any request is built.
        if(!FiskalParams.isPKCS12Ready())
        {
            throw new Exception("Privatni ključ nije učitan!\n"+
                    "Idite na: Parametri->Fiskalizacija i tamo ispunite podatke "+
                    "\"Putanja do certifikata\" i \"Lozinka za certifikat\".");
        }
        
        if(stavke == null)
        {
            // The tax totals below are computed from the items, so they are loaded from the
            // database when not already set.
            ucitajStavke(FiskalParams.readDB);
        }
        RacunZahtjev rz = new RacunZahtjev("tns");
        rz.setId("RacunZahtjev");
         
        rz.generirajZaglavlje();
        rz.setDZaglav(dZaglavId);
         
        Racun r = new Racun("tns");
        r.setOib(FiskalParams.getMaticniOIB());
         // The VAT-system flag is true when the configured taxpayer type is R_1 or R_2.
         r.setUSustavuPDV(FiskalParams.getVrstaObveznika() == VrstaObveznika.R_1
            					 || FiskalParams.getVrstaObveznika() == VrstaObveznika.R_2);
         r.setDatumIzdavanja(datum.toDate());
         r.setOznakaSlijednosti(false);
         r.setBrojRacuna(Integer.toString(brojDokumenta), oznakaPP, naplatni);
         
         PDV pdv = new PDV("tns");
         PorezIznosi pi = izracunajPoreze();
         // Adds one PDV entry per rate with a non-zero base, in ascending rate order because
         // izracunajPoreze sorts that map. The PDV element is attached only if at least one entry
         // was added.
         for(PorezIznos pii : pi.getPDVPoreze().values())
         {
         	if(pii.osnovica!=0)
         		pdv.addPDV(pii.poreznaStopa, pii.osnovica, pii.iznosPoreza);
         }
         if(pdv.getChildCount()>0)
        	 r.setPDV(pdv);
         
         PNP pnp = new PNP("tns");
         // PNP entries are keyed by the stopa3 rate and come in HashMap order, since only the PDV
         // map is sorted.
         for(PorezIznos pii : pi.getPNPPoreze().values())
         {
				if(pii.osnovica!=0)
					pnp.addPDV(pii.poreznaStopa, pii.osnovica, pii.iznosPoreza);
         }
         if(pnp.getChildCount()>0)
				r.setPNP(pnp);
					 
		if(pi.oslobodjeno.osnovica != 0.0)
    		r.setIznosOslobodjenja(pi.oslobodjeno.osnovica);

		if(pi.nePodlijeze.osnovica != 0.0)
				r.setIznosBezPoreza(pi.nePodlijeze.osnovica);

    	
		// The fees element is sent only when the return-fee or other pass-through base is
		// non-zero, and it holds only the non-zero ones.
		if(pi.povNak.osnovica!=0.0 || pi.ostaleProlazne.osnovica !=0.0)
		{
				 Naknade nak = new Naknade("tns");
				 if(pi.povNak.osnovica != 0.0)
					nak.addNaknada("Povratna naknada", pi.povNak.osnovica);
				 if(pi.ostaleProlazne.osnovica != 0.0)
					 nak.addNaknada("Ostale prolazne stavke", pi.ostaleProlazne.osnovica);
				 
				 r.setNaknade(nak);
		}
		
        r.setUkupno(MPIznos);
        r.setNacinPlacanja(nacinPlacanja);
        // prodao must be non-null here because its OIB is read directly.
        r.setOibOperatera(prodao.getOIB());
        //Kod naknadne dostave koristi se već zapisani ZKI ako postoji
        if(!nd || (zastitniKod==null || zastitniKod.isEmpty()))
        {
        	// A new ZKI is made for a first send, or for a subsequent delivery with no stored
        	// code; a subsequent delivery with a stored ZKI reuses it. The code is written to the
        	// row before the request goes out, so it is kept even if sending fails.
        	zastitniKod = generirajZastitniKod(FiskalParams.getPrivateKey());
        	updateZastitniKod(FiskalParams.writeDB);
        }
        r.setZastitniKod(zastitniKod);
        
        //Naknadna dostava
        r.setNaknadnaDostava(nd);
        
        
        if(brojParagona!=null) r.setOznakaParagonRacuna(brojParagona);
        // With fiscalization 2.0 on, the recipient OIB is sent only for a partner that is not a
        // natural person and has a non-empty OIB; oibPrimateljaRacuna holds it in memory only.
        if(FiskalParams.isFiskalizacija20() && partner!=null && partner.jeFizickaOsoba()==false)
        {
            oibPrimateljaRacuna = partner.getOIB();
            if( oibPrimateljaRacuna!=null &&
                    oibPrimateljaRacuna.isEmpty() == false) r.setOibPrimateljaRacuna(oibPrimateljaRacuna);
        }
       
        rz.setRacun(r);
        rz.createSignature(FiskalParams.getPrivateKey(), FiskalParams.getCert());


        RacunOdgovor ro=null;
        try 
        {
            ro = FiskalUtil.SaljiRacunZahtjev(rz);
            
            // On an error-free reply the JIR is stored, and tip state 1 is set only when that JIR
            // is non-empty. An error reply becomes an exception carrying the reply's error text
            // and leaves the JIR unchanged.
            if(ro.imaGresaka() == false)
            {
                jir = ro.jir;
                updateJIR(FiskalParams.writeDB);

                //Nakon uspješne fiskalizacije računa napojnica se markira sa 1
                if(!jir.isEmpty())
                {
                    fiskNapojnice = 1;
                    updateFiskNapojnice(FiskalParams.writeDB);
                }
            }
            else
                throw new Exception("Greške prijave: " + ro.getGreske());
        } 
        catch (ClientProtocolException ec) 
        {
            // ClientProtocolException and SocketTimeoutException are both subtypes of IOException,
            // so they must be caught before the general IOException handler to get their own
            // messages.
            ec.printStackTrace();
            throw new Exception("Greška klijentskog protokola - " + ec.getMessage());
        }
        catch (SocketTimeoutException sto) 
        {
            sto.printStackTrace();
            throw new Exception("Server timeout problem - " + sto.getMessage());
        }

        catch (IOException e) 
        {
            e.printStackTrace();

            // An IOException's message can be null, so toString is used in that case to keep the
            // error text meaningful.
            String m = e.getMessage();
            if(m == null)
                    m = e.toString();

            throw new Exception("Provjerite konekciju na Internet. IO greška - " + m);
        }

    }

    
    //Fiskalizacija napojnice
    public void prijaviNapojnica(boolean nd) throws Exception
    {
   	 	// Reports the tip for a receipt. It sends the same receipt data and taxes as prijavi, plus
   	 	// the tip amount and payment method. zastitniKod is sent as it is and never regenerated
   	 	// here, so it must already hold the receipt's code, either from prijavi or from the loaded
   	 	// row.
   	 	if(!FiskalParams.isPKCS12Ready())
   	 	{
   	 		throw new Exception("Privatni ključ nije učitan!\n"+
                        "Idite na: Parametri->Fiskalizacija i tamo ispunite podatke "+
                        "\"Putanja do certifikata\" i \"Lozinka za certifikat\".");
   	 	}
      
        if(stavke == null)
        {
            ucitajStavke(FiskalParams.readDB);
        }
       
        NapojnicaZahtjev rz = new NapojnicaZahtjev("tns");
        rz.setId("NapojnicaZahtjev");

        rz.generirajZaglavlje();
        rz.setDZaglav(dZaglavId);

        Racun r = new Racun("tns");
        r.setOib(FiskalParams.getMaticniOIB());
        r.setUSustavuPDV(FiskalParams.getVrstaObveznika() == VrstaObveznika.R_1
                          || FiskalParams.getVrstaObveznika() == VrstaObveznika.R_2);
        r.setDatumIzdavanja(datum.toDate());
        r.setOznakaSlijednosti(false);
        r.setBrojRacuna(Integer.toString(brojDokumenta), oznakaPP, naplatni);

        //Porezi se računaju isto kao kod računa
        PDV pdv = new PDV("tns");
        PorezIznosi pi = izracunajPoreze();
        for(PorezIznos pii : pi.getPDVPoreze().values())
        {
                if(pii.osnovica!=0)
                        pdv.addPDV(pii.poreznaStopa, pii.osnovica, pii.iznosPoreza);
        }
        if(pdv.getChildCount()>0)
            r.setPDV(pdv);

        PNP pnp = new PNP("tns");
        for(PorezIznos pii : pi.getPNPPoreze().values())
        {
                           if(pii.osnovica!=0)
                                   pnp.addPDV(pii.poreznaStopa, pii.osnovica, pii.iznosPoreza);
        }
        if(pnp.getChildCount()>0)
                           r.setPNP(pnp);

        if(pi.oslobodjeno.osnovica != 0.0)
            r.setIznosOslobodjenja(pi.oslobodjeno.osnovica);

                if(pi.nePodlijeze.osnovica != 0.0)
                                r.setIznosBezPoreza(pi.nePodlijeze.osnovica);

        if(pi.povNak.osnovica!=0.0 || pi.ostaleProlazne.osnovica !=0.0)
        {
                         Naknade nak = new Naknade("tns");
                         if(pi.povNak.osnovica != 0.0)
                            nak.addNaknada("Povratna naknada", pi.povNak.osnovica);
                         if(pi.ostaleProlazne.osnovica != 0.0)
                                 nak.addNaknada("Ostale prolazne stavke", pi.ostaleProlazne.osnovica);

                         r.setNaknade(nak);
        }

        r.setUkupno(MPIznos);
        r.setNacinPlacanja(nacinPlacanja);
        r.setOibOperatera(prodao.getOIB());
        //Zaštitni kod od računa
        r.setZastitniKod(zastitniKod);

       //Naknadna dostava
        r.setNaknadnaDostava(nd);

        if(brojParagona!=null) 
            r.setOznakaParagonRacuna(brojParagona);

        //Dodatno se uz račun postavi još ovo
        r.setNapojnica(iznosNapojnice, nacinPlacanja);

        rz.setRacun(r);
        rz.createSignature(FiskalParams.getPrivateKey(), FiskalParams.getCert());


        NapojnicaOdgovor ro=null;
        try
        {
                ro = FiskalUtil.SaljiNapojnicaZahtjev(rz);

                if(ro.imaGresaka() == false)
                {
                    //Marka je li fiskalizacija napojnice uspješno prošla
                    FiskNapojnicePremaSifraPoruke(ro.sifraPoruke);//Ažurira se interni atribut fiskNapojnice

                    updateFiskNapojnice(FiskalParams.writeDB);

                }
                else
                        throw new Exception("Greške prijave: " + ro.getGreske());
        }
        catch (ClientProtocolException ec)
        {
                ec.printStackTrace();
                throw new Exception("Greška klijentskog protokola - " + ec.getMessage());
        }
        catch (SocketTimeoutException sto)
        {
                sto.printStackTrace();
                throw new Exception("Server timeout problem - " + sto.getMessage());
        }

        catch (IOException e)
        {
                e.printStackTrace();

                String m = e.getMessage();
                if(m == null)
                                m = e.toString();

                throw new Exception("Provjerite konekciju na Internet. IO greška - " + m);
        }

    }

    /**
     * Concatenates the company OIB, the formatted issue date-time, the number, the premises mark,
     * the point and the formatted total. It signs those bytes with RSA-SHA1 and returns the MD5
     * hex digest of the signature. Every input must hold its final value first, since changing any
     * of them gives a different code. getBytes uses the platform's default charset.
     */
    private String generirajZastitniKod(PrivateKey key) throws  InvalidKeyException, NoSuchAlgorithmException, SignatureException
    {
        String zkiString
                = FiskalParams.getMaticniOIB()
                + FiskalParams.formatZkiDateTime(datum)
                + Integer.toString(brojDokumenta)
                + oznakaPP
                + naplatni
                + FiskalUtil.formatIznos(MPIznos);
        
        byte[] bufRSA = FiskalUtil.RSASHA1Signature(zkiString.getBytes(), key);

        String zki = FiskalUtil.MD5DigestHex(bufRSA);

        return zki;
    }

    /**
     * Writes only the ZKI column of this row.
     */
    private void updateZastitniKod(SQLiteDatabase wsDB)
    {
        ContentValuesEx ex = new ContentValuesEx();
        ex.put("ZKI", zastitniKod);
        
        wsDB.update("DZAGLAV", ex.getValues(), "DZaglav = " + Integer.toString(dZaglavId), null);
    }

    /**
     * Writes only the JIR column of this row.
     */
    private void updateJIR(SQLiteDatabase wsDB)
    {
        ContentValuesEx ex = new ContentValuesEx();
        ex.put("JIR", jir);
        
        wsDB.update("DZAGLAV", ex.getValues(), "DZaglav = " + Integer.toString(dZaglavId), null);
    }
    
    /**
     * Writes only FISKNAPOJNICE, taken from the current field value, for this row.
     */
    public void updateFiskNapojnice(SQLiteDatabase wsDB)
    { 
        ContentValuesEx ex = new ContentValuesEx();
        ex.put("FISKNAPOJNICE", fiskNapojnice);

        wsDB.update("DZAGLAV", ex.getValues(), "DZaglav = " + Integer.toString(dZaglavId), null);
    }

    //Postavlja stanje napojnice prema šifri poruke odgovora
    private void FiskNapojnicePremaSifraPoruke(String sp)
    {
        // sp must be non-null. "p002" yields 3, and every other code, including an empty one,
        // yields 2.
        if( sp.equals("p002") )
        {
            this.fiskNapojnice = 3;
        }
        else
            this.fiskNapojnice = 2;
    }

    /**
     * Sets the field and writes ISPISAN as "D" or an empty string, the encoding that Fill reads
     * back.
     */
    public void updateIspisan(SQLiteDatabase wsDB, boolean n)
    {
        ispisan = n;

        ContentValuesEx ex = new ContentValuesEx();
        ex.put("ISPISAN", ispisan==true ? "D":"");

        wsDB.update("DZAGLAV", ex.getValues(), "DZaglav = " + Integer.toString(dZaglavId), null);
    }

    /**
     * Checks that items are present, the company OIB is non-empty, a payment method is set, and
     * the seller from FiskalParams (not this.prodao) has an OIB. Only a null stavke fails the
     * first check; an empty list passes.
     */
    public void validate() throws Exception {
        if (stavke==null) {
            throw new Exception("Račun mora imati stavke!");
        }
        if (FiskalParams.getMaticniOIB()==null || FiskalParams.getMaticniOIB().equals("")) {
            throw new Exception("Morate imati zadan OIB. Idite u Parametri->OIB poduzeća.");
        }
        if (this.nacinPlacanja==null) {
            throw new Exception("Način plaćanja mora biti zadan!");
        }
            Prodao p=FiskalParams.getProdavac();
            if (p==null) {
                throw new Exception("Prodavač mora biti zadan!");
            } else {
                if (p.getOIB()==null || p.getOIB().equals("")) {
                    throw new Exception("Prodavač mora imati zadan OIB!");
                }
            }
    }

    public void validateNapojnice() throws Exception
    {
        if (this.nacinPlacanja==null)
        {
            throw new Exception("Način plaćanja mora biti zadan!");
        }
        // The comparison is exact, so only a tip of exactly 0 is rejected; negative amounts pass.
        if (this.iznosNapojnice==0)
        {
            throw new Exception("Iznos napojnice mora biti zadan!");
        }
    }
    
    /**
     * Always replaces stavke with a fresh list, even when no rows match, so any earlier list is
     * discarded. Rows come in Stavka order, matching the 1-based numbering that upisi assigns.
     */
    public void ucitajStavke(SQLiteDatabase wsDB)
    {
       //Učitavaju se sve stavke koje su vezane na ovaj zaglav
        stavke = new ArrayList<>();

        DStavke ds;
        Cursor c = wsDB.rawQuery("SELECT * FROM DStavke "+
                                                        " WHERE DZaglav = "+Integer.toString(dZaglavId) +
                                                        " ORDER BY Stavka",  null);

        if(c.moveToFirst())  
        {
                do
                {
                        ds = new DStavke(c);
                        stavke.add(ds);
                }while(c.moveToNext());

        }
        c.close();
    }

    public String getNaplatni() {
        return naplatni;
    }

    public void setNaplatni(String naplatni) {
        this.naplatni = naplatni;
    }

    public String getOznakaPP() {
        return oznakaPP;
    }

    public void setOznakaPP(String oznakaPP) {
        this.oznakaPP = oznakaPP;
    }
    /* ***************************************************************************** */
    /*                                                                               */
    /*                                 Porezi                                        */
    /*                                                                               */
    /* ***************************************************************************** */
    public PorezIznosi izracunajPoreze() throws Exception {
        return izracunajPoreze(false);//Podaci iz Dstavki
    }
    /**
     * Feeds every item into a new accumulator and then sorts the PDV map by rate. It throws when
     * stavke is null, so items must be loaded first; the no-argument overload uses plain rather
     * than discounted amounts.
     */
    public PorezIznosi izracunajPoreze(boolean koristiRabatRp) throws Exception {
    	if(stavke==null)
    	{
    		throw new Exception("Stavke moraju biti zadane");
    	}

	// With koristiRabatRp true the discounted amounts are summed; with false the plain item amounts
	// are used.
	PorezIznosi pi = new PorezIznosi(koristiRabatRp);
	for(DStavke s : stavke) {
		pi.dodaj(s);
	}

	pi.sortPDV();
	return pi;
    }

    /**
     * Tax accumulator with one bucket per PDV rate and one per PNP rate, plus single buckets for
     * exempt, not-subject, not-liable, other pass-through and return-fee bases.
     */
    public class PorezIznosi{
		public PorezIznos oslobodjeno;
		public PorezIznos nePodlijeze;
		public PorezIznos povNak;
		public PorezIznos ostaleProlazne;

        public PorezIznos	nijeObveznik;


        /**
         * Keyed by the boxed rate, so only rates equal as Double share a bucket.
         */
        private HashMap<Double, PorezIznos> pdvs = null;
		private HashMap<Double, PorezIznos> pnps = null;

		 private boolean koristiRabatRp; //Koristiti iznose s rabatom

        /**
         * Every bucket starts at zero, so dodaj can add to it without a null check.
         */
        public PorezIznosi(boolean koristiRabatRp) {
			this.koristiRabatRp = koristiRabatRp;
            this.pdvs = new HashMap<Double, PorezIznos>();
			 this.pnps = new HashMap<Double, PorezIznos>();
            this.oslobodjeno = new PorezIznos();
            this.nePodlijeze = new PorezIznos();
            this.povNak = new PorezIznos();
            this.ostaleProlazne = new PorezIznos();
            this.nijeObveznik = new PorezIznos();

        }
        
        /**
         * Routes the item by its rate's tax type, and a PDV item goes to the bucket for stopa1,
         * created on first use. Items at 25% with bases 10.00 and 5.50, plus one at 13% with base
         * 4.00, give buckets 25 → 15.50 and 13 → 4.00. A type outside the five checked adds to no
         * bucket, but the return-fee and PNP steps below still apply.
         */
        public void dodaj(DStavke s) {
			PoreznaStopa psStopa = s.getArtikl().getPoreznaStopa();
			VrstaPoreza tipPoreza = psStopa.getTipPoreza();
			
			if(tipPoreza == VrstaPoreza.POREZNA_STOPA)
			{
				Double stopa = psStopa.getStopa1();
				if(!pdvs.containsKey(stopa))
				{
					PorezIznos pi = new PorezIznos();
							pi.poreznaStopa = stopa;
							pdvs.put(stopa, pi);
                }
				dodaj(pdvs.get(stopa), s);
			}
			else if(tipPoreza == VrstaPoreza.OSLOBODJENO_POREZA)
			{
				dodaj(oslobodjeno, s);
			}
			else if(tipPoreza == VrstaPoreza.NE_PODLIJEZE_OPOREZIVANJU)
			{
					dodaj(nePodlijeze, s);
			}
            else if(tipPoreza == VrstaPoreza.NIJE_OBVEZNIK)
            {
                dodaj(nijeObveznik, s);
            }
			else if(tipPoreza == VrstaPoreza.OSTALE_PROLAZNE_STAVKE)
			{
				dodaj(ostaleProlazne, s);
			}


			//Dodaj povratnu naknadu

            if( s.getIznosPovNak() != 0.0 ) {
                // The return fee is added as a base only, with no tax amount, whatever the item's
                // tax type.
                povNak.osnovica = FiskalParams.roundMoney(povNak.osnovica + s.getIznosPovNak());
            }


			// A non-zero stopa3 also adds the item to a PNP bucket for that rate, on top of its
			// PDV or other bucket, using the same base.
			Double dPP = s.getArtikl().getPoreznaStopa().getStopa3();
			if(dPP != 0.0)
			{
				if(!pnps.containsKey(dPP))
				{
					PorezIznos pi = new PorezIznos();
					pi.poreznaStopa = dPP;
					pnps.put(dPP, pi);

				}
				dodajPP(pnps.get(dPP), s);
			}

		 }
        
        private void dodaj(PorezIznos pi, DStavke s)
        {
			// Picks discounted or plain amounts by koristiRabatRp and rounds the running sum
			// through roundMoney after each addition.
			pi.iznosPoreza = FiskalParams.roundMoney(pi.iznosPoreza + (koristiRabatRp ? s.getIznosPDVRabat() : s.getIznosPDV()));
			pi.osnovica = FiskalParams.roundMoney(pi.osnovica + (koristiRabatRp ? s.getIznosBPRabat() : s.getIznosPoreznaOsnovica()));
		}

       private void dodajPP(PorezIznos pi, DStavke s)
		{
			// Same as dodaj, except the tax amount is the PNP amount; the base is the same one
			// used for PDV.
			pi.iznosPoreza = FiskalParams.roundMoney(pi.iznosPoreza + (koristiRabatRp ? s.getIznosPPRabat() : s.getIznosPP()));
			pi.osnovica = FiskalParams.roundMoney(pi.osnovica + (koristiRabatRp ? s.getIznosBPRabat() : s.getIznosPoreznaOsnovica()));
		}
 
        public PorezIznos getPDV(Double stopa)
        {
            // Returns null when no item had this rate.
            return pdvs.get(stopa);
        }


        /**
         * Rebuilds pdvs as a LinkedHashMap in ascending rate order, so keys 25, 5, 13 become 5,
         * 13, 25 and values() iterates sorted; pnps is left unsorted.
         */
        public void sortPDV()
        {
			
            HashMap<Double, PorezIznos> hm = new LinkedHashMap<Double, PorezIznos>();
            
            TreeSet<Double> ts = new TreeSet<Double>();
            ts.addAll(pdvs.keySet());
            for(Double key : ts){
                hm.put(key, pdvs.get(key));
            }
            pdvs = hm;
        }

        public HashMap<Double, PorezIznos> getPDVPoreze()
        {
        	return this.pdvs;
        }

		public HashMap<Double, PorezIznos> getPNPPoreze()
		{
			return this.pnps;
		}
    }
    
   /**
    * One tax bucket holding the rate, the summed base and the summed tax.
    */
   public class PorezIznos {
        public double poreznaStopa = 0.0;
        public double osnovica = 0.0;
        public double iznosPoreza = 0.0;

        public String getPDVIme()
        {
            // Pattern 0.## drops trailing zeros, so 25.0 gives "PDV 25%" and 5.5 gives "PDV 5.5%"
            // with the default locale's decimal separator; %% is a literal percent sign.
            return String.format("PDV %s%%", new DecimalFormat("0.##").format(poreznaStopa));
        }

		public String getPNPIme()
		{
			// Same formatting with the PPOT prefix, used for PNP buckets.
			return String.format("PPOT %s%%", new DecimalFormat("0.##").format(poreznaStopa));
		}
    }
}
