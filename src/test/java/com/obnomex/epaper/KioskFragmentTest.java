/*
 * Drives the kiosk screen of a fully started MainActivity against a MockWebServer. The server
 * returns MAIN_JSON, the fixed PNG bytes for any path ending in .png, and 404 for everything else.
 * start() waits for the first content load and idles the looper, and the view, row and shownDate
 * helpers read the kiosk's widgets for the assertions. The tests cover the shown issue and its
 * rows, the calendar popup, the region menu, the login button with an always-valid subscription,
 * and an app variant without external sign-in.
 */
package com.obnomex.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.branetra.epaper.maz.MAZApp;
import com.obnomex.epaper.gui.PageControlLayout;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.PdfGroup;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * The kiosk on a main JSON with the editions BS (12: 17.12., paid; 11: 16.12.), WOB (21: 16.12.)
 * and LEER (no documents), Beilagen 31, 32, 34 (17.12.) and 33 (16.12.), Prospekt 41 (16.12.).
 */
@RunWith(RobolectricTestRunner.class)
public class KioskFragmentTest {

    /**
     * Returned for every cover request, so the cover image can load and its progress indicator can
     * disappear.
     */
    private static final byte[] PNG = Base64.decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==", 0);

    /**
     * Example: doc(12, "17", ",\"productId\":\"p12\"") gives id 12, name n12, release day 17,
     * cover c/12.png and productId p12. extra is raw JSON that either starts with a comma or is
     * empty.
     */
    private static String doc(int id, String day, String extra) {
        return "{\"id\":" + id + ",\"name\":\"n" + id + "\",\"releaseDate\":\"2026-12-" + day
                + "\",\"cover\":\"c/" + id + ".png\",\"zip\":\"z.zip\"" + extra + "}";
    }

    /**
     * Uses key as both name and uniqueKey; group(5, "MAZLEER") has an empty documents array.
     */
    private static String group(int id, String key, String... docs) {
        return "{\"id\":" + id + ",\"name\":\"" + key + "\",\"uniqueKey\":\"" + key + "\",\"documents\":["
                + String.join(",", docs) + "]}";
    }

    /**
     * Group order matters: the region test picks by position, where 1 is MAZWOB and 2 is MAZLEER.
     */
    private static final String MAIN_JSON = "{\"parameters\":{},\"groups\":["
            + group(1, "MAZBS", doc(11, "16", ""), doc(12, "17", ",\"productId\":\"p12\"")) + ","
            + group(2, "MAZWOB", doc(21, "16", "")) + ","
            + group(5, "MAZLEER") + ","
            + group(3, "BEILAGE", doc(31, "17", ""), doc(32, "17", ""), doc(34, "17", ""), doc(33, "16", "")) + ","
            + group(4, "PROSPEKTE", doc(41, "16", "")) + "]}";

