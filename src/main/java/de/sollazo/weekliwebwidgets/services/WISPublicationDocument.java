package de.sollazo.weekliwebwidgets.services;

import org.json.JSONObject;

/**
 * One publication stored for offline reading.
 */
public class WISPublicationDocument {
    //Stored record: id, images (file URLs) and htmlLocation
    final JSONObject json;

    WISPublicationDocument(JSONObject json) {
        this.json = json;
    }

    public int getId() {
        return json.optInt("id");
    }

    public String getHtmlLocation() {
        return json.optString("htmlLocation");
    }
}
