/* Stand-in for Play Billing 3.x (com.android.billingclient:billing). */
package com.android.billingclient.api;

/** Its own builder. */
public class BillingFlowParams {

    private SkuDetails mSkuDetails;

    public static BillingFlowParams newBuilder() {
        return new BillingFlowParams();
    }

    public BillingFlowParams setSkuDetails(SkuDetails skuDetails) {
        mSkuDetails = skuDetails;
        return this;
    }

    /**
     * Builds without checking that SkuDetails was set; Play Billing throws instead.
     */
    public BillingFlowParams build() {
        return this;
    }

    SkuDetails getSkuDetails() {
        return mSkuDetails;
    }
}
