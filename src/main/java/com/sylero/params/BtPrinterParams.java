/*
 * Bluetooth variant of PrinterParams: adds a device adresa and a NacinKomunikacije, writes them as
 * ADR and KOM entries ahead of the parent's parameter string, and reads them back from a key-value
 * map.
 */
package com.sylero.params;

import android.database.sqlite.SQLiteDatabase;

import com.db.ParamTip;

import java.util.Map;

public class BtPrinterParams extends PrinterParams {     
    private static final long serialVersionUID = 5994893114167738291L;
 
    private NacinKomunikacije komunikacija = null;
    private String adresa = null;
        
    public BtPrinterParams(SQLiteDatabase db, ParamTip ptip) {
        super(db, ptip);
        // Communication defaults to OBEX until setKomunikacija or initParams replaces it.
        this.komunikacija = NacinKomunikacije.OBEX;
    }
    
    @Override
    protected String getParamString() {
        // With OBEX this builds TIP=BT;ADR=<adresa>;KOM=OBEX; followed by whatever the parent
        // appends.
        String s = "TIP=BT;";
        s += "ADR="+this.adresa+";";
        s += "KOM="+this.komunikacija.getOznaka()+";";
        s += super.getParamString();
        return s;
    }

    public NacinKomunikacije getKomunikacija() {
        return komunikacija;
    }

    public void setKomunikacija(NacinKomunikacije komunikacija) {
        this.komunikacija = komunikacija;
    }

    public String getAdresa() {
        return adresa;
    }

    public void setAdresa(String adresa) {
        this.adresa = adresa;
    }
    
    @Override
    protected void initParams(Map<String, String> params) {
        // Each key is applied only when present, so missing keys keep current values; a KOM code
        // matching no constant sets komunikacija to null.
        if (params.get("ADR") != null) this.adresa = params.get("ADR");
        if (params.get("KOM") != null) this.komunikacija = NacinKomunikacije.getPoOznaci(params.get("KOM"));
    }
}
