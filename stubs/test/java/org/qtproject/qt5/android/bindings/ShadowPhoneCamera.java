/*
 * Stand-in for a phone's camera: Robolectric's camera, opened with the parameters that a
 * phone's camera driver reports, or failing as Android does when the phone has no camera.
 */
package org.qtproject.qt5.android.bindings;

import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

@Implements(Camera.class)
public class ShadowPhoneCamera extends ShadowCamera
{
    /** Set only by the caller: the phone has no camera. */
    public static boolean noCamera = false;

    static final String DRIVER_PARAMETERS = "preview-size=640x480;preview-format=yuv420sp;"
            + "preview-size-values=1920x1080,1280x720,960x720,800x480,640x480,352x288,320x240;"
            + "preview-format-values=yuv420sp,yv12;horizontal-view-angle=62.5;vertical-view-angle=48.2;"
            + "focal-length=3.97;zoom=0;zoom-supported=true;max-zoom=4;zoom-ratios=100,150,200,300,400;"
            + "focus-mode-values=auto,continuous-video,continuous-picture;focus-mode=auto;"
            + "iso-values=auto,100,200,400,800;iso=auto;exposure-compensation=0;"
            + "min-exposure-compensation=-4;max-exposure-compensation=4;exposure-compensation-step=0.5;"
            + "auto-exposure-lock-supported=true;auto-exposure-lock=false;antibanding=auto";

    @Implementation
    protected static Camera open(int cameraId)
    {
        if (noCamera) {
            throw new RuntimeException("Fail to connect to camera service");
        }
        Camera camera = ShadowCamera.open(cameraId);
        camera.getParameters().unflatten(DRIVER_PARAMETERS);
        return camera;
    }
}
