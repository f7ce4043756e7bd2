/*
 * Connects a Qt native layer to the Android camera, text-to-speech and media volume. The
 * constructor locks the activity to landscape, keeps the screen on, and creates the speech engine
 * and the audio service handle. setCameraState opens camera 0 according to bit flags and reports
 * its optics to native code through getCameraParamsLib. It then starts a buffered preview, and
 * onPreviewFrame hands each frame to getPreviewCameraLib. The camera and its preview buffers are
 * static, so all instances share them, while m_params caches the last parameters read and is
 * reread by the zoom and flash setters. Speech and volume requests are posted to the UI thread.
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.AudioManager;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.IOException;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.qtproject.qt5.android.QtNative;

/**
 * Acts as the camera's preview callback and as the speech engine's init listener, so one instance
 * receives both camera frames and TTS initialisation.
 */
public class QtHardwarePatch implements Camera.PreviewCallback,TextToSpeech.OnInitListener
{

    Activity m_activity=null;

    /**
     * Receives the camera's view angles and focal length. MaxZoom is the largest zoom ratio, or -1
     * when zoom is unsupported, and hasFlash and AutoFocus are 0 or 1.
     */
    public static native void getCameraParamsLib(float HeAn,float VeAn,float FocL,float MaxZoom,int hasFlash,int AutoFocus);

    /**
     * Receives one NV21 preview frame of w by h pixels; flip_h and flip_v are 0 or 1.
     */
    public static native void getPreviewCameraLib(byte[] data, int w, int h,int flip_h,int flip_v);

    public static native void getCardboardTriggerLib();

    public static native void getLastOrientationLib(float yaw, float pitch, float roll);

    /**
     * Mode codes that callers pass to setCameraFlash and readText.
     */
    private static final int CAMERA_FLASH_OFF=0,CAMERA_FLASH_TORCH=1;
    private static final int TTS_MODE_QUEQUE=0,TTS_MODE_FLUSHALL=1,TTS_MODE_READ_THIS_IF_FREE=2,TTS_MODE_LOCK_WHILE_TALKING_THIS=3;

    /**
     * Distinct bits that callers OR together into the state argument of setCameraState, e.g. 32768
     * | 2048 starts a preview near 960x720.
     */
    private static final long CAMERA_MODE_EXP_LOCK =256,
            CAMERA_MODE_SCREEN =512,
            CAMERA_MODE_ISOFIXED=1024,
            CAMERA_MODE_HD=2048,
            CAMERA_STOP=8192,
            CAMERA_START_PREVIEW=32768;

    /**
     * Number of preview buffers kept queued, so the camera can fill one while native code reads
     * another.
     */
    private static final int NBuffers=3;


    private TextToSpeech talker;

    private static Camera m_camera=null;

    SurfaceTexture surface;

    /**
     * Shared by all instances and reallocated only when a later preview needs more bytes than the
     * current buffers hold.
     */
    private static byte[][] m_cameraPreviewBuffer=null;

