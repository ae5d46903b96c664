/*
 * Robolectric tests of MediaCameraView, which is expected to open its camera on construction and
 * hand preview frames straight to its listener, with no looper to drain. setUp gives the back
 * camera only a 1280x720 preview and the front one a 320x240 default. It then refills the view's
 * static gCameraInfos through the view's own getCameraInfos, so the view sees these devices.
 */
package com.brarario.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaCameraViewTest {

    private MediaCameraView mView;
    private int mFrames;
    private int mWidth;

    @Before
    public void setUp() {
        // The back camera has no 640x480 preview; the front one's default (320x240) is smaller than
        // the 640x480 that the view sets. Neither names a preferred size for video.
        MediaCameraTest.addCamera(MediaCameraTest.BACK, Camera.CameraInfo.CAMERA_FACING_BACK,
                "preview-size-values", "1280x720", "preview-size", "1280x720");
        MediaCameraTest.addCamera(MediaCameraTest.FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT, "preview-size", "320x240");
        // gCameraInfos is static, so without this it would keep the list from whichever test
        // filled it first.
        ReflectionHelpers.setStaticField(MediaCameraView.class, "gCameraInfos",
                ReflectionHelpers.callStaticMethod(MediaCameraView.class, "getCameraInfos"));
        mView = new MediaCameraView(RuntimeEnvironment.getApplication());
        mView.setListener(new MediaCameraView.MediaCameraListener() {
            @Override
            public void onCameraData(int format, byte[] data, int width, int height, int orientation, int fps) {
                mFrames++;
                mWidth = width;
            }
        });
    }

    private Camera device() {
        return ReflectionHelpers.getField(mView, "mCamera");
    }

    @Test
    public void previewHandsFramesToListenerInFittingBuffer() {
        assertTrue(mView.hasCameraFront());
        assertTrue(mView.getCameraFront());
        assertEquals(MediaCameraTest.FRONT, ShadowCamera.getLastOpenedCameraId());
        // The callback buffer holds one NV21 frame at the 640x480 the view asks for: 640*480 luma
        // bytes plus half as many chroma bytes, 460800 in all, although the front camera's default
        // is 320x240.
        assertEquals(640 * 480 * 3 / 2, shadowOf(device()).getAddedCallbackBuffers().get(0).length);
        shadowOf(device()).invokePreviewCallback(new byte[1]);
        assertEquals(1, mFrames);
        assertEquals(640, mWidth);
    }

    @Test
    public void surfaceStopsAndStartsCamera() {
        Camera device = device();
        SurfaceHolder holder = mView.getHolder();
        for (SurfaceHolder.Callback callback : shadowOf(mView).getFakeSurfaceHolder().getCallbacks()) {
            // Calling the fake holder's callbacks plays the surface going away. The view must then
            // release and forget its camera, and start a new preview once the surface is created
            // again.
            callback.surfaceDestroyed(holder);
        }
        assertTrue(shadowOf(device).isReleased());
        assertNull(device());
        for (SurfaceHolder.Callback callback : shadowOf(mView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertTrue(shadowOf(device()).isPreviewing());
    }

    @Test
    public void facingSwitchesOnNextFrame() {
        assertTrue(mView.setCameraFront(false));
        assertFalse(mView.getCameraFront());
        assertEquals(MediaCameraTest.FRONT, ShadowCamera.getLastOpenedCameraId());
        // The switch is deferred. The first frame after setCameraFront(false) is dropped while the
        // back camera opens, and the next frame arrives 1280 wide, the back camera's only size.
        shadowOf(device()).invokePreviewCallback(new byte[1]);
        assertEquals(0, mFrames);
        assertEquals(MediaCameraTest.BACK, ShadowCamera.getLastOpenedCameraId());
        shadowOf(device()).invokePreviewCallback(new byte[1]);
        assertEquals(1, mFrames);
        assertEquals(1280, mWidth);
    }
}
