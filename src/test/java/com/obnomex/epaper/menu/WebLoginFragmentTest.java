/*
 * Robolectric tests drive the kiosk's web login against a local mock server that answers the token
 * exchange and the subscription check. The tests hand redirect URLs straight to the login
 * WebView's client, then read the dialog the app shows afterwards. The static volatile fields are
 * shared with the server's dispatcher thread: tests set the token status and subscription answer
 * through them, and the dispatcher records the last token form in one. After each test the token
 * status goes back to 200 and every abo is logged out, so each test starts with none.
 */
package com.obnomex.epaper.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.Consts;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.p4p.model.ExternalAbo;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.InetAddress;
import java.security.MessageDigest;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

@RunWith(RobolectricTestRunner.class)
public class WebLoginFragmentTest {

    /**
     * HTTP status of every /sso/token answer; a test sets 400 to make the exchange fail.
     */
    static volatile int tokenCode = 200;
    /** The subscription check's answer; null: no answer. */
    static volatile String subscription;
    /**
     * URL-encoded body of the last /sso/token request, checked by the valid-login test for code,
     * secret and verifier.
     */
    static volatile String tokenForm;

    private MainActivity activity;

    @BeforeClass
    public static void startSignInServer() throws Exception {
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Whatever form arrives, the token answer always carries the access token t1, and
                // its status comes from tokenCode.
                if (request.getPath().equals("/sso/token")) {
                    tokenForm = request.getBody().readUtf8();
                    return new MockResponse().setResponseCode(tokenCode).setBody("{\"access_token\":\"t1\"}");
                }
                // The subscription is answered only for the bearer token t1 that the exchange
                // handed out. A null subscription makes the server drop the connection at once, so
                // the client sees a network failure rather than a body. Any other request gets
                // 404.
                if (request.getPath().equals("/sso/subscription") && "Bearer t1".equals(request.getHeader("Authorization"))) {
                    return subscription == null ? new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
                            : new MockResponse().setBody(subscription);
                }
                return new MockResponse().setResponseCode(404);
            }
        });
        // Port 0 lets the system pick a free port, which is read back for the property.
        server.start(InetAddress.getByName("127.0.0.1"), 0);
        System.setProperty("maz.backend", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void logoutAll() {
        tokenCode = 200;
        // Logging out every abo keeps one test's login and its cache from leaking into the next
        // test.
        for (ExternalAbo abo : ExternalAbo.getAllAbos()) {
            abo.logout();
        }
    }

    /** Starts the app's main activity and opens the login with the kiosk's login button. */
    private WebView openLogin() {
        // The idle runs the work posted by the click, so the login web view exists before it is
        // looked up.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        loginButton().performClick();
        ShadowLooper.idleMainLooper();
        return activity.findViewById(R.id.login_web_view);
    }

    private Button loginButton() {
        return activity.findViewById(R.id.kiosk_loginButton);
    }

    /** The login page redirects to the app with the query; returns the dialog shown then. */
    private AlertDialog redirect(WebView web, String query) throws Exception {
        // The dialog shown before the redirect, so the loop below can tell when a new one appears.
        Dialog before = ShadowDialog.getLatestDialog();
        // The client must claim the redirect URL by returning true, which means the WebView never
        // loads it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web,
                Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN + query));
        // The exchange runs off the main thread and posts its dialog back, so this polls for up to
        // 500 rounds of 10 ms, running the looper each time. If no new dialog appears, the old one
        // is returned and the caller's message check fails.
        for (int i = 0; i < 500 && ShadowDialog.getLatestDialog() == before; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void validLoginIsListedRestoredAndLoggedOutFromTheKiosk() throws Exception {
        subscription = "{\"valid\":true}";
        WebView web = openLogin();
        String loginUrl = shadowOf(web).getLastLoadedUrl();
        assertTrue(loginUrl.startsWith(BaseApp.get().getExtAboBaseUrl() + "/"));

        AlertDialog dialog = redirect(web, "?code=c1");
        assertEquals(activity.getString(R.string.login_success), message(dialog));
        assertEquals(View.GONE, activity.findViewById(R.id.main_blockingView).getVisibility());
        // the exchange sends the code and the verifier whose S256 challenge the login page got
        Uri form = Uri.parse("?" + tokenForm);
        assertEquals("c1", form.getQueryParameter("code"));
        assertEquals(BaseApp.get().getExtAboSecret(), form.getQueryParameter("client_secret"));
        // PKCE S256 check: the SHA-256 of the sent verifier, encoded as URL-safe Base64 without
        // padding or wrapping, must appear in the login URL.
        byte[] sha = MessageDigest.getInstance("SHA-256").digest(form.getQueryParameter("code_verifier").getBytes());
        assertTrue(loginUrl.contains(Base64.encodeToString(sha, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING)));
        assertEquals(1, ExternalAbo.getAllAbos().size());

        click(dialog, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(View.GONE, activity.findViewById(R.id.main_menu).getVisibility());
        assertEquals(activity.getString(R.string.kiosk_logout_button), loginButton().getText().toString());

        // the next start restores the cached login
        BaseApp.get().createExternalAboFromCache();
        assertEquals(2, ExternalAbo.getAllAbos().size());

        loginButton().performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.logout_question), message(dialog));
        // Confirming the logout empties both the abo list and the cache, so a later restore finds
        // nothing.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ExternalAbo.getAllAbos().isEmpty());
        assertEquals(activity.getString(R.string.kiosk_login_button), loginButton().getText().toString());
        BaseApp.get().createExternalAboFromCache();
        assertTrue(ExternalAbo.getAllAbos().isEmpty());
    }

    @Test
    public void refusedLoginsShowTheirMessagesAndKeepNothing() throws Exception {
        WebView web = openLogin();
        // This is set after the login opens because the answer is only read when the redirect
        // triggers the check.
        subscription = "{\"valid\":false}";
        AlertDialog dialog = redirect(web, "?code=c2");
        assertEquals(activity.getString(R.string.login_session_limit_reached), message(dialog));
        click(dialog, DialogInterface.BUTTON_NEUTRAL);

        // A 400 from the token endpoint gives login_invalid. With no subscription answer the
        // result is login_failed. An error with a message shows that message with '+' decoded as a
        // space, and a bare error gives login_invalid.
        tokenCode = 400;
        assertEquals(activity.getString(R.string.login_invalid), message(redirect(web, "?code=bad")));
        tokenCode = 200;
        subscription = null;
        assertEquals(activity.getString(R.string.login_failed), message(redirect(web, "?code=c3")));
        assertEquals("Zugang verweigert", message(redirect(web, "?error=access_denied&message=Zugang+verweigert")));
        assertEquals(activity.getString(R.string.login_invalid), message(redirect(web, "?error")));

        // None of the refused attempts leaves an abo or a cached login behind.
        assertTrue(ExternalAbo.getAllAbos().isEmpty());
        assertEquals(activity.getString(R.string.kiosk_login_button), loginButton().getText().toString());
        BaseApp.get().createExternalAboFromCache();
        assertTrue(ExternalAbo.getAllAbos().isEmpty());
    }
}
