/* Stand-in for Play Billing 3.x (com.android.billingclient:billing). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class Purchase {

    public interface PurchaseState {
        int PURCHASED = 1;
        int PENDING = 2;
    }

    private final String mJson;
    private final String mSignature;
    private final JSONObject mData;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        mJson = jsonPurchaseInfo;
        mSignature = signature;
        mData = new JSONObject(jsonPurchaseInfo);
    }

    public String getOriginalJson() {
        return mJson;
    }

    public String getSignature() {
        return mSignature;
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public String getOrderId() {
        return mData.optString("orderId");
    }

    /**
     * Only "purchaseToken" is read; Play Billing tries a "token" field first.
     */
    public String getPurchaseToken() {
        return mData.optString("purchaseToken");
    }

    public String getDeveloperPayload() {
        return mData.optString("developerPayload");
    }

    public long getPurchaseTime() {
        return mData.optLong("purchaseTime");
    }

    /** Play writes 4 for a pending purchase. */
    public int getPurchaseState() {
        return mData.optInt("purchaseState") == 4 ? PurchaseState.PENDING : PurchaseState.PURCHASED;
    }

    public boolean isAcknowledged() {
        return mData.optBoolean("acknowledged", true);
    }

    public static class PurchasesResult {
        private final List<Purchase> mPurchases;

        /**
         * The result is dropped; Play Billing's PurchasesResult also gives its response code.
         */
        PurchasesResult(BillingResult result, List<Purchase> purchases) {
            mPurchases = purchases;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchases;
        }
    }
}
