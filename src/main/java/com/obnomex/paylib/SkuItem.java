package com.obnomex.paylib;

/**
 * A product of the store with its details (the store's own object, title, price) and, after a
 * purchase, its ids.
 */
public class SkuItem {

    public enum SkuItemType { CONSUMABLE, SUBSCRIPTION, ENTITLED }

    private final String mSku;
    private final SkuItemType mType;
    private Object mObject;
    private String mTitle;
    private String mDescription;
    private String mPrice;
    private String mCurrencyCode;
    private double mPriceValue;
    private String mTransactionId;
    private String mGooglePlayToken;
    private String mOriginalStoreProductId;

    /** sku: the app's product id; owned is not kept (items come from the store's product list). */
    public SkuItem(String sku, SkuItemType type, boolean owned) {
        mSku = sku;
        mType = type;
    }

    public String getStoreSku() {
        return PayLib.getSkuMapping() != null ? PayLib.getSkuMapping().mapToStoreSku(mSku) : mSku.toLowerCase();
    }

    public SkuItemType getItemType() {
        return mType;
    }

    public Object getObject() {
        return mObject;
    }

    public void setObject(Object object) {
        mObject = object;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    /** The store's formatted price. */
    public String getPrice() {
        return mPrice;
    }

    public double getPriceValue() {
        return mPriceValue;
    }

    public void setPriceParsed(String price, String currencyCode, double value) {
        mPrice = price;
        mCurrencyCode = currencyCode;
        mPriceValue = value;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    public void setGooglePlayToken(String googlePlayToken) {
        mGooglePlayToken = googlePlayToken;
    }

    public void setOriginalStoreProductId(String originalStoreProductId) {
        mOriginalStoreProductId = originalStoreProductId;
    }
}
