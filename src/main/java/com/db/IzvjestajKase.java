package com.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.jalrenix.FiskalParams;

import java.text.ParseException;
import java.util.ArrayList;

import org.joda.time.DateTime;

/**
 * Izještaj / zaključak kase.
 * Ima listu pripadajućih računa.
 */
public class IzvjestajKase extends DZaglav {

  private static final long serialVersionUID = 5087412412095326937L;

  protected ArrayList<DZaglav> racuni = null;

  /** VpDokum zaključka za naplatni uređaj. -1 ako nije postavljen.*/
  protected int brojZakljucka = -1;

  /**
   * Učitaj izvještaj iz kursora.
   * @param kursor
   */
  public IzvjestajKase(Cursor kursor) {
    // Only the header is read. racuni and stavke stay null until first needed, and db must be set
    // through setDB before that.
    super(kursor);

    //bez stavki
  }

  public IzvjestajKase(SQLiteDatabase db, int godina, String oznakaPP, String naplatni, VrstaDokumenta v) {
    setNaplatni(naplatni);
    setOznakaPP(oznakaPP);

    this.db = db;
    setGodina(godina);
    setDokum(v);
    dokum = getVpDokumBroj(v, naplatni);
    // Both reports and closings take their receipt range from closings only. An interim report
    // therefore covers the same receipts the next closing would: from the one after the last
    // closing up to the latest receipt.
    brojZakljucka = getVpDokumBroj(VrstaDokumenta.ZAKLJUCAK_KASE, naplatni);

    setBrojDokumenta(getSljedeciBrojDokumenta(db, v, naplatni, getGodina()));
    setBroj1(getBrojOd(db, getGodina(), brojZakljucka));
    setBroj2(getBrojDo(db, getGodina(), brojZakljucka));
  }

  public IzvjestajKase(SQLiteDatabase db, String oznakaPP, String naplatni, VrstaDokumenta v) {
    // The year comes from the current date in the default time zone.
    this(db, new DateTime().getYear(), oznakaPP, naplatni, v);
  }

  /**
   * Učitaj račune čiji se zbroji na zaključku kao stavke.
   */
  public void ucitajRacune() {
    // Each call replaces the list, so totals reflect the database at the time of loading.
    racuni = new ArrayList<DZaglav>();

    String strDokumRacuna = Integer.toString(IzvjestajKase.getRacunDokum(vrstaDokum, dokum));

    // Receipts are matched by number within the year, not by date. The inclusive range
    // Broj1..Broj2 must already be set.
    String sql = "SELECT Z.* FROM DZaglav Z "
      + "WHERE Z.GODINA = " + Integer.toString(getGodina()) + " AND Z.VPDOKUM = " + strDokumRacuna + " "
      + "AND Z.Broj >= " + Integer.toString(getBroj1()) + " AND Z.BROJ <= " + Integer.toString(getBroj2()) + " "
      + "ORDER BY Z.DZAGLAV "
      ;

    Cursor kursor = db.rawQuery(sql, null);

    if(kursor.moveToFirst())
      do {
        DZaglav z = new DZaglav(kursor);

        racuni.add(z);

      } while(kursor.moveToNext());

    kursor.close();
  }

  /**
   * Učitaj stavke iz računa.
   */
  public void ucitajStavke() {
    String strDokumRacuna = Integer.toString(IzvjestajKase.getRacunDokum(vrstaDokum, dokum));
    ArrayList<DStavke> stavke = new ArrayList<DStavke>();

    // Same receipt range as ucitajRacune. Items are ordered by receipt, then by position on the
    // receipt.
    String sql = "SELECT S.* "
      + "FROM DStavke S "
      + "JOIN DZaglav Z ON Z.DZAGLAV = S.DZAGLAV "
      + "WHERE Z.GODINA = " + Integer.toString(getGodina()) + " AND Z.VPDOKUM = " + strDokumRacuna + " "
      + "AND Z.Broj >= " + Integer.toString(getBroj1()) + " AND Z.BROJ <= " + Integer.toString(getBroj2()) + " "
      + "ORDER BY S.DZAGLAV, S.STAVKA"
      ;

    Cursor kursor = db.rawQuery(sql, null);

    if(kursor.moveToFirst())
      do {
        DStavke s = new DStavke(kursor);

        stavke.add(s);

      } while(kursor.moveToNext());

    kursor.close();

    setStavke(stavke);
  }


