/*
 * Runs the SDK end to end as a single test that prints each step. It registers two cameras,
 * initialises MediaSdk, opens a push session and starts MediaCamera with a listener that forwards
 * each frame to MediaSdk.push2. It then switches to the back camera, mutes the mic and closes.
 * deliverFrame drives MediaCamera's handler thread by hand, and the listener releases a semaphore
 * once for each pushed frame.
 */
package com.brarario.android.media;

import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.os.HandlerThread;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * The library used as an app uses it, on Robolectric's camera and the engine's stand-in:
 * mvn -B test -Dtest=MediaExample
 */
@RunWith(RobolectricTestRunner.class)
public class MediaExample {

    /**
     * Starts with no permits; each pushed frame adds one and each deliverFrame takes one.
     */
    private final Semaphore mFrames = new Semaphore(0);

    /** Lets MediaCamera open its camera, has that camera hand it one preview frame, and waits until its listener has it. */
    private void deliverFrame() throws InterruptedException {
        HandlerThread thread = ReflectionHelpers.getField(MediaCamera.getInstance(), "mHandlerThread");
        shadowOf(thread.getLooper()).idle();
        Camera camera = ReflectionHelpers.getField(MediaCamera.getInstance(), "mCamera");
        // 640*480*3/2 is 460800 bytes, the size of one NV21 frame at 640x480.
        shadowOf(camera).invokePreviewCallback(new byte[640 * 480 * 3 / 2]);
        // The result of tryAcquire is ignored, so a frame that never arrives costs up to five
        // seconds but does not fail the run.
        mFrames.tryAcquire(5, TimeUnit.SECONDS);
    }

    @Test
    public void run() throws Exception {
        // Ids 0 and 1 match MediaCameraTest's BACK and FRONT.
        MediaCameraTest.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        MediaCameraTest.addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        String url = "rtmp://127.0.0.1/live/example";

        MediaSdk.init(RuntimeEnvironment.getApplication(), false);
        System.out.println("init: engine home dir=" + ShadowMediaNative.gHomeDir);
        MediaSdk.open(MediaSdk.OpenTypePush, url, 0, 0);
        System.out.println("open " + url + ": type()=" + MediaSdk.type());

        MediaCamera.getInstance().startCamera(new MediaCamera.MediaCameraListener() {
            @Override
            public void onCameraData(int format, byte[] data, int width, int height, int orientation, boolean faceFront, int fps, long tick) {
                MediaSdk.push2(data, data.length, width, height, orientation, faceFront, fps, tick);
                System.out.println("frame " + width + "x" + height + " from the " + (faceFront ? "front" : "back") + " camera pushed");
                mFrames.release();
            }
        });
        deliverFrame();
        deliverFrame();

        // The next deliverFrame idles the handler thread first, so the switch to the back camera
        // runs before a frame is sent to the device that is then current.
        System.out.println("setCameraFront(false): " + MediaSdk.setCameraFront(false));
        deliverFrame();

        MediaSdk.setMicMute(true);
        System.out.println("setMicMute(true): getMicMute()=" + MediaSdk.getMicMute());

        MediaSdk.close(url);
        System.out.println("close: type()=" + MediaSdk.type() + ", isCLose()=" + MediaSdk.isCLose());
        MediaCamera.getInstance().stopCamera();
    }
}
