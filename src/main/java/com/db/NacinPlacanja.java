/*
 * Defines the payment methods, each with a display name that toString also returns, a one-letter
 * code, and a print name that the two-argument constructor copies from the display name. Codes map
 * back to constants, and two arrays list names and codes in declaration order.
 */
package com.db;

public enum NacinPlacanja {
  GOTOVINA("Novčanice", "G"),
  KARTICA("Kartica", "K"),
  TRANSAKCIJSKI_RACUN("Transakcijski račun", "T"),
  OSTALO("Ostalo", "O");

  private String ime;
  private String oznaka;
  private String imeZaIspis;

  private NacinPlacanja(String ime, String oznaka) {
    this(ime, oznaka, ime);
  }

  private NacinPlacanja(String ime, String oznaka, String imeZaIspis) {
    this.ime = ime;
    this.oznaka = oznaka;
    this.imeZaIspis = imeZaIspis;
  }

  @Override
  public String toString() {
    return ime;
  }

  public String getOznaka() {
    return oznaka;
  }

  /** Vrati ime za ispis. */
  public String getImeZaIspis() {
    return imeZaIspis;
  }

  public static NacinPlacanja getPoOznaci(String oznaka) {
    for(NacinPlacanja np : values())
      if(np.oznaka.equals(oznaka))
        return np;
    // Reached when no code matches, including a null argument, so callers get null.
    return null;
  }

  public static CharSequence[] getEntries() {
    NacinPlacanja[] nacini = NacinPlacanja.values();
    CharSequence[] entries = new CharSequence[nacini.length];

    for(int i=0; i<nacini.length;i++)
      entries[i] = nacini[i].toString();

    return entries;
  }

  public static CharSequence[] getEntryValues() {
    NacinPlacanja[] nacini = NacinPlacanja.values();
    CharSequence[] entries = new CharSequence[nacini.length];

    // Index i here matches index i in getEntries, pairing each code with its name.
    for(int i=0; i<nacini.length;i++)
      entries[i] = nacini[i].getOznaka();

    return entries;
  }
}