  /**
   * Izračunaj MPIznos i iznos napojnica na temelju računa.
   * MPIznos = suma MPIznosa računa.
   */
  @Override
  public void izracunajMPIznos() {

    // Receipts are loaded once. Later calls reuse the cached list even if new receipts were
    // written meanwhile.
    if(racuni == null)
      ucitajRacune();

    double mpIznos = 0.00;
    double iznosNapojnice = 0.00;

    for(DZaglav z : racuni) {
      // Rounding after each addition keeps the running total at money precision instead of
      // accumulating binary fraction error.
      mpIznos = FiskalParams.roundMoney(mpIznos + z.getMPIznos());
      iznosNapojnice = FiskalParams.roundMoney(iznosNapojnice + z.getIznosNapojnice());
    }

    setMPIznos(mpIznos);
    setIznosNapojnice(iznosNapojnice);
  }

  /**
   * Vrati broj prvog računa u blagajni. 1 ako započinjemo s računima.
   * @param db
   * @param godina
   * @param vpDokum račun, zaključak ili nekaj treće
   * @return prvi broj računa u blagajni ili 1 ako nema zatvaranja
   */
  public static int getBrojOd(SQLiteDatabase db, int godina, int vpDokum) {
    // Numbering restarts each year at 1. If the previous closing has Broj2 = 57, the next range
    // starts at 58.
    int broj1 = 1;

    Cursor kursor = db.rawQuery("SELECT MAX(Broj2) FROM DZAGLAV WHERE Godina = " + Integer.toString(godina) + " AND VPDOKUM = " + Integer.toString(vpDokum), null);

    if(kursor.moveToFirst())
      if(!kursor.isNull(0))
        broj1 = kursor.getInt(0) + 1;

    kursor.close();

      return broj1;
  }


  /**
    * Vrati broj zadnjeg računa u blagajni. 0 ako nema računa.
    * @param db
    * @param godina
  * @param vpDokum račun, zaključak ili nekaj treće
  * @return zadnji broj računa u blagajni ili 0 ako nema računa
  */
  public static int getBrojDo(SQLiteDatabase db, int godina, int vpDokum) {
    int broj2 = 0;

    // vpDokum here is a closing VpDokum, so it is converted to the receipt VpDokum and the highest
    // receipt number of the year is taken. If no receipt was issued since the last closing, Broj1
    // ends up greater than Broj2 and the range is empty.
    int dokumRacuna = IzvjestajKase.getRacunDokum(VrstaDokumenta.ZAKLJUCAK_KASE, vpDokum);
    Cursor kursor = db.rawQuery("SELECT MAX(Broj) FROM DZAGLAV WHERE Godina = " + Integer.toString(godina) + " AND VPDOKUM = " + Integer.toString(dokumRacuna), null);

    if(kursor.moveToFirst())
      if(!kursor.isNull(0))
        broj2 = kursor.getInt(0);

    kursor.close();

      return broj2;
  }

  /**
   * Maps a VpDokum of kind v to the receipt VpDokum of the same device by keeping its offset from
   * the kind's ID. If v has ID V and dokum is V+3, the result is RACUN's ID + 3.
   */
  private static int getRacunDokum(VrstaDokumenta v, int dokum) {
    return dokum - v.getID() + VrstaDokumenta.RACUN.getID();
  }


