/*
 * Passes every message to Android's debug log under the given tag.
 */
package com.obnomex.util;

import android.util.Log;

public class FLog {

    public static void log(String tag, String msg) {
        Log.d(tag, msg);
    }
}
