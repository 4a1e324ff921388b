/*
 * Holds the MAZ brand's fixed values and builds every backend URL from one base read from the
 * "maz.backend" system property when an instance is made. create() must run before anything reads
 * get, because both this class's get and the base class's get stay null until then. The private
 * constructor also fills the two login fields that the base class declares without values. The
 * brand app's BaseApp hooks can then read them through either static.
 */
package com.branetra.epaper.maz;

/**
 * The MAZ app's constants. The backend names are placeholders on a reserved name; the setting
 * (system property) "maz.backend" points the app at another backend, e.g. http://127.0.0.1:8080.
 */
public class Consts extends com.obnomex.epaper.Consts {

    /**
     * Null until create() runs; create() replaces it with a new instance on each call.
     */
    public static Consts get;

    private final String BACKEND = System.getProperty("maz.backend", "https://backend.invalid");

    public final int CMP_ACCOUNT_ID = 0;
    public final String CMP_PM_ID = "0";
    public final int CMP_PROPERTY_ID = 0;
    public final String CMP_PROPERTY_NAME = "maz.epaper.app";

    public final String AGB_URL = BACKEND + "/agb.html";
    public final String NEWS_URL = BACKEND + "/news.html";

    public final String HOCKEY_APPID_STA = "maz-sta";
    public final String HOCKEY_APPID_PROD = "maz-prod";
    public final String HOCKEY_APPID_LIVE = "maz-live";

    public final String EXTABO_PROD_BASE_URL = BACKEND + "/sso";
    public final String EXTABO_PROD_CLIENT_ID = "maz-epaper";
    public final String EXTABO_REMIND_URL = BACKEND + "/sso/remind";
    public final String EXTABO_PROD_SECRET = "maz-epaper-secret";

    /** Placeholder, not a key: no purchase verifies against it. */
    public final String PLAYK = "PLAY_PUBLIC_KEY";

    public final String BUNDLE_ID = "com.branetra.epaper.maz";
    public final String APP_VERSION = "1.0";
    public final String APP_NAME = "MAZ E-Paper";
    /**
     * getBytes() without a charset uses the platform default, so the key bytes follow that
     * default.
     */
    public final byte[] SETTINGS_SK = "maz-settings-key".getBytes();
    public final String HTTP_USERNAME = "epaper";
    public final String HTTP_PASSWORD = "epaper";
    public final String STA_BASE_URL = BACKEND + "/";
    public final String PROD_BASE_URL = BACKEND + "/";
    public final int RE_INIT_INTERVAL_SEC = 3600;
    public final byte[] ABO_STORE_SK = "maz-abostore-key".getBytes();
    public final byte[] ARCHIVE_STORE_SK = "maz-archive-key!".getBytes();
    public final String RELEASE_JSON_DATE_FORMAT = "yyyy-MM-dd";
    public final String COUPON_PRODUCT_PREFFIX = "coupon_";
    public final String PRINTABO_PRODUCT_PREFFIX = "printabo_";
    public final String RESTORED_ABO_TRANSACTION_PREFFIX = "restored_";
    public final String MAIN_JSON_PATH = "maz/main.json";

    public final String APPLICATION_ID = "MAZ";
    public final String GOOGLE_PUSH_SENDER_ID = "000000000000";

    private Consts() {
        // The base class leaves these fields unset, so they are assigned here rather than
        // declared.
        ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN = "https://login.invalid/maz";
        ERASMO_WEB_VIEW_LOGIN_PATH =
                "/authorize?redirect_uri=%s&client_id=%s&code_challenge=%s&code_challenge_method=S256&response_type=code";
    }

    /** Sets both this class's and the base class's instance. */
    public static void create() {
        // Assigned before the base class's static so that both statics hold the same instance once
        // this method returns.
        get = new Consts();
        com.obnomex.epaper.Consts.get = get;
    }
}
