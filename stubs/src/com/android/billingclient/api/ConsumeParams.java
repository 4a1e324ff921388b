/* Stand-in for Play Billing 3.x (com.android.billingclient:billing). */
package com.android.billingclient.api;

/** Its own builder. */
public class ConsumeParams {

    private String mPurchaseToken;

    public static ConsumeParams newBuilder() {
        return new ConsumeParams();
    }

    public ConsumeParams setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        return this;
    }

    /**
     * A missing token passes here; Play Billing's build throws.
     */
    public ConsumeParams build() {
        return this;
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }
}
