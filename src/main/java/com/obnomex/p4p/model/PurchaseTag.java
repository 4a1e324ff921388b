package com.obnomex.p4p.model;

import com.android.billingclient.api.Purchase;
import com.obnomex.p4p.App;
import com.obnomex.paylib.PayLib;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The purchase of one issue: the app's product id, the release day and id, and, once the
 * store reported the purchase, its store sku, order id (transaction id) and purchase token. The
 * payload "productId|yyyy-MM-dd|docId" names the issue. Tags are equal for the same product and day.
 */
public class PurchaseTag {

    private final String mProductId;
    private final Date mDocDate;
    private final long mDocId;
    private String mStoreProductId;
    private String mTransactionId;
    private String mGooglePlayToken;

    public PurchaseTag(PdfDocument doc) {
        this(doc.getProductId(), doc.getReleaseDateFull(), doc.getId());
    }

    private PurchaseTag(String productId, Date docDate, long docId) {
        mProductId = productId;
        mDocDate = docDate;
        mDocId = docId;
        mStoreProductId = productId.toLowerCase(Locale.US);
    }

    /** The tag the payload names, with the purchase's ids; null when the payload names no issue. */
    public static PurchaseTag restore(String orderId, String purchaseToken, String sku, String developerPayload) {
        String[] parts = developerPayload == null ? new String[0] : developerPayload.split("\\|");
        if (parts.length != 3) {
            return null;
        }
        try {
            PurchaseTag tag = new PurchaseTag(parts[0], day().parse(parts[1]), Long.parseLong(parts[2]));
            tag.mStoreProductId = sku;
            tag.mTransactionId = orderId;
            tag.mGooglePlayToken = purchaseToken;
            return tag;
        } catch (ParseException | NumberFormatException e) {
            return null;
        }
    }

    static SimpleDateFormat day() {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    }

    public void updateFromPurchase(Purchase purchase) {
        mStoreProductId = purchase.getSku();
        mTransactionId = purchase.getOrderId();
        mGooglePlayToken = purchase.getPurchaseToken();
    }

    public void updateFromPurchaseTag(PurchaseTag tag) {
        mStoreProductId = tag.mStoreProductId;
        mTransactionId = tag.mTransactionId;
        mGooglePlayToken = tag.mGooglePlayToken;
    }

    public String getPayload() {
        return mProductId + "|" + day().format(mDocDate) + "|" + mDocId;
    }

    public String getPayloadP4PProductId() {
        return mProductId;
    }

    public String getOriginalStoreProductId() {
        return mStoreProductId;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public String getGooglePlayToken() {
        return mGooglePlayToken;
    }

    public Date getDocDate() {
        return mDocDate;
    }

    public AboProduct getAboProduct() {
        return new AboProduct(mProductId);
    }

    /** The issue in the loaded main JSON, or null. */
    public PdfDocument getDoc() {
        MainJSON json = App.get().getState().getMainJSON();
        return json == null ? null : json.getDocumentById(mDocId);
    }

    public boolean isSamePurchaseItem(PurchaseTag tag) {
        return equals(tag);
    }

    /** Single issues are consumed once recorded, so the product can be bought for the next issue. */
    public boolean isConsumable() {
        return !PayLib.isGoogleSubscription(mStoreProductId);
    }

    private String key() {
        return mProductId + "|" + day().format(mDocDate);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof PurchaseTag && key().equals(((PurchaseTag) o).key());
    }

    @Override
    public int hashCode() {
        return key().hashCode();
    }
}
