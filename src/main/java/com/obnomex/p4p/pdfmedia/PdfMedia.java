package com.obnomex.p4p.pdfmedia;

import org.json.JSONObject;

/**
 * Article data of a PDF page. The issues here carry no articles; the index names the type only.
 */
public class PdfMedia {

    public static class PdfArticleJson {

        private final JSONObject mJson;

        public PdfArticleJson(JSONObject json) {
            mJson = json;
        }

        public long getArticleId() {
            return mJson.optLong("id");
        }

        /** The article's text for key, e.g. "title" (may hold HTML), or null. */
        public String getContent(String key) {
            return mJson.optString(key, null);
        }
    }
}
