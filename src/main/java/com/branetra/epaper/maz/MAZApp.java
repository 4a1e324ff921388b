/*
 * Supplies edition-specific values to BaseApp, mostly fixed literals or fields read from
 * Consts.get, and returns new ErasmoV4ExternalAbo and MAZRegionModel instances from the factory
 * overrides. setupConfig calls Consts.create before it reads Consts.get. It then builds the C
 * configuration object, sets static C flags and runs the base setup. getNewsUrl prefers a newsUrl
 * parameter from the state's main JSON and falls back to a constant. initOnMainActivityCreate
 * initialises PayLib before the base main-activity initialisation runs.
 */
package com.branetra.epaper.maz;

import com.obnomex.epaper.BaseApp;
import com.obnomex.epaper.model.BaseExternalAbo;
import com.obnomex.epaper.model.BaseRegionModel;
import com.obnomex.epaper.model.ErasmoV4ExternalAbo;
import com.obnomex.p4p.C;
import com.obnomex.paylib.PayLib;

public class MAZApp extends BaseApp {

    @Override
    public int cmpAccountId() {

        return Consts.get.CMP_ACCOUNT_ID;
    }

    @Override
    public String cmpPMId() {

        return Consts.get.CMP_PM_ID;
    }

    @Override
    public int cmpPropertyId() {

        return Consts.get.CMP_PROPERTY_ID;
    }

    @Override
    public String cmpPropertyName() {

        return Consts.get.CMP_PROPERTY_NAME;
    }

    @Override
    public BaseExternalAbo createExternalAbo(String companyIdUid, String password) {

        return new ErasmoV4ExternalAbo(companyIdUid, password);
    }

    @Override
    public BaseExternalAbo createExternalAboFromCache() {

        return new ErasmoV4ExternalAbo();
    }

    @Override
    protected BaseRegionModel createRegionModel() {
        return new MAZRegionModel();
    }

    @Override
    public String getAGBUrl() {

        return Consts.get.AGB_URL;
    }

    @Override
    public String getAppCenterId() {

        // The static C.HOCKEY_APPID_SETTING picks the id. STA and PROD map to their own constants,
        // and any other setting falls through to the live id.
        if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.STA) {
            return Consts.get.HOCKEY_APPID_STA;
        } else if (C.HOCKEY_APPID_SETTING == C.HOCKEY_APPID.PROD) {
            return Consts.get.HOCKEY_APPID_PROD;
        } else {
            return Consts.get.HOCKEY_APPID_LIVE;
        }
    }

    @Override
    public String getAppPreffix() {

        return "MAZ";
    }

    @Override
    public String getExtAboBaseUrl() {

        return Consts.get.EXTABO_PROD_BASE_URL;
    }

    @Override
    public String getExtAboClientId() {

        return Consts.get.EXTABO_PROD_CLIENT_ID;
    }

    @Override
    public String getExtAboPasswordRemindUrl() {

        return Consts.get.EXTABO_REMIND_URL;
    }

    @Override
    public String getExtAboSecret() {

        return Consts.get.EXTABO_PROD_SECRET;
    }

    @Override
    public String getGoogleAdServerId() {

        return "/AD_NETWORK_CODE/MAZ";
    }

    @Override
    public String getIVWOfferIdentifier() {

        return "IVW_OFFER_IDENTIFIER";
    }

    @Override
    public String getImpressumUrl() {

        return null;
    }

    @Override
    public String getNewsUrl() {

        String val = null;
        // The state and its main JSON are both null-checked, so when either is absent the lookup
        // is skipped instead of throwing.
        if (getState() != null && getState().getMainJSON() != null) {
            val = getState().getMainJSON().getParameter("newsUrl");
        }
        // An empty parameter counts as missing, so a blank newsUrl still yields
        // Consts.get.NEWS_URL.
        if (val == null || val.length() == 0) {
            val = Consts.get.NEWS_URL;
        }
        return val;
    }

    @Override
    public String getPrivacyUrl() {

        return null;
    }

    @Override
    public String getPushAutoDownloadChannel() {

        return null;
    }

    @Override
    public String getPushNewsChannel() {

        return "3018";
    }

    @Override
    public String getPushPdfChannel() {

        return "3019";
    }

    @Override
    protected void initOnMainActivityCreate() {

        // Runs before super, so the base initialisation only starts once initGoogleApi3 has
        // returned.
        PayLib.initGoogleApi3(this, Consts.get.PLAYK, false);
        super.initOnMainActivityCreate();
    }

    @Override
    public boolean usesGoogleAdsInPdfReader() {

        return true;
    }

    @Override
    protected C setupConfig() {

        // Must stay ahead of every Consts.get read below, because those reads use what create()
        // sets up.
        Consts.create();
        // Arguments are positional, so their order has to match the C constructor parameter for
        // parameter.
        C cfg =
                new C(
                        Consts.get.BUNDLE_ID,
                        Consts.get.APP_VERSION,
                        Consts.get.APP_NAME,
                        Consts.get.SETTINGS_SK,
                        Consts.get.HTTP_USERNAME,
                        Consts.get.HTTP_PASSWORD,
                        Consts.get.STA_BASE_URL,
                        Consts.get.PROD_BASE_URL,
                        Consts.get.RE_INIT_INTERVAL_SEC,
                        "",
                        "",
                        Consts.get.ABO_STORE_SK,
                        Consts.get.ARCHIVE_STORE_SK,
                        Consts.get.RELEASE_JSON_DATE_FORMAT,
                        Consts.get.COUPON_PRODUCT_PREFFIX, Consts.get.PRINTABO_PRODUCT_PREFFIX,
                        Consts.get.RESTORED_ABO_TRANSACTION_PREFFIX,
                        Consts.get.MAIN_JSON_PATH);
        cfg.setCompanyAppId(Consts.get.APPLICATION_ID);
        // On Amazon Kindle the push sender id stays null; on other devices it is the Google sender
        // id from Consts.
        cfg.PUSH_SENDER_ID =
                (AMAZON_KINDLE() ? null : Consts.get.GOOGLE_PUSH_SENDER_ID);

        // These are static fields of C, so they apply process-wide and not only to cfg.
        C.USE_APPID = true;
        C.USES_P4P_ADVERTS = false;
        C.USES_P4P_BUNDLE_PRODUCTS = false;
        C.USES_P4P_CATEGORIES = false;
        C.USES_P4P_AV_CATEGORIES = false;
        C.INAPP_MESSAGE_MAX_HISTORY_SIZE = 10;

        // The base setupConfig runs after the flags above are set, and its return value is
        // discarded in favour of cfg.
        super.setupConfig();
        return cfg;
    }
}
