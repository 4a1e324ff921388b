/*
 * Parses the backend's main JSON once, in the constructor, into a map of raw parameter values and
 * a list of PdfGroups, each of which builds its own PdfDocuments. One date format is created here
 * and passed down to every group and document. absoluteUrl is the shared helper they use to turn
 * the JSON's URLs into full ones against the backend's base URL.
 */
package com.obnomex.p4p.model;

import com.obnomex.p4p.C;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The app's main JSON from the backend: parameters and the PDF groups with their documents.
 */
public class MainJSON {

    private final Map<String, Object> mParameters = new HashMap<>();
    private final List<PdfGroup> mGroups = new ArrayList<>();

    public MainJSON(String json) throws JSONException, ParseException {
        JSONObject root = new JSONObject(json);
        JSONObject parameters = root.optJSONObject("parameters");
        if (parameters != null) {
            Iterator<String> keys = parameters.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Values are stored as parsed: strings, numbers, booleans or nested JSON.
                // getParameter turns them into text, so 5 comes back as "5".
                mParameters.put(key, parameters.get(key));
            }
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat(C.get.RELEASE_JSON_DATE_FORMAT, Locale.US);
        // Unlike parameters, groups is required; without it the constructor throws JSONException.
        JSONArray groups = root.getJSONArray("groups");
        for (int i = 0; i < groups.length(); i++) {
            mGroups.add(new PdfGroup(groups.getJSONObject(i), dateFormat));
        }
    }

    public String getParameter(String key) {
        Object value = mParameters.get(key);
        return value == null ? null : value.toString();
    }

    public Map<String, Object> getParameters() {
        return mParameters;
    }

    public String getPushServerUrl() {
        String url = getParameter("pushServerUrl");
        return url == null ? null : absoluteUrl(url);
    }

    public List<PdfGroup> getGroups() {
        return mGroups;
    }

    public PdfDocument getDocumentById(long id) {
        for (PdfGroup group : mGroups) {
            for (PdfDocument doc : group.getDocuments()) {
                // Groups and their documents are searched in order, and the first document with
                // the id is returned.
                if (doc.getId() == id) {
                    return doc;
                }
            }
        }
        return null;
    }

    /** Resolves a URL of the main JSON against the backend's base URL. */
    static String absoluteUrl(String url) {
        try {
            // A URL that is already absolute comes back unchanged. A relative one is resolved the
            // way java.net.URL resolves it: a path starting with "/" replaces the base's path, and
            // any other path is taken relative to the base's last directory.
            return new URL(new URL(C.get.getBaseUrl()), url).toString();
        } catch (java.net.MalformedURLException e) {
            // If java.net.URL cannot parse the base or the URL, the text is returned as given.
            return url;
        }
    }
}
