/*
 * Tests the Google Play in-app billing library and the kiosk's buy button against a backend server
 * that serves files from stubs/data. Purchases are JSON built here and signed with a freshly
 * generated RSA key pair. The public half of that key is handed to the library when it is
 * initialised, so it can check the signatures. Before each test the PlayStore class is reset and
 * the library is initialised again. The await and settle helpers run the main looper, and settle
 * also drains the library's executor, so asynchronous results land before the asserts. The tests
 * cover restore at startup, the buy dialog flow, signature failures, consumption and price
 * loading.
 */
package com.obnomex.paylib.googleplaylib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import com.android.billingclient.api.PlayStore;
import com.android.billingclient.api.Purchase;
import com.obnomex.epaper.MainActivity;
import com.obnomex.epaper.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.BackendServer;

/** In-app purchases and the kiosk's buy button against the billing stand-in, signed with a test key pair. */
@RunWith(RobolectricTestRunner.class)
public class PayLibGooglePlayApiTest {

    /**
     * INAPP is the product type under which owned purchases are counted; ISSUE is the single-issue
     * product id.
     */
    static final String INAPP = "inapp", ISSUE = "maz_einzelausgabe";
    /**
     * Generated once per class. The private key signs purchases, and its public key is passed to
     * the library as Base64 of its X.509 encoding.
     */
    static KeyPair keys;
    static BackendServer backend;