  /**
   * Vrati popis izvještaja kase.
   * @param db
   * @param min
   * @param max
   * @param filter broj ili dio imena prodavača / naziva
   * @param v vrsta dokumenta radi VPDokum.
   * @param naplatni dio oznake. Uzima izvještaje za sve naplatne ako je null.
   * @param godina godina liste. Uzima izvještaje za sve godine ako je 0.
   * @return lista izvještaja
   */
  public static ArrayList<IzvjestajKase> getIzvjestaji(SQLiteDatabase db, int min, int max, String filter, VrstaDokumenta v, String naplatni, int godina) {
    ArrayList<IzvjestajKase> lista = new ArrayList<IzvjestajKase>();
    String strWhere = null;

    if(filter != null) {
      try{
        // A numeric filter searches by document number. Anything Integer.valueOf rejects falls
        // back to a case-insensitive text search on seller name and Naziv, with single quotes
        // doubled for SQL.
        strWhere = "Broj = " + Integer.toString(Integer.valueOf(filter));
      } catch(Exception e) {
        String filterSql = filter.toLowerCase().replace("'", "''");
        strWhere = "(LOWER(ProdaoIme) LIKE '%" + filterSql + "%' OR LOWER(Naziv) LIKE '%" + filterSql + "%')";
      }
    }

    // Every device's VpDokum for kind v lies 1 to 499 above the kind's ID, so this range lists
    // reports of all devices unless naplatni narrows it.
    String sql = "SELECT * FROM DZaglav WHERE VpDokum >= " + Integer.toString(v.getMinBroj()) + " AND VpDokum <= " + Integer.toString(v.getMaxBroj());

    if(filter != null)
        sql += " AND " + strWhere;

    if(naplatni != null)
      sql += " AND NAPLATNI = '" + naplatni.replace("'", "''") + "'";

    if(godina != 0)
      sql += " AND GODINA = " + Integer.toString(godina);

    // min is the zero-based first row and max is exclusive. For example, min 20 and max 40 gives
    // rows 21 to 40.
    sql += " ORDER BY Godina DESC, Broj DESC LIMIT " + (max-min) + " OFFSET " + min;

    Cursor kursor = db.rawQuery(sql, null);

    if(kursor.moveToFirst())
      do {
        IzvjestajKase izvkas = new IzvjestajKase(kursor);
        izvkas.setDB(db);

        lista.add(izvkas);

      } while(kursor.moveToNext());

    kursor.close();

    return lista;
  }

  /** Nađi zaključak po broju za uneseni naplatni uređaj. */
  public static IzvjestajKase getZakljucakPoBroju(SQLiteDatabase rdb, String naplatni, int broj) {
    // Matches a closing of any year with this number.
    Cursor c = rdb.rawQuery("SELECT * FROM DZaglav WHERE VPDOKUM = " + Integer.toString(getVpDokumBroj(VrstaDokumenta.ZAKLJUCAK_KASE, naplatni)) + " AND BROJ = " + Integer.toString(broj), null);

    IzvjestajKase z = null;
    if(c.moveToFirst())
      z = new IzvjestajKase(c);

    c.close();
    return z;
  }

  /**
   * Dohvati sve zaključke naplatnog za godinu iz baze.
   * @return listu zaključaka.
   */
  public static ArrayList<IzvjestajKase> getSviZakljucci(String naplatni, int godina) {
    SQLiteDatabase rdb = FiskalParams.readDB;
    int vpDZakljucaka = getVpDokumBroj(VrstaDokumenta.ZAKLJUCAK_KASE, naplatni);
    ArrayList<IzvjestajKase> lista = new ArrayList<IzvjestajKase>();

    String sql = "SELECT * FROM DZAGLAV WHERE "
        + " GODINA = " + Integer.toString(godina) + " AND ";

    sql += " VPDOKUM = " + Integer.toString(vpDZakljucaka);

    sql += " ORDER BY DATUM DESC, BROJ DESC";

    Cursor c = rdb.rawQuery(sql, null);

    if(c.moveToFirst()) {
      do{
        IzvjestajKase k = new IzvjestajKase(c);
        // Lazy loading of receipts later needs db on each loaded closing.
        k.setDB(rdb);
        lista.add(k);
      } while(c.moveToNext());
    }

    c.close();

    return lista;
  }

