package com.obnomex.epaper.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.obnomex.epaper.Consts;
import com.obnomex.p4p.App;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Erasmo v4 login (OAuth2 with PKCE): the code from the web login and its verifier are exchanged
 * for an access token at {base}/token, then {base}/subscription tells whether the subscription
 * is valid. A VALID login is cached and restored at the next start.
 */
public class ErasmoV4ExternalAbo extends BaseExternalAbo {

    private static final String PREFS = "ErasmoV4ExternalAbo";
    private static final String KEY_TOKEN = "accessToken";

    private String mCode;
    private String mCodeVerifier;
    private String mAccessToken;
    private boolean mCredentialsValid;

    public ErasmoV4ExternalAbo(String oAuthCode, String codeVerifier) {
        mCode = oAuthCode;
        mCodeVerifier = codeVerifier;
    }

    /** Restores the login cached by a VALID check; it is listed only when there is one. */
    public ErasmoV4ExternalAbo() {
        mAccessToken = prefs().getString(KEY_TOKEN, null);
        if (mAccessToken != null) {
            mCredentialsValid = true;
            keep();
        }
    }

    /** True when the sign-in itself succeeded (an INVALID check then means no subscription or the session limit). */
    public boolean areCredentialsValid() {
        return mCredentialsValid;
    }

    @Override
    protected EXT_ABO_STATUS runCheck() {
        OkHttpClient client = new OkHttpClient();
        FormBody form = new FormBody.Builder()
                .add("grant_type", "authorization_code")
                .add("code", mCode)
                .add("code_verifier", mCodeVerifier)
                .add("redirect_uri", Consts.get.ERASMO_WEB_VIEW_LOGIN_REDIRECT_DOMAIN)
                .add("client_id", mClientId)
                .add("client_secret", mSecret)
                .build();
        try {
            try (Response r = client.newCall(new Request.Builder().url(mBaseUrl + "/token").post(form).build()).execute()) {
                if (r.code() == 400 || r.code() == 401) {
                    return EXT_ABO_STATUS.INVALID;
                }
                if (!r.isSuccessful()) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
                mAccessToken = new JSONObject(r.body().string()).getString("access_token");
            }
            mCredentialsValid = true;
            Request subscription = new Request.Builder().url(mBaseUrl + "/subscription")
                    .header("Authorization", "Bearer " + mAccessToken).build();
            try (Response r = client.newCall(subscription).execute()) {
                if (!r.isSuccessful()) {
                    return EXT_ABO_STATUS.FAILED_TO_CHECK;
                }
                boolean valid = new JSONObject(r.body().string()).optBoolean("valid");
                return valid ? EXT_ABO_STATUS.VALID : EXT_ABO_STATUS.INVALID;
            }
        } catch (IOException | JSONException e) {
            return EXT_ABO_STATUS.FAILED_TO_CHECK;
        }
    }

    @Override
    protected void saveCache() {
        prefs().edit().putString(KEY_TOKEN, mAccessToken).apply();
    }

    @Override
    protected void clearCache() {
        prefs().edit().remove(KEY_TOKEN).apply();
    }

    private static SharedPreferences prefs() {
        return App.get().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
