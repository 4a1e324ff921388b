/*
 * Tests the brochure widget in the kiosk and the document viewer activity against one
 * MockWebServer set as both backend and widget host. The kiosk test waits for main.json and checks
 * the widget URL built from the region mapping; the other tests open the viewer with intent
 * extras, call its JavaScript interface as the page would, and wait for the javascript: URL the
 * viewer loads in reply. Downloads land in a folder named by document id inside a folder per
 * product type, and the tests check those folders, the stored records and toasts.
 */
package de.sollazo.weekliwebwidgets.services;

import static de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity.BROCHURE_URL_TAG;
import static de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity.DOCUMENT_BROWSER_CONF_TAG;
import static de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity.IDENTIFIER_TAG;
import static de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity.PRODUCT_TYPE_TAG;
import static de.sollazo.weekliwebwidgets.services.WISDefinitions.ProductType.WISProductTypeBrochure;
import static de.sollazo.weekliwebwidgets.services.WISDefinitions.ProductType.WISProductTypePublication;
import static de.sollazo.weekliwebwidgets.services.WISDefinitions.ProductType.WISProductTypeUnknown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.MainActivity;
import com.obnomex.p4p.App;

import de.sollazo.weekliwebwidgets.R;
import de.sollazo.weekliwebwidgets.activities.WISWebDocumentActivity;
import de.sollazo.weekliwebwidgets.download.WISDocumentBrowserConf;
import de.sollazo.weekliwebwidgets.webViews.WISWebDocumentBrowser;
import de.sollazo.weekliwebwidgets.webViews.WISWebView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class WISWidgetsTest {

    /**
     * sollazoMapping is itself a JSON string inside parameters, mapping group id "1" to region
     * "4711"; group 2 has no entry.
     */
    static final String MAIN_JSON = "{\"parameters\":{\"sollazoMapping\":\"{\\\"1\\\":\\\"4711\\\"}\"},\"groups\":["
            + "{\"id\":1,\"name\":\"BS\",\"uniqueKey\":\"MAZBS\",\"documents\":["
            + "{\"id\":11,\"name\":\"a\",\"releaseDate\":\"2026-12-17\",\"cover\":\"c/11.png\",\"zip\":\"z/11.zip\"}]},"
            + "{\"id\":2,\"name\":\"WOB\",\"uniqueKey\":\"MAZWOB\",\"documents\":["
            + "{\"id\":21,\"name\":\"b\",\"releaseDate\":\"2026-12-17\",\"cover\":\"c/21.png\",\"zip\":\"z/21.zip\"}]}]}";

    static String host;

    @BeforeClass
    public static void startServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Only main.json and document 7's two files exist; /viewer, the widget page and
                // /8/gone.jpg all get 404.
                switch (request.getPath()) {
                    case "/maz/main.json": return new MockResponse().setBody(MAIN_JSON);
                    case "/7/index.html": return new MockResponse().setBody("<html>7</html>");
                    case "/7/p1.jpg": return new MockResponse().setBody("jpg");
                    default: return new MockResponse().setResponseCode(404);
                }
            }
        });
        server.start();
        host = "http://127.0.0.1:" + server.getPort();
        System.setProperty("maz.backend", host);
        System.setProperty("wis.host", host);
    }

    @Test
    public void kioskLoadsBrochureWidgetOfMappedRegionAndItOpensTheViewer() throws Exception {
        // Polls up to 5 s until the content load has any status code, then idles the main looper
        // so its posted work runs.
        for (int i = 0; i < 500 && App.get().getState().getStatusCode() == 0; i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView widget = main.findViewById(com.obnomex.epaper.R.id.wvBrochureWidget);
        // Region 4711 is the mapped value of group id 1, and the query string resource follows the
        // '#'.
        assertEquals(host + "/brochures/widget?apiKey=maz-brochures&region=4711#"
                + main.getString(com.obnomex.epaper.R.string.sollazoQueryString), shadowOf(widget).getLastLoadedUrl());

        // The widget page opens a brochure: the viewer shows it online.
        ((WISWebView.SollazoWebInterface) shadowOf(widget).getJavascriptInterface("SollazoWebInterface"))
                .openPublicationViewer(host + "/7/index.html", 1, 7);
        assertEquals(host + "/7/index.html", lastUrl(viewer(shadowOf(main).getNextStartedActivity())));
        // A link to another site opens in the external browser.
        assertFalse(shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, host + "/brochures/7"));
        assertTrue(shadowOf(widget).getWebViewClient().shouldOverrideUrlLoading(widget, "https://example.org/"));
        assertEquals("https://example.org/", shadowOf(main).getNextStartedActivity().getDataString());

        // Region 2 has no Sollazo region: the kiosk runs the widget with an empty region.
        BaseApp.get().regionModel().setSelectedRegionPdfGroup(App.get().getState().getMainJSON().getGroups().get(1));
        MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(host + "/brochures/widget?apiKey=maz-brochures&region=#" + main.getString(com.obnomex.epaper.R.string.sollazoQueryString),
                shadowOf((WebView) other.findViewById(com.obnomex.epaper.R.id.wvBrochureWidget)).getLastLoadedUrl());
    }

    @Test
    public void downloadedPublicationIsListedShownOfflineAndRemoved() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WISDocumentBrowserConf conf = new WISDocumentBrowserConf();
        // With offline loading on, the viewer opens a stored copy when one exists; none does yet,
        // so the first load is the online URL.
        conf.setLoadOfflineDocumentOnOpenDocumentViewer(true);
        Intent intent = new Intent(app, WISWebDocumentActivity.class).putExtra(BROCHURE_URL_TAG, host + "/viewer")
                .putExtra(PRODUCT_TYPE_TAG, 2).putExtra(IDENTIFIER_TAG, 7).putExtra(DOCUMENT_BROWSER_CONF_TAG, conf);
        WebView web = viewer(intent);
        assertEquals(host + "/viewer", lastUrl(web));
        WISWebDocumentActivity activity = (WISWebDocumentActivity) web.getContext();
        // A link to another site leaves the viewer for the external browser.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, host + "/7/index.html"));
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/"));
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());

        // Both image URLs are served, so the download should end in documentDidFinishDownload(7),
        // with each file stored under its last path segment.
        js(web).downloadDocument("{\"id\":7,\"images\":[\"" + host + "/7/index.html\",\"" + host + "/7/p1.jpg\"]}", 2);
        awaitUrl(web, "javascript:SollazoWebInterface.documentDidFinishDownload(7)");
        assertEquals(app.getString(R.string.download_success), ShadowToast.getTextOfLatestToast());
        File dir = new File(WISProductServices.getProductDir(app, WISProductTypePublication), "7");
        assertTrue(new File(dir, "index.html").exists() && new File(dir, "p1.jpg").exists());
        WISPublicationService publications = WISPublicationService.getInstance();
        assertEquals(7, publications.offlineDocuments(app).get(0).getId());

        // The page asks for the stored document's JSON.
        js(web).offlineDocumentForIdentifier(7, 2);
        ShadowLooper.idleMainLooper();
        String call = lastUrl(web);
        String prefix = "javascript:SollazoWebInterface.setOfflineDocumentForIdentifier(";
        assertTrue(call.startsWith(prefix) && call.endsWith(", 7)"));
        // The argument is the JSON between the prefix and the trailing ", 7)", whose four
        // characters are cut off the end.
        JSONObject json = new JSONObject(call.substring(prefix.length(), call.length() - 4));
        assertEquals("file://" + dir + "/index.html", json.getString("htmlLocation"));

        // Stored now: the same viewer opens it offline, as does the service by its id.
        assertEquals("file://" + dir + "/index.html", lastUrl(viewer(intent)));
        WebView shown = new WebView(activity);
        // Id 8 is not stored, so nothing is loaded and lastUrl stays null.
        publications.documentWebView(activity, shown, 8);
        assertNull(lastUrl(shown));
        publications.documentWebView(activity, shown, 7);
        assertEquals("file://" + dir + "/index.html", lastUrl(shown));

        // Passing 0, not the id 7, is expected to remove document 7's record and its folder.
        publications.removeOfflineDocument(app, 0);
        assertTrue(publications.offlineDocuments(app).isEmpty());
        assertFalse(dir.exists());
    }

    @Test
    public void failedDownloadRemovesTheRecordAndReportsTheError() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Product type 1 is the brochure type the checks below read from.
        WebView web = viewer(new Intent(app, WISWebDocumentActivity.class)
                .putExtra(BROCHURE_URL_TAG, host + "/viewer").putExtra(PRODUCT_TYPE_TAG, 1));
        String error = app.getString(R.string.download_error);

        // The first image loads and the second gets 404; the whole document must fail, its record
        // be dropped and its folder deleted.
        js(web).downloadDocument("{\"id\":8,\"images\":[\"" + host + "/7/p1.jpg\",\"" + host + "/8/gone.jpg\"]}", 1);
        awaitUrl(web, "javascript:SollazoWebInterface.documentDidFinishDownloadWithError(8,'" + error + "')");
        assertEquals(error, ShadowToast.getTextOfLatestToast());
        assertNull(WISProductServices.getJsonDocument(app, WISProductTypeBrochure, 8));
        File dir = new File(WISProductServices.getProductDir(app, WISProductTypeBrochure));
        assertFalse(new File(dir, "8").exists());

        // The document's folder cannot be made: storage error.
        assertTrue(new File(dir, "9").createNewFile());
        js(web).downloadDocument("{\"id\":9,\"images\":[\"" + host + "/7/p1.jpg\"]}", 1);
        awaitUrl(web, "javascript:SollazoWebInterface.documentDidFinishDownloadWithError(9,'" + error + "')");
        // The toast names the storage error while the page still receives the general
        // download_error text.
        assertEquals(app.getString(R.string.download_storage_error), ShadowToast.getTextOfLatestToast());
        // Neither failed download leaves a brochure record behind.
        assertTrue(WISProductServices.getProductDocument(app, WISProductTypeBrochure).isEmpty());
    }

    @Test
    public void unknownProductTypeIsNeverNull() {
        // An int with no known type, 0 or 3 here, maps to WISProductTypeUnknown instead of null.
        assertEquals(WISProductTypeUnknown, WISDefinitions.ProductType.fromInt(0));
        assertEquals(WISProductTypeUnknown, WISDefinitions.ProductType.fromInt(3));
        assertEquals(WISProductTypePublication, WISDefinitions.ProductType.fromInt(2));
    }

    /**
     * Each call builds and sets up a new activity and returns its wvBrochureView.
     */
    private static WebView viewer(Intent intent) {
        WISWebDocumentActivity activity = Robolectric.buildActivity(WISWebDocumentActivity.class, intent).setup().get();
        return activity.findViewById(R.id.wvBrochureView);
    }

    private static WISWebDocumentBrowser.BrochureViewInterfaces js(WebView web) {
        // The object registered under "SollazoWebInterface" is the one the page's script calls.
        return (WISWebDocumentBrowser.BrochureViewInterfaces) shadowOf(web).getJavascriptInterface("SollazoWebInterface");
    }

    private static String lastUrl(WebView web) {
        // Null while the WebView has loaded nothing.
        return shadowOf(web).getLastLoadedUrl();
    }

    /**
     * Polls up to 500 times 10 ms, idling the main looper each round so URLs loaded by posted work
     * appear; on timeout the final assertEquals shows the last URL seen.
     */
    private static void awaitUrl(WebView web, String url) throws InterruptedException {
        for (int i = 0; i < 500 && !url.equals(lastUrl(web)); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(url, lastUrl(web));
    }
}
