/*
 * Wraps the Play Billing client so the rest of the app can load product details, launch purchases,
 * restore owned purchases and consume purchase tokens, with results reported through PayLib
 * listeners and EV events. The constructor connects the BillingClient, and each background task
 * (LoadItemTask, RestoreTask, ConsumeTask, PurchaseTask) extends PayLibTask, which first waits up
 * to two seconds for the client to become ready. Purchase results arrive asynchronously in
 * onPurchasesUpdated. That method matches them against the single PurchaseOp in mCurrPurchaseOp,
 * checks their signatures and then ends the op. Restores rebuild mPurchaseTags and mPurchases,
 * keyed by store sku, and PurchaseTask reads these maps when the store reports an item as already
 * owned. mCurrPurchaseOp and mCurrRestore keep a second purchase, or a second restore started
 * through the public methods, from running alongside the first.
 */
package com.obnomex.paylib.googleplaylib;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.obnomex.events.EV;
import com.obnomex.p4p.App;
import com.obnomex.p4p.P4PConsts;
import com.obnomex.p4p.P4PSimpleAsyncTask;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.AboProduct;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.paylib.google.util.Base64;
import com.obnomex.paylib.google.util.Base64DecoderException;

import java.lang.reflect.Method;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Registers itself as the BillingClient's purchase listener, and as the consume and acknowledge
 * listener for calls that pass this. The consume and acknowledge callbacks have empty bodies, so
 * the outcome of those calls is not acted on.
 */
public class PayLibGooglePlayApi extends PayLib implements PurchasesUpdatedListener, ConsumeResponseListener, AcknowledgePurchaseResponseListener
{

    /**
     * Generated when library is not connected to external service
     */
    public static final String NO_SERVICE_ERROR = "PayLibGoogleApi3->no Play service to bind!";

    /**
     * A single Calendar reused by every call to normalizeToDayStart, so its fields keep the last
     * normalized date between calls.
     */
    private static Calendar normalizerCalendar = Calendar.getInstance();

    /**
     * The constructor
     *
     * @param ctx   the context
     * @param param the public key for the app
     */
    public PayLibGooglePlayApi(Context ctx, String param)
    {
        // PayLib keeps the context as mCtx, and connect() later passes it to
        // BillingClient.newBuilder.
        super(ctx);
        // The key must be set before any verification runs, because verifyPurchase passes this
        // Base64 string to generatePublicKey on every check.
        mBase64PublicKey = param;
        // Starts an asynchronous connection. mBillingSupported and mSubscriptionSupported stay
        // false until onBillingSetupFinished reports OK.
        connect();
    }

    /**
     * Billing client library (use this to call play store services)
     */
    private BillingClient mBillingClient;

    /**
     * Base64 encoded public key used to verify purchases
     */
    protected String mBase64PublicKey;

    /**
     * Flag indicating if billing is supported
     */
    protected boolean mBillingSupported = false;


    /**
     * Flag indicating if subscriptions are supported
     */
    protected boolean mSubscriptionSupported = false;

    /**
     * Currently running purchase operation
     */
    protected PurchaseOp mCurrPurchaseOp = null;

    /**
     * Current consume tasks
     */
    protected List<ConsumeTask> mConsumeTasks = new ArrayList<>();

    /**
     * Here we remember the restored purchase tags after initial restore action
     */
    protected HashMap<String, PurchaseTag> mPurchaseTags;

    /**
     * Here we remember the google purchase objects from restore for later re-verification
     */
    protected HashMap<String, Purchase> mPurchases;


    /**
     * Here we remember the current restore task that we performed (in order not to have 2 running at the same time)
     */
    protected RestoreTask mCurrRestore;

    /**
     * Current load item tasks
     */
    protected List<LoadItemTask> mCurrLoadTasks = new ArrayList<>();

    /**
     * Consumes owned purchases whose sku is in the set, by running a RestoreTask with no listener.
     * In-app records match on their raw sku, and subscription records match on their raw sku or
     * their mapped platform id. Returns false and consumes nothing when another restore is still
     * in mCurrRestore.
     */
    @Override
    public boolean consumePurchases(Set<String> productsToConsume)
    {
        if (mCurrRestore != null)
        {
            return false;
        }
        // mCurrRestore is set before the task is queued, so a second call made right away sees it.
        // RestoreTask.onPostExecute clears it.
        mCurrRestore = new RestoreTask(null, null);
        mCurrRestore.setConsume(productsToConsume);
        mCurrRestore.executeOnExecutor(executor);

        return true;
    }

    /**
     * A single thread runs the load, restore and consume tasks one after another, in the order
     * they were submitted. PurchaseTask does not use it and runs on the P4P executor instead.
     */
    Executor executor = Executors.newSingleThreadExecutor();

    @Override
    public void loadItemData(PayLibItemDataListener listener, List<String> productIdList, String lang)
    {
        // The constructor maps each id to a store sku and sorts it into the in-app or subscription
        // query list.
        LoadItemTask task = new LoadItemTask(listener, productIdList);

        // The list is locked because onTaskFinished removes the task from a billing callback, not
        // from the thread that added it.
        synchronized (mCurrLoadTasks)
        {
            mCurrLoadTasks.add(task);
        }

        task.executeOnExecutor(executor);
    }

    @Override
    public String purchaseItem(PayLibPurchaseListener listener, SkuItem item, Object tag)
    {
        // Always throws, because launchBillingFlow needs an Activity to show the purchase screen.
        throw new IllegalStateException("For GooglePlayBilling library You must use purchaseItem( Activity caller, PayLibPurchaseListener listener, SkuItem item, Object tag )");
    }

    @Override
    public String purchaseItem(Activity caller, PayLibPurchaseListener listener, SkuItem item, Object tag)
    {
        // Returns null without starting anything when the item is null or the tag is not a
        // PurchaseTag.
        if (item != null && tag instanceof PurchaseTag)
        {
            // The PurchaseTask constructor claims mCurrPurchaseOp. If another purchase is still
            // open it gets no op, its doInBackground returns false, and getRequestId returns null.
            PurchaseTask task = new PurchaseTask(caller, listener, item, (PurchaseTag) tag);
            task.executeOnP4PExecutor();

            return task.getRequestId();
        }

        return null;
    }

    /**
     * Runs a full restore of in-app and subscription purchases and reports each one to the
     * listener. Returns false when a restore is already running, and in that case the listener is
     * never called.
     */
    @Override
    public boolean restoreManagedItems(PayLibRestoreListener listener, Object tag)
    {
        if (mCurrRestore != null)
        {
            return false;
        }
        mCurrRestore = new RestoreTask(listener, tag);
        mCurrRestore.executeOnExecutor(executor);

        return true;
    }

    /**
     * This app is down, all resources need to be released, all operations need to finalize
     */
    @Override
    public synchronized void shutdown()
    {
        // Posts the init-failed event only when a client existed, so a second shutdown posts
        // nothing.
        if (mBillingClient != null)
        {
            mBillingClient.endConnection();
            // Once the field is null, the next PayLibTask.onPreExecute calls connect() and builds
            // a new client.
            mBillingClient = null;
            EV.post("evPayLibInitFailed", NO_SERVICE_ERROR);
        }
    }


