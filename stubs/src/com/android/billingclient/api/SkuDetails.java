/* Stand-in for Play Billing 3.x (com.android.billingclient:billing). */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {

    private final JSONObject mData;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        // Accepts JSON with an empty productId or type, which Play Billing's constructor rejects.
        mData = new JSONObject(jsonSkuDetails);
    }

    public String getSku() {
        return mData.optString("productId");
    }

    public String getType() {
        return mData.optString("type");
    }

    public String getPrice() {
        return mData.optString("price");
    }

    public long getPriceAmountMicros() {
        return mData.optLong("price_amount_micros");
    }

    public String getPriceCurrencyCode() {
        return mData.optString("price_currency_code");
    }

    public String getTitle() {
        return mData.optString("title");
    }

    public String getDescription() {
        return mData.optString("description");
    }
}
