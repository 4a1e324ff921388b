package com.obnomex.p4p;

import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The ids sent with secure downloads.
 */
public class Settings {

    private static final Settings sInstance = new Settings();

    public static Settings get() {
        return sInstance;
    }

    /** A random id for this installation, made once and kept. */
    public synchronized String getUDID() {
        SharedPreferences prefs = App.get().getSharedPreferences("p4pSettings", 0);
        String udid = prefs.getString("udid", null);
        if (udid == null) {
            udid = UUID.randomUUID().toString();
            prefs.edit().putString("udid", udid).apply();
        }
        return udid;
    }

    public String getAppId() {
        return C.get.getCompanyAppId();
    }

    /** The app has no P4P single sign-on, so there is no SSO id. */
    public String getP4PSsoId() {
        return null;
    }
}