    /**
     * Consumes the Play tokens stored in the given tags. Unlike the Set overload, this does not
     * check mCurrRestore, so it can run beside a restore. An empty or null list returns false.
     */
    @Override
    public boolean consumePurchases(List<PurchaseTag> tagsToConsume)
    {
        if (tagsToConsume == null || tagsToConsume.size() == 0)
        {
            return false;
        }

        ConsumeTask task = new ConsumeTask(tagsToConsume);
        // The task stays in mConsumeTasks until ConsumeTask has seen a consume response for every
        // tag.
        mConsumeTasks.add(task);
        task.executeOnExecutor(executor);


        return true;
    }

    /**
     * Generates a public key from the supplied string
     *
     * @param encodedPublicKey public key
     * @return public key
     */
    protected PublicKey generatePublicKey(String encodedPublicKey)
    {
        // Decodes the Base64 text into X.509-encoded bytes and builds the key with the algorithm
        // named in P4PConsts. verifyPurchase catches every exception thrown here, so a bad key
        // simply means no purchase verifies.
        try
        {
            byte[] decodedKey = Base64.decode(encodedPublicKey);
            KeyFactory keyFactory = KeyFactory.getInstance(P4PConsts.get.GPIAB3_KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        }
        catch (NoSuchAlgorithmException e)
        {
            // A missing algorithm comes from the platform, not from the input, so it is rethrown
            // as a RuntimeException rather than as an argument error.
            throw new RuntimeException(e);
        }
        catch (InvalidKeySpecException e)
        {
            throw new IllegalArgumentException(e);
        }
        catch (Base64DecoderException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Verifies the signature in the purchase data
     *
     * @param decodedKey  a decoded key
     * @param purchase_data purchase data
     * @param signature   signature of data taken from the purchase
     * @return true if signature is valid, false otherwise
     */
    protected boolean verify(PublicKey decodedKey, String purchase_data, String signature)
    {
        // Checks the Base64 signature against the raw purchase JSON with the signature algorithm
        // from P4PConsts.
        Signature sig;

        try
        {
            sig = Signature.getInstance(P4PConsts.get.GPIAB3_SIGNATURE_ALGORITHM);
            sig.initVerify(decodedKey);
            // getBytes() uses the platform default charset, so the JSON must be encoded the same
            // way it was when signed.
            sig.update(purchase_data.getBytes());

            if (!sig.verify(Base64.decode(signature)))
            {
                return false;
            }

            return true;
        }
        catch (NoSuchAlgorithmException e)
        {
        }
        catch (InvalidKeyException e)
        {
        }
        catch (SignatureException e)
        {
        }
        catch (Base64DecoderException e)
        {
        }

        // Reached only through one of the caught exceptions, so any bad algorithm, key, signature
        // or Base64 counts as not verified.
        return false;
    }

    /**
     * Verifies the signature in the purchase data via reflection
     *
     * @param purchase_data purchase data
     * @param key     the decoded key
     * @param signature   signature of data taken from the purchase
     * @return true if signature is valid, false otherwise
     */
    protected boolean verify2(byte[] purchase_data, Object key, byte[] signature)
    {
        // Runs the same signature check as verify, but finds the classes, the methods and the
        // byte-array type by name from P4PConsts through reflection.
        try
        {
            Class<?> sigClass = Class.forName(P4PConsts.get.GPIAB3_SIGNATURE_CLASS);
            Class<?> keyClass = Class.forName(P4PConsts.get.GPIAB3_PUBLICKEY_CLASS);
            Method gi = sigClass.getDeclaredMethod(P4PConsts.get.GPIAB3_GETINSTANCE_METHOD, String.class);
            // The String argument is the signature algorithm, so this builds the same kind of
            // verifier as verify does.
            Object sig = gi.invoke(this, P4PConsts.get.GPIAB3_SIGNATURE_ALGORITHM);
            Method init = sig.getClass().getMethod(P4PConsts.get.GPIAB3_INITVERIFY_METHOD, keyClass);
            Method updateSig = sig.getClass().getMethod(P4PConsts.get.GPIAB3_UPDATE_METHOD, Class.forName(P4PConsts.get.GPIAB3_BYTEARRAY_TYPE));
            Method verifySig = sig.getClass().getMethod(P4PConsts.get.GPIAB3_VERIFY_METHOD, Class.forName(P4PConsts.get.GPIAB3_BYTEARRAY_TYPE));

            init.invoke(sig, key);
            updateSig.invoke(sig, purchase_data);
            Object result = verifySig.invoke(sig, signature);
            // Any result other than Boolean.FALSE counts as valid. A failed lookup or call throws
            // and returns false through the catch below.
            return !result.equals(Boolean.FALSE);
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Verifies the purchase transaction
     *
     * @param pubkey   Base64 encoded public key
     * @param data     data json string
     * @param sigature sigature of the data
     * @return true if purchase transaction is valid, false otherwise
     */
    protected boolean verifyPurchase(String pubkey, String data, String sigature)
    {
        // Passes only when both verify and verify2 accept the signature. Null data, an empty
        // signature, or any exception such as a bad key gives false.
        if (data == null)
            return false;

        boolean result = false;

        try
        {

            // With an empty signature nothing is checked and result stays false.
            if (!TextUtils.isEmpty(sigature))
            {
                final PublicKey key = generatePublicKey(pubkey);

                // The empty branch leaves result false. A purchase must pass the direct check and
                // the reflective check before it counts.
                if (!verify(key, data, sigature) || !verify2(data.getBytes(), key, Base64.decode(sigature)))
                {
                }
                else
                {
                    result = true;
                }
            }
        }
        catch (Throwable t)
        {
        }

        return result;
    }

    @Override
    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
    {
    }

    @Override
    public void onAcknowledgePurchaseResponse(@NonNull BillingResult billingResult)
    {
    }

    /**
     * Called by the BillingClient after a billing flow. On OK with a list, each purchase goes to
     * handlePurchase. Any other outcome, including OK with a null list, a cancel or an error,
     * reaches the else branch and fails the current op.
     */
    @Override
    public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases)
    {


        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null)
        {

            for (Purchase purchase : purchases)
            {
                handlePurchase(purchase);
            }
        }
        else
        {
            // When a consumable is already owned, it is consumed so the user can buy it again.
            // Other item types fall straight through to the failure handling below.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED)
            {
                // Trigger all purchase token consumption for consumable products

                if (mCurrPurchaseOp != null && mCurrPurchaseOp.item != null && mCurrPurchaseOp.item.getStoreSku() != null &&mCurrPurchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE)
                {


                    String productUniversalIdOrReal = mCurrPurchaseOp.item.getStoreSku();

                    boolean consumedSuccess = false;

                    //Already owned, try to consume items first
                    if ( purchases != null )
                    {
                        for (Purchase purchase : purchases)
                        {
                            // The reported sku is cut to its base and mapped to the platform id,
                            // so a purchase matches either on its raw store sku or on that mapped
                            // id.
                            String skuUniversal = getGoogleSubscriptionBaseSku(purchase.getSku());

                            if (PayLib.getSkuMapping() != null)
                            {
                                skuUniversal = PayLib.getSkuMapping().mapToPlatformSku(skuUniversal);
                            }

                            // Try to consume this
                            if (  productUniversalIdOrReal.equals(purchase.getSku()) || productUniversalIdOrReal.equals(skuUniversal))
                            {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                // The response reaches this class's empty onConsumeResponse. The
                                // current op is still ended as failed below, so the user has to
                                // start the purchase again.
                                mBillingClient.consumeAsync(consumeParams, this);
                                consumedSuccess = true;
                            }
                        }
                    }

                    // no matching purchases?
                    if ( ! consumedSuccess )
                    {
                        //already owned, create restore task to consume this product
                        Set<String> productsToConsume = new HashSet<>();
                        productsToConsume.add(productUniversalIdOrReal);

                        consumePurchases(productsToConsume);
                    }
                }
            }

            // In case of item already owned or not owned or cancelled, we remove pending tag etc
            if (mCurrPurchaseOp != null)
            {
                // The tag and event are read from mCurrPurchaseOp before endAsyncPurchaseOp,
                // because that call sets the field to null.
                removePendingPurchaseTag(mCurrPurchaseOp.tag);
                EV.post("evPayLibPurchaseFailed", mCurrPurchaseOp.tag);
                endAsyncPurchaseOp(mCurrPurchaseOp.item, false, null, null);
            }
        }
    }

    /**
     * Handles one purchase from a successful flow, but only when a purchase op is open and the
     * purchase's raw or mapped sku equals the op's store sku. Purchases that do not match are
     * dropped without any event. A purchase that is not in the PURCHASED state, such as a pending
     * one, or that fails signature checks, ends the op as failed.
     */
    private void handlePurchase(Purchase purchase)
    {
        if (purchase == null)
        {
            return;
        }
        try
        {
            final String data = purchase.getOriginalJson();
            final String signature = purchase.getSignature();

            if (mCurrPurchaseOp != null)
            {
                String productUniversalIdOrReal = mCurrPurchaseOp.item.getStoreSku();
                String skuUniversal = getGoogleSubscriptionBaseSku(purchase.getSku());

                if (PayLib.getSkuMapping() != null)
                {
                    skuUniversal = PayLib.getSkuMapping().mapToPlatformSku(skuUniversal);
                }

                if (productUniversalIdOrReal.equals(purchase.getSku()) || productUniversalIdOrReal.equals(skuUniversal))
                {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(mBase64PublicKey, data, signature))
                    {
                        // The purchase is stored under its raw store sku, so a later
                        // ITEM_ALREADY_OWNED in PurchaseTask can find its token for consumption.
                        synchronized (mPurchases)
                        {
                            mPurchases.put(purchase.getSku(), purchase);
                        }

                        PurchaseTag tag = null;
                        if (mCurrPurchaseOp.tag instanceof PurchaseTag)
                        {
                            tag = (PurchaseTag) mCurrPurchaseOp.tag;
                            // The tag takes the purchase's order and token data and goes into the
                            // app's pending list. It is also cached in mPurchaseTags for later
                            // re-purchase checks.
                            tag.updateFromPurchase(purchase);
                            addPendingPurchaseTag(tag);
                            synchronized (mPurchaseTags)
                            {
                                mPurchaseTags.put(purchase.getSku(), tag);
                            }

                            // Purchases that are not acknowledged are acknowledged here. Only
                            // purchases whose op tag is a PurchaseTag reach this branch.
                            if (!purchase.isAcknowledged())
                            {
                                AcknowledgePurchaseParams acknowledgePurchaseParams =
                                        AcknowledgePurchaseParams.newBuilder()
                                                .setPurchaseToken(purchase.getPurchaseToken())
                                                .build();
                                mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, this);
                            }
                        }

                        // The op is ended before the event is posted. The event uses the local
                        // tag, which stays null when the op's tag was not a PurchaseTag.
                        endAsyncPurchaseOp(mCurrPurchaseOp.item, true, purchase.getOrderId(), purchase.getPurchaseToken());

                        // Posted 500 ms later, on the same delay the failure events use.
                        EV.postDelayed("evPayLibPurchaseSuccess", tag, 500);
                    }
                    else
                    {
                        // The failure event is posted before endAsyncPurchaseOp clears
                        // mCurrPurchaseOp.
                        EV.postDelayed("evPayLibPurchaseFailed", mCurrPurchaseOp.tag, 500);
                        endAsyncPurchaseOp(mCurrPurchaseOp.item, false, purchase.getOrderId(), purchase.getPurchaseToken());
                    }
                }
            }
        }
        catch (Throwable t)
        {
        }

    }

    /**
     * Checks that the purchase carries a sku, a purchase token and a signature
     */
    private static boolean isPurchaseValid(@NonNull Purchase purchase)
    {
        // Checks only that the sku, token and signature are non-empty. It does not check the
        // signature itself.
        return !TextUtils.isEmpty(purchase.getSku()) && !TextUtils.isEmpty(purchase.getPurchaseToken()) && !TextUtils.isEmpty(purchase.getSignature());
    }

    protected void addPendingPurchaseTag(Object tag)
    {
        // Does nothing when the app has no subscription model or the tag is not a PurchaseTag.
        if (App.get().abo() != null && tag instanceof PurchaseTag)
        {
            App.get().abo().addPending((PurchaseTag)tag);
        }

    }

    protected void removePendingPurchaseTag(Object tag)
    {
        // Mirrors addPendingPurchaseTag under the same guards, removing the tag from the app's
        // pending list.
        if (App.get().abo() != null && tag instanceof PurchaseTag)
        {
            App.get().abo().removePending((PurchaseTag)tag);
        }

    }

    /**
     * Synchronized and a no-op while a client exists, so the constructor and later calls from
     * onPreExecute never build two clients. After shutdown, mBillingClient is null and a new
     * client is built.
     */
    protected synchronized void connect()
    {
        if (mBillingClient != null)
        {
            return;
        }

        // Passing this as listener sends every purchase update to onPurchasesUpdated. The builder
        // also enables pending purchases, which the library expects before build.
        mBillingClient = BillingClient.newBuilder(mCtx)
                .setListener(this)
                .enablePendingPurchases()
                .build();

        mBillingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingServiceDisconnected()
            {
                // Only posts the init-failed event. mBillingClient stays set, so connect() returns
                // early until shutdown clears it.
                EV.post("evPayLibInitFailed", NO_SERVICE_ERROR);
            }

            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult)
            {

                // Both flags are reset first so that a failed setup leaves them false. The
                // subscription feature is queried only after billing itself reports OK.
                mSubscriptionSupported = false;
                mBillingSupported = false;

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    mBillingSupported = true;

                    int subsResponse = mBillingClient.isFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS)
                            .getResponseCode();

                    if (subsResponse == BillingClient.BillingResponseCode.OK)
                    {
                        mSubscriptionSupported = true;
                    }
                }
            }
        });
    }


    /**
     * Represents a single asynchronous payment operation
     */
    protected class PurchaseOp
    {
        /**
         * Holds one purchase in progress. Subscriptions query as SUBS and every other item type as
         * INAPP. The requestId is the creation time in milliseconds as text.
         */
        protected PurchaseOp(PayLibPurchaseListener listener, SkuItem item, Object tag)
        {
            this.listener = listener;
            this.item = item;
            this.tag = tag;

            this.skuType = item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION ? BillingClient.SkuType.SUBS : BillingClient.SkuType.INAPP;
        }

        /**
         * Listener for this operation (is fired upon completion of this operation)
         */
        PayLibPurchaseListener listener;

        /**
         * Request id
         */
        String requestId = "" + System.currentTimeMillis();

        /**
         * Item to purchase
         */
        SkuItem item;

        /**
         * Tag that will be forwarded to final purchase event
         */
        Object tag;

        /**
         * SkuType to purchase (inapp or subs)
         */
        String skuType;
    }

    /**
     * Starts an asynchronous payment operation
     *
     * @param listener listener that will be informed upon completion of this operation
     * @param item     item to purchase
     * @param tag      that'll be forwarded to final event
     * @return this purchase operation, or null if there's already an operation in progress
     */
    protected synchronized PurchaseOp startAsyncPurchaseOp(PayLibPurchaseListener listener, SkuItem item, Object tag)
    {
        // Synchronized, so only one op can be open. Returns null while another op exists, and that
        // op stays open until endAsyncPurchaseOp.
        if (mCurrPurchaseOp != null)
        {
            return null;
        }

        mCurrPurchaseOp = new PurchaseOp(listener, item, tag);

        return mCurrPurchaseOp;
    }

    /**
     * ends an asynchronous purchase operation
     *
     * @param item    the corresponding item
     * @param success flag indicating if this op result showed success
     */
    protected synchronized void endAsyncPurchaseOp(SkuItem item, boolean success, String businessToken, String googlePlayToken)
    {
        // Writes the order id and Play token onto the op's item, then tells its listener about the
        // result. It reads its data from mCurrPurchaseOp, not from the item passed in.
        try
        {
            if (mCurrPurchaseOp != null)
            {
                mCurrPurchaseOp.item.setTransactionId(businessToken);
                mCurrPurchaseOp.item.setGooglePlayToken(googlePlayToken);
                if (mCurrPurchaseOp.listener != null)
                {
                    mCurrPurchaseOp.listener.payLibPurchaseResult(mCurrPurchaseOp.requestId, mCurrPurchaseOp.item, success, mCurrPurchaseOp.tag);
                }
            }
        }
        catch (Throwable t)
        {
        }
        // Cleared even when the listener throws, so the next purchase can start.
        mCurrPurchaseOp = null;
    }

    /**
     * Sets the time of day to midnight in the Calendar's default time zone. For example, a
     * purchase at 14:35:12.250 becomes 00:00:00.000 on the same date. Restores use it to report
     * the start date of a subscription period.
     */
    public static Date normalizeToDayStart(Date orig)
    {
        normalizerCalendar.setTime(orig);
        normalizerCalendar.set(Calendar.HOUR_OF_DAY, 0);
        normalizerCalendar.set(Calendar.MINUTE, 0);
        normalizerCalendar.set(Calendar.SECOND, 0);
        normalizerCalendar.set(Calendar.MILLISECOND, 0);
        return normalizerCalendar.getTime();
    }

    /**
     * Base for every billing task. onPreExecute reconnects after shutdown, and doInBackground
     * waits for the client to become ready. Subclasses call super.doInBackground and give up when
     * it returns false.
     */
    protected abstract class PayLibTask extends P4PSimpleAsyncTask
    {
        @Override
        protected Boolean doInBackground()
        {
            // wait for mBillingClient to become ready
            if (mBillingClient.isReady())
            {
                return true;
            }

            // The client is polled every 50 ms until 2000 ms have passed, which is at most 40
            // checks after the first one. Then the wait returns false.
            long TIMEOUT = 2000;

            long time = TIMEOUT;
            while (time > 0)
            {
                try
                {
                    Thread.sleep(50);
                }
                catch (Throwable t)
                {
                }

                time -= 50;

                if (mBillingClient.isReady())
                {
                    return Boolean.TRUE;
                }
            }

            return false;
        }

        @Override
        protected void onPreExecute()
        {
            // if PayLibGoogleApi is not connected, connect it!
            if (mBillingClient == null)
            {
                connect();
            }
        }
    }

    /**
     * Looks up price and text details for a list of product ids. In-app skus and subscription skus
     * go out as two parallel queries, and their items are collected in mResults. The listener gets
     * everything once both queries have answered. If no id produced a sku, no query is sent and
     * the listener is never called.
     */
    protected class LoadItemTask extends PayLibTask
    {
        private List<SkuItem> mResults = new ArrayList<>();
        private PayLibItemDataListener mListener;
        private List<String> mSkus = new ArrayList<>();
        private List<String> mSubsSkus = new ArrayList<>();

        private boolean subscriptionPending;
        private boolean inappPending;

        public LoadItemTask(PayLibItemDataListener listener, List<String> productIdList)
        {
            String sku;
            String realSku;

            for (String id : productIdList)
            {
                if (PayLib.getSkuMapping() == null)
                {
                    // Without a sku mapping, the store sku is just the id in lower case.
                    realSku = id.toLowerCase();
                }
                else
                {
                    realSku = PayLib.getSkuMapping().mapToStoreSku(id);
                }

                if (isGoogleSubscription(realSku))
                {
                    // Subscriptions are queried under their versioned store sku, and mSubsListener
                    // turns them back into base skus.
                    sku = getGoogleSubscriptionVersionedSku(realSku);
                    mSubsSkus.add(sku);
                }
                else
                {
                    mSkus.add(realSku);
                }
            }

            mListener = listener;
        }

        /**
         * Turns each SkuDetails into a SkuItem and keeps the SkuDetails on it as its object, which
         * PurchaseTask later needs to launch the flow. A non-OK result or a null list adds nothing
         * but still marks the query done.
         */
        private SkuDetailsResponseListener mInappListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list)
            {
                synchronized (mResults)
                {
                    if (list != null)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            for (SkuDetails skuDetails : list)
                            {
                                String sku = skuDetails.getSku();
                                String price = skuDetails.getPrice();
                                String title = skuDetails.getTitle();
                                String description = skuDetails.getDescription();
                                String type = skuDetails.getType();

                                if (PayLib.getSkuMapping() != null)
                                {
                                    sku = PayLib.getSkuMapping().mapToPlatformSku(sku);
                                }

                                // Items that do not have the SUBS type are created as ENTITLED, so
                                // consumable products also come back as ENTITLED here.
                                SkuItem item = new SkuItem(sku, type.equals(BillingClient.SkuType.SUBS) ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.ENTITLED, false);
                                item.setObject(skuDetails);
                                item.setTitle(title);
                                item.setDescription(description);
                                double micros = skuDetails.getPriceAmountMicros();
                                // The price comes in micros, so 1990000 micros becomes 1.99 in the
                                // reported currency.
                                double priceValue = micros / 1000000d;

                                item.setPriceParsed(price, skuDetails.getPriceCurrencyCode(), priceValue);
                                mResults.add(item);
                            }
                        }
                    }
                }

                // Clearing the flag counts this query as answered even when it failed, so the
                // listener still fires.
                inappPending = false;
                onTaskFinished();
            }
        };

        /**
         * Same conversion as the in-app listener, but the versioned store sku is cut back to its
         * base before mapping. The item then carries the same id form that was requested.
         */
        private SkuDetailsResponseListener mSubsListener = new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(@NonNull BillingResult billingResult, @Nullable List<SkuDetails> list)
            {

                synchronized (mResults)
                {
                    if (list != null)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            for (SkuDetails skuDetails : list)
                            {
                                String sku = skuDetails.getSku();
                                sku = getGoogleSubscriptionBaseSku(sku);
                                String price = skuDetails.getPrice();
                                String title = skuDetails.getTitle();
                                String description = skuDetails.getDescription();
                                String type = skuDetails.getType();

                                if (PayLib.getSkuMapping() != null)
                                {
                                    sku = PayLib.getSkuMapping().mapToPlatformSku(sku);
                                }

                                SkuItem item = new SkuItem(sku, type.equals(BillingClient.SkuType.SUBS) ? SkuItem.SkuItemType.SUBSCRIPTION : SkuItem.SkuItemType.ENTITLED, false);
                                item.setObject(skuDetails);
                                item.setTitle(title);
                                item.setDescription(description);
                                double micros = skuDetails.getPriceAmountMicros();
                                double priceValue = micros / 1000000d;

                                item.setPriceParsed(price, skuDetails.getPriceCurrencyCode(), priceValue);
                                mResults.add(item);
                            }
                        }
                    }
                }

                // Marks the subscription query done whatever its result, mirroring the in-app
                // listener.
                subscriptionPending = false;
                onTaskFinished();
            }
        };

        /**
         * Runs after each query response and acts only once neither query is pending. It then
         * hands mResults to the listener and removes the task from mCurrLoadTasks.
         */
        private void onTaskFinished()
        {
            if (!subscriptionPending && !inappPending)
            {
                // This is the last handled request
                if (mListener != null)
                {
                    mListener.payLibItemDataLoaded(mResults);
                }

                synchronized (mCurrLoadTasks)
                {
                    mCurrLoadTasks.remove(this);
                }
            }
        }

        @Override
        protected Boolean doInBackground()
        {
            // If the client never becomes ready, no query is sent and the listener is not called.
            Boolean isReady = super.doInBackground();

            if (!isReady)
            {
                return false;
            }

            if ( mSkus.size() > 0 )
            {
                // The pending flag is set before the query goes out, so onTaskFinished waits for
                // this answer.
                inappPending = true;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(mSkus).setType(BillingClient.SkuType.INAPP);
                mBillingClient.querySkuDetailsAsync(params.build(), mInappListener);

            }

            if ( mSubsSkus.size() > 0 )
            {
                subscriptionPending = true;
                SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
                params.setSkusList(mSubsSkus).setType(BillingClient.SkuType.SUBS);
                mBillingClient.querySkuDetailsAsync(params.build(), mSubsListener);
            }

            return Boolean.TRUE;
        }
    }

    /**
     * Reads all owned in-app and subscription purchases through queryPurchases. Each record is
     * checked for PURCHASED state and signature, then either consumed or turned into a PurchaseTag
     * that is acknowledged and reported to the listener. Afterwards it reconciles the app's
     * pending purchase tags with the tokens verified in this run. The resulting maps replace the
     * shared mPurchaseTags and mPurchases.
     */
    protected class RestoreTask extends PayLibTask
    {
        private PayLibRestoreListener mListener;
        private Object mTag;
        /**
         * mConsumeAll consumes every verified purchase. mProductsToConsume consumes only purchases
         * whose sku is in the set. With neither set, records go through the restore path.
         */
        protected boolean mConsumeAll = false;
        protected Set<String> mProductsToConsume = null;

        /**
         * Both maps are keyed by the raw store sku of the record, which for subscriptions can be
         * the versioned sku.
         */
        private HashMap<String, PurchaseTag> restoredPurchaseTags = new HashMap<>();
        private HashMap<String, Purchase> restoredPurchasePurchases = new HashMap<>();

        /**
         * Purchase tokens of the purchases whose signature was verified during this restore
         */
        private Set<String> verifiedPurchaseTokens = new HashSet<>();


        public RestoreTask(PayLibRestoreListener listener, Object tag)
        {
            mListener = listener;
            mTag = tag;
        }


        public void setConsume(Set<String> productsToConsume)
        {
            mProductsToConsume = productsToConsume;
        }

        public void setConsumeAll()
        {
            mConsumeAll = true;
        }


        @Override
        protected Boolean doInBackground()
        {
            Boolean isReady = super.doInBackground();

            if (!isReady)
            {
                return false;
            }

            // Readiness comes first. If the client is not ready, performRestore does not run and
            // the task returns false.
            return performRestore();
        }

        protected boolean performRestore()
        {

            boolean restored = false;


            // The flag is set in onBillingSetupFinished, so a restore that runs before setup has
            // reported OK skips the in-app query.
            if (mBillingSupported)
            {
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);

                for (Purchase record : purchasesResult.getPurchasesList())
                {

                    final String data = record.getOriginalJson();
                    final String signature = record.getSignature();

                    // Records that are not PURCHASED or fail signature checks are skipped
                    // completely, including for consumption.
                    if (record.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(mBase64PublicKey, data, signature))
                    {
                        verifiedPurchaseTokens.add(record.getPurchaseToken());
                        try
                        {
                            String product_id = record.getSku();
                            String realProduct_id;

                            // With a mapping, product_id becomes the platform id, and
                            // realProduct_id becomes the store sku mapped back from that raw sku.
                            if (PayLib.getSkuMapping() != null)
                            {
                                realProduct_id = product_id;
                                product_id = PayLib.getSkuMapping().mapToPlatformSku(realProduct_id);
                                realProduct_id = PayLib.getSkuMapping().mapToStoreSku(realProduct_id);
                            }
                            else
                            {
                                realProduct_id = product_id;
                            }

                            if (mConsumeAll)
                            {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(record.getPurchaseToken())
                                                .build();
                                mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);
                            }
                            else if (mProductsToConsume != null && mProductsToConsume.contains(record.getSku()))
                            {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(record.getPurchaseToken())
                                                .build();
                                mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);
                            }
                            else
                            {
                                // Records without a sku, token or signature are neither tagged nor
                                // reported, but the loop still counts them as restored.
                                if (isPurchaseValid(record))
                                {
                                    // When the payload does not rebuild a tag, pending tags are
                                    // searched by store sku, platform id or mapped store sku. The
                                    // loop does not stop at the first hit, so the last matching
                                    // pending tag wins.
                                    PurchaseTag tag = PurchaseTag.restore(record.getOrderId(), record.getPurchaseToken(), record.getSku(), record.getDeveloperPayload());

                                    if (tag == null)
                                    {
                                        // Try to find this in pending purchases?
                                        if (App.get().abo().getPendingPurchaseTags() != null)
                                        {
                                            for (PurchaseTag pendingTag : App.get().abo().getPendingPurchaseTags())
                                            {
                                                if (pendingTag.getOriginalStoreProductId().equalsIgnoreCase(record.getSku()) || pendingTag.getPayloadP4PProductId().equalsIgnoreCase(product_id) || pendingTag.getOriginalStoreProductId().equalsIgnoreCase(realProduct_id))
                                                {
                                                    // Hit
                                                    pendingTag.updateFromPurchase(record);
                                                    tag = pendingTag;
                                                }
                                            }
                                        }
                                    }

                                    // Only tagged records enter the maps, and onPostExecute
                                    // reports that tagged count to the listener.
                                    if (tag != null)
                                    {
                                        restoredPurchaseTags.put(record.getSku(), tag);
                                        restoredPurchasePurchases.put(record.getSku(), record);
                                    }

                                    // Acknowledges any untagged purchase as well, as long as it
                                    // passed the checks above.
                                    if (!record.isAcknowledged())
                                    {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(record.getPurchaseToken())
                                                        .build();
                                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, PayLibGooglePlayApi.this);

                                    }

                                    if (mListener != null)
                                    {
                                        String payLoad = record.getDeveloperPayload();
                                        // An empty developer payload is replaced by the tag's own
                                        // payload when a tag was found.
                                        if ( ( payLoad == null || payLoad.length() == 0 ) && tag != null )
                                        {
                                            payLoad = tag.getPayload();
                                        }

                                        mListener.payLibItemRestored(product_id, payLoad, mTag, record.getOrderId(), record.getPurchaseToken(), record.getSku());
                                    }
                                }
                            }

                            // Set for every verified record, whether it was consumed, reported or
                            // skipped as incomplete.
                            restored = true;

                        }
                        catch (Throwable t)
                        {
                            // An error in one record is logged, and the loop goes on with the next
                            // record.
                            Log.e("PayLib", "restore error", t);
                        }
                    }
                }
            }

            // Subscriptions follow the same flow as in-app purchases, but ids are cut to their
            // base sku first and listeners receive period data.
            if (mSubscriptionSupported)
            {
                Purchase.PurchasesResult purchasesResult = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);

                for (Purchase record : purchasesResult.getPurchasesList())
                {
                    final String data = record.getOriginalJson();
                    final String signature = record.getSignature();

                    if (record.getPurchaseState() == Purchase.PurchaseState.PURCHASED && verifyPurchase(mBase64PublicKey, data, signature))
                    {
                        verifiedPurchaseTokens.add(record.getPurchaseToken());
                        try
                        {
                            String product_id_original = record.getSku();
                            // product_id starts as the base sku, so the mapping and pending-tag
                            // matches below work on the base id and not on the versioned one.
                            String product_id = getGoogleSubscriptionBaseSku(product_id_original);
                            String realProduct_id;

                            if (PayLib.getSkuMapping() != null)
                            {
                                realProduct_id = product_id;
                                product_id = PayLib.getSkuMapping().mapToPlatformSku(realProduct_id);
                                realProduct_id = PayLib.getSkuMapping().mapToStoreSku(realProduct_id);
                            }
                            else
                            {
                                realProduct_id = product_id;
                            }

                            if (mConsumeAll)
                            {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(record.getPurchaseToken())
                                                .build();
                                mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);
                            }
                            else if (mProductsToConsume != null && (mProductsToConsume.contains(record.getSku()) || mProductsToConsume.contains(product_id)))
                            {
                                ConsumeParams consumeParams =
                                        ConsumeParams.newBuilder()
                                                .setPurchaseToken(record.getPurchaseToken())
                                                .build();
                                mBillingClient.consumeAsync(consumeParams, PayLibGooglePlayApi.this);
                            }
                            else
                            {
                                // Find in outstanding purchase tags, and if not found, add to restored
                                if (isPurchaseValid(record))
                                {
                                    // Built the same way as in the in-app pass. When no tag comes
                                    // back, the last pending tag that matches on sku or id is
                                    // used.
                                    PurchaseTag tag = PurchaseTag.restore(record.getOrderId(), record.getPurchaseToken(), record.getSku(), record.getDeveloperPayload());

                                    if (tag == null)
                                    {
                                        // Try to find this in pending purchases?
                                        if (App.get().abo().getPendingPurchaseTags() != null)
                                        {
                                            for (PurchaseTag pendingTag : App.get().abo().getPendingPurchaseTags())
                                            {
                                                if (pendingTag.getOriginalStoreProductId().equalsIgnoreCase(record.getSku()) || pendingTag.getPayloadP4PProductId().equalsIgnoreCase(product_id) || pendingTag.getOriginalStoreProductId().equalsIgnoreCase(realProduct_id))
                                                {
                                                    // Hit
                                                    pendingTag.updateFromPurchase(record);
                                                    tag = pendingTag;
                                                }
                                            }
                                        }
                                    }

                                    if (tag != null)
                                    {
                                        restoredPurchaseTags.put(record.getSku(), tag);
                                        restoredPurchasePurchases.put(record.getSku(), record);
                                    }

                                    if (!record.isAcknowledged())
                                    {
                                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                                AcknowledgePurchaseParams.newBuilder()
                                                        .setPurchaseToken(record.getPurchaseToken())
                                                        .build();
                                        mBillingClient.acknowledgePurchase(acknowledgePurchaseParams, PayLibGooglePlayApi.this);

                                    }

                                    if (mListener != null)
                                    {
                                        String payLoad = record.getDeveloperPayload();
                                        if ( ( payLoad == null || payLoad.length() == 0 ) && tag != null )
                                        {
                                            payLoad = tag.getPayload();
                                        }

                                        // The period start is the purchase time cut to midnight,
                                        // and the end is passed as null.
                                        mListener.payLibSubscriptionPeriodRestored(product_id, payLoad, mTag, record.getOrderId(), normalizeToDayStart(new Date(record.getPurchaseTime())), null /*until*/, record.getPurchaseToken(), record.getSku());
                                    }
                                }
                            }

                            restored = true;
                        }
                        catch (Throwable t)
                        {
                            Log.e("PayLib", "restore error", t);
                        }
                    }
                }
            }

            // Reconciles the app's pending purchase tags with this restore. A tag whose Play token
            // was verified in this run counts as restored, and a tag that lacks tokens can borrow
            // them from a matching restored tag.
            if ( App.get().abo() != null && App.get().abo().getPendingPurchaseTags() != null && App.get().abo().getPendingPurchaseTags().size() > 0 )
            {
                boolean dirty = false;

                for (PurchaseTag ptag : App.get().abo().getPendingPurchaseTags() )
                {
                    try
                    {
                        String sku = ptag.getPayloadP4PProductId();
                        // The payload product id is cut to its base sku, mapped to the platform
                        // id, which is also used as uniqueIdentifier, and then mapped back to a
                        // store sku.
                        sku = getGoogleSubscriptionBaseSku(sku);

                        String uniqueIdentifier = sku;

                        if (PayLib.getSkuMapping() != null)
                        {
                            uniqueIdentifier = PayLib.getSkuMapping().mapToPlatformSku(sku);
                            sku = PayLib.getSkuMapping().mapToStoreSku(uniqueIdentifier);
                        }


                        // A pending tag with both ids and a token verified in this run is added
                        // under its store sku. A tag already restored under that key takes
                        // priority.
                        if ( ptag.getGooglePlayToken() != null && ptag.getGooglePlayToken().length() > 0 && ptag.getTransactionId() != null && ptag.getTransactionId().length() > 0 && verifiedPurchaseTokens.contains(ptag.getGooglePlayToken()) )
                        {
                            if (!restoredPurchaseTags.containsKey(sku))
                            {
                                restoredPurchaseTags.put(sku, ptag);
                            }
                        }
                        else
                        {
                            // PlayToken or transactionId missing -> search the restored tags by store sku
                            for (PurchaseTag foundTag : restoredPurchaseTags.values() )
                            {
                                // Only a restored tag with both ids and the same original store
                                // sku can supply data. The loop stops at the first such tag, even
                                // when the key is already taken.
                                if ( foundTag.getGooglePlayToken() != null && foundTag.getGooglePlayToken().length() > 0 && foundTag.getTransactionId() != null && foundTag.getTransactionId().length() > 0 && foundTag.getOriginalStoreProductId().equalsIgnoreCase(sku))
                                {
                                    if (!restoredPurchaseTags.containsKey(sku))
                                    {
                                        // The pending tag copies the found tag's data and is
                                        // stored. dirty records that the app model changed and
                                        // must be saved.
                                        ptag.updateFromPurchaseTag(foundTag);

                                        restoredPurchaseTags.put(sku, ptag);
                                        dirty = true;
                                    }
                                    break;
                                }
                            }
                        }


                        // A pending tag is reported again only when its token was verified in this
                        // run, so it can repeat a record already reported by the passes above.
                        if (mListener != null && ptag.getGooglePlayToken() != null && verifiedPurchaseTokens.contains(ptag.getGooglePlayToken()))
                        {
                            String payLoad = ptag.getPayload();
                            mListener.payLibItemRestored(uniqueIdentifier, payLoad, mTag, ptag.getTransactionId(), ptag.getGooglePlayToken(), ptag.getOriginalStoreProductId());

                        }
                    }
                    catch (Throwable t)
                    {}
                }

                // Saves only when a pending tag took data from a restored tag.
                if ( dirty )
                {
                    App.get().abo().save();
                }
            }

            // Each restore replaces the shared maps with new ones, so entries from an earlier
            // restore that were not found again are dropped.
            setRestoredPurchaseTags(restoredPurchaseTags);
            setRestoredPurchaseTokens(restoredPurchasePurchases);
            return restored;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The listener gets false and the number of tagged purchases. mCurrRestore is cleared
            // only when it still points at this task. A RestoreTask that PurchaseTask only calls
            // performRestore on never reaches this method.
            super.onPostExecute(result);
            if (mListener != null)
            {
                mListener.payLibRestoreFinished(false, restoredPurchasePurchases.size());
            }
            if (mCurrRestore == this)
            {
                mCurrRestore = null;
            }
        }
    }

    /**
     * Store restored purchase tags for later Google Play operations (for payload items that should be consumed upon first purchase)
     *
     * @param restoredPurchaseTags purchase tags restored
     */
    protected void setRestoredPurchaseTags(HashMap<String, PurchaseTag> restoredPurchaseTags)
    {
        // A null argument keeps the previous map. Any other value replaces it, and handlePurchase
        // then adds to the same map.
        if (restoredPurchaseTags != null)
        {
            mPurchaseTags = restoredPurchaseTags;
        }
    }

    /**
     * Here we remember the original raw, signed purchase object in order to be able to re-verify upon every restore
     *
     * @param restoredPurchasePurchases purchases restored
     */
    protected void setRestoredPurchaseTokens(HashMap<String, Purchase> restoredPurchasePurchases)
    {
        // Same rule as setRestoredPurchaseTags. A null argument keeps the earlier purchases, and
        // any other value replaces them.
        if (restoredPurchasePurchases != null)
        {
            mPurchases = restoredPurchasePurchases;
        }
    }

    /**
     * Task for performing a single purchase
     */
    protected class PurchaseTask extends PayLibTask
    {
        /**
         * Null when the constructor could not claim mCurrPurchaseOp because another purchase was
         * still open.
         */
        private PurchaseOp purchaseOp;
        private Activity caller;

        /**
         * This is here to be able to call launch Billing flow after possible consumption
         */
        private BillingFlowParams purchaseParams;

        /**
         * The GooglePlayToken of purchase to consume before purchase (in case we try to re-purchase managed item)
         */
        private String gpTokenToConsume;

        /**
         * The op is claimed at construction, not when the task runs. The item's original store id
         * is set to the versioned sku for subscriptions, and to the plain store sku for every
         * other type.
         */
        public PurchaseTask(@NonNull Activity caller, @Nullable PayLibPurchaseListener listener, @NonNull SkuItem item, @NonNull PurchaseTag tag)
        {
            this.caller = caller;
            purchaseOp = startAsyncPurchaseOp(listener, item, tag);

            String storeOriginal = item.getStoreSku();
            if (item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION)
            {
                item.setOriginalStoreProductId(getGoogleSubscriptionVersionedSku(storeOriginal));
            }
            else
            {
                item.setOriginalStoreProductId(storeOriginal);
            }
        }


        /**
         * Posts the failure event 500 ms later and ends the op. Does nothing when this task never
         * got an op.
         */
        private void onPurchaseFailed()
        {
            if (purchaseOp != null)
            {
                EV.postDelayed("evPayLibPurchaseFailed", purchaseOp.tag, 500);
                endAsyncPurchaseOp(purchaseOp.item, false, null, null);
            }
        }


        /**
         * With a token, the old purchase is consumed first, and the flow is launched again from
         * the consume callback only if that consume succeeds. Without a token, the flow is
         * launched at once. Either way the tag becomes pending only when the launch itself returns
         * OK.
         */
        private void consumeAndPurchase(String pgTokenToConsume)
        {
            if ( pgTokenToConsume != null )
            {
                ConsumeParams consumeParams =
                        ConsumeParams.newBuilder()
                                .setPurchaseToken(pgTokenToConsume)
                                .build();

                ConsumeResponseListener listener = new ConsumeResponseListener() {
                    @Override
                    public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
                    {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            // purchaseParams was built in doInBackground before any path reaches
                            // this method, so it is never null here.
                            BillingResult result = mBillingClient.launchBillingFlow(caller, purchaseParams);

                            if ( result.getResponseCode() == BillingClient.BillingResponseCode.OK )
                            {
                                addPendingPurchaseTag(purchaseOp.tag);
                            }
                            else
                            {
                                onPurchaseFailed();
                            }

                        }
                        else
                        {
                            onPurchaseFailed();
                        }
                    }
                };
                mBillingClient.consumeAsync(consumeParams, listener);
            }
            else
            {
                BillingResult result = mBillingClient.launchBillingFlow(caller, purchaseParams);
                if ( result.getResponseCode() == BillingClient.BillingResponseCode.OK )
                {
                    addPendingPurchaseTag(purchaseOp.tag);
                }
                else
                {
                    onPurchaseFailed();
                }
            }
        }

        /**
         * Called to start the actual async purchase. We suppose the billing service is bound here, but this needs to be verified
         */
        @Override
        protected Boolean doInBackground()
        {

            if (purchaseOp == null)
            {
                // Returned before the readiness wait, because there is no op to report on.
                return false;
            }

            Boolean isReady = super.doInBackground();

            if (!isReady)
            {
                return false;
            }

            // start the billing flow

            if (mBillingSupported)
            {
                // A subscription needs subscription support. Other types need only billing
                // support, which is checked above.
                if (!(purchaseOp.item.getItemType() == SkuItem.SkuItemType.SUBSCRIPTION && !mSubscriptionSupported))
                {

                    // The item's object must be the SkuDetails that LoadItemTask attached. Items
                    // from any other source return false here.
                    if (purchaseOp.item.getObject() != null && purchaseOp.item.getObject() instanceof SkuDetails)
                    {
                        purchaseParams = BillingFlowParams.newBuilder().setSkuDetails((SkuDetails) purchaseOp.item.getObject()).build();

                        // OK means only that the flow started. The actual purchase result arrives
                        // later in onPurchasesUpdated.
                        BillingResult result = mBillingClient.launchBillingFlow(caller, purchaseParams);

                        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            addPendingPurchaseTag(purchaseOp.tag);
                        }
                        else if (result.getResponseCode() == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED )
                        {
                            // Already owned: try to find the matching restored purchase tag, consume if needed to allow a later purchase
                            PurchaseTag ptag = (mPurchaseTags != null? mPurchaseTags.get(purchaseOp.item.getStoreSku()) : null);

                            try
                            {
                                // If nothing is found, re-run the restore here
                                if ( ptag == null )
                                {
                                    // Without a cached tag, a restore runs inline on this
                                    // background thread to refresh mPurchaseTags and mPurchases,
                                    // and the lookup is tried again. This does not go through
                                    // mCurrRestore.
                                    if ( new RestoreTask(null, null).performRestore() )
                                    {
                                        ptag = (mPurchaseTags != null ? mPurchaseTags.get(purchaseOp.item.getStoreSku()) : null);
                                    }
                                }

                                if ( purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE)
                                {
                                    // For a consumable, the owned token is taken from mPurchases
                                    // under the store sku and kept for a possible
                                    // consume-then-buy.
                                    if ( mPurchases != null && mPurchases.containsKey(purchaseOp.item.getStoreSku()))
                                    {
                                        gpTokenToConsume = mPurchases.get(purchaseOp.item.getStoreSku()).getPurchaseToken();
                                    }
                                }

                                // With no tag even after the restore, only a consumable that has a
                                // known token can go ahead, by consuming and buying again. Every
                                // other case fails the op.
                                if ( ptag == null )
                                {
                                    // Initially bought, consume
                                    if ( purchaseOp.item.getItemType() == SkuItem.SkuItemType.CONSUMABLE)
                                    {
                                        if (gpTokenToConsume != null )
                                        {
                                            consumeAndPurchase(gpTokenToConsume);

                                        }
                                        else
                                        {
                                            onPurchaseFailed();
                                            return Boolean.FALSE;
                                        }
                                    }
                                    else
                                    {
                                        onPurchaseFailed();
                                        return Boolean.FALSE;
                                    }
                                }
                                else
                                {
                                    AboModel abo = App.get().abo();
                                    // The local record is looked up by transaction id first, then
                                    // by product id and document date.
                                    AboModel.Item pitem = abo.getItemByTransactionId(ptag.getTransactionId());

                                    if (pitem == null)
                                    {
                                         pitem = abo.getItem(ptag.getPayloadP4PProductId(), ptag.getDocDate());
                                    }

                                    // Not known locally, requires re-finalize
                                    if (pitem == null)
                                    {
                                        // Unknown locally: the purchase is finalized again from
                                        // the tag, but only when the tag carries both the product
                                        // and the document.
                                        AboProduct product = ptag.getAboProduct();
                                        PdfDocument doc = ptag.getDoc();
                                        if (product != null && doc != null)
                                        {
                                            if (!App.get().finalizePurchaseSuccess(ptag, ptag.getTransactionId(), false))
                                            {
                                                onPurchaseFailed();
                                                return Boolean.FALSE;
                                            }
                                        }
                                    }
                                    else if (pitem != null && !pitem.isSynchronized())
                                    {
                                        // Known locally, but not synchronized to backend
                                        if ( !App.get().runP2PSync(pitem))
                                        {
                                            onPurchaseFailed();
                                            return Boolean.FALSE;
                                        }
                                        // Saved only after a successful sync, so the synchronized
                                        // state is stored.
                                        App.get().abo().save();
                                    }

                                    // An entitled item, or a tag naming the same item, ends as a
                                    // successful restore that reuses the stored ids. Any other
                                    // case consumes the old token, which is null for
                                    // non-consumables, and then launches the flow.
                                    if (purchaseOp.item.getItemType() == SkuItem.SkuItemType.ENTITLED || ((PurchaseTag)(purchaseOp.tag)).isSamePurchaseItem(ptag) )
                                    {
                                        // Pure restore
                                        endAsyncPurchaseOp(purchaseOp.item, true, ptag.getTransactionId(), ptag.getGooglePlayToken());
                                    }
                                    else
                                    {
                                        // Different purchase item: consume, then purchase again
                                        consumeAndPurchase(gpTokenToConsume);
                                    }
                                }
                            }
                            catch (Throwable t)
                            {
                                // Any exception in the already-owned handling fails the op, so
                                // mCurrPurchaseOp is released.
                                onPurchaseFailed();
                            }
                        }
                        else
                        {
                            onPurchaseFailed();
                        }


                    }
                    else
                    {
                        // SkuItem.Object must hold SkuDetails
                        return false;
                    }
                }
                else
                {
                    return false;
                }
            }
            else
            {
                return false;
            }

            // True means the flow was started or handled. The purchase result arrives later
            // through onPurchasesUpdated or the consume callback.
            return true;
        }

        public String getRequestId()
        {
            // Null when the constructor could not claim an op. That matches what purchaseItem
            // returns to its caller.
            return purchaseOp != null ? purchaseOp.requestId : null;
        }
    }

    /**
     * Reuses RestoreTask's readiness wait and executor handling, but replaces the restore with
     * consuming the Play tokens stored in the given tags. It removes itself from mConsumeTasks
     * once every tag has had a consume response.
     */
    protected class ConsumeTask extends RestoreTask
    {
        private Set<PurchaseTag> mTags = new HashSet<>();
        private Set<PurchaseTag> mPendingTags = new HashSet<>();


        public ConsumeTask(@NonNull List<PurchaseTag> tagsToConsume)
        {
            super(null, null);
            // Two copies are kept: mTags is iterated to send the consume requests, and
            // mPendingTags shrinks as responses arrive.
            mTags.addAll(tagsToConsume);
            mPendingTags.addAll(tagsToConsume);
        }

        /**
         * Runs on each consume response. The tag leaves this task's pending set and the app's
         * pending list, and the task leaves mConsumeTasks when nothing is left.
         */
        protected void onPurchaseConsumed(PurchaseTag tag)
        {
            mPendingTags.remove(tag);
            removePendingPurchaseTag(tag);

            if (mPendingTags.size() == 0)
            {
                mConsumeTasks.remove(this);
            }
        }

        @Override
        protected boolean performRestore()
        {
            if (mTags.size() == 0)
            {
                return false;
            }

            for (final PurchaseTag tag : mTags)
            {
                String token = tag.getGooglePlayToken();
                // Only tags with a non-empty token that report themselves as consumable are sent.
                // Other tags get no request.
                if (token != null && token.length() > 0 && tag.isConsumable())
                {

                    ConsumeParams consumeParams =
                            ConsumeParams.newBuilder()
                                    .setPurchaseToken(token)
                                    .build();
                    mBillingClient.consumeAsync(consumeParams, new ConsumeResponseListener() {
                        @Override
                        public void onConsumeResponse(@NonNull BillingResult billingResult, @NonNull String purchaseToken)
                        {
                            // Any response, successful or not, counts the tag as done.
                            onPurchaseConsumed(tag);
                        }
                    });
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // The inherited onPostExecute reports to no listener, because it was built with null,
            // and leaves mCurrRestore alone because this task never became it. If every response
            // arrived before this point, the task is removed here; removing it twice is harmless.
            super.onPostExecute(result);

            if (mPendingTags.size() == 0)
            {
                mConsumeTasks.remove(this);
            }
        }
    }
}
