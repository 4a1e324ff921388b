/*
 * Serves two roles: a base whose protected fields hold the settings of a widget builder, and
 * static helpers that store downloaded documents and open activities. Storage reads the whole JSON
 * array of a product type, changes it and writes it back. saveGetNewProduct and deleteProduct hold
 * the class lock for that whole read-modify-write, and readStore takes the same lock. Stored
 * records are wrapped in WISBrochureDocument or WISPublicationDocument by newDocument, which
 * shares the JSONObject, so getUrls reads the image list straight from that record.
 */
package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.webkit.URLUtil;
import android.webkit.WebView;

import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISDownloaderConf;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Base of the widget web views, and the store of offline documents: the documents of a product
 * type are kept as a JSON array in files/sollazo/&lt;type&gt;.json, their files in
 * files/sollazo/&lt;type&gt;/&lt;id&gt;/.
 */
public class WISProductServices {
    private static final String LOG = "WISProductServices";
    /** Setting: replaces the hostName of assets/sollazoServices.json, e.g. http://127.0.0.1:8080 */
    public static final String HOST_PROPERTY = "wis.host";

    /**
     * Set by the subclass builder methods and read when the widget is loaded; each stays null
     * until set.
     */
    protected Activity activity;
    protected WebView webView;
    protected String queryStringAttr;
    protected String region;

    /**
     * Widget (product 1) or kiosk (product 2) URL:
     * hostName + path + "?apiKey=..&amp;region=..#" + queryStringAttr (region only when set).
     *
     * @param document WISProductTypeDocument.Brochure or WISProductTypeDocument.Publication
     */
    protected String getProductURL(WISDefinitions.ProductType productType, Object document, int product) {
        String[] v;
        if (document instanceof WISProductTypeDocument.Brochure) {
            WISProductTypeDocument.Brochure d = (WISProductTypeDocument.Brochure) document;
            v = new String[]{d.getHostName(), d.getWidgetUrl(), d.getKioskUrl(), d.getApiKey(), d.getQueryStringAttr(), d.getRegion()};
        } else if (document instanceof WISProductTypeDocument.Publication) {
            WISProductTypeDocument.Publication d = (WISProductTypeDocument.Publication) document;
            v = new String[]{d.getHostName(), d.getWidgetUrl(), d.getKioskUrl(), d.getApiKey(), d.getQueryStringAttr(), d.getRegion()};
        } else {
            return null;
        }
        // The system property, when set, replaces the document's host name. Example: host H,
        // widget path /w, apiKey k, region 3 and attribute x give H/w?apiKey=k&region=3#x. Product
        // 2 uses the kiosk path instead, and a null region drops the &region part. Only apiKey and
        // region are URL-encoded; the attribute goes into the fragment as given.
        return System.getProperty(HOST_PROPERTY, v[0]) + (product == 2 ? v[2] : v[1])
                + "?apiKey=" + Uri.encode(v[3]) + (v[5] != null ? "&region=" + Uri.encode(v[5]) : "") + "#" + v[4];
    }

    protected boolean isValidUrl(String url) {
        return URLUtil.isNetworkUrl(url);
    }

    /**
     * Opens the document viewer (WISWebDocumentActivity).
     */
    public static void startWebDocumentActivity(Activity activity, String url, int productTypeInt, int docId,
                                                WISDocumentBrowserConf documentConf) {
        // The four extras carry the URL, the product type as an int, the document id and the
        // browser configuration to the viewer activity.
        activity.startActivity(new Intent(activity, WISWebDocumentActivity.class)
                .putExtra(WISWebDocumentActivity.BROCHURE_URL_TAG, url)
                .putExtra(WISWebDocumentActivity.PRODUCT_TYPE_TAG, productTypeInt)
                .putExtra(WISWebDocumentActivity.IDENTIFIER_TAG, docId)
                .putExtra(WISWebDocumentActivity.DOCUMENT_BROWSER_CONF_TAG, documentConf));
    }

