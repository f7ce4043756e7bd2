/*
 * Exercises QtHardwarePatch's camera control under Robolectric, with ShadowPhoneCamera supplying
 * the driver's parameters and ShadowQtHardwarePatch capturing what reaches the native side. Each
 * test builds a QtActivity first, so QtNative holds it when the patch is constructed. It then
 * drives the camera with flag combinations passed to setCameraState and reads the open camera back
 * from the static field m_camera. Because that field and the shadow's recorded values are static,
 * setup clears cameraParams and teardown stops the camera, so no state carries from one test into
 * the next.
 */
package org.qtproject.qt5.android.bindings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.hardware.Camera;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CameraTest
{
    /**
     * Bits combined with | for setCameraState; START and STOP may be passed together, and the
     * start then runs before the stop.
     */
    private static final int START = 32768, STOP = 8192, HD = 2048, SCREEN = 512, ISOFIXED = 1024, EXP_LOCK = 256;

    private Activity activity;
    private QtHardwarePatch patch;

    @Before
    public void launch()
    {
        activity = Robolectric.buildActivity(QtActivity.class).setup().get();
        patch = new QtHardwarePatch();
        // cameraParams is static in the shadow, so it is cleared here to let each test see only
        // its own report.
        ShadowQtHardwarePatch.cameraParams = null;
    }

    @After
    public void stopCamera()
    {
        // m_camera is static, so stopping after every test, even one that never started a camera,
        // keeps an open camera from carrying into the next test.
        patch.setCameraState(STOP);
    }

    private static Camera camera()
    {
        return ReflectionHelpers.getStaticField(QtHardwarePatch.class, "m_camera");
    }

    private void setFlashFeature(boolean present)
    {
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, present);
    }

    @Test
    public void hdStartReportsTheDriverValuesAndQueuesBuffers()
    {
        setFlashFeature(true);
        // HD picks 960x720 from the driver's preview sizes; flash is reported as 1 only because
        // the feature was declared just above.
        patch.setCameraState(START | HD);

        Camera.Parameters params = camera().getParameters();
        assertEquals(960, params.getPreviewSize().width);
        assertEquals(720, params.getPreviewSize().height);
        assertEquals(ImageFormat.NV21, params.getPreviewFormat());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, params.getFocusMode());
        // iso stays auto and the exposure lock stays off because neither ISOFIXED nor EXP_LOCK is
        // set.
        assertEquals("auto", params.get("iso"));
        assertFalse(params.getAutoExposureLock());
        // Taken from the driver string: view angles 62.5 and 48.2, focal length 3.97, 400 as the
        // last of the zoom ratios 100 to 400, then the flash and autofocus flags.
        assertArrayEquals(new float[] {62.5f, 48.2f, 3.97f, 400f, 1f, 1f}, ShadowQtHardwarePatch.cameraParams, 0f);
        ShadowCamera shadow = shadowOf(camera());
        List<byte[]> buffers = shadow.getAddedCallbackBuffers();
        // Three buffers are queued, each sized for NV21 at 12 bits per pixel: 960 × 720 × 12 / 8 =
        // 1036800 bytes.
        assertEquals(3, buffers.size());
        assertEquals(1036800, buffers.get(0).length);
        assertTrue(shadow.isPreviewing());
    }

    @Test
    @Config(qualifiers = "w1920dp-h1080dp-mdpi")
    public void previewSizeFollowsTheModeAndOptionsApply()
    {
        // With a 1920x1080 screen, screen mode is expected to give 800x480; ISOFIXED pins iso at
        // 800 and EXP_LOCK turns on the auto-exposure lock.
        patch.setCameraState(START | SCREEN | ISOFIXED | EXP_LOCK);
        Camera.Parameters params = camera().getParameters();
        assertEquals(800, params.getPreviewSize().width);
        assertEquals(480, params.getPreviewSize().height);
        assertEquals("800", params.get("iso"));
        assertTrue(params.getAutoExposureLock());
        // The flash feature is not declared in this test, so the flash entry is expected to be 0.
        assertEquals(0f, ShadowQtHardwarePatch.cameraParams[4], 0f);

        patch.setCameraState(STOP);
        // A plain START, with neither HD nor SCREEN, gives 640x480.
        patch.setCameraState(START);
        assertEquals(640, camera().getParameters().getPreviewSize().width);
        assertEquals(480, camera().getParameters().getPreviewSize().height);
    }

    @Test
    public void withoutACameraTheActivityFinishes()
    {
        // The static flag makes ShadowPhoneCamera.open throw, as Android does on a phone without a
        // camera; finally clears it even if setCameraState throws, so later tests can still open a
        // camera.
        ShadowPhoneCamera.noCamera = true;
        try {
            patch.setCameraState(START | HD);
        } finally {
            ShadowPhoneCamera.noCamera = false;
        }
        // The failed open must not escape: the activity is expected to finish and m_camera to stay
        // null.
        assertTrue(activity.isFinishing());
        assertNull(camera());
    }

    @Test
    public void framesGoToTheNativeSideAndTheirBufferIsQueuedAgain()
    {
        patch.setCameraState(START);
        ShadowCamera shadow = shadowOf(camera());
        byte[] buffer = shadow.getAddedCallbackBuffers().get(0);

        // The shadow hands the buffer to the preview callback. The patch forwards that same array
        // with the preview size and no flips, then queues it again, so the list of added buffers
        // grows from 3 to 4 with this buffer last.
        shadow.invokePreviewCallback(buffer);
        assertSame(buffer, ShadowQtHardwarePatch.frame);
        assertEquals(640, ShadowQtHardwarePatch.frameWidth);
        assertEquals(480, ShadowQtHardwarePatch.frameHeight);
        assertEquals(0, ShadowQtHardwarePatch.flipH + ShadowQtHardwarePatch.flipV);
        assertEquals(4, shadow.getAddedCallbackBuffers().size());
        assertSame(buffer, shadow.getAddedCallbackBuffers().get(3));

        // For this model both flips are expected to be reported as 1.
        ShadowBuild.setModel("Nexus 5X");
        shadow.invokePreviewCallback(buffer);
        assertEquals(1, ShadowQtHardwarePatch.flipH);
        assertEquals(1, ShadowQtHardwarePatch.flipV);
    }

    @Test
    public void stopReleasesTheCamera()
    {
        patch.setCameraState(START);
        ShadowCamera shadow = shadowOf(camera());
        patch.setCameraState(STOP);
        assertTrue(shadow.isReleased());
        assertNull(camera());

        // START | STOP runs the start first, so cameraParams gets reported, and then the stop,
        // which leaves no camera.
        patch.setCameraState(START | STOP);
        assertNotNull(ShadowQtHardwarePatch.cameraParams);
        assertNull(camera());
    }

    @Test
    public void flashNeedsTheFeature()
    {
        patch.setCameraState(START);
        // Without the flash feature the request is ignored and the flash mode stays unset.
        patch.setCameraFlash(1);
        assertNull(camera().getParameters().getFlashMode());

        setFlashFeature(true);
        patch.setCameraFlash(1);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera().getParameters().getFlashMode());
        patch.setCameraFlash(0);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera().getParameters().getFlashMode());
    }

    @Test
    public void zoomTakesTheNearestRatioOnlyWhenSupported()
    {
        patch.setCameraState(START);
        // 250 lies 50 from both 200 and 300; index 2 (ratio 200) shows that a tie keeps the lower
        // ratio.
        patch.setCameraZoom(250);
        assertEquals(2, camera().getParameters().getZoom());

        camera().getParameters().set("zoom-supported", "false");
        // With zoom marked unsupported, the request is expected to leave index 2 in place.
        patch.setCameraZoom(400);
        assertEquals(2, camera().getParameters().getZoom());
    }

    @Test
    public void finalizeReleasesAnOpenCamera()
    {
        patch.setCameraState(START);
        ShadowCamera shadow = shadowOf(camera());
        // finalize, called directly, is expected to release an open camera and clear m_camera.
        patch.finalize();
        assertTrue(shadow.isReleased());
        assertNull(camera());
    }
}
