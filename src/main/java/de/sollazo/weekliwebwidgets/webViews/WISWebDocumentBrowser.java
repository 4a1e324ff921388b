package de.sollazo.weekliwebwidgets.webViews;

import android.annotation.SuppressLint;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.download.WISDownloaderConf;
import de.sollazo.weekliwebwidgets.download.WISFilesDownloader;
import de.sollazo.weekliwebwidgets.services.WISBrochureDocument;
import de.sollazo.weekliwebwidgets.services.WISDefinitions;
import de.sollazo.weekliwebwidgets.services.WISProductServices;
import de.sollazo.weekliwebwidgets.services.WISPublicationDocument;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Web view browser for brochure and publication documents
 *
 */
public class WISWebDocumentBrowser {
    //Print Log Tag
    private static final String LOG = "WISDocumentBrowser";
    //Displays the document
    private WebView webView;
    //Activity hosting the document browser
    private FragmentActivity activity;
    //File URL to html/resource
    private String url;
    //Html string
    private String html;
    //Document Browser Configuration
    private WISDocumentBrowserConf documentConf;

    /**
     * Creates a new WISDocumentBrowser object.
     */
    public WISWebDocumentBrowser() {}

    public static WISWebDocumentBrowser getInstance(){
        return new WISWebDocumentBrowser();
    }

    /**
     * WebView used for download productDescription and set javascript interface
     *
     * @param webView web view
     * @return same instance of WISWebView
     */
    public WISWebDocumentBrowser webView(WebView webView) {
        this.webView = webView;
        return this;
    }

    /**
     * Activity used to run Web File Downloader
     *
     * @param activity run activity
     * @return same instance of WISWebView
     */
    public WISWebDocumentBrowser activity(FragmentActivity activity) {
        this.activity = activity;
        return this;
    }

    /**
     * File URL
     *
     * @param url url
     * @return same object
     */
    public WISWebDocumentBrowser url(String url) {
        this.url = url;
        return this;
    }

    /**
     * Document Browser Configuration
     *
     * @param documentConf holds document browser configuration
     * @return same object
     */
    public WISWebDocumentBrowser documentBrowserConf(WISDocumentBrowserConf documentConf) {
        this.documentConf = documentConf;
        return this;
    }

    /**
     * html
     *
     * @param html html
     * @return same object
     */
    public WISWebDocumentBrowser html(String html) {
        this.html = html;
        return this;
    }

