/*
 * Tests QtHardwarePatch's speech and volume calls against ShadowSpeechEngine, whose speaking flag
 * only the test sets, and against the AudioManager of the Robolectric application. The activity is
 * built first, then the patch, whose constructor creates the text-to-speech engine that setup
 * picks up as the last instance. readText takes the text, a language code and a mode, and the
 * tests check how each of these reaches the engine.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SpeechAndVolumeTest
{
    private Activity activity;
    private QtHardwarePatch patch;
    private TextToSpeech tts;
    private ShadowSpeechEngine engine;

    @Before
    public void launch()
    {
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        patch = new QtHardwarePatch();
        tts = ShadowSpeechEngine.getLastTextToSpeechInstance();
        // The shadow exposes the last spoken text, the language and the queue mode, plus the
        // writable speaking flag.
        engine = Shadow.extract(tts);
    }

    @Test
    public void bracketTokensBecomeTheirCharacters()
    {
        patch.readText("[?]Qu[e] a[N]o? [!]Fran[C]ais l[DIE]eau [ud] [OA]", 1, 0);
        // Shown mapping: [?]→¿, [e]→é, [N]→Ñ, [!]→¡, [C]→ç, [DIE]→apostrophe, [ud]→ü, [OA]→Ò; text
        // outside the brackets passes through unchanged.
        assertEquals("\u00bfQu\u00e9 a\u00d1o? \u00a1Fran\u00e7ais l'eau \u00fc \u00d2", engine.getLastSpokenText());
    }

    @Test
    public void languageCodesChooseTheLocale()
    {
        // Codes 0 to 4 give US, Spanish (spa/ESP), Germany, France and Italy; a code outside
        // these, such as 9, falls back to US.
        Locale[] expected = {Locale.US, new Locale("spa", "ESP"), Locale.GERMANY, Locale.FRANCE, Locale.ITALY, Locale.US};
        int[] codes = {0, 1, 2, 3, 4, 9};
        for (int i = 0; i < codes.length; i++) {
            patch.readText("x", codes[i], 0);
            assertEquals(expected[i], engine.getCurrentLanguage());
        }
    }

    @Test
    public void modesQueueFlushOrWaitForTheEngine() throws Exception
    {
        patch.readText("one", 0, 0);
        assertEquals(TextToSpeech.QUEUE_ADD, engine.getQueueMode());
        patch.readText("two", 0, 1);
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

        // Mode 2 speaks only when the engine is idle; clearing first shows that the call made
        // while busy spoke nothing.
        engine.clearLastSpokenText();
        engine.speaking = true;
        patch.readText("busy", 0, 2);
        assertNull(engine.getLastSpokenText());
        engine.speaking = false;
        patch.readText("free", 0, 2);
        assertEquals("free", engine.getLastSpokenText());

        // Mode 3 waits for the engine to finish: the thread clears the flag after 300 ms, and
        // readText must block until then before speaking. Because speaking is volatile, the
        // cleared flag is seen across threads.
        engine.speaking = true;
        Thread ender = new Thread(() -> {
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
                return;
            }
            engine.speaking = false;
        });
        ender.start();
        patch.readText("wait", 0, 3);
        assertFalse(engine.speaking);
        assertEquals("wait", engine.getLastSpokenText());
        // Waits for the helper thread to end before the test returns.
        ender.join();
    }

    @Test
    public void rateAndSpeakingStateReachTheEngine()
    {
        patch.setTextRate(150);
        // The rate is read from the engine's private params bundle, where 150 is expected as
        // given.
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));

        assertFalse(patch.isTTSReading());
        engine.speaking = true;
        // isTTSReading follows the engine's isSpeaking.
        assertTrue(patch.isTTSReading());
    }

    @Test
    public void volumeMovesOneStepBySign()
    {
        AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // Only the sign counts: +3 moves 5 to 6, −7 moves it back to 5, and 0 leaves it unchanged.
        patch.setVolume(3);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        patch.setVolume(-7);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        patch.setVolume(0);
        assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }
}
