/*
 * Holds the app configuration: build-wide switches as static fields and per-app values passed to
 * the constructor. App.onCreate stores the result of setupConfig in the static get, so get is null
 * before that. getBaseUrl picks the production or staging server by IS_LIVE_BUILD, which defaults
 * to production.
 */
package com.obnomex.p4p;

import android.os.Build;

/**
 * The app's configuration, built by the brand app's setupConfig().
 */
public class C {

    public static C get;

    public enum HOCKEY_APPID { STA, PROD, LIVE }

    public static HOCKEY_APPID HOCKEY_APPID_SETTING = HOCKEY_APPID.LIVE;
    public static boolean IS_LIVE_BUILD = true;

    public static boolean USE_APPID;
    public static boolean USES_P4P_ADVERTS;
    public static boolean USES_P4P_BUNDLE_PRODUCTS;
    public static boolean USES_P4P_CATEGORIES;
    public static boolean USES_P4P_AV_CATEGORIES;
    public static int INAPP_MESSAGE_MAX_HISTORY_SIZE;

    public final String BUNDLE_ID;
    public final String APP_VERSION;
    public final String APP_NAME;
    public final byte[] SETTINGS_SK;
    public final String HTTP_USERNAME;
    public final String HTTP_PASSWORD;
    public final String STA_BASE_URL;
    public final String PROD_BASE_URL;
    public final byte[] ABO_STORE_SK;
    public final String RELEASE_JSON_DATE_FORMAT;
    public final String MAIN_JSON_PATH;

    /**
     * Not final, so it can be set after construction; App.onCreate sets up push handling only when
     * it is non-null.
     */
    public String PUSH_SENDER_ID;
    public boolean NEWSSTAND = false;

    /**
     * Null until setCompanyAppId is called; Settings.getAppId returns it as the app id.
     */
    private String mCompanyAppId;

    public C(String bundleId, String appVersion, String appName, byte[] settingsSk,
             String httpUsername, String httpPassword, String staBaseUrl, String prodBaseUrl,
             int reInitIntervalSec, String staApiUrl, String prodApiUrl, byte[] aboStoreSk,
             byte[] archiveStoreSk, String releaseJsonDateFormat, String couponProductPreffix,
             String printAboProductPreffix, String restoredAboTransactionPreffix, String mainJsonPath) {
        BUNDLE_ID = bundleId;
        APP_VERSION = appVersion;
        APP_NAME = appName;
        SETTINGS_SK = settingsSk;
        HTTP_USERNAME = httpUsername;
        HTTP_PASSWORD = httpPassword;
        STA_BASE_URL = staBaseUrl;
        PROD_BASE_URL = prodBaseUrl;
        ABO_STORE_SK = aboStoreSk;
        RELEASE_JSON_DATE_FORMAT = releaseJsonDateFormat;
        MAIN_JSON_PATH = mainJsonPath;
    }

    public void setCompanyAppId(String companyAppId) {
        mCompanyAppId = companyAppId;
    }

    public String getCompanyAppId() {
        return mCompanyAppId;
    }

    public String getHttpUserAgent() {
        // For example, name Reader and version 3.1 on Android 13 give "Reader/3.1 (Android 13)".
        return APP_NAME + "/" + APP_VERSION + " (Android " + Build.VERSION.RELEASE + ")";
    }

    /** The backend's base URL, ending with "/". */
    public String getBaseUrl() {
        return IS_LIVE_BUILD ? PROD_BASE_URL : STA_BASE_URL;
    }

    public String getMainJsonUrl() {
        // Plain concatenation onto the base's trailing slash, so MAIN_JSON_PATH is relative; a
        // leading slash in it would give a double slash.
        return getBaseUrl() + MAIN_JSON_PATH;
    }
}
