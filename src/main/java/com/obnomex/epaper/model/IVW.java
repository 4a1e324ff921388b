package com.obnomex.epaper.model;

import android.util.Log;

/** IVW reach measurement (an analytics service): logs the events. */
public class IVW {

    public void trackLogin(boolean success) {
        Log.i("IVW", "login " + (success ? "success" : "failed"));
    }
}
