/*
 * Stand-in for Play Billing 3.x (com.android.billingclient:billing). It answers unpaid: products
 * come from the catalogue file named by the system property "billing.catalogue" (a JSON array of
 * SkuDetails JSON; none by default), nothing is owned, every purchase flow ends USER_CANCELED.
 * Results arrive on the main thread. Only test code in this package can hand it purchases.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

public class BillingClient {

    public interface BillingResponseCode {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
    }

    public interface SkuType {
        String INAPP = "inapp";
        String SUBS = "subs";
    }

    public interface FeatureType {
        String SUBSCRIPTIONS = "subscriptions";
    }

    /** Owned purchases by sku type: none, unless test code puts some here. */
    static final Map<String, List<Purchase>> sOwned = new HashMap<>();

    /** The purchase the next flow ends with; null: the flow ends USER_CANCELED. Set by test code only. */
    static Purchase sFlowAnswer;

    private static final BillingResult OK = new BillingResult(BillingResponseCode.OK);

    private PurchasesUpdatedListener mListener;
    private boolean mReady;

    /** The client is its own builder. */
    public static BillingClient newBuilder(Context context) {
        return new BillingClient();
    }

    public BillingClient setListener(PurchasesUpdatedListener listener) {
        mListener = listener;
        return this;
    }

    public BillingClient enablePendingPurchases() {
        return this;
    }

    /**
     * Play Billing's build throws without a context, a listener or enablePendingPurchases; this
     * one checks nothing.
     */
    public BillingClient build() {
        return this;
    }

    /**
     * Setup ends OK at once, on the caller's thread; Play Billing answers later, after binding its
     * service.
     */
    public void startConnection(BillingClientStateListener listener) {
        mReady = true;
        listener.onBillingSetupFinished(OK);
    }

    public void endConnection() {
        mReady = false;
    }

    public boolean isReady() {
        return mReady;
    }

    /**
     * Any feature reads as supported, unlike Play Billing.
     */
    public BillingResult isFeatureSupported(String feature) {
        return OK;
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static List<Purchase> owned(String skuType) {
        return sOwned.computeIfAbsent(skuType, new Function<String, List<Purchase>>() {
            @Override
            public List<Purchase> apply(String type) {
                return new ArrayList<>();
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> found = new ArrayList<>();
        String catalogue = System.getProperty("billing.catalogue");
        try {
            JSONArray products = catalogue == null ? new JSONArray()
                    : new JSONArray(new String(Files.readAllBytes(new File(catalogue).toPath()), "UTF-8"));
            for (int i = 0; i < products.length(); i++) {
                SkuDetails details = new SkuDetails(products.getString(i));
                if (details.getType().equals(params.getSkuType()) && params.getSkusList().contains(details.getSku())) {
                    found.add(details);
                }
            }
        } catch (Exception e) {
            // an unreadable catalogue: no products
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(OK, found);
            }
        });
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        synchronized (sOwned) {
            return new Purchase.PurchasesResult(OK, new ArrayList<>(owned(skuType)));
        }
    }

    /**
     * Returns OK for any SKU, while Play Billing's launch can return an error code.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        final Purchase answer;
        synchronized (sOwned) {
            answer = sFlowAnswer;
            sFlowAnswer = null;
            if (answer != null) {
                owned(params.getSkuDetails().getType()).add(answer);
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                mListener.onPurchasesUpdated(answer == null ? new BillingResult(BillingResponseCode.USER_CANCELED) : OK,
                        answer == null ? null : Collections.singletonList(answer));
            }
        });
        return OK;
    }

    /**
     * Reports OK even when no owned purchase has the token, where Play Billing reports an error.
     */
    public void consumeAsync(final ConsumeParams params, final ConsumeResponseListener listener) {
        synchronized (sOwned) {
            for (List<Purchase> purchases : sOwned.values()) {
                purchases.removeIf(new Predicate<Purchase>() {
                    @Override
                    public boolean test(Purchase p) {
                        return p.getPurchaseToken().equals(params.getPurchaseToken());
                    }
                });
            }
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(OK, params.getPurchaseToken());
            }
        });
    }

    /**
     * Reports OK but leaves the purchase's JSON, and so isAcknowledged, unchanged.
     */
    public void acknowledgePurchase(AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onAcknowledgePurchaseResponse(OK);
            }
        });
    }
}