    @BeforeClass
    public static void startBackend() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // Port 0 lets the system pick a free port. Both system properties are set before any test
        // starts the app.
        backend = new BackendServer(new File("stubs/data"), 0);
        backend.start();
        System.setProperty("maz.backend", "http://127.0.0.1:" + backend.getPort());
        System.setProperty("billing.catalogue", "stubs/data/billing-catalogue.json");
    }

    @AfterClass
    public static void stopBackend() {
        backend.stop();
    }

    @Before
    public void startBilling() {
        // The reset clears owned purchases and queued flow answers left over from earlier tests.
        PlayStore.reset();
        PayLib.initGoogleApi3(App.get(), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()), true);
    }

    static PayLibGooglePlayApi api() {
        return (PayLibGooglePlayApi) PayLib.get();
    }

    /** A purchase as Play reports it; unsigned: its signature is of other data. */
    static Purchase purchase(String sku, String orderId, String payload, boolean signed) throws Exception {
        // The purchase token is "t" plus the order id, so order o7 has token to7, which the
        // consume test uses.
        String json = new JSONObject().put("orderId", orderId).put("productId", sku)
                .put("purchaseToken", "t" + orderId).put("developerPayload", payload).toString();
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initSign(keys.getPrivate());
        // An unsigned purchase is signed over the JSON plus a trailing space, so its signature
        // fails verification against the JSON itself.
        signature.update((signed ? json : json + " ").getBytes());
        return new Purchase(json, Base64.getEncoder().encodeToString(signature.sign()));
    }

    /** Runs the main looper, with its clock, until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Each of up to 300 rounds sleeps 10 ms for real and advances the looper clock by 100 ms,
        // so delayed posts also run. The final assert fails if the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    /** Waits for the tasks on the library's worker, then runs what they posted. */
    static void settle() throws Exception {
        // The no-op task is queued behind the work already on the executor, and get blocks until
        // it has run. A second of looper time then runs what that work posted.
        FutureTask<Object> marker = new FutureTask<>(() -> null);
        api().executor.execute(marker);
        marker.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    static MainActivity startApp() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The app is ready once the main JSON has loaded and no restore is in progress.
        await(() -> App.get().getState().getMainJSON() != null && api().mCurrRestore == null);
        return activity;
    }

    static PdfDocument doc(long id) {
        return App.get().getState().getMainJSON().getDocumentById(id);
    }

    static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returning "" when there is no dialog lets polling checks such as contains just keep
        // waiting.
        return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
    }

    @Test
    public void restoreAtBillingStartRecordsSignedIssuesOnly() throws Exception {
        // The payload reads product|date|document id. o1 is signed for document 101, while o2 is
        // unsigned for document 102. After startup only o1 grants access, and o2 stays owned.
        PlayStore.own(INAPP, purchase(ISSUE, "o1", ISSUE + "|2026-12-16|101", true));
        PlayStore.own(INAPP, purchase(ISSUE, "o2", ISSUE + "|2026-12-17|102", false));
        startApp();
        // the recorded purchase is consumed, so the product can be bought for the next issue
        await(() -> PlayStore.owned(INAPP) == 1);
        assertTrue(App.get().hasAccess(doc(101)));
        assertNull(App.get().abo().getItem(ISSUE, doc(102).getReleaseDateFull()));
        // and sent to the backend's purchase sync
        await(() -> App.get().abo().getItemByTransactionId("o1").isSynchronized());
    }

    @Test
    public void buyButtonShowsThePriceAndEndsUnpaidOnCancelOrRecordsASignedPurchase() throws Exception {
        MainActivity activity = startApp();
        List<String> events = new ArrayList<>();
        // Records event names; it is registered before the clicks so no event is missed.
        EvReceiver receiver = (event, data) -> events.add(event);
        EV.register("evPayLibPurchaseFailed", receiver);
        EV.register("evPayLibPurchaseSuccess", receiver);
        // the Beilage of the shown issue is paid: its buy button
        ViewGroup beilagen = activity.findViewById(R.id.kiosk_beilageRecyclerView);
        await(() -> beilagen.getChildCount() > 0);
        // The test expects document 303 to be the one the first Beilage buy button sells.
        PdfDocument doc = doc(303);

        // With no flow answer queued, confirming the price dialog ends in the failed event, the
        // purchase_failed message and no access.
        beilagen.getChildAt(0).findViewById(R.id.pdfDoc_buyButton).performClick();
        await(() -> message().contains("1,99 €"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> events.contains("evPayLibPurchaseFailed"));
        assertEquals(activity.getString(R.string.purchase_failed), message());
        assertFalse(App.get().hasAccess(doc));

        // A signed answer with no payload is queued for the next flow. This time the purchase
        // succeeds, is consumed (owned count 0) and grants access.
        PlayStore.answerNextFlow(purchase(ISSUE, "o3", null, true));
        beilagen.getChildAt(0).findViewById(R.id.pdfDoc_buyButton).performClick();
        await(() -> message().contains("1,99 €"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> events.contains("evPayLibPurchaseSuccess") && PlayStore.owned(INAPP) == 0);
        assertTrue(App.get().hasAccess(doc));
    }

    @Test
    public void unverifiedPurchaseFailsAndFreesTheSlotForTheNext() throws Exception {
        api().restoreManagedItems(null, null);
        List<SkuItem> items = new ArrayList<>();
        // The item list fills in a callback; settle waits for it.
        api().loadItemData(items::addAll, Collections.singletonList(ISSUE), null);
        settle();
        List<Boolean> results = new ArrayList<>();
        PayLib.PayLibPurchaseListener listener = (id, item, success, tag) -> results.add(success);
        PurchaseTag tag = PurchaseTag.restore(null, null, ISSUE, ISSUE + "|2026-12-16|101");

        // The unsigned o4 reports false. The second purchaseItem still returns non-null, which
        // shows the first attempt freed the slot. The signed o5 then reports true and sets the
        // tag's transaction id.
        PlayStore.answerNextFlow(purchase(ISSUE, "o4", null, false));
        assertNotNull(api().purchaseItem(null, listener, items.get(0), tag));
        await(() -> results.size() == 1);
        PlayStore.answerNextFlow(purchase(ISSUE, "o5", null, true));
        assertNotNull(api().purchaseItem(null, listener, items.get(0), tag));
        await(() -> results.size() == 2);
        assertEquals(Arrays.asList(false, true), results);
        assertEquals("o5", tag.getTransactionId());
    }

    @Test
    public void consumesByProductsAndByTags() throws Exception {
        PlayStore.own(INAPP, purchase("maz_a", "o6", null, true));
        PlayStore.own(INAPP, purchase("maz_b", "o7", null, true));
        // The first consume starts a restore, and the second is refused while it runs, so after
        // settling only maz_a is consumed.
        assertTrue(api().consumePurchases(Collections.singleton("maz_a")));
        // one restore at a time
        assertFalse(api().consumePurchases(Collections.singleton("maz_b")));
        settle();
        assertEquals(1, PlayStore.owned(INAPP));

        // The tag's order o7 and token to7 match the maz_b purchase built above. Consuming by tag
        // removes the purchase and clears it from the pending list.
        PurchaseTag tag = PurchaseTag.restore("o7", "to7", "maz_b", "maz_b|2026-12-16|101");
        App.get().abo().addPending(tag);
        assertTrue(api().consumePurchases(Collections.singletonList(tag)));
        settle();
        assertEquals(0, PlayStore.owned(INAPP));
        assertTrue(App.get().abo().getPendingPurchaseTags().isEmpty());
    }

    @Test
    public void loadsInAppAndSubscriptionPrices() throws Exception {
        List<SkuItem> items = new ArrayList<>();
        // The differently cased "MAZ_Einzelausgabe" comes back under the store id
        // maz_einzelausgabe, while "unknown" yields no item, so two items come back.
        api().loadItemData(items::addAll, Arrays.asList("MAZ_Einzelausgabe", "abo_monat", "unknown"), null);
        settle();
        assertEquals(2, items.size());
        assertEquals(ISSUE, items.get(0).getStoreSku());
        assertEquals(SkuItem.SkuItemType.ENTITLED, items.get(0).getItemType());
        assertEquals(1.99, items.get(0).getPriceValue(), 1e-9);
        assertEquals("abo_monat", items.get(1).getStoreSku());
        assertEquals(SkuItem.SkuItemType.SUBSCRIPTION, items.get(1).getItemType());
        assertEquals(19.99, items.get(1).getPriceValue(), 1e-9);
    }
}
