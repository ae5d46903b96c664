/*
 * Declares the JNI entry points of the media engine as static methods; the Java side holds no
 * state. Each call goes straight to native code, so the native library must be loaded before any
 * of them runs, or the JVM throws UnsatisfiedLinkError. The methods fall into a few groups:
 * session control (open, close, type, pause, seek), frame input, sound and camera switches paired
 * with getters, cloud configuration lookups that take a fallback, and timing.
 */
package com.brarario.android.media;

import android.media.projection.MediaProjection;

/**
 * Java side of the native media engine that MediaSdk.init loads (mediacommon, hifun).
 */
public class MediaNative {

    public static native void setListener(MediaListener listener);

    public static native void initBreakpad(String homeDir);

    public static native void init(String homeDir);

    /**
     * fr and to are the previous and new active network types as MediaConnectivityManager reports
     * them, with -1 for no network.
     */
    public static native void connectivityChanged(int fr, int to);

    public static native void cloudConfigUpdate(int uid, int appvercode, String token);

    public static native String cloudConfigStr(String key, String def);

    public static native int cloudConfigInt(String key, int def);

    public static native void setPlayback(int totalSize, int totalMs, float percent);

    /**
     * The tests pass MediaSdk's OpenType constants as openType, such as OpenTypePush or
     * OpenTypePull.
     */
    public static native void open(int openType, String openUrl, int recordVideoId, int previewVideoId);

    public static native void setOpenUrlAndVideoId(String openUrl, int videoId);

    public static native int type();

    public static native void pushPause();

    public static native void pushResume();

    public static native void seek(float percent);

    public static native void pause();

    public static native void resume();

    /**
     * length is passed apart from bts, so it may describe fewer bytes than the array holds.
     */
    public static native void push(byte[] bts, int length, int width, int height, int fps, long timestamp);

    /**
     * Adds the frame's rotation in degrees and a mirror flag. MediaExample passes the camera's
     * orientation, its front-facing flag and the listener's tick here.
     */
    public static native void push2(byte[] bts, int length, int width, int height, int orientation, boolean mirror, int fps, long timestamp);

    public static native void setMicMute(boolean mute);

    public static native boolean getMicMute();

    public static native void setMute(boolean mute);

    public static native boolean getMute();

    public static native long tickCount();

    public static native long getTickCount();

    public static native void close(String url);

    public static native void crashMe();

    public static native void setScreenRecProjection(MediaProjection projection);

    public static native boolean cameraSetCameraFront(boolean cameraFront);

    public static native boolean cameraGetCameraFront();

    public static native boolean cameraHasCameraFront();

    public static native void cameraSetBeautify(boolean beautify);

    public static native boolean cameraGetBeautify();

    public static native void setCameraEnabled(boolean enabled);

    public static native boolean getCameraEnabled();

    public static native void setPushRecord(boolean record);

    public static native boolean getPushRecord();

    public static native void takePictureFromMp4File(int picNum, String url, String fileDir);
}
