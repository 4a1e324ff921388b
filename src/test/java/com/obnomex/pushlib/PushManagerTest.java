/*
 * Tests the push manager against one mock server that runs for the whole class. The server serves
 * a main.json naming the push server and answers register and set-state requests with the error
 * code held in registerAnswer or setAnswer. await consumes recorded requests until one contains a
 * given part, and waitFor polls a condition while running the main looper. The tests cover token
 * registration, reading and saving push state with its events, and falling back to storage written
 * under an older file name.
 */
package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.C;
import com.obnomex.util.CryptedStorage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

@RunWith(RobolectricTestRunner.class)
public class PushManagerTest {

    static final MockWebServer server = new MockWebServer();
    /**
     * errorCode sent for register and set-state requests; every other request gets "OK".
     */
    static volatile String registerAnswer, setAnswer;

    @BeforeClass
    public static void startBackend() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // The main JSON names "push" as the push server and has no groups.
                if (r.getPath().equals("/maz/main.json")) {
                    return new MockResponse().setBody("{\"parameters\":{\"pushServerUrl\":\"push\"},\"groups\":[]}");
                }
                // Paths are matched by substring, so "=setpush" covers both setpushstateon and
                // setpushstateoff.
                String code = r.getPath().contains("=register") ? registerAnswer
                        : r.getPath().contains("=setpush") ? setAnswer : "OK";
                return new MockResponse().setBody("{\"errorCode\":\"" + code + "\",\"state\":\"true\"}");
            }
        });
        server.start();
        System.setProperty("maz.backend", "http://127.0.0.1:" + server.getPort());
    }

    static String await(String part) throws Exception {
        // This takes up to 200 requests at 25 ms each. Requests that don't match are discarded, so
        // a later await can no longer see them. If nothing matches, the AssertionError names the
        // missing part.
        for (int i = 0; i < 200; i++) {
            ShadowLooper.idleMainLooper();
            RecordedRequest r = server.takeRequest(25, TimeUnit.MILLISECONDS);
            if (r != null && r.getPath().contains(part)) {
                return r.getPath();
            }
        }
        throw new AssertionError(part);
    }

    static void waitFor(Callable<Boolean> c) throws Exception {
        for (int i = 0; i < 200 && !c.call(); i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(c.call());
    }

    @Test
    public void registersTokenOnOkAndKeepsPushState() throws Exception {
        // The automatic registration gets ERROR, so the manager stays inactive until the manual
        // retry.
        registerAnswer = "ERROR";
        setAnswer = "OK";
        final PushManager pm = PushManager.get();
        // the app registers the instance-id token once the main JSON names the push server
        String path = await("opcode=register&token=local-");
        // Extracts the token value up to the next '&'.
        String token = path.replaceAll(".*token=([^&]*).*", "$1");
        assertTrue(path.contains("&appid=" + C.get.getCompanyAppId() + "&newsstand=0"));
        // Gives the ERROR answer time to be processed before the manager is checked as inactive.
        Thread.sleep(300);
        assertFalse(pm.isActive());
        registerAnswer = "OK";
        pm.registerForPushes(token);
        // push.dat holds the token in slot 2 and the push state in slot 1. The file is written
        // asynchronously, so loading it is polled.
        CryptedStorage stored = new CryptedStorage(new File(App.get().getFilesDir(), "push.dat").getPath(), C.get.SETTINGS_SK);
        waitFor(() -> stored.load());
        assertEquals(token, stored.getString(2, null));
        assertTrue(pm.isActive());

        final List<String> ev = new ArrayList<>();
        EvReceiver r = (event, data) -> ev.add(event + "=" + data);
        for (String e : new String[]{"evPushStateUpdated", "evPushStateSaved", "evPushStateSaveFailed"}) {
            EV.register(e, r);
        }
        // the stored state comes back at once, the server's later
        assertFalse(pm.getCurrentPushState());
        await("opcode=getpushstate&token=" + token);
        waitFor(() -> ev.size() == 1);
        assertTrue(pm.getCurrentPushStateSaved());
        pm.setPushState(false);
        await("opcode=setpushstateoff&token=" + token);
        waitFor(() -> ev.size() == 2);
        // Saving "off" succeeded with evPushStateSaved=false. Saving "on" gets ERROR, which raises
        // evPushStateSaveFailed, leaves the saved state false and keeps slot 1 false on disk.
        setAnswer = "ERROR";
        pm.setPushState(true);
        await("opcode=setpushstateon");
        waitFor(() -> ev.size() == 3);
        assertEquals(Arrays.asList("evPushStateUpdated=true", "evPushStateSaved=false", "evPushStateSaveFailed=false"), ev);
        assertFalse(pm.getCurrentPushStateSaved());
        assertTrue(stored.load());
        assertFalse(stored.getBool(1, true));
    }

    @Test
    public void storageFallsBackToOldVersionsStorage() {
        File dir = App.get().getFilesDir();
        byte[] key = C.get.SETTINGS_SK;
        // The old file under the name GCMPushManager holds the token "old-token" and the state
        // false.
        CryptedStorage old = new CryptedStorage(new File(dir, "GCMPushManager").getPath(), key);
        old.setString(2, "old-token");
        old.setBool(1, false);
        assertTrue(old.save());
        String path = new File(dir, "new.dat").getPath();
        // init returns true even though new.dat is missing, because it reads the old file. save
        // then writes those values to the new path.
        assertTrue(PushManager.init(path, key));
        assertTrue(PushManager.get().isActive());
        assertFalse(PushManager.get().getCurrentPushStateSaved());
        assertTrue(PushManager.get().save());
        CryptedStorage written = new CryptedStorage(path, key);
        assertTrue(written.load());
        assertEquals("old-token", written.getString(2, null));
        assertFalse(written.getBool(1, true));

        // With the old file deleted, there is nothing to fall back on, so init on a missing file
        // returns false and the manager is inactive.
        assertTrue(new File(dir, "GCMPushManager").delete());
        assertFalse(PushManager.init(new File(dir, "none.dat").getPath(), key));
        assertFalse(PushManager.get().isActive());
    }
}
