package com.obnomex.epaper.model;

import android.util.Log;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.model.PdfDocument;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Analytics events: logged.
 */
public class GA {

    private static final String TAG = "GA";

    public void trackEvent(String category, String action, String label, String value) {
        Log.i(TAG, category + " | " + action + " | " + label + " | " + value);
    }

    /** "Beilage", "Prospekt" or "Zeitung" by the document's group; null without a document. */
    public static String getDocumentType(PdfDocument doc) {
        if (doc == null) {
            return null;
        }
        BaseRegionModel model = BaseApp.get().regionModel();
        if (model.isBeilage(doc.getGroup())) {
            return "Beilage";
        }
        return model.isProspekte(doc.getGroup()) ? "Prospekt" : "Zeitung";
    }

    /** Name and release day of the document, e.g. "MAZ 2026-12-16"; null without a document. */
    public static String getDocumentTrackingLabel(PdfDocument doc) {
        if (doc == null) {
            return null;
        }
        return doc.getName() + " " + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(doc.getReleaseDateFull());
    }
}
