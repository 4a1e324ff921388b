/* Stand-in for Play Billing 3.x (com.android.billingclient:billing). */
package com.android.billingclient.api;

/** Its own builder. */
public class AcknowledgePurchaseParams {

    private String mPurchaseToken;

    public static AcknowledgePurchaseParams newBuilder() {
        return new AcknowledgePurchaseParams();
    }

    public AcknowledgePurchaseParams setPurchaseToken(String purchaseToken) {
        mPurchaseToken = purchaseToken;
        return this;
    }

    /**
     * A missing token passes here; Play Billing's build throws.
     */
    public AcknowledgePurchaseParams build() {
        return this;
    }

    String getPurchaseToken() {
        return mPurchaseToken;
    }
}
