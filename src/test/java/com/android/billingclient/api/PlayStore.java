/*
 * Lets tests set and read the purchases held per SKU type and the purchase that the next purchase
 * flow returns, all kept in static fields of BillingClient. Every method locks
 * BillingClient.sOwned, so these changes are seen consistently by code that takes the same lock.
 */
package com.android.billingclient.api;

import java.util.ArrayList;

/** Tests' access to the billing stand-in: the purchases the store holds and the next flow's answer. */
public class PlayStore {

    public static void reset() {
        synchronized (BillingClient.sOwned) {
            BillingClient.sOwned.clear();
            BillingClient.sFlowAnswer = null;
        }
    }

    public static void own(String skuType, Purchase purchase) {
        synchronized (BillingClient.sOwned) {
            BillingClient.sOwned.computeIfAbsent(skuType, t -> new ArrayList<>()).add(purchase);
        }
    }

    public static void answerNextFlow(Purchase purchase) {
        synchronized (BillingClient.sOwned) {
            BillingClient.sFlowAnswer = purchase;
        }
    }

    /**
     * Gives 0 for a type that was never passed to own, or that reset has cleared.
     */
    public static int owned(String skuType) {
        synchronized (BillingClient.sOwned) {
            return BillingClient.sOwned.containsKey(skuType) ? BillingClient.sOwned.get(skuType).size() : 0;
        }
    }
}
