/*
 * Opens one device camera at a time on a dedicated background thread, streams its NV21 preview
 * frames into an offscreen texture and hands each frame to a listener. A single shared instance
 * probes the first back and first front camera once and keeps their capabilities in gCameraInfos;
 * startCamera picks a preview size from that data on every start. Camera opening, releasing,
 * parameter changes and frame delivery all run as runnables on mHandler, so mCamera, mCameraInfo
 * and mListener change only on that thread. Switching side, resizing and camera errors all restart
 * through startCamera, keeping the current listener.
 */
package com.brarario.android.media;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.GLES11Ext;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaCamera implements Camera.PreviewCallback, Camera.ErrorCallback {

    /**
     * Lazily created shared instance. Its construction opens each camera briefly and starts the
     * handler thread, so the first getInstance call does that work.
     */
    private static MediaCamera gCamera = null;

    /**
     * 获得实例
     */
    public static MediaCamera getInstance() {
        // There is no locking here, so the instance is created on whichever thread calls first.
        if (gCamera == null) {
            gCamera = new MediaCamera();
        }
        return gCamera;
    }

    /**
     * 摄像头信息
     */
    private static class MediaCameraInfo {
        int mCameraId;
        int mFormat;
        List<Camera.Size> mSupportedSizes;
        /**
         * Preview size actually applied to the camera. calculateCameraSize chooses it on each
         * start; it stays 0 until then.
         */
        int mWidth;
        int mHeight;
        /**
         * Requested size already swapped into sensor orientation by setCameraSize; getCameraWidth
         * and getCameraHeight swap it back for display.
         */
        int mWidthSet;
        int mHeightSet;
        /**
         * Sensor mount angle in degrees from Camera.CameraInfo; it decides the swap and is passed
         * out with every frame.
         */
        int mOrientation;
        int mFps;
        boolean mFaceFront;
        String mFocusMode;
        boolean mLightSupported;
    }

    /**
     * 摄像头数据回调
     */
    public interface MediaCameraListener {
        /**
         * data is the camera's single callback buffer, and it is queued back to the camera right
         * after this call returns, so a listener that keeps the bytes must copy them first.
         */
        void onCameraData(int format, byte[] data, int width, int height, int orientation, boolean faceFront, int fps, long tick);
    }

    /**
     * dump信息
     */
    private static String dumpCameraInfo(MediaCameraInfo cameraInfo) {

        // A slot is null when no camera of that facing exists or probing it failed.
        if (cameraInfo == null) {
            return "{null}";
        }

        return "{" +
                "mCameraId=" + cameraInfo.mCameraId + "," +
                "mCameraFormat=" + cameraInfo.mFormat + "," +
                "mCameraOrientation=" + cameraInfo.mOrientation + "," +
                "mSupportedSizes.length=" + (cameraInfo.mSupportedSizes == null ? 0 : cameraInfo.mSupportedSizes.size()) + "," +
                "mWidth=" + cameraInfo.mWidth + "," +
                "mHeight=" + cameraInfo.mHeight + "," +
                "mFps=" + cameraInfo.mFps + "," +
                "mFaceFront=" + cameraInfo.mFaceFront + "," +
                "mFocusMode=" + cameraInfo.mFocusMode + "," +
                "mLightSupported=" + cameraInfo.mLightSupported +
                "}";
    }

    /**
     * 设置分辨率
     */
    private static void setCameraSize(MediaCameraInfo cameraInfo, int preferedWidth, int preferedHeight) {
        // With the sensor turned 90 or 270 degrees, frames come landscape. A portrait request of
        // 480x640 is therefore stored as 640x480.
        if (cameraInfo.mOrientation == 90 || cameraInfo.mOrientation == 270) {
            cameraInfo.mWidthSet = preferedHeight;
            cameraInfo.mHeightSet = preferedWidth;
        } else {
            cameraInfo.mWidthSet = preferedWidth;
            cameraInfo.mHeightSet = preferedHeight;
        }
    }

    /**
     * 获得帧长度，单位byte
     */
    private static int getFrameLength(Camera.Parameters params) {
        Camera.Size size = params.getPreviewSize();
        int format = params.getPreviewFormat();
        if (format == ImageFormat.YV12) {
            // Each YV12 row is padded to 16 bytes, and each chroma plane is half as wide with its
            // own 16-byte padding. For 640x480: yStride 640 and uvStride 320, so 307200 + 153600 =
            // 460800 bytes; the two half-height chroma planes add up to uvStride * height.
            int yStride = (int) (Math.ceil(size.width / 16.0) * 16);
            int uvStride = (int) (Math.ceil((yStride / 2) / 16.0) * 16);
            int ySize = yStride * size.height;
            int uvSize = uvStride * size.height;
            return ySize + uvSize;
        } else {
            // NV21 reports 12 bits per pixel, so 640x480 gives 640*480*12/8 = 460800 bytes.
            return size.width * size.height * ImageFormat.getBitsPerPixel(format) / 8;
        }
    }

    /**
     * 获得是否支持打开闪光灯
     */
    private static boolean getLightSupported(Camera.Parameters params) {
        List<String> flashModes = params.getSupportedFlashModes();
        // The parameter list is null when the camera has no flash.
        if (flashModes == null || flashModes.size() == 0) {
            return false;
        }
        // The torch is reported as usable only when it can be both switched on and switched back
        // off, since setCameraLight and startCamera set exactly these two modes.
        if (flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH) && flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
            return true;
        }
        return false;
    }

    /**
     * 获得聚焦模式
     */
    private static String getFocusMode(Camera.Parameters params) {
        String focusMode = null;
        List<String> focusModes = params.getSupportedFocusModes();
        // Continuous focus is preferred over auto. A null result means startCamera leaves the
        // camera's default focus mode untouched.
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
        } else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            focusMode = Camera.Parameters.FOCUS_MODE_AUTO;
        }
        return focusMode;
    }

    /**
     * 计算分辨率
     */
    private static void calculateCameraSize(final MediaCameraInfo cameraInfo) {

        // Sizes are ranked against the requested sensor-oriented size. For a request of 640x480
        // (ratio 1.333) with candidates 1280x720, 800x600 and 640x480, the order is 640x480 (width
        // off by 0), then 800x600 (off by 160), both within the 0.05 ratio tolerance; 1280x720
        // comes last.
        final int width = cameraInfo.mWidthSet;
        final float ratio = (float) cameraInfo.mWidthSet / (float) cameraInfo.mHeightSet;
        final float tolerance = 0.05f;

        // Sorts the stored supported-size list in place, so its order changes each time a camera
        // starts.
        Collections.sort(cameraInfo.mSupportedSizes, new Comparator<Camera.Size>() {
            @Override
            public int compare(Camera.Size o1, Camera.Size o2) {
                float d1 = Math.abs((float) o1.width / (float) o1.height - ratio);
                float d2 = Math.abs((float) o2.width / (float) o2.height - ratio);
                // When both sizes match the ratio, the one whose width is closer to the requested
                // width comes first.
                if (d1 < tolerance && d2 < tolerance) {
                    int dw1 = Math.abs(o1.width - width);
                    int dw2 = Math.abs(o2.width - width);
                    if (dw1 < dw2) {
                        return -1;
                    } else if (dw1 > dw2) {
                        return 1;
                    } else {
                        return 0;
                    }
                } else if (d1 < tolerance) {
                    return -1;
                } else if (d2 < tolerance) {
                    return 1;
                } else {
                    // When neither size is within tolerance, they are ordered by how close their
                    // ratio is.
                    if (d1 < d2) {
                        return -1;
                    } else if (d1 > d2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            }
        });

        // With no supported sizes reported, the requested size is used unchanged.
        if (cameraInfo.mSupportedSizes.size() > 0) {
            Camera.Size size = cameraInfo.mSupportedSizes.get(0);
            cameraInfo.mWidth = size.width;
            cameraInfo.mHeight = size.height;
        } else {
            cameraInfo.mWidth = cameraInfo.mWidthSet;
            cameraInfo.mHeight = cameraInfo.mHeightSet;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < cameraInfo.mSupportedSizes.size(); i++) {
            Camera.Size size = cameraInfo.mSupportedSizes.get(i);
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(size.width).append('x').append(size.height);
        }
        Log.e("liberty", "camera used:" + cameraInfo.mWidth + "x" + cameraInfo.mHeight + ", prefered:" + gPreferedWidth + "x" + gPreferedHeight + ", candidates:{" + sb.toString() + "}");
    }


    // 全局属性
    private static int gPreferedWidth = 480;
    /**
     * Default preferred size is portrait, 480x640. It is read only while the constructor probes
     * cameras (and in the size log), so later changes take effect only through the instance method
     * setCameraSize.
     */
    private static int gPreferedHeight = 640;
    private Camera mCamera = null;
    private boolean mCameraFront = true;
    private boolean mCameraLight = false;
    /**
     * Slot 0 holds the back camera and slot 1 the front camera; either may be null.
     */
    private static MediaCameraInfo[] gCameraInfos;
    /**
     * Non-null only while a camera started successfully. onPreviewFrame and setCameraLight use
     * this to tell whether a camera is running.
     */
    private MediaCameraInfo mCameraInfo;
    private MediaCameraListener mListener;
    private SurfaceTexture mSurfaceTexture;
    private HandlerThread mHandlerThread;
    /**
     * Every camera operation is posted here. Because the camera is opened on this looper thread,
     * its frame and error callbacks arrive on it too.
     */
    private Handler mHandler;

    /**
     * 设置首选分辨率
     */
    public static void setPreferedSize(int preferedWidth, int preferedHeight) {
        // Has an effect only before the first getInstance call, because only the constructor
        // copies it into the camera slots.
        gPreferedWidth = preferedWidth;
        gPreferedHeight = preferedHeight;
    }

    /**
     * 构造函数
     */
    private MediaCamera() {

        // 初始化
        gCameraInfos = new MediaCameraInfo[2];

        // Scans the device cameras and records the first back-facing and first front-facing one.
        // It opens each briefly to read its parameters, and the finally block always releases it.
        // The shared preview texture is created once here and reused by every start.
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        // Stops scanning as soon as both slots are filled.
        for (int i = 0; i < count && (gCameraInfos[0] == null || gCameraInfos[1] == null); ++i) {
            Camera.getCameraInfo(i, info);
            // Skips a camera unless its facing slot is still empty, so a second back or front
            // camera is ignored.
            if (!(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && gCameraInfos[0] == null)
                    && !(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && gCameraInfos[1] == null)) {
                continue;
            }

            Camera camera = null;
            try {

                camera = Camera.open(i);
                Camera.Parameters params = camera.getParameters();

                String focusMode = getFocusMode(params);
                boolean lightSupported = getLightSupported(params);

                MediaCameraInfo cameraInfo = new MediaCameraInfo();
                cameraInfo.mCameraId = i;
                // NV21 is the format requested for every preview, and it is what listeners
                // receive.
                cameraInfo.mFormat = ImageFormat.NV21;
                cameraInfo.mOrientation = info.orientation;

                cameraInfo.mSupportedSizes = params.getSupportedPreviewSizes();
                cameraInfo.mWidth = 0;
                cameraInfo.mHeight = 0;

                // Fixed 15 frames per second, applied through setPreviewFrameRate on each start.
                cameraInfo.mFps = 15;
                cameraInfo.mFaceFront = (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT);
                cameraInfo.mFocusMode = focusMode;
                cameraInfo.mLightSupported = lightSupported;

                setCameraSize(cameraInfo, gPreferedWidth, gPreferedHeight);

                gCameraInfos[info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1] = cameraInfo;

            } catch (Throwable e) {
                // A camera that fails to open or to report its parameters leaves its slot null.
                e.printStackTrace();
            } finally {
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
        }
        // 调试
        Log.e("liberty", "MediaCamera init CameraInfo[0,back]: " + dumpCameraInfo(gCameraInfos[0]) + ", CameraInfo[1,front]: " + dumpCameraInfo(gCameraInfos[1]));

        // 默认
        mCameraInfo = null;
        mListener = null;

        // 异步线程
        mHandlerThread = new HandlerThread("MediaCamera::HandlerThread");
        mHandlerThread.start();
        mHandler = new Handler(mHandlerThread.getLooper());

        // OPENGL ES
        mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
    }

    /**
     * 开始
     */
    public void startCamera(final MediaCameraListener listener) {
        // The start is queued, so it runs after any earlier queued start or stop, and this method
        // returns before the camera is open.
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                mCameraInfo = null;
                mListener = null;

                // Releases any running camera first, so a restart never holds two cameras open.
                if (mCamera != null) {
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }

                try {
                    mListener = listener;
                    // If the selected slot is null, calculateCameraSize throws. The catch block
                    // then leaves no camera running.
                    mCameraInfo = gCameraInfos[mCameraFront ? 1 : 0];
                    calculateCameraSize(mCameraInfo);

                    mCamera = Camera.open(mCameraInfo.mCameraId);
                    mCamera.setErrorCallback(MediaCamera.this);
                    // Rotates only the on-screen preview; the frame bytes passed to onPreviewFrame
                    // keep sensor orientation, which is why mOrientation travels with each frame.
                    mCamera.setDisplayOrientation(90);
                    mCamera.setPreviewTexture(mSurfaceTexture);
                    // With buffered callbacks, a frame is delivered only while a buffer is queued,
                    // so the rate is bounded by how fast frames are handled.
                    mCamera.setPreviewCallbackWithBuffer(MediaCamera.this);

                    Camera.Parameters params = mCamera.getParameters();
                    params.setPreviewSize(mCameraInfo.mWidth, mCameraInfo.mHeight);
                    params.setPreviewFormat(mCameraInfo.mFormat);
                    params.setPreviewFrameRate(mCameraInfo.mFps);
                    // Reapplies the stored torch state, so a setCameraLight call made while
                    // stopped takes effect on the next start.
                    if (mCameraInfo.mLightSupported) {
                        if (mCameraLight) {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        } else {
                            params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        }
                    }
                    if (mCameraInfo.mFocusMode != null) {
                        params.setFocusMode(mCameraInfo.mFocusMode);
                    }
                    mCamera.setParameters(params);
                    // A single buffer sized from the applied preview parameters is queued. The
                    // next frame waits until onPreviewFrame queues this buffer back.
                    mCamera.addCallbackBuffer(new byte[getFrameLength(params)]);
                    mCamera.startPreview();

                } catch (Exception e) {
                    // Clears every field so that queued frames and light changes see no running
                    // camera.
                    mListener = null;
                    mCameraInfo = null;
                    if (mCamera != null) {
                        try {
                            mCamera.setPreviewCallback(null);
                            mCamera.stopPreview();
                            mCamera.release();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                        mCamera = null;
                    }
                    Log.e("liberty", "MediaCamera: startCamera exception: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * 停止
     */
    public void stopCamera() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mListener = null;
                mCameraInfo = null;
                if (mCamera != null) {
                    // Clearing the error callback first stops onError from restarting a camera
                    // that is being stopped on purpose.
                    mCamera.setErrorCallback(null);
                    mCamera.setPreviewCallback(null);
                    mCamera.stopPreview();
                    mCamera.release();
                    mCamera = null;
                }
            }
        });
    }

    /*
     * (non-Javadoc)
     * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[],
     * android.hardware.Camera)
     */
    @Override
    public void onPreviewFrame(final byte[] data, final Camera camera) {
        // Frame handling is posted to the handler thread so that it reads mCamera, mCameraInfo and
        // mListener on the same thread that changes them. A frame still queued from a camera that
        // has since been stopped or restarted is dropped.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCamera != camera || mCameraInfo == null) {
                    return;
                }
                // The buffer is queued back even when no listener is set, so the preview keeps
                // running.
                if (mListener != null) {
                    mListener.onCameraData(
                            mCameraInfo.mFormat,
                            data, mCameraInfo.mWidth, mCameraInfo.mHeight,
                            mCameraInfo.mOrientation, mCameraInfo.mFaceFront,
                            mCameraInfo.mFps, MediaNative.getTickCount());
                }
                // Requeuing the buffer allows the next frame. A stale frame returns early above
                // and is not requeued, since its camera is already released.
                mCamera.addCallbackBuffer(data);
            }
        });
    }

    /***
     * 设置摄像头前后置
     */
    public boolean setCameraFront(boolean cameraFront) {

        // Choosing the side already selected succeeds without a restart.
        if (mCameraFront == cameraFront) {
            return true;
        }
        // Refuses a side whose camera was not found, leaving the current selection.
        if ((!cameraFront && gCameraInfos[0] == null) || (cameraFront && gCameraInfos[1] == null)) {
            Log.e("liberty", "MediaCamera setCameraFront=" + cameraFront + " failed, gCameraInfos[0]=" + gCameraInfos[0] + ", gCameraInfos[1]=" + gCameraInfos[1]);
            return false;
        }
        mCameraFront = cameraFront;
        // A running camera is restarted on the new side with the current listener; a stopped one
        // picks up the side on its next start.
        if (mCamera != null) {
            startCamera(mListener);
        }
        return true;
    }

    /**
     * 是否有前置摄像头
     */
    public boolean hasCameraFront() {
        // Reports only whether a front camera was found at construction, not whether one is
        // running.
        if (gCameraInfos[1] != null) {
            return true;
        }
        return false;
    }

    /**
     * 获得是否前置
     */
    public boolean getCameraFront() {
        return mCameraFront;
    }

    /**
     * 切换到前后置
     */
    public boolean switchCameraFront() {
        return setCameraFront(!mCameraFront);
    }

    /**
     * 设置分辨率
     */
    public void setCameraSize(int preferedWidth, int preferedHeight) {
        // Only the requested size is stored here; the supported size is chosen again by
        // calculateCameraSize on the next start.
        if (gCameraInfos[0] != null) {
            setCameraSize(gCameraInfos[0], preferedWidth, preferedHeight);
        }
        if (gCameraInfos[1] != null) {
            setCameraSize(gCameraInfos[1], preferedWidth, preferedHeight);
        }
        if (mCamera != null) {
            startCamera(mListener);
        }
    }

    /**
     * 获得闪光灯的状态
     */
    public boolean getCameraLight() {
        return mCameraLight;
    }

    /**
     * 设定闪光灯的状态
     */
    public void setCameraLight(final boolean on) {

        // Stored at once, so the next startCamera applies it even if no camera is running now.
        mCameraLight = on;

        // The running camera is changed on the handler thread, where it is opened and released.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing changes on a camera without torch support, or when no camera has
                // started.
                if (mCamera == null || mCameraInfo == null || !mCameraInfo.mLightSupported) {
                    Log.e("liberty", "MediaCamera.setCameraLight failed: " + (mCamera == null ? "mCamera==null" : (mCameraInfo == null ? "mCameraInfo==null" : "mCameraInfo.mLightSupported==false")));
                    return;
                }
                Camera.Parameters parameters = mCamera.getParameters();
                if (on) {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    mCamera.setParameters(parameters);
                } else {
                    parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    mCamera.setParameters(parameters);
                }
            }
        });
    }

    /**
     * 从camera获得显示的分辨率宽度
     */
    public int getCameraWidth() {
        // Returns the requested width in display orientation, not the supported size chosen. A
        // request stored as 640x480 on a 90-degree sensor gives 480 here.
        MediaCameraInfo cameraInfo = gCameraInfos[mCameraFront ? 1 : 0];
        if (cameraInfo == null) {
            return 0;
        }
        return cameraInfo.mOrientation == 90 || cameraInfo.mOrientation == 270 ? cameraInfo.mHeightSet : cameraInfo.mWidthSet;
    }

    /**
     * 从camera获得显示的分辨率高度
     */
    public int getCameraHeight() {
        MediaCameraInfo cameraInfo = gCameraInfos[mCameraFront ? 1 : 0];
        if (cameraInfo == null) {
            return 0;
        }
        // Mirrors getCameraWidth: the same 90-degree case gives 640.
        return cameraInfo.mOrientation == 90 || cameraInfo.mOrientation == 270 ? cameraInfo.mWidthSet : cameraInfo.mHeightSet;
    }

    /**
     * 错误回调
     */
    @Override
    public void onError(int error, Camera camera) {
        // Errors reach this method on the handler thread.
        Log.e("liberty", "MediaCamera.onError code=" + error);
        // Recovers by queuing a full restart with the current listener, but only if a camera was
        // open.
        if (mCamera != null) {
            startCamera(mListener);
            Log.e("liberty", "MediaCamera.onError restart camera");
        }
    }
}
