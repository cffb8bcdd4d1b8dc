/*
 * Holds the e-mail settings and, when built with a database, mirrors every change back to it. The
 * database constructor loads all eight values through Param.getParam and turns on write-through,
 * so each setter updates its field and then calls Param.setParam for its key. The no-argument
 * constructor leaves the fields at null or false and turns writing off, so setters only change
 * this object.
 */
package com.jalrenix;

import android.database.sqlite.SQLiteDatabase;

import com.db.Param;
import com.db.ParamTip;

import java.io.Serializable;

public class MailParams implements Serializable {
    private static final long serialVersionUID = 6439670128438457349L;

    private String adresa, server, port, username, password;
    private boolean autentifikacija, ssl, tls;
    /**
     * True only when created with a database; decides whether the setters write through.
     */
    private boolean writeDB;
    private SQLiteDatabase db;

    public MailParams(SQLiteDatabase db) {
        writeDB = true;

        adresa = Param.getParam(db, ParamTip.EMAIL_ADRESA);
        server = Param.getParam(db, ParamTip.EMAIL_SERVER);
        port = Param.getParam(db, ParamTip.EMAIL_PORT);
        username = Param.getParam(db, ParamTip.EMAIL_USERNAME);
        password = Param.getParam(db, ParamTip.EMAIL_PASSWORD);
        // Flags are stored as text: only "1" reads as true, and any other stored value reads as
        // false.
        autentifikacija = Param.getParam(db, ParamTip.EMAIL_AUTENTIFIKACIJA)
                .equals("1");
        ssl = Param.getParam(db, ParamTip.EMAIL_KORISTISSL).equals("1");
        tls = Param.getParam(db, ParamTip.EMAIL_KORISTITLS).equals("1");

        // Kept for the setters, which write to this same database.
        this.db = db;
    }

    // BEZ DB
    public MailParams() {
        super();

        writeDB = false;
    }

    public String getAdresa() {
        return adresa;
    }

    public void setAdresa(String adresa) {
        this.adresa = adresa;
        // The field is set first, so the getter already returns the new value even if the database
        // write then throws.
        if (writeDB)
            Param.setParam(db, ParamTip.EMAIL_ADRESA, adresa);
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
        if (writeDB)
            Param.setParam(db, ParamTip.EMAIL_SERVER, server);
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
        if (writeDB)
            Param.setParam(db, ParamTip.EMAIL_PORT, port);
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
        if (writeDB)
            Param.setParam(db, ParamTip.EMAIL_USERNAME, username);
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
        if (writeDB)
            Param.setParam(db, ParamTip.EMAIL_PASSWORD, password);
    }

    public boolean isAutentifikacija() {
        return autentifikacija;
    }

    public void setAutentifikacija(boolean autentifikacija) {
        this.autentifikacija = autentifikacija;
        if (writeDB)
            Param.setParam(db, ParamTip.EMAIL_AUTENTIFIKACIJA, autentifikacija ? "1"
                    : "0");
    }

    public boolean isSsl() {
        return ssl;
    }

    public void setSsl(boolean ssl) {
        this.ssl = ssl;
        if (writeDB)
            Param.setParam(db, ParamTip.EMAIL_KORISTISSL, ssl ? "1" : "0");
    }

    public boolean isTls() {
        return tls;
    }

    public void setTls(boolean tls) {
        this.tls = tls;
        if (writeDB)
            Param.setParam(db, ParamTip.EMAIL_KORISTITLS, tls ? "1" : "0");
    }

}
