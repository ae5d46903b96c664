/*
 * Drives a camera preview while this SurfaceView exists and passes each NV21 preview frame, with
 * its size and orientation, to a listener. The first back and front cameras are probed once when
 * the class loads; where a camera supports 640x480, that size is used. The camera starts from init
 * and again from surfaceCreated, and stops in surfaceDestroyed. A front/back switch is only
 * flagged, and is carried out by onPreviewFrame at the next frame. Everything runs on the thread
 * that calls startCamera, with no locking.
 */
package com.brarario.android.media;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.opengl.EGL14;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 摄像头View
 */
public class MediaCameraView extends SurfaceView implements SurfaceHolder.Callback, Camera.PreviewCallback {



    /**
     * 摄像头信息
     */
    public static class MediaCameraInfo {
        int mCameraId;
        int mFormat;
        int mWidth;
        int mHeight;
        int mOrientation;
        /**
         * Buffer size in bytes for one frame at the stored size and format, computed during
         * probing.
         */
        int mFrameLen;
        int mFps;
    }

    /**
     * 摄像头数据回调
     */
    public interface MediaCameraListener {
        void onCameraData(int format, byte[] data, int width, int height, int orientation, int fps);
    }

    /**
     * 获得分辨率
     */
    private static Camera.Size getCameraSize(Camera.Parameters params) {
        // Only the Size object is reused: its fields are overwritten, so every camera that offers
        // 640x480 is set to it; one that does not keeps its own preview size.
        Camera.Size size = params.getPreviewSize();
        // Sizes are compared by width and height, so contains finds a matching 640x480 entry.
        size.width = 640;
        size.height = 480;

        return params.getSupportedPreviewSizes().contains(size) ? size : params.getPreviewSize();
    }

    /**
     * 获得帧长度，单位byte
     */
    private static int getFrameLength(Camera.Parameters params) {
        // This reads the preview size and format that params hold, so the caller sets them to the
        // preview's first.
        Camera.Size size = params.getPreviewSize();
        int format = params.getPreviewFormat();
        if (format == ImageFormat.YV12) {
            int yStride = (int) (Math.ceil(size.width / 16.0) * 16);
            int uvStride = (int) (Math.ceil((yStride / 2) / 16.0) * 16);
            int ySize = yStride * size.height;
            int uvSize = uvStride * size.height;
            return ySize + uvSize;
        } else {
            return size.width * size.height * ImageFormat.getBitsPerPixel(format) / 8;
        }
    }

    /**
     * 获得摄像头信息
     */
    private static MediaCameraInfo[] getCameraInfos() {
        // Probes cameras the same way the background version does: the first back camera goes to
        // slot 0 and the first front camera to slot 1. Each is opened briefly and always released.
        MediaCameraInfo[] cameraInfos = new MediaCameraInfo[2];
        Camera.CameraInfo info = new Camera.CameraInfo();
        int count = Camera.getNumberOfCameras();
        for (int i = 0; i < count && (cameraInfos[0] == null || cameraInfos[1] == null); ++i) {
            Camera.getCameraInfo(i, info);
            if (!(info.facing == Camera.CameraInfo.CAMERA_FACING_BACK && cameraInfos[0] == null)
                    && !(info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && cameraInfos[1] == null)) {
                continue;
            }
            Camera camera = null;
            try {
                camera = Camera.open(i);
                Camera.Parameters params = camera.getParameters();
                Camera.Size size = getCameraSize(params);
                // These settings go only into the local Parameters object and are never applied to
                // the probed camera; they exist so that getFrameLength reads the chosen size and
                // NV21.
                params.setPreviewSize(size.width, size.height);
                params.setPreviewFormat(ImageFormat.NV21);
                int frameLen = getFrameLength(params);
                MediaCameraInfo cameraInfo = new MediaCameraInfo();
                cameraInfo.mCameraId = i;
                cameraInfo.mFormat = ImageFormat.NV21;
                cameraInfo.mOrientation = info.orientation;
                cameraInfo.mWidth = size.width;
                cameraInfo.mHeight = size.height;
                cameraInfo.mFrameLen = frameLen;
                cameraInfo.mFps = 15;
                // A failure in the try block leaves the slot null.
                cameraInfos[info.facing == Camera.CameraInfo.CAMERA_FACING_BACK ? 0 : 1] = cameraInfo;
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                if (camera != null) {
                    camera.release();
                }
                camera = null;
            }
        }
        return cameraInfos;
    }


    private Camera mCamera = null;
    private boolean mCameraFront = false;
    /**
     * Probing runs once per process, during static initialisation, so the cameras are opened the
     * first time this class is used.
     */
    private static MediaCameraInfo[] gCameraInfos = getCameraInfos();
    private SurfaceTexture mSurfaceTexture;
    private int mSwitchFlag = 0;
    private MediaCameraListener mListener = null;

    public MediaCameraView(Context context) {
        super(context);
        init(context);
    }

