/*
 * Provides a static front end to the native media library, and nearly every call passes its
 * arguments straight to MediaNative. init must succeed first, because assertInited throws a
 * RuntimeException while gContext is null. init stores the application context, loads the two
 * native libraries, optionally sets up breakpad, starts the native side with the app's home
 * directory and wires connectivity changes into native code. open and close also flip gClosed,
 * which isCLose reports. setListener, type, isCLose and the cloudConfig calls skip the init check.
 */
package com.brarario.android.media;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Build;
import android.util.Log;

import java.io.File;

public class MediaSdk {

    /**
     * Starts true, becomes false in open and true again in close, so isCLose reports true before
     * any open.
     */
    static protected boolean gClosed = true;
    /**
     * A non-null value marks init as done, and every method that calls assertInited depends on it.
     */
    static protected Context gContext = null;
    public static final String TAG = "liberty";
    public static final String CLOUD_CONFIG_NAME_VIDEO_MAXBITRATE = "android.push.raw264.maxbitrate";
    public static final String CLOUD_CONFIG_NAME_VIDEO_FRAMERATE = "android.push.raw264.framerate";

    /**
     * Values for the openType argument of open, which hands them to the native side unchanged.
     */
    public static final int OpenTypeNone = 0;
    public static final int OpenTypePush = 1;
    public static final int OpenTypePull = 2;
    public static final int OpenTypeKaraok = 3;
    public static final int OpenTypePlayback = 4;
    public static final int OpenTypePushNew = 5;
    public static final int OpenTypeConnect = 6;
    public static final int OpenTypeScreenRec = 7;

    public static void setListener(MediaListener listener) {

        MediaNative.setListener(listener);
    }

    /**
     * Tries the external files dir first and falls back to the internal one, then returns the
     * absolute path of that directory's parent. It returns null if both dirs are null or the
     * chosen dir has no parent.
     */
    private static String getHomeDir(Context context) {

        File desDir = context.getExternalFilesDir(null);
        if (desDir == null) {
            desDir = context.getFilesDir();
        }
        if (desDir == null) {
            return null;
        }
        desDir = desDir.getParentFile();
        if (desDir == null) {
            return null;
        }
        return desDir.getAbsolutePath();
    }

    /**
     * Only an Exception is caught, logged and swallowed; an Error thrown by System.loadLibrary,
     * such as UnsatisfiedLinkError, is not an Exception and reaches the caller of init.
     */
    private static void loadLibrary(String libraryName) {

        try {
            System.loadLibrary(libraryName);
        } catch (Exception e) {

            Log.e(MediaSdk.TAG, "load library " + libraryName + " failed, " + e.toString());
        }
    }


    /**
     * Only the first call has any effect, because later calls return as soon as gContext is set.
     * If the home dir cannot be found, gContext is cleared again, so a retry starts over.
     */
    public static void init(Context context, boolean enableBreakpad) {

        if (gContext != null) {
            return;
        }
        // The application context is kept rather than the passed one, because a static field
        // outlives any single Activity.
        gContext = context.getApplicationContext();
        String homeDir = getHomeDir(gContext);
        if (null == homeDir) {
            gContext = null;
            throw new RuntimeException();
        }
        Log.i(MediaSdk.TAG, "MediaSdk init, homeDir=" + homeDir);

        // Both libraries load before the first MediaNative call in init, since native methods
        // resolve against loaded libraries.
        MediaSdk.loadLibrary("mediacommon");
        MediaSdk.loadLibrary("hifun");

        if (enableBreakpad) {
            Log.i(MediaSdk.TAG, "MediaSdk init breakpad enabled");
            // Breakpad is given the same home dir and is set up before MediaNative.init.
            MediaNative.initBreakpad(homeDir);
        } else {
            Log.i(MediaSdk.TAG, "MediaSdk init breakpad disabled");
        }
        MediaNative.init(homeDir);

        // Passes the from and to connectivity values to native code unchanged.
        MediaConnectivityManager.MediaConnectivityListener listener =
            new MediaConnectivityManager.MediaConnectivityListener() {
                @Override
                public void onConnectivityChanged(int fr, int to) {

                    MediaNative.connectivityChanged(fr, to);
                }
            };
        // The returned instance is not kept; this call only hands over the context and listener.
        MediaConnectivityManager.getInstance(gContext, listener);
    }

    /**
     * The cloud config calls skip assertInited and go straight to native code.
     */
    public static void cloudConfigUpdate(int uid, int appvercode, String token) {

        MediaNative.cloudConfigUpdate(uid, appvercode, token);
    }

    public static String cloudConfigStr(String key, String def) {

        return MediaNative.cloudConfigStr(key, def);
    }

