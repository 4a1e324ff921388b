package com.obnomex.paylib;

import android.app.Activity;
import android.content.Context;

import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.googleplaylib.PayLibGooglePlayApi;

import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * The payment library: the store's products, purchases, restore and consume. Subscription skus
 * start with "abo_"; the store knows them with a version suffix (".v1").
 */
public abstract class PayLib {

    private static final String SUBSCRIPTION_PREFIX = "abo_";
    private static final String SUBSCRIPTION_VERSION = ".v1";

    private static PayLib sInstance;

    protected Context mCtx;

    protected PayLib(Context ctx) {
        mCtx = ctx;
    }

    /** Starts Google Play billing with the app's Base64 public key, once; replace starts it anew. */
    public static synchronized void initGoogleApi3(Context ctx, String base64PublicKey, boolean replace) {
        if (sInstance != null && !replace) {
            return;
        }
        if (sInstance != null) {
            sInstance.shutdown();
        }
        sInstance = new PayLibGooglePlayApi(ctx, base64PublicKey);
    }

    /** The library initGoogleApi3 started, or null. */
    public static synchronized PayLib get() {
        return sInstance;
    }

    /** Null: the app's product ids are the store skus. */
    public static SkuMapping getSkuMapping() {
        return null;
    }

    public static boolean isGoogleSubscription(String sku) {
        return sku != null && sku.startsWith(SUBSCRIPTION_PREFIX);
    }

    public static String getGoogleSubscriptionBaseSku(String sku) {
        return sku != null && sku.endsWith(SUBSCRIPTION_VERSION)
                ? sku.substring(0, sku.length() - SUBSCRIPTION_VERSION.length()) : sku;
    }

    public static String getGoogleSubscriptionVersionedSku(String sku) {
        return getGoogleSubscriptionBaseSku(sku) + SUBSCRIPTION_VERSION;
    }

    public abstract boolean consumePurchases(Set<String> productsToConsume);

    public abstract boolean consumePurchases(List<PurchaseTag> tags);

    public abstract void loadItemData(PayLibItemDataListener listener, List<String> productIds, String lang);

    public abstract String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object tag);

    public abstract String purchaseItem(Activity caller, PayLibPurchaseListener listener, SkuItem item, Object tag);

    public abstract boolean restoreManagedItems(PayLibRestoreListener listener, Object tag);

    public abstract void shutdown();

    /** Maps the app's product ids to store skus and back. */
    public interface SkuMapping {
        String mapToPlatformSku(String storeSku);

        String mapToStoreSku(String platformSku);
    }

    public interface PayLibItemDataListener {
        void payLibItemDataLoaded(List<SkuItem> items);
    }

    public interface PayLibPurchaseListener {
        void payLibPurchaseResult(String requestId, SkuItem item, boolean success, Object tag);
    }

    public interface PayLibRestoreListener {
        void payLibItemRestored(String productId, String payload, Object tag, String orderId, String purchaseToken, String storeSku);

        void payLibSubscriptionPeriodRestored(String productId, String payload, Object tag, String orderId, Date from, Date until,
                                              String purchaseToken, String storeSku);

        void payLibRestoreFinished(boolean failed, int restoredCount);
    }
}