    QtHardwarePatch(){
        m_activity=QtNative.activity();
        // The camera needs a preview target before startPreview, although frames are read through
        // the callback rather than from this texture.
        surface = new SurfaceTexture(10);

// Landscape, keep the screen on and use hardware acceleration
        m_activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        m_activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        talker = new TextToSpeech(QtNative.activity(), this);

        Volumen=(AudioManager)QtNative.activity().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);

    }

    public void onInit(int status)
    {
    }

    public void setCameraFlash(int mode){
        // Does nothing on devices without the flash feature, or while no camera is open.
        boolean flashavaiable= QtNative.activity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        if(flashavaiable) {
            if (m_camera != null) {
                m_params = m_camera.getParameters();
                // Any other mode leaves the flash setting as it was, but the parameters are still
                // written back.
                switch (mode) {
                    case CAMERA_FLASH_OFF:
                        m_params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        break;
                    case CAMERA_FLASH_TORCH:
                        m_params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        break;
                }
                m_camera.setParameters(m_params);
            }
        }
    }

    /**
     * z is in the units of getZoomRatios, where 100 means 1x. For z=150 and ratios 100, 120, 150,
     * 200, index 2 is chosen.
     */
    public void setCameraZoom(int z){
        int zoom=0;
        // dmejor starts at 1000, so if every ratio differs from z by 1000 or more, index 0 (no
        // zoom) is kept.
        int dact,dmejor=1000;
        if (m_camera!=null) {
            m_params = m_camera.getParameters();
           if( m_params.isZoomSupported() ){
               List <Integer> ratios = m_params.getZoomRatios();
               for (int i=0;i<ratios.size();i++){
                   dact=z-ratios.get(i);
                   if (dact<0)dact=-dact;
                   if (dact<dmejor) { dmejor=dact; zoom=i; }
               }
               Log.i("CAMERA ", "ZOOM SET TO " + ratios.get(zoom));
               m_params.setZoom(zoom);
               m_camera.setParameters(m_params);
           }
           else Log.i("CAMERA ", "ZOOM COULD NOT BE SET");
        }
    }

    /**
     * Splits text into 4000-character chunks by recursion, so each fits in one log entry; 9000
     * characters log as 4000, 4000 and 1000.
     */
    public static void longInfo(String str) {
        if(str.length() > 4000) {
            Log.i(" ", " " + str.substring(0, 4000));
            longInfo(str.substring(4000));
        } else
            Log.i(" ", " " + str);
    }

    /**
     * Squared distance, which is enough for comparing and needs no square root. For 960x720
     * against 800x600 it is 160²+120² = 40000.
     */
    public int Dist(int w,int h,Camera.Size s2){
        int dx=w-s2.width,dy=h-s2.height;
        return dx*dx+dy*dy;
    }

    /**
     * The -1 sentinel makes the first size win. Ties keep the earlier entry, and a null or empty
     * list gives null. Asking for 960x720 among 1280x720 (102400) and 800x600 (40000) picks
     * 800x600.
     */
    public Camera.Size getNearestSize(int w,int h,List <Camera.Size> l){
        int dact,dmejor=-1;
        Camera.Size sact,smejor=null;
        if (l==null)smejor=null;
        else
        {
            for (int i=0;i<l.size();i++) {
                sact=l.get(i);
                dact=Dist(w,h,sact);
                if ( dmejor<0  || dact<dmejor ) { dmejor=dact; smejor=sact; }
            }
        }
        return smejor;
    }

    /**
     * Returns the entries of l1, in l1's order, whose width and height also occur in l2. If either
     * list is null it returns l1 itself, which may be null.
     */
    public List <Camera.Size> getCommonSizes(List <Camera.Size> l1, List <Camera.Size> l2){
        List <Camera.Size> l=null;

        if (l1!=null && l2!=null)
        {
            l=new ArrayList<Camera.Size>();

            for (int i=0;i<l1.size();i++)
            {
              Camera.Size s1=l1.get(i),s2;
              boolean iguales=false;
              for (int j=0;j<l2.size()&& !iguales;j++)
              {
                  s2=l2.get(j);
                 if (s1.width==s2.width && s1.height==s2.height )iguales=true;
              }

              if (iguales)l.add(s1);

            }
        }
        else l=l1;

        return l;
    }

    private Camera.Parameters m_params;

    /**
     * Start work runs before stop work. If both bits are set, the preview is started and then the
     * camera is stopped and released in the same call.
     */
    public void setCameraState(int state) {

        if ((state & CAMERA_START_PREVIEW) != 0) {

            // Set only when this call opens the camera. If the camera is already open it stays
            // null, and the buffer size falls back below.
            Camera.Size CAM_S=null;

            if (m_camera==null) {
                try {
                    // If opening fails, the activity is finished and nothing else in this call
                    // runs.
                    m_camera = Camera.open(0);
                }
                catch (Exception e) {
                    Log.e("CAMERA","no se puede abrir la camara");
                    m_activity.finish();
                    return;
                }
                m_params = m_camera.getParameters();
                m_params.setZoom(0);
                // A fixed NV21 format gives native code a known byte layout and fixes the bits per
                // pixel used for the buffer size.
                m_params.setPreviewFormat(ImageFormat.NV21);

                if ((state & CAMERA_MODE_ISOFIXED) != 0) {
                    String mode = null;
                    String supportedIsoValues;
                    // ISO lists are read by key name because the typed parameters API has no ISO
                    // setter. The last listed value is applied, and if neither key is present ISO
                    // is left unchanged.
                    supportedIsoValues = m_params.get("iso-values");
                    if (supportedIsoValues == null) {
                        supportedIsoValues = m_params.get("iso-mode-values");
                    }
                    if (supportedIsoValues != null) {
                        String[] items= supportedIsoValues.split(",");
                        if (items.length>0){
                            mode=items[items.length-1];
                            m_params.set("iso", mode);
                            Log.i("CAMERA ISO MODE ", " " + mode);
                        }
                    }
                }

                if ((state & CAMERA_MODE_EXP_LOCK) != 0) {
                    m_params.setExposureCompensation(0);
                    m_params.setAutoExposureLock(true);
                }

                List <Camera.Size> previewSizes= m_params.getSupportedPreviewSizes();

                Point screenSize= new Point();
                try {
                    WindowManager w = m_activity.getWindowManager();
                    Display d = w.getDefaultDisplay();
                    DisplayMetrics metrics = new DisplayMetrics();
                    d.getMetrics(metrics);
                    // getRealSize is called by reflection, and any failure leaves screenSize at
                    // 0x0. SCREEN mode then asks for the size nearest 0x0.
                    Class.forName("android.view.Display").getMethod("getRealSize", Point.class).invoke(d, screenSize);
                } catch (Exception e) {}

                // HD takes precedence over SCREEN. With neither flag set, CAM_S stays null and the
                // 640x480 default is used.
                if ((state & CAMERA_MODE_HD) != 0) {
                    CAM_S = getNearestSize(960, 720, previewSizes);
                }
                else  if ((state & CAMERA_MODE_SCREEN) != 0) {
                    CAM_S= getNearestSize(screenSize.x/2,screenSize.y/2,previewSizes);
                }

                // Also covers a null preview-size list, since getNearestSize returns null for it.
                if (CAM_S==null) CAM_S=m_camera.new Size(640,480);

                if (CAM_S!=null) {
                    m_params.setPreviewSize(CAM_S.width, CAM_S.height);
                    Log.i("SCREEN SIZE"," "+screenSize.x+" x "+screenSize.y);
                    Log.i("CAMERA SIZE", " " + CAM_S.width + " x " + CAM_S.height);
                }

                m_params.setAntibanding(Camera.Parameters.ANTIBANDING_AUTO);

                boolean hasAutoFocus = false;
                List<String> FocusModes=m_params.getSupportedFocusModes();
                if (FocusModes!=null){
                    if (FocusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        m_params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
                        hasAutoFocus = true;
                    }
                }
                boolean hasFlash = false;
                if (QtNative.activity().getApplicationContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
                    hasFlash = true;
                }
                m_camera.setParameters(m_params);

                // Rereading after setParameters makes the values reported to native code reflect
                // what the driver accepted.
                m_params = m_camera.getParameters();

                String s=m_params.flatten();
                longInfo("CAMERA PARAMETERS:"+s);

                float maxzoom=-1;

                // The zoom ratio list ends with the largest, so a list ending at 400 reports 400
                // (4x).
                if (m_params.isZoomSupported() ){
                    List <Integer> ratios = m_params.getZoomRatios();
                    if (ratios.size()>0) maxzoom=ratios.get(ratios.size()-1);
                }

                getCameraParamsLib(m_params.getHorizontalViewAngle(), m_params.getVerticalViewAngle(), m_params.getFocalLength(),maxzoom, (hasFlash)?1:0, (hasAutoFocus)?1:0);

                try {
                    // A failure here is only printed, and the preview is still started below.
                    m_camera.setPreviewTexture(surface);
                }
                catch (IOException e){
                    e.printStackTrace();
                }
            }

            // NV21 has 12 bits per pixel, giving 1.5 bytes, so 640x480 needs ceil(1.5*640*480) =
            // 460800 bytes.
            double bytesPerPixel = ImageFormat.getBitsPerPixel(m_camera.getParameters().getPreviewFormat())/8.0;

            int bufferSizeNeeded;

            // Without a known size, for example when the camera was already open, room for
            // 1280x1024 is reserved (1966080 bytes at 1.5 bytes per pixel).
            if (CAM_S!=null)
                bufferSizeNeeded=(int)Math.ceil(bytesPerPixel * CAM_S.width * CAM_S.height);
            else
                bufferSizeNeeded=(int)Math.ceil(bytesPerPixel * 1280 * 1024);

            if (bufferSizeNeeded<0)bufferSizeNeeded=-bufferSizeNeeded;

            if (m_cameraPreviewBuffer==null || (m_cameraPreviewBuffer[0].length < bufferSizeNeeded) ) m_cameraPreviewBuffer= new byte[NBuffers][bufferSizeNeeded];

            // Every start queues all buffers again. With the with-buffer callback, frames arrive
            // only while a queued buffer is free.
            for (int i=0;i<NBuffers;i++)m_camera.addCallbackBuffer(m_cameraPreviewBuffer[i]);

            m_camera.setPreviewCallbackWithBuffer(this);
            m_camera.startPreview();
        }

        if ( ((state & CAMERA_STOP) != 0) && m_camera != null) {
            m_camera.stopPreview();
            m_camera.release();
            m_camera=null;
        }

    }

    /**
     * Runs for each filled buffer. The native call is synchronous, so the buffer can be handed
     * back to the camera right after it returns.
     */
    public void onPreviewFrame(byte[] data, Camera camera)
    {
        if (data != null) {

            int flip_h=0,flip_v=0;
            String modelo=android.os.Build.MODEL;

            // One specific device model delivers its image flipped both ways, so native code is
            // told to mirror it.
            if (modelo.equals("Nexus 5X")){
                flip_h=1;
                flip_v=1;
            }


            // Uses the cached m_params preview size, which matches the frame because every path
            // that rewrites m_params reads it back from the camera first.
            getPreviewCameraLib(data, m_params.getPreviewSize().width, m_params.getPreviewSize().height,flip_h,flip_v);

            // Returning the buffer keeps the pool of three circulating. Without it the camera
            // would run out of buffers after three frames and stop delivering them.
            if (m_camera!=null)m_camera.addCallbackBuffer(data);
        }

    }

    /**
     * If the object is collected while the camera is still open, the camera is released here. The
     * speech engine is shut down too.
     */
    public void finalize() {
        Log.i("HARDWARE PATCH FINALIZED"," ");
        if (m_camera!=null){
            m_camera.release();
            m_camera = null;
        }
        talker.shutdown();
    }

    public boolean isTTSReading(){
        return talker.isSpeaking();
    }

    public void setTextRate(int v){
        // v is a percentage, so 150 gives a rate of 1.5 and 100 the normal rate.
        talker.setSpeechRate((float)(v/100.0));

    }

    public void readText (String s, int idi_, int mode_) {

        // Lets callers pass plain ASCII with bracketed tokens that become accented Latin-1
        // characters before speaking; [DIE] becomes an apostrophe. No token contains another one,
        // so the order of replacements does not change the result.
        final String s_talk=s.replace("[A]",  Character.toString((char)193 ))  //Á
                .replace("[E]", Character.toString((char)201))				  //É
                .replace("[I]", Character.toString((char)205))				  //Í
                .replace("[O]",  Character.toString((char)211 ))              //Ó
                .replace("[U]",  Character.toString((char)218 ))			  //Ú
                .replace("[a]", Character.toString((char)225))    			  //á
                .replace("[e]", Character.toString((char)233))				  //é
                .replace("[i]", Character.toString((char)237))				  //í
                .replace("[o]", Character.toString((char)243))				  //ó
                .replace("[u]",Character.toString((char)250))                 //ú
                .replace("[N]",Character.toString((char)209))                 //Ñ
                .replace("[n]",Character.toString((char)241))                 //ñ
                .replace("[?]",Character.toString((char)191))                 //¿
                .replace("[!]", Character.toString((char)161))		          //¡
                .replace("[AD]",Character.toString((char)196))				  //Ä
                .replace("[ED]",Character.toString((char)203))                //Ë
                .replace("[ID]",Character.toString((char)207))                //Ï
                .replace("[OD]",Character.toString((char)214))                //Ö
                .replace("[UD]",Character.toString((char)220))                //Ü
                .replace("[ad]",Character.toString((char)228))                //ä
                .replace("[ed]",Character.toString((char)235))                //ë
                .replace("[id]",Character.toString((char)239))                //ï
                .replace("[od]",Character.toString((char)246))                //ö
                .replace("[ud]",Character.toString((char)252))                //ü
                .replace("[AA]",Character.toString((char)192))                //À
                .replace("[EA]",Character.toString((char)200))                //È
                .replace("[IA]",Character.toString((char)204))                //Ì
                .replace("[OA]",Character.toString((char)210))                //Ò
                .replace("[UA]",Character.toString((char)217))                //Ù
                .replace("[aa]",Character.toString((char)224))                //à
                .replace("[ea]",Character.toString((char)232))                //è
                .replace("[ia]",Character.toString((char)236))                //ì
                .replace("[oa]",Character.toString((char)242))                //ò
                .replace("[ua]",Character.toString((char)249))
                .replace("[C]",Character.toString((char)231))   //cedilla
                .replace("[DIE]","'");

        // Final copies so the anonymous Runnable can capture them.
        final int mode = mode_;
        final int idi = idi_;

        m_activity.runOnUiThread(new Runnable()
        {
            public void run() {

                // Language codes outside 0 to 4 fall back to US English. Spanish is built from
                // three-letter language and country codes.
                switch(idi){
                    case 0: //Ingles
                        talker.setLanguage(Locale.US);
                        break;
                    case 1: //Español
                        talker.setLanguage(new Locale("spa", "ESP"));
                        break;
                    case 2: //Aleman
                        talker.setLanguage(Locale.GERMANY);
                        break;
                    case 3: //Francés
                        talker.setLanguage(Locale.FRANCE);
                        break;
                    case 4: //Italiano
                        talker.setLanguage(Locale.ITALY);
                        break;
                    default:
                        talker.setLanguage(Locale.US);
                }

                // Unknown mode codes speak nothing. READ_THIS_IF_FREE drops the text while the
                // engine is talking, instead of queueing it.
                switch (mode) {
                    case TTS_MODE_QUEQUE:
                        talker.speak(s_talk, TextToSpeech.QUEUE_ADD, null);
                        break;
                    case TTS_MODE_FLUSHALL:
                        talker.speak(s_talk, TextToSpeech.QUEUE_FLUSH, null);
                        break;
                    case TTS_MODE_READ_THIS_IF_FREE:
                        if (!talker.isSpeaking()) talker.speak(s_talk, TextToSpeech.QUEUE_FLUSH, null);
                        break;
                    case TTS_MODE_LOCK_WHILE_TALKING_THIS:
                        talker.speak(s_talk, TextToSpeech.QUEUE_FLUSH, null);
                        // Polls every 20 ms until speaking ends. Because this runs inside the
                        // posted Runnable, the UI thread stays occupied for the whole utterance.
                        while (true) {
                            try {
                                // An interruption is only logged, and polling continues until
                                // speech ends.
                                Thread.currentThread().sleep(20);
                            } catch (InterruptedException e) {
                                Log.i("TTS", "ERROR Thread de espera interrumpido");
                            }
                            if (!talker.isSpeaking()) break;
                        }
                        break;
                }
            }
        });

    }

    /**
     * Set in the constructor and used only by setVolume to change the media stream.
     */
    private AudioManager Volumen;

    public void setVolume(int dir){

        final int soundDir=dir;

        m_activity.runOnUiThread(new Runnable()
        {
            public void run() {

                  // Only the sign of dir matters, each call moves the volume one step, and 0
                  // changes nothing. Flags 0 means no volume UI is shown.
                  if (soundDir>0) Volumen.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, 0);
                  else if (soundDir<0) Volumen.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, 0);
            }
        });

    }

}
