/*
 * Formats a byte count as mebibytes, e.g. 1572864 gives "1.50 MB".
 */
package com.obnomex.util;

import java.util.Locale;

public class TextUtils {

    public static String formatSizeToMB(long bytes) {
        return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
    }
}
