package com.obnomex.p4p.model;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.List;

/**
 * A subscription held with an external (publisher) sign-in service. Only logins whose check
 * answered VALID are kept in the list of logged-in subscriptions.
 */
public abstract class ExternalAbo {

    public enum EXT_ABO_STATUS { VALID, INVALID, FAILED_TO_CHECK }

    private static final List<ExternalAbo> sAbos = new ArrayList<>();

    /** The logged-in subscriptions (a copy). */
    public static List<ExternalAbo> getAllAbos() {
        synchronized (sAbos) {
            return new ArrayList<>(sAbos);
        }
    }

    /** Checks the login with its server (blocking; run by ExternalAboTask). VALID keeps the login. */
    public EXT_ABO_STATUS check() {
        EXT_ABO_STATUS status = runCheck();
        if (status == EXT_ABO_STATUS.VALID) {
            saveCache();
            keep();
            EV.post("evLoginStateChanged", this);
        }
        return status;
    }

    /** Lists this login among the logged-in subscriptions. */
    protected void keep() {
        synchronized (sAbos) {
            if (!sAbos.contains(this)) {
                sAbos.add(this);
            }
        }
    }

    public void logout() {
        synchronized (sAbos) {
            sAbos.remove(this);
        }
        clearCache();
        EV.post("evLoginStateChanged", this);
    }

    protected abstract EXT_ABO_STATUS runCheck();

    protected abstract void saveCache();

    protected abstract void clearCache();
}