    public static int cloudConfigInt(String key, int def) {

        return MediaNative.cloudConfigInt(key, def);
    }

    private static void assertInited() {
        if (null == gContext) {
            Log.e(MediaSdk.TAG, "MediaSdk not inited");
            throw new RuntimeException();
        }
    }

    public static void setPlayback(int totalSize, int totalMs, float percent) {

        assertInited();
        MediaNative.setPlayback(totalSize, totalMs, percent);
    }

    public static void open(int openType, String openUrl, int recordVideoId, int previewVideoId) {

        assertInited();
        // The flag is cleared before the native open runs, so isCLose is already false while it
        // runs.
        gClosed = false;
        MediaNative.open(openType, openUrl, recordVideoId, previewVideoId);
    }

    public static void setOpenUrlAndVideoId(String openUrl, int videoId) {

        assertInited();
        MediaNative.setOpenUrlAndVideoId(openUrl, videoId);
    }

    public static int type() {

        return MediaNative.type();
    }

    public static void pushPause() {

        assertInited();
        MediaNative.pushPause();
    }

    public static void pushResume() {

        assertInited();
        MediaNative.pushResume();
    }

    public static void seek(float percent) {

        assertInited();
        MediaNative.seek(percent);
    }

    public static void pause() {

        assertInited();
        MediaNative.pause();
    }

    public static void resume() {

        assertInited();
        MediaNative.resume();
    }

    public static void push(byte[] bts, int length, int width, int height, int fps, long timestamp) {

        assertInited();
        MediaNative.push(bts, length, width, height, fps, timestamp);
    }

    /**
     * Like push, but also passes the frame orientation and mirror flag.
     */
    public static void push2(byte[] bts, int length, int width, int height, int orientation, boolean mirror, int fps, long timestamp) {

        assertInited();
        MediaNative.push2(bts, length, width, height, orientation, mirror, fps, timestamp);
    }

    public static void setMicMute(boolean mute) {

        assertInited();
        MediaNative.setMicMute(mute);
    }

    public static boolean getMicMute() {

        assertInited();
        return MediaNative.getMicMute();
    }

    public static void setMute(boolean mute) {

        assertInited();
        MediaNative.setMute(mute);
    }

    public static boolean getMute() {

        assertInited();
        return MediaNative.getMute();
    }

    /**
     * Decided in Java from the OS level alone: API 17 returns true, and API 18 (JELLY_BEAN_MR2) or
     * later returns false.
     */
    public static boolean getPushUseCpuStratgy() {

        assertInited();
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }

    /**
     * True from API 14 (ICE_CREAM_SANDWICH) on, with no native call.
     */
    public static boolean getPushSupported() {

        assertInited();
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
    }

    public static long tickCount() {

        assertInited();
        return MediaNative.tickCount();
    }

    public static long getTickCount() {

        assertInited();
        return MediaNative.getTickCount();
    }

    public static void close(String url) {

        assertInited();
        // The flag is set before the native close, so isCLose reads true while it runs.
        gClosed = true;
        MediaNative.close(url);
    }

    /**
     * Has no init check, so it can be read before init, when it returns true.
     */
    public static boolean isCLose() {

        return gClosed;
    }

    public static void crashMe() {

        assertInited();
        MediaNative.crashMe();
    }

    public static void setScreenRecProjection(MediaProjection projection) {
        assertInited();
        MediaNative.setScreenRecProjection(projection);
    }

    public static boolean setCameraFront(boolean cameraFront) {

        assertInited();
        return MediaNative.cameraSetCameraFront(cameraFront);
    }

    public static boolean getCameraFront() {

        assertInited();
        return MediaNative.cameraGetCameraFront();
    }

    public static boolean hasCameraFront() {

        assertInited();
        return MediaNative.cameraHasCameraFront();
    }

    public static void setBeautify(boolean beautify) {

        assertInited();
        MediaNative.cameraSetBeautify(beautify);
    }

    public static boolean getBeautify() {

        assertInited();
        return MediaNative.cameraGetBeautify();
    }

    public static void setCameraEnabled(boolean enabled) {

        assertInited();
        MediaNative.setCameraEnabled(enabled);
    }

    public static boolean getCameraEnabled() {

        assertInited();
        return MediaNative.getCameraEnabled();
    }

    public static void setPushRecord(boolean record) {

        assertInited();
        MediaNative.setPushRecord(record);
    }

    public static boolean getPushRecord() {

        assertInited();
        return MediaNative.getPushRecord();
    }

    public static void takePictureFromMp4File(int picNum, String url, String fileDir) {

        assertInited();
        MediaNative.takePictureFromMp4File(picNum, url, fileDir);
    }
}
