/*
 * Extends the shared App with the e-paper layer: onCreate first lets App set up, then asks the
 * brand subclass for its region model and its cached external subscription. The popups helper and
 * the two tracking objects are made with the application object and live as long as it does.
 * initOnMainActivityCreate restores store purchases each time the main activity is created:
 * restored items that get recorded are collected and consumed together once the restore reports
 * that it has finished. The abstract methods are the brand's settings, and helpers here such as
 * hasExternalSSO and getGoogleAdUnitId turn their null or empty answers into "feature off".
 */
package com.obnomex.epaper;

import android.os.Build;

import com.obnomex.epaper.gui.PopupsHelper;
import com.obnomex.epaper.model.BaseExternalAbo;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.GA;
import com.obnomex.epaper.model.IVW;
import com.obnomex.p4p.App;
import com.obnomex.p4p.model.PurchaseTag;
import com.obnomex.paylib.PayLib;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The e-paper layer of the application: region model, popups, tracking, ads and the hooks each
 * brand app fills in.
 */
public abstract class BaseApp extends App {

    /**
     * Stays null until onCreate runs, so code reached from App.onCreate sees no region model.
     */
    private BaseRegionModel mRegionModel;
    private final PopupsHelper mPopups = new PopupsHelper();
    private final GA mGA = new GA();
    private final IVW mIvw = new IVW();

    public static BaseApp get() {
        // Throws ClassCastException if the running App is not a BaseApp.
        return (BaseApp) App.get();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called after super.onCreate() so that the subclass can use what App has already set up.
        mRegionModel = createRegionModel();
        createExternalAboFromCache();
    }

    public static boolean AMAZON_KINDLE() {
        // Matches the manufacturer regardless of case, e.g. "amazon" or "AMAZON".
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public BaseRegionModel regionModel() {
        return mRegionModel;
    }

    public PopupsHelper popups() {
        return mPopups;
    }

    public GA getGA() {
        return mGA;
    }

    public IVW getIvw() {
        return mIvw;
    }

    /** True when the main JSON carries a "sollazoMapping" parameter. */
    public boolean hasSollazoWidget() {
        // A main JSON that is not yet loaded yields false, not an exception.
        return getState().getMainJSON() != null && getState().getMainJSON().getParameter("sollazoMapping") != null;
    }

    public boolean hasExternalSSO() {
        // A null or empty base URL both count as having no external SSO.
        return getExtAboBaseUrl() != null && getExtAboBaseUrl().length() > 0;
    }

    /** The ad unit of a page's slot, or null without an ad server. */
    public String getGoogleAdUnitId(String page, String slot) {
        // A server id "/123/app" with page "kiosk" and slot "top" gives "/123/app/kiosk/top".
        return getGoogleAdServerId() == null ? null : getGoogleAdServerId() + "/" + page + "/" + slot;
    }

    /**
     * Runs when the main activity is created. Billing starts with a restore: the issues it reports
     * are recorded (finalizePurchaseSuccess), then their purchases are consumed.
     */
    protected void initOnMainActivityCreate() {
        final PayLib payLib = PayLib.get();
        // Without a billing library nothing is restored or consumed.
        if (payLib == null) {
            return;
        }
        // Filled from restore callbacks and read only in payLibRestoreFinished.
        final List<PurchaseTag> recorded = new ArrayList<>();
        payLib.restoreManagedItems(new PayLib.PayLibRestoreListener() {
            @Override
            public void payLibItemRestored(String productId, String payload, Object tag, String orderId,
                                           String purchaseToken, String storeSku) {
                PurchaseTag purchase = PurchaseTag.restore(orderId, purchaseToken, storeSku, payload);
                // Only purchases that PurchaseTag can restore and that finalizePurchaseSuccess
                // accepts are consumed; any others are left unconsumed.
                if (purchase != null && finalizePurchaseSuccess(purchase, orderId, true)) {
                    recorded.add(purchase);
                }
            }

            @Override
            public void payLibSubscriptionPeriodRestored(String productId, String payload, Object tag, String orderId,
                                                         Date from, Date until, String purchaseToken, String storeSku) {
                // the app sells single issues only
            }

            @Override
            public void payLibRestoreFinished(boolean failed, int restoredCount) {
                // Runs even when failed is true, consuming whatever was recorded before the
                // failure, possibly nothing.
                payLib.consumePurchases(recorded);
            }
        }, null);
    }

    public abstract int cmpAccountId();

    public abstract String cmpPMId();

    public abstract int cmpPropertyId();

    public abstract String cmpPropertyName();

    public abstract BaseExternalAbo createExternalAbo(String oAuthCode, String codeVerifier);

    public abstract BaseExternalAbo createExternalAboFromCache();

    protected abstract BaseRegionModel createRegionModel();

    public abstract String getAGBUrl();

    public abstract String getAppCenterId();

    public abstract String getAppPreffix();

    /**
     * Returning null or an empty string turns hasExternalSSO off.
     */
    public abstract String getExtAboBaseUrl();

    public abstract String getExtAboClientId();

    public abstract String getExtAboPasswordRemindUrl();

    public abstract String getExtAboSecret();

    /**
     * Returning null makes getGoogleAdUnitId return null for every slot.
     */
    public abstract String getGoogleAdServerId();

    public abstract String getIVWOfferIdentifier();

    public abstract String getImpressumUrl();

    public abstract String getNewsUrl();

    public abstract String getPrivacyUrl();

    public abstract String getPushAutoDownloadChannel();

    public abstract String getPushNewsChannel();

    public abstract String getPushPdfChannel();

    public abstract boolean usesGoogleAdsInPdfReader();
}
