/*
 * Builds one issue from its JSON entry inside a group. Its cover, zip and mirror URLs are resolved
 * to full ones, and the release date is parsed with the format the main JSON passes in. id,
 * releaseDate, cover and zip must be present or the constructor throws; the other keys fall back
 * to defaults. Every field is fixed once the constructor returns.
 */
package com.obnomex.p4p.model;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One issue: release date, cover, the zip to download and, for a paid issue, its product id.
 */
public class PdfDocument {

    private final long mId;
    private final String mName;
    private final Date mReleaseDate;
    private final PdfGroup mGroup;
    private final String mCoverUrl;
    private final String mZipUrl;
    private final String[] mMirrorUrls;
    private final long mZipSize;
    private final boolean mSecure;
    private final String mProductId;

    PdfDocument(JSONObject json, PdfGroup group, SimpleDateFormat dateFormat) throws JSONException, ParseException {
        mId = json.getLong("id");
        mName = json.optString("name");
        // A date the shared format cannot read throws ParseException, which propagates out of the
        // group and the main JSON and aborts the whole parse.
        mReleaseDate = dateFormat.parse(json.getString("releaseDate"));
        mGroup = group;
        mCoverUrl = MainJSON.absoluteUrl(json.getString("cover"));
        mZipUrl = MainJSON.absoluteUrl(json.getString("zip"));
        // With no mirrors key the field is null, while an empty mirrors array gives an empty
        // array.
        JSONArray mirrors = json.optJSONArray("mirrors");
        if (mirrors != null) {
            mMirrorUrls = new String[mirrors.length()];
            for (int i = 0; i < mirrors.length(); i++) {
                mMirrorUrls[i] = MainJSON.absoluteUrl(mirrors.getString(i));
            }
        } else {
            mMirrorUrls = null;
        }
        // A missing zipSize reads as 0, and a missing secure reads as false.
        mZipSize = json.optLong("zipSize");
        mSecure = json.optBoolean("secure");
        // A missing productId leaves null, which is what makes isFree return true.
        mProductId = json.optString("productId", null);
    }

    public long getId() {
        return mId;
    }

    public String getName() {
        return mName;
    }

    public Date getReleaseDateFull() {
        return mReleaseDate;
    }

    public PdfGroup getGroup() {
        return mGroup;
    }

    public String getCoverUrl() {
        return mCoverUrl;
    }

    public String getZipUrl() {
        return mZipUrl;
    }

    public String[] getMirrorUrls() {
        return mMirrorUrls;
    }

    public long getZipSize() {
        return mZipSize;
    }

    public boolean isSecure() {
        return mSecure;
    }

    /** The product to buy, or null for a free document. */
    public String getProductId() {
        return mProductId;
    }

    public boolean isFree() {
        return mProductId == null;
    }
}