    public MediaCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * 初始化
     */
    private void init(Context context) {
        // 有前置摄像头时优先使用前置
        if (gCameraInfos[1] != null) {
            mCameraFront = true;
        }
        // The camera starts right away; surfaceCreated later restarts it, since startCamera always
        // stops first.
        getHolder().addCallback(this);
        startCamera();
    }

    public void setListener(MediaCameraListener listener) {
        mListener = listener;
    }

    /***
     * 设置摄像头前后置
     */
    public boolean setCameraFront(boolean cameraFront) {
        // Selecting the side already chosen succeeds with no switch.
        if (mCameraFront == cameraFront) {
            return true;
        }
        if ((!cameraFront && gCameraInfos[0] == null) || (cameraFront && gCameraInfos[1] == null)) {
            return false;
        }
        mCameraFront = cameraFront;
        if (mCamera != null) {
            // Only flags a switch. onPreviewFrame performs it, so it waits for the next delivered
            // frame; a stopped camera picks the side up on its next start.
            mSwitchFlag = 1;
        }
        return true;
    }

    /**
     * 是否有前置摄像头
     */
    public boolean hasCameraFront() {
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
     * 创建纹理
     */
    public static int createTexture() {
        // Requires a current GL context. The returned name is bound as an external texture.
        int[] textureHandle = new int[1];
        GLES20.glGenTextures(1, textureHandle, 0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureHandle[0]);
        return textureHandle[0];
    }

    /**
     * 启动camera
     */
    private void startCamera() {
        try {
            // Stopping first makes repeated starts (from init and surfaceCreated) safe against
            // opening a second camera.
            stopCamera();
            if (gCameraInfos[0] == null && gCameraInfos[1] == null) {
                Log.e("liberty", "no camera supported");
                return;
            }
            // The selected slot is non-null here: init chooses front only when it exists,
            // setCameraFront refuses a missing side, and the check above handles no cameras at
            // all.
            MediaCameraInfo cameraInfo = gCameraInfos[mCameraFront ? 1 : 0];
            mCamera = Camera.open(cameraInfo.mCameraId);
            mCamera.setDisplayOrientation(90);
            // A fresh texture is created on every start to serve as the preview target; stopCamera
            // releases it.
            mSurfaceTexture = new SurfaceTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
            mCamera.setPreviewTexture(mSurfaceTexture);
            mCamera.setPreviewCallbackWithBuffer(this);
            Camera.Parameters params = mCamera.getParameters();
            params.setPreviewSize(cameraInfo.mWidth, cameraInfo.mHeight);
            params.setPreviewFormat(cameraInfo.mFormat);
            mCamera.setParameters(params);
            // Queues one buffer; the next frame arrives only after onPreviewFrame returns it.
            mCamera.addCallbackBuffer(new byte[cameraInfo.mFrameLen]);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.e("liberty", "MediaCameraView: startCamera exception: " + e.getMessage());
            if (mCamera != null) {
                mCamera.release();
                mCamera = null;
            }
        }
    }

    /**
     * 停止camera
     */
    private void stopCamera() {
        if (mCamera != null) {
            // Clears any pending switch, since the next start already uses the current side.
            mSwitchFlag = 0;
            try {
                mCamera.setPreviewTexture(null);
            } catch (Exception e) {
                e.printStackTrace();
            }
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            // The texture is released after the camera has stopped using it.
            mSurfaceTexture.release();
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceCreated(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i("liberty", "surfaceCreated");
        startCamera();
    }

    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceChanged(android.view.SurfaceHolder, int, int, int)
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i("liberty", "surfaceChanged format=" + format + ", " + width + "x" + height);
        // The camera keeps its size; surface changes are only logged.
        if (mCamera == null) {
            return;
        }
    }

    /*
     * (non-Javadoc)
     * @see android.view.SurfaceHolder.Callback#surfaceDestroyed(android.view.SurfaceHolder)
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i("liberty", "surfaceDestroyed");
        stopCamera();
    }

    /*
     * (non-Javadoc)
     * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], android.hardware.Camera)
     */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (mCamera == null) {
            return;
        }
        // The switch restarts the camera and drops this frame; its buffer is not requeued, because
        // the new camera queues its own.
        if (mSwitchFlag != 0) {
            mSwitchFlag = 0;
            startCamera();
            return;
        }

        // Frames arrive on the thread that opened the camera; the texture is updated only where a
        // GL context is current there, since updateTexImage throws without one.
        if (!EGL14.eglGetCurrentContext().equals(EGL14.EGL_NO_CONTEXT)) {
            mSurfaceTexture.updateTexImage();
        }

        if (mListener != null) {
            // Frame details come from the static slot info of the current side, not from the
            // camera parameters.
            MediaCameraInfo info = gCameraInfos[mCameraFront ? 1 : 0];
            mListener.onCameraData(info.mFormat, data, info.mWidth, info.mHeight, info.mOrientation, info.mFps);
        }
        // Returning the buffer allows the next frame to be delivered.
        mCamera.addCallbackBuffer(data);
    }
}
