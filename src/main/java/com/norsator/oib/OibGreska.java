package com.norsator.oib;

//Enumerator razloga pogreške
public enum OibGreska {
    KONTROLNA_ZNAMENKA, BROJ_ZNAMENKI, NIJE_BROJ, OBAVEZNO
}