    /**
     * This function sets up the web view with its javascript interface
     * and loads the url or html
     */
    @SuppressLint({"AddJavascriptInterface", "SetJavaScriptEnabled"})
    public void start() {
        if (activity == null) {
            Log.e(LOG, "Activity is null");
            return;
        }

        if (webView == null) {
            Log.e(LOG, "WebView is null");
            return;
        }

        if (url == null && html == null) {
            Log.e(LOG, "URL or HTML is null");
            return;
        }

        //Interface Listener
        BrochureViewInterfaces brochureViewInterfaces = new BrochureViewInterfaces();
        brochureViewInterfaces.setBrochureViewListener(new BrochureViewInterfaces.OnBrochureViewListener() {
            @Override public void onClose() {
                //Close brochure viewer
                activity.finish();
            }

            @Override
            public void onDownloadDocument(String images, int productTypeInt) {
                //Save new product details
                WISDefinitions.ProductType productType = WISDefinitions.ProductType.fromInt(productTypeInt);
                Object objectDocument = WISProductServices.saveGetNewProduct(activity, productType, images);
                int id = 0;
                switch (productType){
                    case WISProductTypeBrochure:
                        final WISBrochureDocument brochureDocument = (WISBrochureDocument)objectDocument;
                        if(brochureDocument != null){
                            id = brochureDocument.getId();
                        }
                        break;

                    case WISProductTypePublication:
                        final WISPublicationDocument publicationDocument = (WISPublicationDocument)objectDocument;
                        if(publicationDocument != null){
                            id = publicationDocument.getId();
                        }
                        break;
                }

                //Android ready download URls
                final ArrayList<WISDownloaderConf> downloadUrls =
                        WISProductServices.getUrls(objectDocument, productType, activity);

                //Download directory
                String downloadDir = WISProductServices.getProductDir(activity, productType) + "/" + id;

                final WISFilesDownloader filesDownloader =
                        new WISFilesDownloader(activity.getSupportFragmentManager(), activity);
                filesDownloader.setRootDirectory(downloadDir);
                filesDownloader.progressStyle(documentConf);

                final int finalId = id;

                filesDownloader.setOnDownloadListener(new WISFilesDownloader.OnDownload() {
                    @Override
                    public void onFinish() {
                        //Interface function to update publication listings
                        if(webView != null){
                            webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownload(" + finalId + ")");
                        }

                        String finalMsg =
                                (String) activity.getResources().getText(R.string.download_success);

                        if(documentConf != null && documentConf.getDownloadFinishText() != null){
                            finalMsg = documentConf.getDownloadFinishText();
                        }
                        //Show download success message
                        Toast.makeText(activity, finalMsg, Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onCancel() {
                        onDownloadCancel(productType, finalId);
                    }

                    @Override
                    public void onPause() {
                        onDownloadCancel(productType, finalId);
                    }

                    @Override
                    public void onError(int downloadStatus) {
                        onDownloadError(productType, finalId, downloadStatus);
                    }
                });

                filesDownloader.download(downloadUrls);
            }

            @Override
            public void onExternalWebBrowser(String url_external) {
                //Web browser URL
                if(url_external == null){
                    return;
                }
                WISProductServices.openExternalWebBrowser(activity, url_external);
            }

            @Override public void onInternalWebBrowser(String urlString) {
                //Open an internal web browser
                if(urlString == null){
                    return;
                }
                WISProductServices.openInternalWebBrowser(activity, urlString);
            }

            @Override public void onOfflineDocument(final int id, final int productTypeInt) {
                //Offline brochure information
                if (webView != null) {
                    final JSONObject jsonObject =
                            WISProductServices.getJsonDocument(activity, WISDefinitions.ProductType.fromInt(productTypeInt), id);
                    if(jsonObject == null) return;

                    webView.post(new Runnable() {
                        @Override public void run() {
                            String jsonString = null;

                            if (jsonObject.length() > 0) {
                                jsonString = jsonObject.toString();
                            }

                            webView.loadUrl("javascript:SollazoWebInterface.setOfflineDocumentForIdentifier(" + jsonString + ", " + id + ")");
                        }
                    });
                }
            }
        });
        //Brochure View Listener for javascript interface
        webView.addJavascriptInterface(brochureViewInterfaces, "SollazoWebInterface");

        webView.setWebViewClient(new WebViewClient());

        webView.setWebChromeClient(new WebChromeClient() {
            @Override public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.i(LOG, consoleMessage.message());
                return true;
            }
        });

        final WebSettings webSettings = webView.getSettings();
        //Enable JavaScript
        webSettings.setJavaScriptEnabled(true);
        //Allow file access for webView
        webSettings.setAllowFileAccess(true);
        //Allow javascript to open windows
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        //set the custom user agent
        webSettings.setUserAgentString(
                "Mozilla/5.0 (Linux; Android 4.1.2; C1905 Build/15.1.C.2.8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/34.0.1847.114 Mobile Safari/537.36");
        //Enable dom storage
        webSettings.setDomStorageEnabled(true);

        //Load HTML
        if(url != null){
            webView.loadUrl(url);
        }else if(html != null) {
            webView.getSettings().setAppCacheEnabled(false);
            webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            webView.loadDataWithBaseURL("", html, "text/html", "UTF-8", "");
        }

        webView.setWebViewClient(new WebViewClient(){
            @Override public boolean shouldOverrideUrlLoading(WebView view, String link) {
                // Only pages of the loaded page's host stay here, with the web interface; other
                // links open in the external browser.
                if (url != null && TextUtils.equals(Uri.parse(link).getHost(), Uri.parse(url).getHost())) {
                    return false;
                }
                WISProductServices.openExternalWebBrowser(activity, link);
                return true;
            }

            @Override public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                //Hide webview
                webView.setVisibility(View.GONE);
                //Shows errorCnt block
                final LinearLayout lyErrContainer =  activity.findViewById(R.id.lyErrorCnt);
                lyErrContainer.setVisibility(View.VISIBLE);
                //Close document browser
                lyErrContainer.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        activity.finish();
                    }
                });

                if(documentConf == null || documentConf.getWebContentFailedText() == null){
                    return;
                }

                TextView errContentHeadingText =  activity.findViewById(R.id.tvErrorText);
                errContentHeadingText.setText(documentConf.getWebContentFailedText());
            }
        });
    }

    /**
     * Download cancel handler
     *
     * @param productType type of product
     * @param documentId document id
     */
    private void onDownloadCancel(WISDefinitions.ProductType productType, int documentId) {
        //Delete product from json file and directory
        WISProductServices.deleteProduct(activity, productType, documentId);
        //Interface function to notify
        if(webView != null){
            webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError("+ documentId +",'" +
                    activity.getResources().getText(R.string.download_error)+ "')");
        }

        String finalMsg = (String) activity.getResources().getText(R.string.download_cancel);

        if(documentConf != null && documentConf.getDownloadCancelledText() != null){
            finalMsg = documentConf.getDownloadCancelledText();
        }

        //Shows Download cancelled message
        Toast.makeText(activity, finalMsg, Toast.LENGTH_LONG).show();
    }

    /**
     *  Download error handler
     *
     * @param productType product type
     * @param documentId document id
     * @param downloadStatus download status
     */
    private void onDownloadError(WISDefinitions.ProductType productType, int documentId, int downloadStatus) {
        //Delete product from json file and directory
        WISProductServices.deleteProduct(activity, productType, documentId);
        //Interface function to notify
        if(webView != null){
            webView.loadUrl("javascript:SollazoWebInterface.documentDidFinishDownloadWithError("+ documentId +",'" +
                    activity.getResources().getText(R.string.download_error)+ "')");
        }
        //Show error message
        switch (downloadStatus) {
            case 1:
            case 3:
                String finalMsg =
                        (String) activity.getResources().getText(R.string.download_error);

                if(documentConf != null && documentConf.getDownloadFailedText() != null){
                    finalMsg = documentConf.getDownloadFailedText();
                }

                //Shows Download failed message
                Toast.makeText(activity, finalMsg, Toast.LENGTH_LONG).show();
                break;

            case 2:
                Toast.makeText(activity,
                        activity.getResources().getText(R.string.download_storage_error),
                        Toast.LENGTH_LONG).show();
                break;

            default:
                break;
        }
    }

    /**
     * JavaScript interface for the brochure viewer
     *
     */
    public static class BrochureViewInterfaces {
        public interface OnBrochureViewListener {
            /**
             * Close brochure viewer
             */
            void onClose();

            void onDownloadDocument(String images, int productTypeInt);

            /**
             * Open Web Browser for URLs
             *
             */
            void onExternalWebBrowser(String url);

            void onInternalWebBrowser(String urlString);

            /**
             * Brochure offline information for identifier
             * @param id document id
             * @param productType product type
             */
            void onOfflineDocument(int id, int productType);
        }

        public OnBrochureViewListener onBrochureViewListener;

        /**
         * Close Brochure Viewer
         */
        @JavascriptInterface public void closeBrochureViewer() {
            if(onBrochureViewListener != null){onBrochureViewListener.onClose();}
        }

        /**
         * Download document and its images
         *
         * @param images String
         */
        @JavascriptInterface
        public void downloadDocument(String images, int productTypeInt) {
            if(onBrochureViewListener != null){onBrochureViewListener.onDownloadDocument(images, productTypeInt);}
        }

        /**
         * Open browser url external
         *
         * @param url String
         */
        @JavascriptInterface
        public void openExternalWebBrowser(String url){
            if(onBrochureViewListener != null){onBrochureViewListener.onExternalWebBrowser(url);}
        }

        @JavascriptInterface
        public void openInternalWebBrowser(String urlString) {
            if(onBrochureViewListener != null){onBrochureViewListener.onInternalWebBrowser(urlString);}
        }

        /**
         * Requests offline document data for identifier
         * @param identifier Int
         */
        @JavascriptInterface public void offlineDocumentForIdentifier(int identifier, int productType) {
            if(onBrochureViewListener != null){onBrochureViewListener.onOfflineDocument(identifier, productType);}
        }

        public void setBrochureViewListener(
                OnBrochureViewListener onBrochureViewListener) {
            this.onBrochureViewListener = onBrochureViewListener;
        }
    }
}
