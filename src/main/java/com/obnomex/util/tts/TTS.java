package com.obnomex.util.tts;

import android.content.Context;

import java.util.List;

/**
 * A text-to-speech engine. init(context, lang) starts it; "evTtsInitDone" reports the engine, or
 * null when it cannot be used. One synthesizer speaks one text.
 */
public abstract class TTS {

    protected Context mContext;
    protected Synthetizer mCurrentSynthetizer;
    private String mLang;

    /** Keeps the context and the language code (e.g. "de") and starts the engine. */
    public void init(Context context, String lang) {
        mContext = context;
        mLang = lang;
        init();
    }

    public String getLang() {
        return mLang;
    }

    protected abstract void init();

    public abstract Synthetizer newSynthetizer(String text, String id);

    public abstract Synthetizer newSynthetizer(String text, String id, List<String> contentList);

    /** Shuts the engine down. */
    public abstract boolean release();

    /** Stops and drops the current synthesizer; false when there is none. */
    public abstract boolean releaseSynthetizer();
}
