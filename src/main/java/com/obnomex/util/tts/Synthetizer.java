/*
 * Base for speech synthesizers: stores the id and text given at construction and leaves playback,
 * stepping between utterances, speech rate and progress to subclasses.
 */
package com.obnomex.util.tts;

/**
 * Speaks one text; playback start and stop are posted as "evTtsSynthetizerPlaybackStarted" and
 * "evTtsSynthetizerPlaybackStopped" with the synthesizer.
 */
public abstract class Synthetizer {

    /**
     * Set once in the constructor; getId and getText return them unchanged.
     */
    private final String mId;
    private final String mText;

    protected Synthetizer(String id, String text) {
        mId = id;
        mText = text;
    }

    public String getId() {
        return mId;
    }

    public String getText() {
        return mText;
    }

    public abstract boolean play();

    public abstract boolean nextUtterance();

    public abstract boolean pause();

    public abstract boolean previousUtterance();

    public abstract boolean restartCurrentUtterance();

    public abstract boolean stop();

    public abstract boolean isPlaying();

    public abstract boolean setSpeechRate(float rate);

    public abstract float getSpeechRate();

    public abstract int getCurrentProgress();
}
