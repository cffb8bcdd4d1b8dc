/*
 * Bluetooth communication modes, each pairing a stored code and display name with a service UUID
 * taken from BluetoothUtil; getPoOznaci turns a stored code back into a constant.
 */
package com.sylero.params;

import com.bluetooth.util.BluetoothUtil;

import java.util.UUID;

public enum NacinKomunikacije {
    OBEX("OBEX", "Object exchange (OBEX)", BluetoothUtil.BT_OBEX_PUSH_PROFILE), 
    SSP("SSP", "Serial port", BluetoothUtil.SPP_UUID);
    
    private String oznaka;
    private String naziv;
    private UUID uuid;
    
    private NacinKomunikacije(String oznaka, String naziv, UUID uuid) {
        this.oznaka = oznaka;
        this.naziv = naziv;
        this.uuid = uuid;
    }
    
    @Override
    public String toString() {
        return naziv;
    }

    public String getOznaka() {
        return oznaka;
    }
    
    public UUID getUUID() {
        return uuid;
    }
    
    /**
     * Compares with the constant's code as receiver, so a null or unknown argument finds no match
     * and yields null.
     */
    public static NacinKomunikacije getPoOznaci(String oznaka) {
        for (NacinKomunikacije komunikacije : NacinKomunikacije.values()) {
            if (komunikacije.getOznaka().equals(oznaka)) {
                return komunikacije;
            }
        }
        return null;
    }
}
