/*
 * Loads a JSON settings file bundled in the app's assets and turns the section for one product
 * type into a Brochure or Publication holder. The constructor fixes the activity and product type,
 * and getDocument does the work: it reads the asset through getJSONFromAsset, parses it, and
 * copies four strings into the matching holder through setBrochuresData or setPublicationsData. On
 * any failure it returns a plain Object instead, so callers must test the result with instanceof
 * before casting.
 */
package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;

import androidx.annotation.NonNull;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product type document
 *
 */
public class WISProductTypeDocument {
    /**
     * Used only to reach the app's assets when the file is read.
     */
    Activity activity;
    private WISDefinitions.ProductType productType;

    public WISProductTypeDocument(@NonNull Activity activity, @NonNull WISDefinitions.ProductType productType){
        this.activity = activity;
        this.productType = productType;
    }

    /**
     * Get data from JSON file copied to asset directory
     *
     * @return String
     */
    private String getJSONFromAsset() {
        // Stays null unless the whole asset has been read and decoded.
        String json = null;
        try {
            InputStream is = activity.getAssets().open("sollazoServices.json");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
            // A null result makes getDocument return its placeholder rather than parse anything.
            return null;
        }
        return json;
    }

    /**
     * getString throws JSONException when a key is missing, and getDocument catches it. region and
     * queryStringAttr are not filled here.
     */
    private Brochure setBrochuresData(JSONObject jsonObject) throws JSONException{
        Brochure brochure = new Brochure();
        brochure.setApiKey(jsonObject.getString("apiKey"));
        brochure.setHostName(jsonObject.getString("hostName"));
        brochure.setWidgetUrl(jsonObject.getString("widgetUrl"));
        brochure.setKioskUrl(jsonObject.getString("kioskUrl"));
        return brochure;
    }

    /**
     * Reads the same four keys as setBrochuresData, into a Publication.
     */
    private Publication setPublicationsData(JSONObject jsonObject) throws JSONException{
        Publication publication = new Publication();
        publication.setApiKey(jsonObject.getString("apiKey"));
        publication.setHostName(jsonObject.getString("hostName"));
        publication.setWidgetUrl(jsonObject.getString("widgetUrl"));
        publication.setKioskUrl(jsonObject.getString("kioskUrl"));
        return publication;
    }

    /**
     * Get specification of various products from assets
     *
     * @return object
     */
    public Object getDocument(){
        // Placeholder that is returned whenever loading or parsing fails. The publication view's
        // execute treats any non-Publication result as "Document is null".
        Object document = new Object();

        try{
            final String json = getJSONFromAsset();

            //Gets json data
            if (json == null){
                return document;
            }

            // Throws JSONException on malformed text, which the catch below turns into the
            // placeholder result.
            final JSONObject jsonObject = new JSONObject(json);

            //Gets brochure or publication settings depending on product type
            switch (productType){
                case WISProductTypeBrochure:
                    // getJSONObject throws if the "brochure" section is absent, so nothing is
                    // assigned.
                    final JSONObject brochureJsonObj = jsonObject.getJSONObject("brochure");
                    // The assignment happens only after all four fields have been read, so a
                    // partial failure leaves the placeholder rather than a half-filled Brochure.
                    document = setBrochuresData(brochureJsonObj);
                    break;

                case WISProductTypePublication:
                    final JSONObject publicationJsonObj = jsonObject.getJSONObject("publication");
                    document = setPublicationsData(publicationJsonObj);
                    break;

                default: break;
            }
        }catch (JSONException exc){
            exc.printStackTrace();
        }catch (Exception exc) {
            exc.printStackTrace();
        }
        return document;
    }

    /**
     * Non-static inner class: each instance is bound to the enclosing WISProductTypeDocument and
     * is built only by setBrochuresData here.
     */
    public class Brochure {
        private String apiKey;
        /**
         * queryStringAttr and region are left for the caller to set after getDocument returns, as
         * the publication view's execute does for its Publication.
         */
        private String queryStringAttr;
        private String region;
        private String hostName;
        private String widgetUrl;
        private String kioskUrl;

        public String getApiKey() {
            return apiKey;
        }

        public String getHostName() {
            return hostName;
        }

        public String getKioskUrl() {
            return kioskUrl;
        }

        public String getQueryStringAttr() {
            return queryStringAttr;
        }

        public String getRegion() {
            return region;
        }

        public String getWidgetUrl() {
            return widgetUrl;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }

        public void setQueryStringAttr(String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
    }

    /**
     * Same six fields as Brochure. It is a separate type so callers can tell the product type from
     * the instanceof check.
     */
    public class Publication {
        private String apiKey;
        private String queryStringAttr;
        private String region;
        private String hostName;
        private String widgetUrl;
        private String kioskUrl;

        public String getApiKey() {
            return apiKey;
        }

        public String getHostName() {
            return hostName;
        }

        public String getKioskUrl() {
            return kioskUrl;
        }

        public String getQueryStringAttr() {
            return queryStringAttr;
        }

        public String getRegion() {
            return region;
        }

        public String getWidgetUrl() {
            return widgetUrl;
        }

        public void setApiKey(String apiKey) {
            this.apiKey = apiKey;
        }

        public void setHostName(String hostName) {
            this.hostName = hostName;
        }

        public void setKioskUrl(String kioskUrl) {
            this.kioskUrl = kioskUrl;
        }

        public void setQueryStringAttr(String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
        }

        public void setRegion(String region) {
            this.region = region;
        }

        public void setWidgetUrl(String widgetUrl) {
            this.widgetUrl = widgetUrl;
        }
    }
}
