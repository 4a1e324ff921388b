package com.obnomex.p4p;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;

import com.obnomex.epaper.R;
import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;
import com.obnomex.p4p.model.AboModel;
import com.obnomex.p4p.model.ExternalAbo;
import com.obnomex.p4p.model.MainJSON;
import com.obnomex.p4p.model.PdfDocument;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;
import com.obnomex.paylib.SkuItem;
import com.obnomex.pushlib.PushManager;
import com.obnomex.pushlib.PushService;
import com.obnomex.util.FLog;
import com.obnomex.util.HttpHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The application: configuration, the loaded main JSON and the purchases.
 */
public class App extends Application {

    private static final String TAG = "App";

    private static App sInstance;

    private volatile AppState mState = new AppState(0, null);

    protected AboModel mAbo;

    private volatile String mPushToken;

    public static App get() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        C.get = setupConfig();
        mAbo = new AboModel(this);
        if (C.get.PUSH_SENDER_ID != null) {
            PushManager.init(new File(getFilesDir(), "push.dat").getPath(), C.get.SETTINGS_SK);
            // The push server URL comes with the main JSON: a token that came before it is
            // registered once it is there.
            EV.register("evAppInitDone", new EvReceiver() {
                @Override
                public boolean uiEvent(String event, Object data) {
                    if (getState().getMainJSON() == null) {
                        return true;
                    }
                    if (mPushToken != null) {
                        PushManager.get().registerForPushes(mPushToken);
                    }
                    return false;
                }
            });
            PushService.startService(this);
        }
        reloadContent();
    }

    protected C setupConfig() {
        return C.get;
    }

    public AppState getState() {
        return mState;
    }

    public AboModel abo() {
        return mAbo;
    }

    /** PushService has given the token to PushManager already; it is kept for "evAppInitDone". */
    public void onPushTokenReceived(String fcmToken) {
        mPushToken = fcmToken;
    }

    /** A free document, a bought issue (AboModel) or a logged-in external subscription opens. */
    public boolean hasAccess(PdfDocument doc) {
        return doc.isFree() || mAbo.getItem(doc.getProductId(), doc.getReleaseDateFull()) != null
                || !ExternalAbo.getAllAbos().isEmpty();
    }

    /**
     * Buys doc: loads its product, asks with the store's price, then starts the purchase. Success
     * records the issue and consumes the purchase, so the product can be bought for the next issue;
     * failure or cancel shows a message.
     */
    public void buyDocument(final Activity activity, final PdfDocument doc) {
        final PayLib payLib = PayLib.get();
        if (payLib == null || doc.isFree()) {
            return;
        }
        final PayLib.PayLibPurchaseListener result = new PayLib.PayLibPurchaseListener() {
            @Override
            public void payLibPurchaseResult(String requestId, SkuItem item, boolean success, Object tag) {
                PurchaseTag purchase = (PurchaseTag) tag;
                if (success && finalizePurchaseSuccess(purchase, purchase.getTransactionId(), true)) {
                    payLib.consumePurchases(Collections.singletonList(purchase));
                } else {
                    showMessage(activity, R.string.purchase_failed);
                }
            }
        };
        payLib.loadItemData(new PayLib.PayLibItemDataListener() {
            @Override
            public void payLibItemDataLoaded(List<SkuItem> items) {
                for (final SkuItem item : items) {
                    if (item.getStoreSku().equalsIgnoreCase(doc.getProductId())) {
                        new AlertDialog.Builder(activity)
                                .setMessage(getString(R.string.purchase_question, doc.getName(), item.getPrice()))
                                .setNegativeButton(android.R.string.cancel, null)
                                .setPositiveButton(R.string.kiosk_buy_button, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (payLib.purchaseItem(activity, result, item, new PurchaseTag(doc)) == null) {
                                            showMessage(activity, R.string.purchase_failed);
                                        }
                                    }
                                }).show();
                        return;
                    }
                }
                showMessage(activity, R.string.purchase_unavailable);
            }
        }, Collections.singletonList(doc.getProductId()), null);
    }

    private static void showMessage(Activity activity, int text) {
        new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Records the issue of a verified purchase under its transaction id, drops its pending tag and
     * posts "evDocAccessUpdated"; sync also sends it to the backend (in the background). False when
     * the transaction id is missing or recorded for another issue.
     */
    public boolean finalizePurchaseSuccess(PurchaseTag tag, String transactionId, boolean sync) {
        if (transactionId == null || transactionId.isEmpty()) {
            return false;
        }
        String productId = tag.getAboProduct().getProductId();
        AboModel.Item item = mAbo.getItemByTransactionId(transactionId);
        if (item == null) {
            item = mAbo.addItem(productId, tag.getDocDate(), transactionId, tag.getGooglePlayToken());
        } else if (!item.isFor(productId, tag.getDocDate())) {
            return false;
        }
        mAbo.removePending(tag);
        mAbo.save();
        EV.post("evDocAccessUpdated", tag);
        final AboModel.Item bought = item;
        if (sync && !bought.isSynchronized()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (runP2PSync(bought)) {
                        mAbo.save();
                    }
                }
            }).start();
        }
        return true;
    }

    /** Sends a bought item to the backend's purchase sync ("p2p"); on success it is marked synchronized. */
    public boolean runP2PSync(AboModel.Item item) {
        Request request = new Request.Builder().url(C.get.getBaseUrl() + "p2p")
                .post(RequestBody.create(item.toJson(), MediaType.get("application/json"))).build();
        try (Response response = HttpHelper.getAuthorizedHttpClient(C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD)
                .newCall(request).execute()) {
            if (response.isSuccessful()) {
                item.markSynchronized();
                return true;
            }
        } catch (IOException e) {
            FLog.log(TAG, "purchase sync failed: " + e);
        }
        return false;
    }

    /**
     * Loads the main JSON on a worker thread and posts "evAppInitDone" with the new state. The last
     * good copy is kept and used when the backend gives none.
     */
    public void reloadContent() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                mState = loadState(new File(getFilesDir(), "main.json"));
                EV.post("evAppInitDone", mState);
            }
        }).start();
    }

    private AppState loadState(File lastGood) {
        HttpHelper.Response<String> response =
                HttpHelper.RequestGet(C.get.getMainJsonUrl(), C.get.HTTP_USERNAME, C.get.HTTP_PASSWORD);
        try {
            if (response.commStatusOk()) {
                MainJSON json = new MainJSON(response.getContent());
                OutputStream out = new FileOutputStream(lastGood);
                out.write(response.getContent().getBytes("UTF-8"));
                out.close();
                return new AppState(1, json);
            }
        } catch (Exception e) {
            FLog.log(TAG, "main JSON not usable: " + e);
        }
        try {
            if (lastGood.exists()) {
                return new AppState(2, new MainJSON(readFile(lastGood)));
            }
        } catch (Exception e) {
            FLog.log(TAG, "last main JSON not usable: " + e);
        }
        return new AppState(-1, null);
    }

    private static String readFile(File file) throws java.io.IOException {
        InputStream in = new FileInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }
}
