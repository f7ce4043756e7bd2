/*
 * The example: does the native side's part, creating QtHardwarePatch and calling it as the
 * app's C++ side does through JNI, on the stand-ins in stubs/, with Robolectric as the host.
 * Run it with: mvn -q test -Dtest=HardwarePatchExample
 */
package org.qtproject.qt5.android.bindings;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.media.AudioManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HardwarePatchExample
{
    @Test
    public void run()
    {
        // The activity is built before QtHardwarePatch because creating QtActivity registers it
        // with QtNative, and the patch's constructor sets up that activity and its speech engine.
        Activity activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        // With the flash feature declared, the flash entry of the reported camera values is 1 and
        // setCameraFlash can turn the torch on.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        QtHardwarePatch patch = new QtHardwarePatch();
        System.out.println("launched " + activity.getClass().getSimpleName() + ", requested orientation " + activity.getRequestedOrientation() + " (0 = landscape)");

        // 32768 | 2048 is START | HD as named in CameraTest: the camera opens with a 960x720
        // preview and reports its values through getCameraParamsLib.
        patch.setCameraState(32768 | 2048);
        // In the shadow's order: view angles 62.5 and 48.2, focal length 3.97, largest zoom ratio
        // 400, flash 1, autofocus 1.
        float[] p = ShadowQtHardwarePatch.cameraParams;
        System.out.printf("camera started (HD): view angles %.1f x %.1f, focal length %.2f, max zoom %.0f, flash %.0f, autofocus %.0f%n",
                p[0], p[1], p[2], p[3], p[4], p[5]);

        // m_camera is a private static field, so it is read reflectively.
        Camera camera = ReflectionHelpers.getStaticField(QtHardwarePatch.class, "m_camera");
        ShadowCamera shadowCamera = shadowOf(camera);
        for (int i = 0; i < 3; i++) {
            // Each of the three buffers queued at start is delivered as a 960x720 NV21 frame of
            // 1036800 bytes; the patch passes it to getPreviewCameraLib and queues it again.
            shadowCamera.invokePreviewCallback(shadowCamera.getAddedCallbackBuffers().get(i));
            System.out.printf("frame %d: %dx%d, flips %d/%d, %d bytes%n", i, ShadowQtHardwarePatch.frameWidth,
                    ShadowQtHardwarePatch.frameHeight, ShadowQtHardwarePatch.flipH, ShadowQtHardwarePatch.flipV,
                    ShadowQtHardwarePatch.frame.length);
        }

        // 180 is nearest the ratio 200 (distance 20, against 30 for 150), so zoom index 2 is set.
        patch.setCameraZoom(180);
        patch.setCameraFlash(1);
        Camera.Parameters params = camera.getParameters();
        System.out.println("zoom index " + params.getZoom() + " (ratio " + params.getZoomRatios().get(params.getZoom())
                + "), flash mode " + params.getFlashMode());

        // The engine is the one the patch's constructor created; its shadow records each spoken
        // text and language.
        ShadowSpeechEngine engine = Shadow.extract(ShadowSpeechEngine.getLastTextToSpeechInstance());
        patch.setTextRate(120);
        // Language code 1 selects Spanish, and mode 0 adds the text to the queue.
        patch.readText("[?]Qu[e] hora es, se[n]or?", 1, 0);
        System.out.println("spoke \"" + engine.getLastSpokenText() + "\" in " + engine.getCurrentLanguage());
        // Code 2 selects German; the speaking flag is never set here, so isTTSReading reports
        // false.
        patch.readText("Sch[od]nen Tag, M[ud]ller", 2, 0);
        System.out.println("spoke \"" + engine.getLastSpokenText() + "\" in " + engine.getCurrentLanguage()
                + "; reading: " + patch.isTTSReading());

        AudioManager audio = (AudioManager) activity.getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Starting from 5 leaves room in both directions: setVolume moves the music stream one
        // step by the sign of its argument, 5 → 6 → 5.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        patch.setVolume(1);
        System.out.println("volume up: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        patch.setVolume(-1);
        System.out.println("volume down: " + audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // 8192 is STOP: the camera is released and m_camera cleared.
        patch.setCameraState(8192);
        System.out.println("camera stopped, released: " + shadowCamera.isReleased());
    }
}
