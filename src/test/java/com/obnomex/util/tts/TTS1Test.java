/*
 * Drives TTS1 on Robolectric's shadow TextToSpeech engine and checks the EV events it posts and
 * the text it hands the engine. start() builds an instance and reports a successful engine init by
 * hand; listen() registers a receiver that records each event as a short name plus its data.
 * Events are posted, so tests idle the main looper before comparing the recorded list.
 */
package com.obnomex.util.tts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;

import com.obnomex.events.EV;
import com.obnomex.events.EvReceiver;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class TTS1Test {

    final List<Object> ev = new ArrayList<>();

    @BeforeClass
    public static void noBackend() {
        // the app starts with the test: its content load goes to a closed port on this machine
        System.setProperty("maz.backend", "http://127.0.0.1:1");
    }

    @Before
    public void listen() {
        // Only German is made available, so "de" counts as supported and "xx" does not.
        ShadowTextToSpeech.addLanguageAvailability(Locale.GERMAN);
        // Strips the shared prefix, so entries read "Started=" or "Stopped=" plus the synthetizer,
        // and "evTtsInitDone=" plus the TTS1 or null.
        EvReceiver r = (event, data) -> ev.add(event.replace("evTtsSynthetizerPlayback", "") + "=" + data);
        for (String e : new String[]{"evTtsInitDone", "evTtsSynthetizerPlaybackStarted", "evTtsSynthetizerPlaybackStopped"}) {
            EV.register(e, r);
        }
    }

    static TTS1 start(String lang) {
        TTS1 tts = new TTS1();
        tts.init(RuntimeEnvironment.getApplication(), lang);
        // Calls the listener the engine was built with, reporting SUCCESS as a real engine would
        // once bound.
        shadowOf(tts.ttsEngine).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        return tts;
    }

    @Test
    public void initReportsEngineOnlyForSupportedLanguage() {
        TTS1 de = start("de");
        start("xx");
        ShadowLooper.idleMainLooper();
        // The supported language reports its TTS1 and the other reports null, in the order they
        // were started.
        assertEquals(Arrays.asList("evTtsInitDone=" + de, "evTtsInitDone=null"), ev);
    }

    @Test
    public void speaksShortTextWholeAndLongTextInChunksCutAtSpaces() {
        TTS1 tts = start("de");
        ShadowTextToSpeech engine = shadowOf(tts.ttsEngine);
        tts.newSynthetizer("Guten Tag", "a").play();
        assertEquals(Collections.singletonList("Guten Tag"), engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

        // 1400 copies of "Wort " make 7000 characters; the cuts land at 3004 and 6004, each just
        // before a space, giving chunks of 3004, 3000 and 996 characters.
        String text = String.join("", Collections.nCopies(1400, "Wort "));
        Synthetizer b = tts.newSynthetizer(text, "b");
        b.play();
        assertEquals(Arrays.asList("Guten Tag", text.substring(0, 3004), text.substring(3004, 6004), text.substring(6004)),
                engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        // playback goes on until the last chunk is done
        engine.getUtteranceProgressListener().onDone("b-0");
        assertTrue(b.isPlaying());
        engine.getUtteranceProgressListener().onDone("b-2");
        assertFalse(b.isPlaying());
    }

    @Test
    public void playAndStopPostEvents() {
        TTS1 tts = start("de");
        Synthetizer s = tts.newSynthetizer("Hallo", "a");
        s.play();
        assertTrue(s.isPlaying());
        // Idling runs what the engine posted for the utterance, after which s no longer plays.
        ShadowLooper.idleMainLooper();
        assertFalse(s.isPlaying());
        // a new synthesizer stops the one before
        Synthetizer next = tts.newSynthetizer("Tschüss", "b");
        assertTrue(shadowOf(tts.ttsEngine).isStopped());
        ShadowLooper.idleMainLooper();
        // s reports Started and Stopped twice each, and next reports nothing before it plays.
        assertEquals(Arrays.asList("evTtsInitDone=" + tts, "Started=" + s, "Started=" + s, "Stopped=" + s, "Stopped=" + s), ev);
        next.play();
        assertTrue(next.isPlaying());
        next.stop();
        assertFalse(next.isPlaying());
        assertTrue(shadowOf(tts.ttsEngine).isStopped());
        tts.release();
        assertTrue(shadowOf(tts.ttsEngine).isShutdown());
    }
}