    @BeforeClass
    public static void startBackend() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (request.getPath().equals("/maz/main.json")) {
                    return new MockResponse().setBody(MAIN_JSON);
                }
                return request.getPath().endsWith(".png")
                        ? new MockResponse().setBody(new Buffer().write(PNG)) : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("maz.backend", "http://127.0.0.1:" + server.getPort());
    }

    private MainActivity mActivity;

    private MainActivity start() throws InterruptedException {
        mActivity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The same wait as MAZAppTest.awaitLoaded: up to about five seconds while the status is 0.
        for (int i = 0; i < 500 && App.get().getState().getStatusCode() == 0; i++) {
            Thread.sleep(10);
        }
        idle();
        return mActivity;
    }

    private static void idle() {
        // Runs main looper tasks, including those delayed by up to 100 ms.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
    }

    private <T extends View> T view(int id) {
        return mActivity.findViewById(id);
    }

    private String shownDate() {
        return ((TextView) view(R.id.kiosk_mainItem).findViewById(R.id.pdfDoc_date)).getText().toString();
    }

    /** The document ids of a row, or "GONE". */
    private String row(int layoutId, int recyclerViewId) {
        // A row whose whole layout is gone reads "GONE"; a visible row lists its adapter item ids,
        // for example "31,32,34".
        if (view(layoutId).getVisibility() == View.GONE) {
            return "GONE";
        }
        RecyclerView.Adapter<?> adapter = ((RecyclerView) view(recyclerViewId)).getAdapter();
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ids.append(i == 0 ? "" : ",").append(adapter.getItemId(i));
        }
        return ids.toString();
    }

    private void assertRows(String beilagen, String prospekte) {
        assertEquals(beilagen, row(R.id.kiosk_beilageLayout, R.id.kiosk_beilageRecyclerView));
        assertEquals(prospekte, row(R.id.kiosk_supplementsLayout, R.id.kiosk_supplementsRecyclerView));
    }

    @Test
    public void showsTheLatestIssueWithItsRowsAndDropsTheFailedBanner() throws Exception {
        start();
        // Issue 12, from day 17, is the newest in MAZBS and is shown first. Beilagen are limited
        // to the same day, so 33 is left out. The only Prospekt, 41, is from day 16, so its row is
        // gone.
        assertEquals("17.12.2026", shownDate());
        assertRows("31,32,34", "GONE");
        assertEquals(View.VISIBLE, view(R.id.kiosk_addtionalIssuesLayout).getVisibility());
        // issue 12 is paid and not owned
        assertEquals(View.VISIBLE, view(R.id.kiosk_mainItem).findViewById(R.id.pdfDoc_buyButton).getVisibility());

        View progress = view(R.id.kiosk_mainItem).findViewById(R.id.pdfDoc_coverProgress);
        // Covers load off the main thread, so up to 200 rounds of sleeping and idling wait for the
        // progress view to go.
        for (int i = 0; i < 200 && progress.getVisibility() != View.GONE; i++) {
            Thread.sleep(10);
            idle();
        }
        assertEquals(View.GONE, progress.getVisibility());
        assertNotNull(((ImageView) view(R.id.kiosk_mainItem).findViewById(R.id.pdfDoc_cover)).getDrawable());

        // three Beilagen, two a page: two dots, the first one set apart
        PageControlLayout dots = view(R.id.kiosk_beilagePageControl);
        assertEquals(2, dots.getChildCount());
        assertTrue(dots.getChildAt(0).getAlpha() > dots.getChildAt(1).getAlpha());

        // the banner was requested on resume; its failure (no ad server) hides the ad area
        assertEquals(1, ((ViewGroup) view(R.id.kiosk_adViewContainer)).getChildCount());
        assertEquals(View.GONE, view(R.id.kiosk_bottomLayout).getVisibility());
    }

    @Test
    public void theCalendarListsTheEditionsIssuesAndShowsTheChosenOne() throws Exception {
        start();
        view(R.id.kiosk_mainCover_dateButton).performClick();
        // The application shadow's latest popup window is the calendar that the click opened.
        PopupWindow popup = Shadows.shadowOf(App.get()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = popup.getContentView().findViewById(R.id.kiosk_calendar_listView);
        // Two entries: issues 12 and 11 of MAZBS.
        assertEquals(2, list.getAdapter().getCount());
        // the shown issue (newest first) is disabled
        assertFalse(list.getAdapter().getView(0, null, list).isEnabled());
        assertTrue(list.getAdapter().getView(1, null, list).isEnabled());

        // Clicking position 1 selects issue 11, from day 16.
        list.performItemClick(null, 1, list.getAdapter().getItemId(1));
        idle();
        assertFalse(popup.isShowing());
        assertEquals("16.12.2026", shownDate());
        // Beilage 33 and Prospekt 41 share day 16 with issue 11, so both rows fill.
        assertRows("33", "41");
        // Unlike 12, issue 11 has no productId and shows no buy button.
        assertEquals(View.GONE, view(R.id.kiosk_mainItem).findViewById(R.id.pdfDoc_buyButton).getVisibility());
    }

    @Test
    public void theRegionMenuSwitchesTheEditionAndAnEmptyOneLeavesTheKioskEmpty() throws Exception {
        start();
        assertEquals(View.VISIBLE, view(R.id.kiosk_regionButton).getVisibility());
        view(R.id.kiosk_regionButton).performClick();
        idle();
        // The region menu's list is the first child of the navigation content.
        ListView regions = (ListView) ((ViewGroup) view(R.id.navigation_content)).getChildAt(0);
        // Three regions: MAZBS, MAZWOB and MAZLEER; the Beilage and Prospekt groups are not
        // listed.
        assertEquals(3, regions.getAdapter().getCount());
        // Position 1 is MAZWOB, whose group id 2 is checked below.
        regions.performItemClick(null, 1, 1);
        idle();
        // Choosing a region closes the main menu.
        assertEquals(View.GONE, view(R.id.main_menu).getVisibility());
        assertEquals(2, BaseApp.get().regionModel().getSelectedRegionPdfGroup().getGroupId());
        assertEquals("16.12.2026", shownDate());
        assertRows("33", "41");

        PdfGroup empty = BaseApp.get().regionModel().getRegionGroups().get(2);
        BaseApp.get().regionModel().setSelectedRegionPdfGroup(empty);
        idle();
        // An edition with no documents shows an empty date.
        assertEquals("", shownDate());
        assertEquals(View.GONE, view(R.id.kiosk_addtionalIssuesLayout).getVisibility());
        // These clicks on an empty kiosk have no assertions; the test passes as long as they throw
        // nothing.
        view(R.id.kiosk_mainItem).findViewById(R.id.pdfDoc_cover).performClick();
        view(R.id.kiosk_mainCover_dateButton).performClick();
        idle();
    }

    /**
     * Reports VALID from every check and leaves the cache untouched.
     */
    private static class TestAbo extends ExternalAbo {
        @Override
        protected EXT_ABO_STATUS runCheck() {
            return EXT_ABO_STATUS.VALID;
        }

        @Override
        protected void saveCache() {
        }

        @Override
        protected void clearCache() {
        }
    }

    @Test
    public void theLoginButtonFollowsTheLoginAndLogsOutAfterAsking() throws Exception {
        start();
        Button login = view(R.id.kiosk_loginButton);
        assertEquals(View.VISIBLE, login.getVisibility());
        assertEquals("Anmelden", login.getText().toString());

        // A valid check switches the button text from Anmelden to Abmelden.
        new TestAbo().check();
        idle();
        assertEquals("Abmelden", login.getText().toString());

        login.performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog's positive button logs out, leaving no subscription registered.
        assertTrue(ExternalAbo.getAllAbos().isEmpty());
        assertEquals("Anmelden", login.getText().toString());
    }

    /** MAZ without an external sign-in service. */
    public static class NoSsoApp extends MAZApp {
        /**
         * A null base URL means no external sign-in, and the test below expects the login button
         * to be gone.
         */
        @Override
        public String getExtAboBaseUrl() {
            return null;
        }
    }

    @Test
    @Config(application = NoSsoApp.class)
    public void theLoginButtonIsGoneWithoutExternalSignIn() throws Exception {
        start();
        assertEquals(View.GONE, view(R.id.kiosk_loginButton).getVisibility());
    }
}
