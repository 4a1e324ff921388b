package com.obnomex.p4p;

import com.obnomex.p4p.model.MainJSON;

/**
 * What the app has loaded. Status 1: loaded from the backend, 2: the last good copy, -1: failed,
 * 0: loading.
 */
public class AppState {

    private final int mStatusCode;
    private final MainJSON mMainJSON;

    public AppState(int statusCode, MainJSON mainJSON) {
        mStatusCode = statusCode;
        mMainJSON = mainJSON;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public MainJSON getMainJSON() {
        return mMainJSON;
    }
}
