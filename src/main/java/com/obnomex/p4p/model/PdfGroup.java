/*
 * Builds a group from its JSON entry and creates each of its documents with a back reference to
 * the group. It then sorts the documents by release date, newest first, and getLatestDoc and
 * getDocumentByDate rely on that order.
 */
package com.obnomex.p4p.model;

import com.obnomex.util.DateUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * A publication group (an edition, Beilage or Prospekte) with its documents, newest first.
 */
public class PdfGroup {

    private final int mGroupId;
    private final String mName;
    private final PdfGroupProperties mProperties;
    private final List<PdfDocument> mDocuments = new ArrayList<>();

    PdfGroup(JSONObject json, SimpleDateFormat dateFormat) throws JSONException, ParseException {
        mGroupId = json.getInt("id");
        mName = json.optString("name");
        // Without uniqueKey, the properties hold null.
        mProperties = new PdfGroupProperties(json.optString("uniqueKey", null));
        JSONArray documents = json.optJSONArray("documents");
        // A group without a documents array has no documents, and getLatestDoc then returns null.
        for (int i = 0; documents != null && i < documents.length(); i++) {
            mDocuments.add(new PdfDocument(documents.getJSONObject(i), this, dateFormat));
        }
        Collections.sort(mDocuments, new Comparator<PdfDocument>() {
            @Override
            public int compare(PdfDocument a, PdfDocument b) {
                // Comparing b to a reverses the natural date order, so a document released on the
                // 10th sorts before one released on the 3rd.
                return b.getReleaseDateFull().compareTo(a.getReleaseDateFull());
            }
        });
    }

    public int getGroupId() {
        return mGroupId;
    }

    public String getName() {
        return mName;
    }

    public PdfGroupProperties getProperties() {
        return mProperties;
    }

    public List<PdfDocument> getDocuments() {
        return mDocuments;
    }

    public PdfDocument getLatestDoc() {
        return mDocuments.isEmpty() ? null : mDocuments.get(0);
    }

    public PdfDocument getDocumentByDate(Date date) {
        // Documents are scanned newest first, so if two fall on the same day, the newer one is
        // returned.
        for (PdfDocument doc : mDocuments) {
            if (DateUtils.isSameDay(doc.getReleaseDateFull(), date)) {
                return doc;
            }
        }
        return null;
    }
}
