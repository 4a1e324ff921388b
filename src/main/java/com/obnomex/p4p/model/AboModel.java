/*
 * Keeps the user's bought issues and pending purchase tags in memory and mirrors them into one
 * JSON string in a CryptedStorage file. The constructor reads that string back once. addPending
 * and removePending write it straight away, while addItem and Item.markSynchronized change memory
 * only until save() is called. Items are found by product id and release day, or by transaction
 * id.
 */
package com.obnomex.p4p.model;

import android.content.Context;

import com.obnomex.p4p.C;
import com.obnomex.util.CryptedStorage;
import com.obnomex.util.FLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The user's purchases, kept encrypted across restarts: the bought issues (by product id and
 * release day, or by transaction id) and the purchase tags of purchases still pending.
 */
public class AboModel {

    /**
     * The single storage slot; it holds the whole {"pending":[...],"items":[...]} object as one
     * string.
     */
    private static final int KEY_DATA = 1;

    private final CryptedStorage mStorage;
    private final List<PurchaseTag> mPending = new ArrayList<>();
    private final List<Item> mItems = new ArrayList<>();

    /** A bought issue. */
    public static class Item {
        private final JSONObject mData;

        Item(JSONObject data) {
            mData = data;
        }

        public boolean isFor(String productId, Date date) {
            // Days are compared as yyyy-MM-dd text, so any two times on the same calendar day
            // match.
            return mData.optString("product").equals(productId) && mData.optString("day").equals(PurchaseTag.day().format(date));
        }

        public synchronized boolean isSynchronized() {
            return mData.optBoolean("synchronized");
        }

        public synchronized void markSynchronized() {
            try {
                mData.put("synchronized", true);
            } catch (JSONException e) {
                // a boolean always fits
            }
        }

        /** The item as JSON: product, day, transaction, token, synchronized. */
        public synchronized String toJson() {
            return mData.toString();
        }
    }

    public AboModel(Context ctx) {
        mStorage = new CryptedStorage(new File(ctx.getFilesDir(), "abo.dat").getPath(), C.get.ABO_STORE_SK);
        mStorage.load();
        try {
            // A store that is empty or was never written yields "{}", which loads as no pending
            // tags and no items.
            JSONObject data = new JSONObject(mStorage.getString(KEY_DATA, "{}"));
            JSONArray pending = data.optJSONArray("pending");
            // A JSONException ends loading at that entry, for example a tag without "store" or
            // "payload". Entries read before it stay and later ones are dropped; if it happens
            // while reading pending tags, every item is dropped too.
            for (int i = 0; pending != null && i < pending.length(); i++) {
                JSONObject tag = pending.getJSONObject(i);
                mPending.add(PurchaseTag.restore(tag.optString("transaction", null), tag.optString("token", null),
                        tag.getString("store"), tag.getString("payload")));
            }
            JSONArray items = data.optJSONArray("items");
            for (int i = 0; items != null && i < items.length(); i++) {
                mItems.add(new Item(items.getJSONObject(i)));
            }
        } catch (JSONException e) {
            FLog.log("AboModel", "stored purchases not usable: " + e);
        }
    }

    public synchronized void addPending(PurchaseTag tag) {
        // Tags are equal for the same product and day, so removing first replaces an older tag of
        // that issue with this one and moves it to the end, instead of listing the issue twice.
        mPending.remove(tag);
        mPending.add(tag);
        save();
    }

    public synchronized void removePending(PurchaseTag tag) {
        // The data is written only when the tag was listed.
        if (mPending.remove(tag)) {
            save();
        }
    }

    /** A copy of the pending tags. */
    public synchronized List<PurchaseTag> getPendingPurchaseTags() {
        return new ArrayList<>(mPending);
    }

    public synchronized Item getItemByTransactionId(String transactionId) {
        for (Item item : mItems) {
            // optString gives an empty string for an item without a transaction, so a null
            // transactionId never matches.
            if (item.mData.optString("transaction").equals(transactionId)) {
                return item;
            }
        }
        return null;
    }

    /** The bought issue of the product released on date's day, or null. */
    public synchronized Item getItem(String productId, Date date) {
        for (Item item : mItems) {
            if (item.isFor(productId, date)) {
                return item;
            }
        }
        return null;
    }

    public synchronized Item addItem(String productId, Date date, String transactionId, String purchaseToken) {
        try {
            // JSONObject.put drops a key whose value is null, so a missing transaction or token is
            // simply absent from the stored item.
            Item item = new Item(new JSONObject().put("product", productId).put("day", PurchaseTag.day().format(date))
                    .put("transaction", transactionId).put("token", purchaseToken));
            mItems.add(item);
            return item;
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized boolean save() {
        try {
            JSONArray pending = new JSONArray();
            for (PurchaseTag tag : mPending) {
                // These are the fields the constructor passes to PurchaseTag.restore. A null id or
                // token leaves its key out, and optString with a null default reads it back as
                // null.
                pending.put(new JSONObject().put("payload", tag.getPayload()).put("store", tag.getOriginalStoreProductId())
                        .put("transaction", tag.getTransactionId()).put("token", tag.getGooglePlayToken()));
            }
            JSONArray items = new JSONArray();
            for (Item item : mItems) {
                // Each item is copied by re-parsing its text under the item's own lock, so the
                // stored array holds new objects rather than the ones in mItems.
                items.put(new JSONObject(item.toJson()));
            }
            mStorage.setString(KEY_DATA, new JSONObject().put("pending", pending).put("items", items).toString());
        } catch (JSONException e) {
            // A JSON failure returns false before setString runs, so the storage keeps what was
            // last written.
            return false;
        }
        // Otherwise the result is whatever the storage's own save reports.
        return mStorage.save();
    }
}