    public static void openExternalWebBrowser(Activity activity, String url) {
        // Hands the URL to whichever app handles ACTION_VIEW; starting from an Activity needs no
        // new-task flag.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows the URL in the app's own document viewer.
     */
    public static void openInternalWebBrowser(Activity activity, String url) {
        // Passes product type 0, the ordinal of WISProductTypeUnknown, and id 0, so no stored
        // document is named.
        startWebDocumentActivity(activity, url, 0, 0, null);
    }

    /**
     * @return stored documents of the type keyed by document id
     */
    public static HashMap<Integer, Object> getProductDocument(Context context, WISDefinitions.ProductType productType) {
        // Keys come from each record's id, so if two records shared an id the later one would win;
        // saveGetNewProduct replaces by id rather than adding a second record. For
        // WISProductTypeUnknown every value is null.
        final HashMap<Integer, Object> documents = new HashMap<>();
        final JSONArray store = readStore(context, productType);
        for (int i = 0; i < store.length(); i++) {
            documents.put(store.optJSONObject(i).optInt("id"), newDocument(productType, store.optJSONObject(i)));
        }
        return documents;
    }

    /**
     * @return stored documents of the type, in the order they were saved
     */
    public static ArrayList<Object> offlineDocument(Context context, WISDefinitions.ProductType productType) {
        // Keeps the store's order, so a replaced document stays at its old position while new ones
        // come last.
        final ArrayList<Object> documents = new ArrayList<>();
        final JSONArray store = readStore(context, productType);
        for (int i = 0; i < store.length(); i++) {
            documents.add(newDocument(productType, store.optJSONObject(i)));
        }
        return documents;
    }

    /**
     * Saves the document a widget page asks to download, e.g.
     * {"id": 7, "images": ["https://host/7/index.html", "https://host/7/page1.jpg"]}: its files,
     * index.html being the page shown offline. A stored document with the same id is replaced.
     *
     * @return WISBrochureDocument or WISPublicationDocument; null for unknown data or type
     */
    public static synchronized Object saveGetNewProduct(Context context, WISDefinitions.ProductType productType,
                                                        String images) {
        try {
            final JSONObject json = new JSONObject(images);
            // getInt throws when id is missing or not numeric; the catch below turns that, and
            // malformed JSON, into null.
            final int id = json.getInt("id");
            json.put("htmlLocation", "file://" + getProductDir(context, productType) + "/" + id + "/index.html");
            final Object document = newDocument(productType, json);
            // Checked before the store is touched, so an unknown product type writes nothing.
            if (document == null) {
                return null;
            }
            final JSONArray store = readStore(context, productType);
            final int idx = indexOf(store, id);
            // JSONArray.put(index, value) overwrites the record at idx, or appends when given the
            // array's length.
            store.put(idx < 0 ? store.length() : idx, json);
            // A failed write also ends in the catch and returns null.
            writeStore(context, productType, store);
            return document;
        } catch (Exception exc) {
            Log.e(LOG, "Document not saved", exc);
            return null;
        }
    }

    /**
     * Files of a document to download, each saved under the last segment of its URL.
     */
    public static ArrayList<WISDownloaderConf> getUrls(Object document, WISDefinitions.ProductType productType,
                                                       Context context) {
        final ArrayList<WISDownloaderConf> urls = new ArrayList<>();
        // Any other object, including null, leaves json null and yields an empty list.
        final JSONObject json = document instanceof WISBrochureDocument ? ((WISBrochureDocument) document).json
                : document instanceof WISPublicationDocument ? ((WISPublicationDocument) document).json : null;
        final JSONArray images = json == null ? null : json.optJSONArray("images");
        for (int i = 0; images != null && i < images.length(); i++) {
            final String url = images.optString(i);
            urls.add(new WISDownloaderConf(url, new File("/" + Uri.parse(url).getPath()).getName()));
        }
        return urls;
    }

    public static String getProductDir(Context context, WISDefinitions.ProductType productType) {
        // The enum constant's name, not its ordinal, names the folder, for example
        // files/sollazo/WISProductTypePublication.
        return new File(context.getFilesDir(), "sollazo/" + productType.name()).getPath();
    }

    /**
     * @return the stored document's JSON, null when none has this id
     */
    public static JSONObject getJsonDocument(Context context, WISDefinitions.ProductType productType, int id) {
        final JSONArray store = readStore(context, productType);
        final int idx = indexOf(store, id);
        // Returns the record from a freshly read array, so changing it does not touch the stored
        // file.
        return idx < 0 ? null : store.optJSONObject(idx);
    }

    /**
     * Deletes a stored document (by id) and its files.
     */
    public static synchronized void deleteProduct(Context context, WISDefinitions.ProductType productType, int id) {
        final JSONArray store = readStore(context, productType);
        final int idx = indexOf(store, id);
        if (idx >= 0) {
            // The record is removed only when it is found, but the folder below is deleted either
            // way, so an id without a record still loses its files.
            store.remove(idx);
            try {
                writeStore(context, productType, store);
            } catch (IOException exc) {
                // A failed write is only logged; the folder is still deleted.
                Log.e(LOG, "Store not written", exc);
            }
        }
        delete(new File(getProductDir(context, productType), String.valueOf(id)));
    }

    private static Object newDocument(WISDefinitions.ProductType productType, JSONObject json) {
        switch (productType) {
            case WISProductTypeBrochure:
                return new WISBrochureDocument(json);
            case WISProductTypePublication:
                return new WISPublicationDocument(json);
            default:
                return null;
        }
    }

    /**
     * Scans in order and returns the first record with the id, or -1 when there is none.
     */
    private static int indexOf(JSONArray store, int id) {
        for (int i = 0; i < store.length(); i++) {
            if (store.optJSONObject(i).optInt("id") == id) {
                return i;
            }
        }
        return -1;
    }

    private static synchronized JSONArray readStore(Context context, WISDefinitions.ProductType productType) {
        // The store file sits beside the type's folder, as <type dir>.json.
        final File file = new File(getProductDir(context, productType) + ".json");
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            final byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            return new JSONArray(new String(data, "UTF-8"));
        } catch (Exception exc) {
            //No document stored yet
            return new JSONArray();
        }
    }

    private static void writeStore(Context context, WISDefinitions.ProductType productType, JSONArray store)
            throws IOException {
        final File file = new File(getProductDir(context, productType) + ".json");
        // Creates files/sollazo before the first write; without it, FileOutputStream could not
        // create the file.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(store.toString().getBytes("UTF-8"));
        }
    }

    private static void delete(File file) {
        // listFiles returns null for a plain file or a missing path, so recursion stops there and
        // only delete runs.
        final File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        // Children go first because File.delete removes a directory only when it is empty.
        file.delete();
    }
}
