/*
 * Offers two ways to show brochures: documentWebView opens a saved brochure's local page by id,
 * and widget() returns a builder that loads the online brochure widget. The builder keeps its
 * settings in fields inherited from WISProductServices, and execute() reads them, so the activity
 * and the query string attribute must be set before it runs. execute() builds the widget URL from
 * the brochure product document, adds the query string and region, and hands the URL to
 * WISWebView. The listeners it passes turn page requests into browser or viewer activities.
 */
package de.sollazo.weekliwebwidgets.services;

import android.app.Activity;
import android.util.Log;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

/**
 * Brochure services of Sollazo: the twin of WISPublicationService, with the reader's region.
 */
public class WISBrochureService {
    private static final WISDefinitions.ProductType productType = WISDefinitions.ProductType.WISProductTypeBrochure;

    /**
     * Each call returns a new, unconfigured service; no instance is shared.
     */
    public static WISBrochureService getInstance() {
        return new WISBrochureService();
    }

    /**
     * Display a stored brochure in web view
     *
     * @param id brochure id
     */
    public void documentWebView(@NonNull FragmentActivity activity, @NonNull WebView webView, int id) {
        // Looks the id up among the brochures saved on the device. The map has no entry for an id
        // that was never saved or was deleted, so get returns null for it.
        final WISBrochureDocument document =
                (WISBrochureDocument) WISProductServices.getProductDocument(activity, productType).get(id);
        if (document == null) {
            return;
        }
        WISWebDocumentBrowser.getInstance()
                .activity(activity)
                .webView(webView)
                .url(document.getHtmlLocation())
                .start();
    }

    /**
     * @return brochure widget web view
     */
    public BrochureWebView widget() {
        // Returns a fresh builder each time, so settings from one widget never carry over to
        // another.
        return new BrochureWebView();
    }

    public static class BrochureWebView extends WISProductServices {
        public static final String LOG = "WISBrochureProduct";

        public BrochureWebView activity(@NonNull Activity activity) {
            this.activity = activity;
            return this;
        }

        public BrochureWebView webView(@NonNull WebView webView) {
            this.webView = webView;
            return this;
        }

        /**
         * QueryString is added to URL as hash to open the widget with specific states or item
         */
        public BrochureWebView attrFromQueryString(@NonNull String queryStringAttr) {
            this.queryStringAttr = queryStringAttr;
            return this;
        }

        /**
         * @param region Sollazo region id of the reader, "" for none
         */
        public BrochureWebView region(String region) {
            // A null region leaves the region parameter out of the widget URL entirely.
            this.region = region;
            return this;
        }

        /**
         * Loads the brochure widget into the web view.
         */
        public BrochureWebView execute() {
            // Both values are needed: the activity to read the product document and for the
            // listeners, and the attribute for the URL's fragment.
            if (activity == null || queryStringAttr == null) {
                Log.e(LOG, "Activity or query string attribute is null");
                return this;
            }
            final Object productDocument = new WISProductTypeDocument(activity, productType).getDocument();
            // The instanceof test also rejects null, so a missing or non-brochure document ends
            // here with a log entry.
            if (!(productDocument instanceof WISProductTypeDocument.Brochure)) {
                Log.e(LOG, "Document is null");
                return this;
            }
            final WISProductTypeDocument.Brochure document = (WISProductTypeDocument.Brochure) productDocument;
            document.setQueryStringAttr(queryStringAttr);
            document.setRegion(region);

            // Product 1 makes getProductURL use the widget path, not the kiosk path.
            final String url = getProductURL(productType, document, 1);
            if (!isValidUrl(url)) {
                Log.e(LOG, url + " is not a valid URL");
                return this;
            }
            WISWebView.getInstance()
                    .productType(productType)
                    .webView(webView)
                    .url(url)
                    .setPublicationListeners(new WISWebView.OnPublicationListeners() {
                        //The widget is part of the host's screen: there is no viewer to close
                        @Override
                        public void closePublicationViewer() {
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
                            // Passes on the product type and document id the page reported, with
                            // no document browser configuration.
                            startWebDocumentActivity(activity, url, productTypeInt, docId, null);
                        }
                    })
                    .start();
            return this;
        }
    }
}