  /*
   * Iskoristi račune i izračunaj iznose po načinu plaćanja i vrati listu istih.
   */
  public SparseArray<PlacanjeIznos> izracunajPoNacinuPlacanja() {
    if(racuni == null)
      ucitajRacune();

    SparseArray<PlacanjeIznos> lista = new SparseArray<PlacanjeIznos>();

    for(DZaglav z : racuni) {
      NacinPlacanja np = z.getNacinPlacanja();

      // Keys are enum ordinals, so reordering NacinPlacanja constants changes the keys callers
      // see. Totals here include tips.
      if(lista.get(np.ordinal())==null) {
        PlacanjeIznos pi = new PlacanjeIznos();
        pi.np = np;

        lista.put(np.ordinal(), pi);
      }

      PlacanjeIznos pi = lista.get(np.ordinal());
      pi.iznos = FiskalParams.roundMoney(pi.iznos + z.getMPIznos() + z.getIznosNapojnice());
    }

    return lista;
  }

  /** Vrati količinu gotovine u kasi prema zaključku. */
  public double getGotovinaUKasi() {
    if(racuni == null)
      ucitajRacune();

    double iznos = 0.0;
    for(DZaglav z : racuni)
      if(z.getNacinPlacanja()==NacinPlacanja.GOTOVINA) {
        // Cash includes tips, matching izracunajPoNacinuPlacanja.
        iznos = FiskalParams.roundMoney(iznos + z.getMPIznos() + z.getIznosNapojnice());
      }

    return iznos;
  }

  /**
   * Pomoćni razred koji predstavlja ukupni iznos za naveden način plaćanja.
   * Koristi se pri zbrajanju naplate po načinu plaćanja na izvjestajima/zakljuccima.
   */
  public class PlacanjeIznos {
    public NacinPlacanja np = null;
    public double iznos = 0.00;
  }

  public boolean isZakljucak() {
    return vrstaDokum == VrstaDokumenta.ZAKLJUCAK_KASE;
  }


  /*
   * Pomoćni razred za izračun artikala na izvještajima.
   */
  public class ArtiklIznos {
    public Artikl artikl = null;

    /** Količina artikala */
    public double kolicina = 0.00;

    /** Ukupni iznos */
    public double ukIznos = 0.00;
  }

  /**
   * Iskoristi stavke računa i izračunaj ukupne iznose prodanih količina artikala.
   *
   * @return lista s količinama i iznosima prodanih artikala na računima.
   */
  public SparseArray<ArtiklIznos> izracunajPoArtiklu() {
    return izracunajPoArtiklu(false);
  }

  /**
   * Iskoristi stavke računa i izračunaj ukupne iznose prodanih količina artikala.
   *
   * @param samoKojeImajuRabatBitiUracunat Ako je na true, onda se zbrajaju iznosi rabata, a količina samo za stavke s rabatom.
   * @return lista s količinama i iznosima prodanih artikala na računima.
   */
  public SparseArray<ArtiklIznos> izracunajPoArtiklu(boolean samoKojeImajuRabatBitiUracunat) {
    if(getStavke() == null)
      ucitajStavke();

    SparseArray<ArtiklIznos> lista = new SparseArray<ArtiklIznos>();

    for(DStavke s : getStavke()) {
      Artikl a = s.getArtikl();

      // Keyed by article ID. With the rabat flag, an article with no discounted item still gets an
      // entry with zero quantity and amount.
      if(lista.get(a.getArtikl()) == null) {
        ArtiklIznos ai = new ArtiklIznos();
        ai.artikl = a;

        lista.put(a.getArtikl(), ai);
      }

      ArtiklIznos ai = lista.get(a.getArtikl());

      if(samoKojeImajuRabatBitiUracunat) {
        if(s.getIznosMPRabat() != 0)
          ai.kolicina = FiskalParams.roundMoney(ai.kolicina + s.getIzlaz());
      } else {
        ai.kolicina = FiskalParams.roundMoney(ai.kolicina + s.getIzlaz());
      }

      // With the flag, ukIznos sums discount amounts instead of retail amounts.
      ai.ukIznos = FiskalParams.roundMoney(ai.ukIznos + (samoKojeImajuRabatBitiUracunat? s.getIznosMPRabat() : s.getMPIznos()));
    }

    return lista;
  }

