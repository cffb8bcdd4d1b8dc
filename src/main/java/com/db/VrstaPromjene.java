/*
 * Kinds of user action logged by Promjene, each carrying a Croatian label returned by both
 * getNaziv and toString.
 */
package com.db;

/**
 * Nabrajanje mogućih promjena u bazi podataka od strane korisnika
 */
public enum VrstaPromjene {
    /**
     * Promjene stores each constant's name in the VRSTAPROMJENE column and reads it back with
     * valueOf. Renaming or removing a constant therefore makes existing rows with that name fail
     * to load. Adding or reordering constants does not affect those rows, since ordinals are not
     * stored.
     */
    NOVA_GODINA("Otvaranje nove godine"),
    NOVI_ARTIKL("Unos novog artikla"),
    IZMJENA_ARTIKLA("Izmjena artikla"),
    BRISANJE_ARTIKLA("Brisanje artikla"),
    PROMJENA_PARAMETARA("Promjena parametara"),
    NOVI_PARTNER("Novi partner"),
    IZMJENA_PARTNERA("Izmjena partnera"),
    BRISANJE_PARTNERA("Brisanje partnera"),
    NOVI_PRODAVAC("Novi prodavač"),
    IZMJENA_PRODAVACA("Izmjena prodavača"),
    BRISANJE_PRODAVACA("Brisanje prodavača"),
    PRIJAVA_USPJESNA("Uspješna prijava"),
    PRIJAVA_NEUSPJESNA("Neuspješna prijava"),
    PREGLED_RACUNA("Pregled računa"),
    PREGLED_STANJA("Pregled stanja"),
    BRISANJE_ZAKLJUCKA("Brisanje zaključka"),
    PREGLED_ZAKLJUCAKA("Pregled zaključaka"),
    REKAP_ZAKLJUCAKA("Izvještaj rekapitulacije zaključaka"),
    KONTROLNA_TRAKA("Izvještaj kontrolne trake"),
    BACKUP("Backup"),
    RESTORE("Restore"),
    PREGLED_FISKAL_LOGA("Pregled loga za fiskalizaciju"),
    PREGLED_PROMJENA("Pregled promjena"),
    NAKNADNA_FISKAL("Naknadna fiskalizacija računa"),
    PREKID_NAKNADNE_FISKALIZACIJE("Prekid naknadne fiskalizacije"),
    NAKNADNA_FISKAL_NAP("Naknadna fiskalizacija napojnica"),
    PREKID_NAKNADNE_FISKALIZACIJE_NAP("Prekid naknadne fiskalizacije napojnica"),
    PREGLED_POREZNIH_STOPA("Pregled poreznih stopa"),
    NOVA_POREZNA_STOPA("Nova porezna stopa"),
    IZMJENA_POREZNE_STOPE("Izmjena porezne stope"),
    BRISANJE_POREZNE_STOPE("Brisanje porezne stope"),
    ISPRAVAK_FORMATA_DATUMA("ispravak formata datuma");

    private String naziv;

    VrstaPromjene(String naziv) {
        this.naziv = naziv;
    }

    public String getNaziv() {
        return naziv;
    }

    /**
     * Returns the label rather than the constant name, so string conversion yields readable text
     * while name() still gives the identifier that gets stored.
     */
    @Override
    public String toString() {
        return naziv;
    }

}
