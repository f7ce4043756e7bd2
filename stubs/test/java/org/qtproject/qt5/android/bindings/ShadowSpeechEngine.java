/*
 * Stand-in for the phone's speech engine: Robolectric's text-to-speech, whose speaking state
 * only its caller sets.
 */
package org.qtproject.qt5.android.bindings;

import android.speech.tts.TextToSpeech;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTextToSpeech;

@Implements(TextToSpeech.class)
public class ShadowSpeechEngine extends ShadowTextToSpeech
{
    public volatile boolean speaking = false;

    @Implementation
    protected boolean isSpeaking()
    {
        return speaking;
    }
}
