/*
 * Each @Implementation answers the MediaNative method with the same signature. Most of them store
 * their arguments in the public static fields, and the getters return those values. type() reports
 * the last opened type until close sets OpenTypeNone, and cloud config lookups return the caller's
 * default for any key. Both tick counts are milliseconds from System.nanoTime. The three
 * camera-facing calls go to MediaCamera's singleton instead of storing anything.
 */
package com.brarario.android.media;

import android.media.projection.MediaProjection;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the native media engine (mediacommon, hifun), which can't be had here: a Robolectric
 * shadow of MediaNative that keeps what it is given, so that the library's code runs and tests can
 * read it back. It encodes, plays and records nothing.
 */
@Implements(value = MediaNative.class, isInAndroidSdk = false)
public class ShadowMediaNative {

    public static MediaListener gListener;
    public static String gHomeDir;
    public static String gBreakpadDir;
    public static int[] gConnectivity;
    public static Object[] gCloudConfigUpdate;
    public static Object[] gPlayback;
    public static int gType = MediaSdk.OpenTypeNone;
    public static String gUrl;
    public static int gVideoId;
    public static boolean gPushPaused;
    public static boolean gPaused;
    public static float gSeek;
    public static int gFrames;
    public static int gFrameWidth;
    public static int gFrameHeight;
    public static int gFrameLength;
    public static long gFrameTimestamp;
    public static boolean gMicMute;
    public static boolean gMute;
    public static boolean gBeautify;
    public static boolean gCameraEnabled;
    public static boolean gPushRecord;
    public static MediaProjection gProjection;
    public static Object[] gTakePicture;

    /** Forgets everything kept; Robolectric calls it after each test. */
    @Resetter
    public static void reset() {
        gListener = null;
        gHomeDir = null;
        gBreakpadDir = null;
        gConnectivity = null;
        gCloudConfigUpdate = null;
        gPlayback = null;
        gType = MediaSdk.OpenTypeNone;
        gUrl = null;
        gVideoId = 0;
        gPushPaused = false;
        gPaused = false;
        gSeek = 0;
        gFrames = 0;
        gFrameWidth = 0;
        gFrameHeight = 0;
        gFrameLength = 0;
        gFrameTimestamp = 0;
        gMicMute = false;
        gMute = false;
        gBeautify = false;
        gCameraEnabled = false;
        gPushRecord = false;
        gProjection = null;
        gTakePicture = null;
    }

    @Implementation
    protected static void setListener(MediaListener listener) {
        gListener = listener;
    }

    @Implementation
    protected static void initBreakpad(String homeDir) {
        gBreakpadDir = homeDir;
    }

    @Implementation
    protected static void init(String homeDir) {
        gHomeDir = homeDir;
    }

    @Implementation
    protected static void connectivityChanged(int fr, int to) {
        gConnectivity = new int[] {fr, to};
    }

    @Implementation
    protected static void cloudConfigUpdate(int uid, int appvercode, String token) {
        gCloudConfigUpdate = new Object[] {uid, appvercode, token};
    }

    @Implementation
    protected static String cloudConfigStr(String key, String def) {
        return def;
    }

    @Implementation
    protected static int cloudConfigInt(String key, int def) {
        return def;
    }

    @Implementation
    protected static void setPlayback(int totalSize, int totalMs, float percent) {
        gPlayback = new Object[] {totalSize, totalMs, percent};
    }

    @Implementation
    protected static void open(int openType, String openUrl, int recordVideoId, int previewVideoId) {
        gType = openType;
        gUrl = openUrl;
    }

    @Implementation
    protected static void setOpenUrlAndVideoId(String openUrl, int videoId) {
        gUrl = openUrl;
        gVideoId = videoId;
    }

    @Implementation
    protected static int type() {
        return gType;
    }

    @Implementation
    protected static void pushPause() {
        gPushPaused = true;
    }

    @Implementation
    protected static void pushResume() {
        gPushPaused = false;
    }

    @Implementation
    protected static void seek(float percent) {
        gSeek = percent;
    }

    @Implementation
    protected static void pause() {
        gPaused = true;
    }

    @Implementation
    protected static void resume() {
        gPaused = false;
    }

    @Implementation
    protected static void push(byte[] bts, int length, int width, int height, int fps, long timestamp) {
        keepFrame(length, width, height, timestamp);
    }

    @Implementation
    protected static void push2(byte[] bts, int length, int width, int height, int orientation, boolean mirror, int fps, long timestamp) {
        keepFrame(length, width, height, timestamp);
    }

    private static void keepFrame(int length, int width, int height, long timestamp) {
        gFrames++;
        gFrameLength = length;
        gFrameWidth = width;
        gFrameHeight = height;
        gFrameTimestamp = timestamp;
    }

    @Implementation
    protected static void setMicMute(boolean mute) {
        gMicMute = mute;
    }

    @Implementation
    protected static boolean getMicMute() {
        return gMicMute;
    }

    @Implementation
    protected static void setMute(boolean mute) {
        gMute = mute;
    }

    @Implementation
    protected static boolean getMute() {
        return gMute;
    }

    @Implementation
    protected static long tickCount() {
        return System.nanoTime() / 1000000;
    }

    @Implementation
    protected static long getTickCount() {
        return System.nanoTime() / 1000000;
    }

    @Implementation
    protected static void close(String url) {
        gType = MediaSdk.OpenTypeNone;
        gUrl = url;
    }

    @Implementation
    protected static void crashMe() {
        throw new Error("crashMe");
    }

    @Implementation
    protected static void setScreenRecProjection(MediaProjection projection) {
        gProjection = projection;
    }

    @Implementation
    protected static boolean cameraSetCameraFront(boolean cameraFront) {
        return MediaCamera.getInstance().setCameraFront(cameraFront);
    }

    @Implementation
    protected static boolean cameraGetCameraFront() {
        return MediaCamera.getInstance().getCameraFront();
    }

    @Implementation
    protected static boolean cameraHasCameraFront() {
        return MediaCamera.getInstance().hasCameraFront();
    }

    @Implementation
    protected static void cameraSetBeautify(boolean beautify) {
        gBeautify = beautify;
    }

    @Implementation
    protected static boolean cameraGetBeautify() {
        return gBeautify;
    }

    @Implementation
    protected static void setCameraEnabled(boolean enabled) {
        gCameraEnabled = enabled;
    }

    @Implementation
    protected static boolean getCameraEnabled() {
        return gCameraEnabled;
    }

    @Implementation
    protected static void setPushRecord(boolean record) {
        gPushRecord = record;
    }

    @Implementation
    protected static boolean getPushRecord() {
        return gPushRecord;
    }

    @Implementation
    protected static void takePictureFromMp4File(int picNum, String url, String fileDir) {
        gTakePicture = new Object[] {picNum, url, fileDir};
    }
}
