package de.sollazo.weekliwebwidgets.services;

import org.json.JSONObject;

/**
 * One brochure stored for offline reading.
 */
public class WISBrochureDocument {
    //Stored record: id, images (file URLs) and htmlLocation
    final JSONObject json;

    WISBrochureDocument(JSONObject json) {
        this.json = json;
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getHtmlLocation() {
        return json.optString("htmlLocation");
    }
}
