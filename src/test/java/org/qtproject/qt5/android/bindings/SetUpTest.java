/*
 * Checks what constructing QtHardwarePatch does to the activity that QtActivity registered with
 * QtNative. The test expects landscape orientation, the keep-screen-on and hardware-acceleration
 * window flags, and a text-to-speech engine created on that activity with the patch as its init
 * listener.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SetUpTest
{
    @Test
    public void setUpPreparesTheActivityAndTheSpeechEngine()
    {
        Activity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        QtHardwarePatch patch = new QtHardwarePatch();

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        int flags = activity.getWindow().getAttributes().flags;
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertNotEquals(0, flags & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        // The latest engine instance is the one the constructor created, so its context and
        // listener show how the patch set it up.
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        assertSame(activity, engine.getContext());
        assertSame(patch, engine.getOnInitListener());
    }
}
