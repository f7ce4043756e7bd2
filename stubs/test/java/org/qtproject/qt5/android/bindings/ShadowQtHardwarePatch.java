/*
 * Stand-in for the app's native (C++) library: a Robolectric shadow of the two natives that
 * QtHardwarePatch calls, recording what the native side receives.
 */
package org.qtproject.qt5.android.bindings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(QtHardwarePatch.class)
public class ShadowQtHardwarePatch
{
    /** horizontal angle, vertical angle, focal length, largest zoom ratio, flash, autofocus */
    public static float[] cameraParams = null;
    public static byte[] frame = null;
    public static int frameWidth, frameHeight, flipH, flipV;

    @Implementation
    protected static void getCameraParamsLib(float HeAn, float VeAn, float FocL, float MaxZoom, int hasFlash, int AutoFocus)
    {
        cameraParams = new float[] {HeAn, VeAn, FocL, MaxZoom, hasFlash, AutoFocus};
    }

    @Implementation
    protected static void getPreviewCameraLib(byte[] data, int w, int h, int flip_h, int flip_v)
    {
        frame = data;
        frameWidth = w;
        frameHeight = h;
        flipH = flip_h;
        flipV = flip_v;
    }
}
