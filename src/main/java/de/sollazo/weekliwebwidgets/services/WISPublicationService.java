package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

import java.util.ArrayList;

/**
 * List of WebKit Services Sollazo
 *
 */
public class WISPublicationService {
    private static WISDefinitions.ProductType productType;

    public WISPublicationService(){}

    public static WISPublicationService getInstance(){
        productType = WISDefinitions.ProductType.WISProductTypePublication;
        return new WISPublicationService();
    }

    /**
     * Display publications item in web view
     *
     * @param activity activity
     * @param webView webview
     * @param id publication id
     */
    public void documentWebView(@NonNull FragmentActivity activity, @NonNull WebView webView,
                                int id) {
        final java.util.HashMap<Integer, Object> publicationDocument = WISProductServices
                .getProductDocument(activity, productType);
        final WISPublicationDocument document = (WISPublicationDocument) publicationDocument.get(id);
        if(document == null){
            return;
        }
        WISWebDocumentBrowser.getInstance()
                .activity(activity)
                .webView(webView)
                .url(document.getHtmlLocation())
                .start();
    }

    /**
     * Contains settings to display various publications in Sollazo.
     *
     * @return publication kiosk web view
     */
    public PublicationWebView kiosk() {
        return new PublicationWebView(2);
    }

    /**
     * Fetch offline Publications.
     *
     * @param activity application context
     * @return array of publications
     */
    public ArrayList<WISPublicationDocument> offlineDocuments(@NonNull Context activity){
        final ArrayList<WISPublicationDocument> publicationDocument = new ArrayList<>();
        final ArrayList<WISPublicationDocument> document = (ArrayList<WISPublicationDocument>) (ArrayList) WISProductServices
                .offlineDocument(activity, productType);
        for(WISPublicationDocument wisDocument : document){
            publicationDocument.add(wisDocument);
        }
        return publicationDocument;
    }

    /**
     * Remove selected document
     *
     * @param activity app context
     * @param idx      array item index
     */
    public void removeOfflineDocument(@NonNull Context activity,
                                      int idx) {
        WISProductServices.deleteProduct(activity, WISDefinitions.ProductType.WISProductTypePublication, offlineDocuments(activity).get(idx).getId());
    }

    /**
     * Contains settings to display various publications in Sollazo.
     *
     * @return publication widget web view
     */
    public PublicationWebView widget() {
        return new PublicationWebView(1);
    }

    public class PublicationWebView extends WISProductServices{
        public static final String LOG = "WISPublicationProduct";
        private WISDocumentBrowserConf documentConf;
        private int product;

        PublicationWebView(int product) {
            this.product = product;
        }

        /**
         * Activity used to run Web File Downloader
         *
         * @param activity an activity
         * @return publication web view
         */
        public PublicationWebView activity(@NonNull Activity activity){
            this.activity = activity;
            productType = WISDefinitions.ProductType.WISProductTypePublication;
            return this;
        }

        /**
         * QueryString is added to URL as hash to open a service with specific states or item
         *
         * @param queryStringAttr query string argument
         * @return publication web view
         */
        public PublicationWebView attrFromQueryString(@NonNull String queryStringAttr){
            this.queryStringAttr = queryStringAttr;
            return this;
        }

        /**
         * Used to customize the appearance and structure of the publication browser
         * @param documentConf publication browser configuration
         * @return PublicationWebView instance
         */
        public PublicationWebView documentBrowserConf(WISDocumentBrowserConf documentConf){
            this.documentConf = documentConf;
            return this;
        }

        /**
         * This function starts processing request and loads content.
         *
         * @return publication web view
         */
        public PublicationWebView execute(){
            if(activity == null){
                Log.e(LOG, "Activity is null");
                return this;
            }

            if(queryStringAttr == null){
                Log.e(LOG, "Query string attribute is null");
                return this;
            }

            final WISProductTypeDocument productTypeDocument =
                    new WISProductTypeDocument(activity, productType);

            final Object productDocument = productTypeDocument.getDocument();
            WISProductTypeDocument.Publication document =
                    productDocument instanceof WISProductTypeDocument.Publication
                            ? (WISProductTypeDocument.Publication) productDocument : null;

            if(document == null){
                Log.e(LOG, "Document is null");
                return this;
            }
            document.setQueryStringAttr(queryStringAttr);
            document.setRegion(region);

            //Make url to load
            final String url = getProductURL(productType, document, product);

            if(!isValidUrl(url)){
                Log.e(LOG, url+" is not a valid URL");
                return this;
            }
            WISWebView.getInstance()
                    .productType(productType)
                    .webView(webView)
                    .url(url)
                    .setPublicationListeners(new WISWebView.OnPublicationListeners() {
                        //Close a in-app publication view  and goes back to list view
                        @Override
                        public void closePublicationViewer() {
                            activity.finish();
                        }

                        @Override
                        public void openExternalWebBrowser(String url) {
                            WISProductServices.openExternalWebBrowser(activity, url);
                        }

                        @Override
                        public void openInternalWebBrowser(String url) {
                            WISProductServices.openInternalWebBrowser(activity, url);
                        }

                        @Override
                        public void openPublicationViewer(String url, int productTypeInt, int docId) {
                            startWebDocumentActivity(activity, url, productTypeInt, docId, documentConf);
                        }
                    })
                    .start();
            return this;
        }
        /**
         * View to display brochures and publications
         *
         * @param webView webview
         * @return publication web view
         */
        public PublicationWebView webView(@NonNull WebView webView) {
            this.webView = webView;
            return this;
        }
    }
}
