/*
 * Checks the MAZ app against a MockWebServer that answers /maz/main.json with the status held in
 * the static status field, and 404 for any other path. The dispatcher records the Authorization
 * header of each main JSON request, so tests can assert the credentials the app sent. awaitLoaded
 * and awaitLoadedAfter poll the app's status code, then idle the main looper so that events the
 * load posted are delivered. KioskLauncher also uses awaitLoaded.
 */
package com.branetra.epaper.maz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnomex.epaper.KioskFragment;
import com.obnomex.epaper.MainActivity;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.AppState;
import com.obnomex.p4p.C;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class MAZAppTest {

    /**
     * Document 12 has the later release date, so it is the latest issue the first test expects.
     */
    static final String MAIN_JSON = "{\"parameters\":{\"newsUrl\":\"https://news.invalid/x\"},\"groups\":["
            + "{\"id\":1,\"name\":\"BS\",\"uniqueKey\":\"MAZBS\",\"documents\":["
            + "{\"id\":11,\"name\":\"a\",\"releaseDate\":\"2026-12-17\",\"cover\":\"c/11.png\",\"zip\":\"z/11.zip\"},"
            + "{\"id\":12,\"name\":\"b\",\"releaseDate\":\"2026-12-18\",\"cover\":\"c/12.png\",\"zip\":\"z/12.zip\"}]}]}";

    static MockWebServer server;
    /**
     * volatile because the dispatcher reads these on the server's thread while tests write or read
     * them on the test thread.
     */
    static volatile int status = 200;
    static volatile String authorization;

    @BeforeClass
    public static void startBackend() throws Exception {
        server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                if (!request.getPath().equals("/maz/main.json")) {
                    return new MockResponse().setResponseCode(404);
                }
                authorization = request.getHeader("Authorization");
                // Any status other than 200 gets an empty body.
                return new MockResponse().setResponseCode(status).setBody(status == 200 ? MAIN_JSON : "");
            }
        });
        server.start();
        System.setProperty("maz.backend", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void reset() {
        // Restores a healthy backend so that a test which set 500 does not affect the next one.
        status = 200;
    }

    /** Waits for the load that the app started, and delivers the events it posted. */
    static AppState awaitLoaded() throws InterruptedException {
        // Polls at most 500 times at 10 ms, about five seconds, while the status is still 0. A
        // timeout is not reported here; the assertions that follow catch it.
        for (int i = 0; i < 500 && App.get().getState().getStatusCode() == 0; i++) {
            Thread.sleep(10);
        }
        ShadowLooper.idleMainLooper();
        return App.get().getState();
    }

    @Test
    public void startsFromTheManifestAndLoadsTheMainJson() throws Exception {
        final List<Object> posted = new ArrayList<>();
        EV.register("evAppInitDone", new EvReceiver() {
            @Override
            public boolean uiEvent(String event, Object data) {
                posted.add(data);
                return true;
            }
        });
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppState state = awaitLoaded();

        assertTrue(App.get() instanceof MAZApp);
        assertEquals("com.branetra.epaper.maz", C.get.BUNDLE_ID);
        assertEquals(Consts.get.MAIN_JSON_PATH, C.get.MAIN_JSON_PATH);
        assertEquals(Consts.get, com.obnomex.epaper.Consts.get);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(com.obnomex.epaper.R.id.main_content) instanceof KioskFragment);

        assertEquals(1, state.getStatusCode());
        // The app's init-done event carries the AppState itself as its data.
        assertEquals(state, posted.get(posted.size() - 1));
        assertEquals(okhttp3.Credentials.basic("epaper", "epaper"), authorization);
        assertEquals(12, MAZApp.get().regionModel().getSelectedRegionPdfGroup().getLatestDoc().getId());
        assertEquals("https://news.invalid/x", MAZApp.get().getNewsUrl());
        assertEquals("http://127.0.0.1:" + server.getPort() + "/c/12.png",
                state.getMainJSON().getDocumentById(12).getCoverUrl());
    }

    @Test
    public void aFailingBackendLeavesTheAppWithoutContent() throws Exception {
        // Lets the start-up load finish with status 1 before the backend starts failing.
        awaitLoaded();
        status = 500;
        App.get().reloadContent();
        // the last good main JSON stands in for the one the backend did not give
        assertEquals(2, awaitLoadedAfter(1).getStatusCode());

        // Removing the saved main.json leaves no fallback, so the next failing load ends with -1
        // and no content.
        App.get().getFileStreamPath("main.json").delete();
        App.get().reloadContent();
        AppState state = awaitLoadedAfter(2);
        assertEquals(-1, state.getStatusCode());
        assertNull(state.getMainJSON());
        assertNull(MAZApp.get().regionModel().getSelectedRegionPdfGroup());
        // Without main JSON parameters, the news URL falls back to the constant.
        assertEquals(Consts.get.NEWS_URL, MAZApp.get().getNewsUrl());
    }

    private static AppState awaitLoadedAfter(int previousStatus) throws InterruptedException {
        // awaitLoaded alone would return at once, since the status is already non-zero; this loop
        // first waits for the status to move off the previous value.
        for (int i = 0; i < 500 && App.get().getState().getStatusCode() == previousStatus; i++) {
            Thread.sleep(10);
        }
        return awaitLoaded();
    }

    @Test
    public void appCenterIdFollowsTheSetting() {
        // HOCKEY_APPID_SETTING is static, and this test leaves it at LIVE.
        C.HOCKEY_APPID_SETTING = C.HOCKEY_APPID.STA;
        assertEquals(Consts.get.HOCKEY_APPID_STA, MAZApp.get().getAppCenterId());
        C.HOCKEY_APPID_SETTING = C.HOCKEY_APPID.LIVE;
        assertEquals(Consts.get.HOCKEY_APPID_LIVE, MAZApp.get().getAppCenterId());
    }
}
