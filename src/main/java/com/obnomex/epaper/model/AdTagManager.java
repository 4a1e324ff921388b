package com.obnomex.epaper.model;

import android.content.Context;

import com.obnomex.p4p.App;

/**
 * The user's consent to personalised ads and tracking, as stored; none by default.
 */
public class AdTagManager {

    private static final String PREFS = "adTags";
    private static final String KEY_TRACKING_CONSENT = "trackingConsent";

    private static final AdTagManager sInstance = new AdTagManager();

    public static AdTagManager get() {
        return sInstance;
    }

    public boolean trackingEnabled() {
        return App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_TRACKING_CONSENT, false);
    }
}