  /*
   * Pomoćni razred za izračun iznosa po prodavačima na izvještajima.
   */
  public class ProdaoIznos {
    public Prodao prodao = null;
    public double iznos = 0.00;
  }

  /*
   * Iskoristi račune i izračunaj iznose po prodavačima i vrati listu istih.
    */
  public SparseArray<IzvjestajKase.ProdaoIznos> izracunajPoProdavacu() {
    if(racuni == null)
      ucitajRacune();

    SparseArray<ProdaoIznos> lista = new SparseArray<IzvjestajKase.ProdaoIznos>();

    for(DZaglav z : racuni) {
      Prodao p = z.getProdao();

      if(lista.get(p.getProdao())==null) {
        ProdaoIznos pi = new ProdaoIznos();
        pi.prodao = p;

        lista.put(p.getProdao(), pi);
      }

      ProdaoIznos pi = lista.get(p.getProdao());
      // Unlike the payment-method totals, tips are left out here.
      pi.iznos = FiskalParams.roundMoney(pi.iznos + z.getMPIznos());
    }

    return lista;
  }

  /**
   * Zbroji sve iznose s MPIznos na danom popisu zaključaka
   * @param prvi zaključak
   * @param zadnji zaključak
   * @return zbroj iznosa
   */
  public static double zbrojiIznoseZakljucaka(SQLiteDatabase db, String naplatni, IzvjestajKase prvi, IzvjestajKase zadnji) {
    double iznos = 0.00;

    int vpDZakljucaka = getVpDokumBroj(VrstaDokumenta.ZAKLJUCAK_KASE, naplatni);

    Cursor c;
    // The year of the closings passed in.
    String stmt = "SELECT SUM(MPIznos) FROM DZAGLAV " +
        "WHERE Godina = " + Integer.toString(prvi.getGodina()) + " AND VPDOKUM = " + Integer.toString(vpDZakljucaka);

    // A closing counts only if its whole receipt range lies between prvi's first and zadnji's last
    // receipt.
    stmt += " AND Broj1 >= " + Integer.toString(prvi.getBroj1()) + " AND Broj2 <= " + Integer.toString(zadnji.getBroj2());

    c = db.rawQuery(stmt, null);
    if(c.moveToFirst())
        iznos = FiskalParams.roundMoney(c.getDouble(0));

    c.close();
    return iznos;
  }

  /**
   * Zbroji sve napojnice s iznosima na danom popisu zaključaka.
   * @param prvi zaključak
   * @param zadnji zaključak
   * @return zbroj napojnica
   */
  public static double zbrojiIznoseNapojnicaZakljucaka(SQLiteDatabase db, String naplatni, IzvjestajKase prvi, IzvjestajKase zadnji) {
    double iznos = 0.00;

    int vpDZakljucaka = getVpDokumBroj(VrstaDokumenta.ZAKLJUCAK_KASE, naplatni);

    Cursor c;
    String stmt = "SELECT SUM(IznosNapojnice) FROM DZAGLAV " +
        "WHERE Godina = " + Integer.toString(prvi.getGodina()) + " AND VPDOKUM = " + Integer.toString(vpDZakljucaka);

    stmt += " AND Broj1 >= " + Integer.toString(prvi.getBroj1()) + " AND Broj2 <= " + Integer.toString(zadnji.getBroj2());

    c = db.rawQuery(stmt, null);
    if(c.moveToFirst())
      iznos = FiskalParams.roundMoney(c.getDouble(0));

    c.close();
    return iznos;
  }

  public String getOpisString() {
    String str = "DZaglav = " + Integer.toString(getDZaglav())
      + ";Godina = " + Integer.toString(getGodina())
      + ";VpDokum = " + Integer.toString(dokum)
      + ";Broj = " + Integer.toString(getBrojDokumenta())
      + ";Račun od = " + Integer.toString(getBroj1())
      + ";Račun do = " + Integer.toString(getBroj2())
      ;

    return str;
  }

