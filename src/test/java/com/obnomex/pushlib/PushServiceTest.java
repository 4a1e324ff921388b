/*
 * Checks how the push service turns message intents into notifications: none while MainActivity is
 * resumed, and plain, silent, deep-link and picture notifications once it is paused. A class-wide
 * MockWebServer serves the picture, and its address goes into the maz.backend property before any
 * test runs. Each push() starts a fresh service with the message's extras and returns that
 * service's notification manager, whose shadow the test inspects. The single test depends on its
 * own order: app init first, then resume and pause, then the pushes.
 */
package com.obnomex.pushlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.Bitmap;

import com.branetra.epaper.maz.GCMIntentService;
import com.obnomex.epaper.MainActivity;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {

    static final MockWebServer server = new MockWebServer();
    /**
     * Image bytes served for /pic.png; the test only needs them to end up as the notification's
     * Bitmap.
     */
    static final byte[] PNG = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    @BeforeClass
    public static void startBackend() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                // Only /pic.png answers with the image; any other path, such as /gone.png, gets
                // 404 for the failure case.
                return r.getPath().equals("/pic.png") ? new MockResponse().setBody(new Buffer().write(PNG))
                        : new MockResponse().setResponseCode(404);
            }
        });
        server.start();
        System.setProperty("maz.backend", "http://127.0.0.1:" + server.getPort());
    }

    /** Hands a message to the manifest's push service the way the host does. */
    static NotificationManager push(String... data) {
        // The varargs are read as key, value pairs in order, so push("sound", "0", "apps", json)
        // puts sound=0 and apps=json; an odd count throws ArrayIndexOutOfBoundsException at data[i
        // + 1].
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "000000000000");
        for (int i = 0; i < data.length; i += 2) {
            intent.putExtra(data[i], data[i + 1]);
        }
        // create() then startCommand(0, 1) runs the service once with flags 0 and start id 1;
        // returning its mNotificationManager lets the caller read what this run posted.
        return Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1).get().mNotificationManager;
    }

    /**
     * getCharSequence returns null for an absent key, so a missing extra ends in a
     * NullPointerException rather than an assertion message.
     */
    static String text(Notification n, String key) {
        return n.extras.getCharSequence(key).toString();
    }

    @Test
    public void showsNotificationsUnlessAppActive() throws Exception {
        final List<String> ev = new ArrayList<>();
        EvReceiver r = (event, d) -> ev.add(event);
        EV.register("evAppInitDone", r);
        // Waiting for the first evAppInitDone ensures the app has finished starting before any
        // push; the later wait for a size of 2 counts a second one.
        PushManagerTest.waitFor(() -> ev.size() == 1);

        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(0, shadowOf(push("message", "Neu")).size());
        activity.pause();

        Notification n = shadowOf(push("message", "Neue Ausgabe")).getNotification(PushService.NOTIFICATION_ID);
        assertEquals("my_channel_01", n.getChannelId());
        assertEquals("MAZ E-Paper", text(n, Notification.EXTRA_TITLE));
        assertEquals("Neue Ausgabe", text(n, Notification.EXTRA_BIG_TEXT));

        // sound "0" with an alert inside the apps JSON is expected on the second channel, with the
        // alert as text and no channel sound.
        NotificationManager nm = push("sound", "0", "apps", "{\"alert\":\"Leise\",\"content-available\":1}");
        n = shadowOf(nm).getNotification(PushService.NOTIFICATION_ID);
        assertEquals("my_channel_02", n.getChannelId());
        assertEquals("Leise", text(n, Notification.EXTRA_TEXT));
        assertNull(nm.getNotificationChannel("my_channel_02").getSound());

        n = shadowOf(push("message", "Heute", "acction", "{\"deeplink\":\"maz://doc/101\"}"))
                .getNotification(PushService.ACTION_PUSH_NOTIFICATION_ID);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("maz://doc/101", open.getDataString());
        assertEquals(true, open.getBooleanExtra(PushService.EXTRA_IS_PUSH_ORIGINATED_INTENT, false));
        // the app reloaded its content for the push with new content
        PushManagerTest.waitFor(() -> ev.size() == 2);

        // cancelAll empties the manager, so the wait below can only end on the notification the
        // picture push posts.
        nm.cancelAll();
        final ShadowNotificationManager picture = shadowOf(push("message", "Bild",
                "media-url", "http://127.0.0.1:" + server.getPort() + "/pic.png"));
        // Polled because the picture notification may be posted after push() has returned.
        PushManagerTest.waitFor(() -> picture.getNotification(PushService.NOTIFICATION_ID) != null);
        n = picture.getNotification(PushService.NOTIFICATION_ID);
        assertEquals(Notification.BigPictureStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertNotNull((Bitmap) n.extras.getParcelable(Notification.EXTRA_PICTURE));

        // a picture that can't be loaded leaves the notification without it
        nm.cancelAll();
        // /gone.png gets 404; the same shadow is reused and the notification must still appear
        // with its text.
        push("message", "Ohne Bild", "media-url", "http://127.0.0.1:" + server.getPort() + "/gone.png");
        PushManagerTest.waitFor(() -> picture.getNotification(PushService.NOTIFICATION_ID) != null);
        assertEquals("Ohne Bild", text(picture.getNotification(PushService.NOTIFICATION_ID), Notification.EXTRA_TEXT));
    }
}
