package de.sollazo.weekliwebwidgets.webViews;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.sollazo.weekliwebwidgets.services.WISDefinitions;

/**
 * Widget or kiosk web view of a product: loads the page and gives it the JavaScript interface
 * "SollazoWebInterface", whose calls reach the listeners.
 */
public class WISWebView {
    private WISDefinitions.ProductType productType;
    private WebView webView;
    private String url;
    private OnPublicationListeners listeners;

    public static WISWebView getInstance() {
        return new WISWebView();
    }

    /**
     * @param productType type of the documents the page shows
     */
    public WISWebView productType(WISDefinitions.ProductType productType) {
        this.productType = productType;
        return this;
    }

    public WISWebView webView(WebView webView) {
        this.webView = webView;
        return this;
    }

    public WISWebView url(String url) {
        this.url = url;
        return this;
    }

    public WISWebView setPublicationListeners(OnPublicationListeners listeners) {
        this.listeners = listeners;
        return this;
    }

    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void start() {
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(new SollazoWebInterface(), "SollazoWebInterface");
        webView.setWebViewClient(new WebViewClient() {
            // As in the document viewer, links away from the page's host open in the external
            // browser.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String link) {
                if (TextUtils.equals(Uri.parse(link).getHost(), Uri.parse(url).getHost())) {
                    return false;
                }
                listeners.openExternalWebBrowser(link);
                return true;
            }
        });
        webView.loadUrl(url);
    }

    public interface OnPublicationListeners {
        void closePublicationViewer();

        void openExternalWebBrowser(String url);

        void openInternalWebBrowser(String url);

        void openPublicationViewer(String url, int productTypeInt, int docId);
    }

    /**
     * JavaScript interface of the widget pages
     */
    public class SollazoWebInterface {
        @JavascriptInterface
        public void closePublicationViewer() {
            listeners.closePublicationViewer();
        }

        @JavascriptInterface
        public void openExternalWebBrowser(String url) {
            listeners.openExternalWebBrowser(url);
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String url) {
            listeners.openInternalWebBrowser(url);
        }

        /**
         * @param productTypeInt product type of the document, 0 for the type of this web view
         */
        @JavascriptInterface
        public void openPublicationViewer(String url, int productTypeInt, int docId) {
            listeners.openPublicationViewer(url, productTypeInt > 0 ? productTypeInt : productType.ordinal(), docId);
        }
    }
}
