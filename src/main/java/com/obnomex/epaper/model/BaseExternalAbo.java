package com.obnomex.epaper.model;

import com.obnomex.epaper.BaseApp;
import com.obnomex.p4p.model.ExternalAbo;

/** An external subscription of this app: sign-in server and app credentials come from BaseApp. */
public abstract class BaseExternalAbo extends ExternalAbo {

    protected final String mBaseUrl = BaseApp.get().getExtAboBaseUrl();
    protected final String mClientId = BaseApp.get().getExtAboClientId();
    protected final String mSecret = BaseApp.get().getExtAboSecret();
}
