/*
 * Robolectric tests of MediaCamera's capture life cycle. Each test starts with two fake devices: a
 * back camera with listed preview sizes and torch support, and a bare front camera. Each test also
 * clears MediaCamera's static instance by reflection and sets a preferred size of 480 by 640.
 * MediaCamera works on its own HandlerThread, so every call is followed by drain, which idles that
 * thread's looper so that queued opens, restarts and frame deliveries run before the asserts. The
 * listener checks each frame's fixed properties and records the count, size and facing.
 */
package com.brarario.android.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.os.HandlerThread;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaCameraTest {

    static final int BACK = 0;
    static final int FRONT = 1;

    private int mFrames;
    private int mWidth;
    private int mHeight;
    private boolean mFaceFront;

    /** Adds a camera mounted at 90 degrees to Robolectric's device, with extra parameters as key, value pairs. */
    static void addCamera(int id, int facing, String... params) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = 90;
        ShadowCamera.addCameraInfo(id, info);
        Camera camera = Camera.open(id);
        // params are read two at a time as key and value, so an odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < params.length; i += 2) {
            camera.getParameters().set(params[i], params[i + 1]);
        }
        camera.release();
    }

    /**
     * These asserts expect every frame to be NV21 at 15 fps and at 90 degrees, the orientation
     * addCamera gives each device.
     */
    private final MediaCamera.MediaCameraListener mListener = new MediaCamera.MediaCameraListener() {
        @Override
        public void onCameraData(int format, byte[] data, int width, int height, int orientation, boolean faceFront, int fps, long tick) {
            assertEquals(ImageFormat.NV21, format);
            assertEquals(90, orientation);
            assertEquals(15, fps);
            assertTrue(tick > 0);
            mFrames++;
            mWidth = width;
            mHeight = height;
            mFaceFront = faceFront;
        }
    };

    @Before
    public void setUp() {
        addCamera(BACK, Camera.CameraInfo.CAMERA_FACING_BACK, "preview-size-values", "1280x720,320x240,640x480",
                "flash-mode-values", "torch,off");
        addCamera(FRONT, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Clearing the static gCamera field keeps one test's MediaCamera and handler thread from
        // carrying into the next.
        ReflectionHelpers.setStaticField(MediaCamera.class, "gCamera", null);
        // Each test starts from this preferred size unless it sets its own, as
        // sizeFollowsPreferredAndSetCameraSize does.
        MediaCamera.setPreferedSize(480, 640);
    }

    /** Runs what MediaCamera's handler thread has queued. */
    private static void drain(MediaCamera camera) {
        HandlerThread thread = ReflectionHelpers.getField(camera, "mHandlerThread");
        shadowOf(thread.getLooper()).idle();
    }

    private static Camera device(MediaCamera camera) {
        return ReflectionHelpers.getField(camera, "mCamera");
    }

    /** Hands one frame to the running device and waits until it is delivered. */
    private static void frame(MediaCamera camera) {
        // A one-byte array is enough, because the listener records only the reported size and
        // facing, never the content.
        shadowOf(device(camera)).invokePreviewCallback(new byte[1]);
        drain(camera);
    }

    @Test
    public void captureDeliversFramesUntilStopped() {
        MediaCamera camera = MediaCamera.getInstance();
        camera.startCamera(mListener);
        drain(camera);
        frame(camera);
        assertEquals(1, mFrames);
        assertEquals(640, mWidth);
        assertEquals(480, mHeight);
        // No facing was chosen, so capture starts on the front device; its frames arrive 640 wide
        // and 480 high for the 480 by 640 preferred in setUp.
        assertTrue(mFaceFront);

        Camera device = device(camera);
        camera.stopCamera();
        drain(camera);
        assertTrue(shadowOf(device).isReleased());
        // A late frame from the released device after stopCamera must not reach the listener, so
        // the count stays at 1.
        camera.onPreviewFrame(new byte[1], device);
        drain(camera);
        assertEquals(1, mFrames);
    }

    @Test
    public void switchingFacingRestartsRunningCamera() {
        MediaCamera camera = MediaCamera.getInstance();
        assertTrue(camera.hasCameraFront());
        camera.startCamera(mListener);
        drain(camera);
        Camera front = device(camera);
        // switchCameraFront is expected to return true and leave the camera on the back device.
        assertTrue(camera.switchCameraFront());
        assertFalse(camera.getCameraFront());
        // A frame from the front camera queued behind the restart is not delivered.
        camera.onPreviewFrame(new byte[1], front);
        drain(camera);
        assertEquals(0, mFrames);
        // The restart opened id 0, the back device.
        assertEquals(BACK, ShadowCamera.getLastOpenedCameraId());
        frame(camera);
        assertFalse(mFaceFront);
    }

    @Test
    public void sizeFollowsPreferredAndSetCameraSize() {
        // With 720 by 1280 preferred and the back camera chosen, frames are expected 1280 wide and
        // 720 high, from the back camera's 1280x720 entry.
        MediaCamera.setPreferedSize(720, 1280);
        MediaCamera camera = MediaCamera.getInstance();
        camera.setCameraFront(false);
        camera.startCamera(mListener);
        drain(camera);
        frame(camera);
        assertEquals(1280, mWidth);
        assertEquals(720, mHeight);

        // Changing the size while running restarts the preview. getCameraWidth and getCameraHeight
        // give back 240 and 320 as passed, while frames report 320 wide and 240 high.
        camera.setCameraSize(240, 320);
        drain(camera);
        frame(camera);
        assertEquals(320, mWidth);
        assertEquals(240, mHeight);
        assertEquals(240, camera.getCameraWidth());
        assertEquals(320, camera.getCameraHeight());
    }

    @Test
    public void torchOnlyWhereCameraHasOne() {
        MediaCamera camera = MediaCamera.getInstance();
        camera.startCamera(mListener);
        drain(camera);
        camera.setCameraLight(true);
        drain(camera);
        assertTrue(camera.getCameraLight());
        // The front device lists no flash modes, so its mode stays at auto even though
        // getCameraLight reports true. The requested light carries over to the back camera, which
        // lists torch and gets it.
        assertEquals(Camera.Parameters.FLASH_MODE_AUTO, device(camera).getParameters().getFlashMode());

        camera.setCameraFront(false);
        drain(camera);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, device(camera).getParameters().getFlashMode());
        camera.setCameraLight(false);
        drain(camera);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, device(camera).getParameters().getFlashMode());
    }

    @Test
    public void errorReopensRunningCamera() {
        MediaCamera camera = MediaCamera.getInstance();
        camera.startCamera(mListener);
        drain(camera);
        Camera failed = device(camera);
        // Reports that the camera server died. MediaCamera is expected to release that device and
        // open another, after which frames flow again.
        camera.onError(Camera.CAMERA_ERROR_SERVER_DIED, failed);
        drain(camera);
        assertTrue(shadowOf(failed).isReleased());
        assertNotSame(failed, device(camera));
        frame(camera);
        assertEquals(1, mFrames);
    }
}