  /**
   * Je li ovo zadnji zaključak.
   * @return true ako je ovo zaključak s najvećim DZaglav u godini.
   */
  public boolean isZadnjiZakljucak() {

    if(!isZakljucak())
      return false;

    // Compares row IDs, not closing numbers: the highest DZaglav of the year for this VpDokum is
    // taken as the last closing.
    Cursor c = db.rawQuery("SELECT MAX(DZaglav) FROM DZAGLAV WHERE Godina = " + Integer.toString(getGodina()) + " AND VPDOKUM = " + Integer.toString(dokum), null);
    c.moveToFirst();
    int zadnji = c.getInt(0);

    c.close();
    return getDZaglav() == zadnji;
  }

  /**
   * Obriši zaključak. Jedino se zadnji zaključak može obrisati.
   * @throws Exception
   */
  public void obrisiZakljucak() throws Exception {

    // A document that is not a closing is ignored silently rather than rejected.
    if(!isZakljucak())
      return;

    if(!FiskalParams.getProdavac().isAdmin())
      throw new Exception("Samo administrator može obrisati zaključak kase.");

    // Only the last closing may be deleted because getBrojOd starts the next range after the
    // highest remaining Broj2. Deleting the last closing returns its receipts to the unclosed
    // range.
    if(!isZadnjiZakljucak())
      throw new Exception("Samo zadnji zaključak se može obrisati.");

    db.execSQL("DELETE FROM DZAGLAV WHERE DZaglav = " + Integer.toString(getDZaglav()));
    // The log entry is written after the delete, from fields still held in memory.
    new Promjene(VrstaPromjene.BRISANJE_ZAKLJUCKA, FiskalParams.getProdavac().getIme(), "Brisanje zaključka: " + getOpisString()).upisiBezExc();
  }

  /**
   * Vrati listu nezaključenih računa grupiranih po datumu, za datume prije traženog.
   * @param datum traženi datum
   * @param godina
   * @param oznakaPP
   * @param brNaplatnog
   * @return
   * @throws ParseException
   */
  public static ArrayList<Nezakljuceno> getNezakljuceniRacuniPoDatumu(DateTime datum, int godina, String oznakaPP, String brNaplatnog) throws ParseException {
    // brojOd below is the highest receipt number already closed, or 0 with no closing, so Broj >
    // brojOd selects unclosed receipts. date(Datum) yields YYYY-MM-DD, so the string comparison
    // needs formatSQLiteDate to produce the same form.
    SQLiteDatabase rdb = FiskalParams.readDB;

    ArrayList<Nezakljuceno> lista = new ArrayList<Nezakljuceno>();

    //traži od idućeg od max broja zaključka
    int brojOd = getBrojOd(rdb, godina, IzvjestajKase.getVpDokumBroj(VrstaDokumenta.ZAKLJUCAK_KASE, brNaplatnog)) - 1;

    //grupiranje računa po datumu i ciklus preko toga
    Cursor c = rdb.rawQuery("SELECT date(Datum), MIN(Broj), MAX(Broj) "
        + " FROM DZaglav WHERE Godina = " + Integer.toString(godina) + " AND VpDokum = " + Integer.toString(getVpDokumBroj(VrstaDokumenta.RACUN, brNaplatnog)) + " AND Broj > " + Integer.toString(brojOd)
        + " AND date(Datum) < '" + FiskalParams.formatSQLiteDate(datum) + "'"
        + " GROUP BY date(Datum) "
        + " ORDER BY date(Datum) "
        , null);

        if(c.moveToFirst())
          do {
            // Each entry holds the first and last unclosed receipt number of one day. Days on or
            // after datum are left out.
            lista.add(new Nezakljuceno(c.getInt(1), c.getInt(2), FiskalParams.parseSQLiteDate(c.getString(0))));
          } while(c.moveToNext());

        c.close();

    return lista;
  }

  /**
   * Inclusive receipt number range of one day's unclosed receipts.
   */
  public static class Nezakljuceno {
    public int brojOd;
    public int brojDo;
    public DateTime datum;

    public Nezakljuceno(int od, int doo, DateTime d) {
      brojOd = od;
      brojDo = doo;
      datum = d;
    }
  }

}
