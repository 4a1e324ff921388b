/*
 * Drives the Android TextToSpeech engine behind the TTS and Synthetizer API and reports progress
 * as EV events. init creates the engine, and its asynchronous onInit sets the language from
 * getLang(). onInit then posts evTtsInitDone with this object on success or null on failure.
 * newSynthetizer stops any current synthetizer and returns a TTS1Synthetizer. Its play() queues
 * the text either as one utterance or, from 3000 characters on, as several chunks. The listeners
 * post playback-stopped only for the last chunk id or on an error. The isPlaying flag belongs to
 * the outer object and is shared by every synthetizer it creates.
 */
package com.obnomex.util.tts;

import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import com.obnomex.events.EV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class TTS1 extends TTS implements TextToSpeech.OnInitListener {

    public static final String TAG = TTS1.class.getSimpleName();
    public static final boolean DBG = false;

    protected TextToSpeech ttsEngine;
    protected boolean isPlaying = false;
    /**
     * Holds this instance so that onInit can post it; init assigns it.
     */
    protected TTS1 mTTS1;

    @Override
    @SuppressWarnings("deprecation")
    protected void init() {
        mTTS1 = this;
        // Asks for the engine package by name; onInit is called later, once the engine is ready or
        // has failed.
        ttsEngine = new TextToSpeech(mContext, this, "com.google.android.tts");
    }

    @Override
    public Synthetizer newSynthetizer(String text, String id) {
        // The old synthetizer is stopped first, which posts its stopped event, so only one
        // synthetizer is current at a time.
        if (mCurrentSynthetizer != null) {
            releaseSynthetizer();
        }
        return mCurrentSynthetizer = new TTS1Synthetizer(id, text);
    }

    @Override
    public void onInit(int status) {
        boolean isInitialized = status == TextToSpeech.SUCCESS;
        if (isInitialized) {
            int result = ttsEngine.setLanguage(new Locale(getLang()));
            // Missing voice data starts the system install activity and still reports failure. The
            // caller receives null and would need a new init once the data is installed.
            if (result == TextToSpeech.LANG_MISSING_DATA) {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                mContext.startActivity(installIntent);
                isInitialized = false;
            } else if (result == TextToSpeech.LANG_NOT_SUPPORTED) {
                isInitialized = false;
            }
        }
        EV.post("evTtsInitDone", isInitialized ? mTTS1 : null);
    }

    @Override
    public boolean release() {
        // After shutdown the engine cannot speak again; init has to create a new one.
        ttsEngine.stop();
        ttsEngine.shutdown();
        return true;
    }

    @Override
    public boolean releaseSynthetizer() {
        // Returns false when nothing is current; otherwise stop() posts a stopped event before the
        // reference is cleared.
        if (mCurrentSynthetizer == null) return false;
        mCurrentSynthetizer.stop();
        mCurrentSynthetizer = null;
        return true;
    }

    @Override
    public Synthetizer newSynthetizer(String text, String id, List<String> contentList) {
        return newSynthetizer(text, id); // content list is not used
    }

    protected class TTS1Synthetizer extends Synthetizer {

        protected UtteranceProgressListener mProgressListener = new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
                EV.post("evTtsSynthetizerPlaybackStarted", TTS1Synthetizer.this);
            }

            @Override
            @SuppressWarnings("all")
            public void onDone(String utteranceId) {
                // Only the last queued chunk ends the playback.
                if (!utteranceId.equals(mLastUtteranceId)) return;
                outerTTS1().isPlaying = false;
                EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
            }

            @Override
            public void onError(String utteranceId) {
                // Unlike onDone, an error on any chunk ends playback, including an error on an
                // earlier chunk.
                outerTTS1().isPlaying = false;
                EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
            }
        };

        protected TextToSpeech.OnUtteranceCompletedListener mCompletedListener = new TextToSpeech.OnUtteranceCompletedListener() {
            @Override
            public void onUtteranceCompleted(String utteranceId) {
                if (!utteranceId.equals(mLastUtteranceId)) return;
                outerTTS1().isPlaying = false;
                EV.post("evTtsSynthetizerPlaybackStopped", TTS1Synthetizer.this);
            }
        };

        /**
         * Id that the listeners treat as the end of playback: getId() for short text, or
         * getId()-(n-1) for n chunks.
         */
        protected String mLastUtteranceId;

        protected TTS1Synthetizer(String id, String text) {
            super(id, text);
        }

        @Override
        public boolean play() {
            // Listeners are re-registered on every play(), so engine callbacks always reach the
            // synthetizer that spoke last.
            ttsEngine.setOnUtteranceCompletedListener(mCompletedListener);
            ttsEngine.setOnUtteranceProgressListener(mProgressListener);
            // long texts are split at spaces into chunks of at least 3000 characters
            if (getText().length() >= 3000) {
                int fullLength = getText().length();
                List<String> utterances = new ArrayList<String>();
                int remainder = fullLength % 3000;
                // Ceiling division. Example: 7000 characters gives remainder 1000 and 2 + 1 = 3
                // chunks.
                int numberOfUtterances = fullLength / 3000 + (remainder == 0 ? 0 : 1);
                int uttBeginIndex = 0;
                // The first chunk ends at the first space at or after index 3000. If there is no
                // such space, the whole text becomes one chunk.
                int uttTextEndIndex = getText().indexOf(" ", 3000);
                if (uttTextEndIndex < 0) {
                    uttTextEndIndex = fullLength;
                }
                for (int i = 1; i <= numberOfUtterances; i++) {
                    utterances.add(getText().substring(uttBeginIndex, uttTextEndIndex));
                    uttBeginIndex = uttTextEndIndex;
                    uttTextEndIndex = uttTextEndIndex + 3000;
                    // Each end lies at least 3000 past the previous one, so numberOfUtterances
                    // chunks always reach fullLength. Example for 7000 characters with spaces at
                    // 3005 and 6010: [0,3005), [3005,6010), [6010,7000). If the end clamps to
                    // fullLength early, the remaining iterations add empty substrings.
                    if (uttTextEndIndex >= fullLength || (uttTextEndIndex = getText().indexOf(" ", uttTextEndIndex)) < 0) {
                        uttTextEndIndex = fullLength;
                    }
                }

                mLastUtteranceId = getId() + "-" + (utterances.size() - 1);
                for (int i = 0; i < utterances.size(); i++) {
                    // Before Lollipop the utterance id travels in the params map; newer versions
                    // take it as a separate argument. Both paths use the same id.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                        HashMap<String, String> params = new HashMap<String, String>();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getId() + "-" + i);
                        TTS1.this.ttsEngine.speak(utterances.get(i), TextToSpeech.QUEUE_ADD, params);
                    } else {
                        // QUEUE_ADD keeps all chunks in order behind anything already queued in
                        // the engine.
                        ttsEngine.speak(utterances.get(i), TextToSpeech.QUEUE_ADD, null, getId() + "-" + i);
                    }
                }
            } else {
                mLastUtteranceId = getId();
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, getId());
                    TTS1.this.ttsEngine.speak(getText(), TextToSpeech.QUEUE_FLUSH, params);
                } else {
                    // QUEUE_FLUSH discards anything already queued before this text is spoken.
                    ttsEngine.speak(getText(), TextToSpeech.QUEUE_FLUSH, null, getId());
                }
            }
            // Set as soon as the text is queued, before the engine reports onStart.
            isPlaying = true;
            EV.post("evTtsSynthetizerPlaybackStarted", this);
            return true;
        }

        @Override
        public boolean nextUtterance() {
            // The navigation, pause and rate methods here do nothing and report false or a fixed
            // value.
            return false;
        }

        @Override
        public boolean pause() {
            return false;
        }

        @Override
        public boolean previousUtterance() {
            return false;
        }

        @Override
        public boolean restartCurrentUtterance() {
            return false;
        }

        @Override
        public boolean stop() {
            // Stopping the engine drops every queued chunk, not just the current one.
            ttsEngine.stop();
            isPlaying = false;
            EV.post("evTtsSynthetizerPlaybackStopped", this);
            return true;
        }

        @Override
        public boolean isPlaying() {
            // Reads the outer object's flag, so it reflects whichever synthetizer last changed it.
            return isPlaying;
        }

        @Override
        public boolean setSpeechRate(float rate) {
            return false;
        }

        @Override
        public float getSpeechRate() {
            return 1;
        }

        @Override
        public int getCurrentProgress() {
            return 0;
        }

        @SuppressWarnings("unused")
        final TTS1 outerTTS1() {
            return TTS1.this;
        }
    }
}
