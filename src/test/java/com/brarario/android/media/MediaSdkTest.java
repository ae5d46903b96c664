/*
 * Robolectric tests of MediaSdk over MediaNative. ShadowMediaNative answers MediaNative's calls,
 * so each test can read back what reached the engine. setUp puts MediaSdk back to an
 * uninitialised, closed state and clears the MediaConnectivityManager and MediaCamera singletons
 * by reflection. Otherwise those static instances would keep the context, listener or camera of an
 * earlier test. Most tests call init first; guardedCallBeforeInitThrows and
 * cloudConfigGivesCallersDefault do not.
 */
package com.brarario.android.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaSdkTest {

    private Context mContext;

    @Before
    public void setUp() {
        mContext = RuntimeEnvironment.getApplication();
        MediaSdk.gContext = null;
        MediaSdk.gClosed = true;
        ReflectionHelpers.setStaticField(MediaConnectivityManager.class, "gInstance", null);
        ReflectionHelpers.setStaticField(MediaCamera.class, "gCamera", null);
    }

    @Test
    public void guardedCallBeforeInitThrows() {
        try {
            // Without init, this call is expected to throw a RuntimeException before reaching the
            // engine, so the shadow's gMute stays false.
            MediaSdk.setMute(true);
            fail();
        } catch (RuntimeException e) {
            assertFalse(ShadowMediaNative.gMute);
        }
    }

    @Test
    public void initHandsHomeDirToEngineAndStartsBreakpadWhenAsked() {
        MediaSdk.init(mContext, true);
        // The expected engine home is the parent of the app's external files dir.
        String homeDir = mContext.getExternalFilesDir(null).getParent();
        assertEquals(homeDir, ShadowMediaNative.gHomeDir);
        assertEquals(homeDir, ShadowMediaNative.gBreakpadDir);

        // Clearing gContext and the shadow lets init run again as if for the first time. With
        // breakpad off, initBreakpad must not be reached.
        MediaSdk.gContext = null;
        ShadowMediaNative.reset();
        MediaSdk.init(mContext, false);
        assertEquals(homeDir, ShadowMediaNative.gHomeDir);
        assertNull(ShadowMediaNative.gBreakpadDir);
    }

    @Test
    public void sessionOpensAndCloses() {
        MediaSdk.init(mContext, false);
        MediaSdk.open(MediaSdk.OpenTypePull, "rtmp://a/b", 1, 2);
        assertEquals(MediaSdk.OpenTypePull, MediaSdk.type());
        assertFalse(MediaSdk.isCLose());
        MediaSdk.setOpenUrlAndVideoId("rtmp://a/c", 7);
        assertEquals("rtmp://a/c", ShadowMediaNative.gUrl);
        assertEquals(7, ShadowMediaNative.gVideoId);
        // The shadow's close sets type() back to OpenTypeNone, and isCLose is expected to agree.
        MediaSdk.close("rtmp://a/c");
        assertEquals(MediaSdk.OpenTypeNone, MediaSdk.type());
        assertTrue(MediaSdk.isCLose());
    }

    @Test
    public void pushHandsFramesToEngine() {
        MediaSdk.init(mContext, false);
        // push and push2 update the same shadow counters. After the second call the asserts
        // therefore see push2's 4-wide frame of 12 bytes at timestamp 200, and a count of 2.
        MediaSdk.push(new byte[6], 6, 2, 2, 15, 100);
        MediaSdk.push2(new byte[12], 12, 4, 2, 90, true, 15, 200);
        assertEquals(2, ShadowMediaNative.gFrames);
        assertEquals(4, ShadowMediaNative.gFrameWidth);
        assertEquals(12, ShadowMediaNative.gFrameLength);
        assertEquals(200, ShadowMediaNative.gFrameTimestamp);
        MediaSdk.pushPause();
        assertTrue(ShadowMediaNative.gPushPaused);
        MediaSdk.pushResume();
        assertFalse(ShadowMediaNative.gPushPaused);
        MediaSdk.setPushRecord(true);
        assertTrue(MediaSdk.getPushRecord());
        // MediaNative has no counterpart for getPushSupported or getPushUseCpuStratgy, so these
        // asserts fix MediaSdk's own answers.
        assertTrue(MediaSdk.getPushSupported());
        assertFalse(MediaSdk.getPushUseCpuStratgy());
    }

    @Test
    public void playbackSeeksAndPauses() {
        MediaSdk.init(mContext, false);
        MediaSdk.setPlayback(1000, 5000, 0.5f);
        // The three values must reach the engine unchanged and in order, boxed as Integer, Integer
        // and Float for the array compare.
        assertArrayEquals(new Object[] {1000, 5000, 0.5f}, ShadowMediaNative.gPlayback);
        MediaSdk.seek(0.25f);
        assertEquals(0.25f, ShadowMediaNative.gSeek, 0);
        MediaSdk.pause();
        assertTrue(ShadowMediaNative.gPaused);
        MediaSdk.resume();
        assertFalse(ShadowMediaNative.gPaused);
    }

    @Test
    public void soundMutes() {
        MediaSdk.init(mContext, false);
        MediaSdk.setMicMute(true);
        MediaSdk.setMute(true);
        assertTrue(MediaSdk.getMicMute());
        assertTrue(MediaSdk.getMute());
    }

    @Test
    public void cameraThroughSdkReachesMediaCamera() {
        // Only a back camera exists, so hasCameraFront is false, switching to back succeeds and
        // asking for front returns false. These calls reach MediaCamera through the shadow's
        // camera methods.
        MediaCameraTest.addCamera(MediaCameraTest.BACK, Camera.CameraInfo.CAMERA_FACING_BACK);
        MediaSdk.init(mContext, false);
        assertFalse(MediaSdk.hasCameraFront());
        assertTrue(MediaSdk.setCameraFront(false));
        assertFalse(MediaSdk.getCameraFront());
        assertFalse(MediaSdk.setCameraFront(true));
        MediaSdk.setBeautify(true);
        MediaSdk.setCameraEnabled(true);
        assertTrue(MediaSdk.getBeautify());
        assertTrue(MediaSdk.getCameraEnabled());
    }

    @Test
    public void cloudConfigGivesCallersDefault() {
        // Called without init, unlike the other tests.
        MediaSdk.cloudConfigUpdate(1, 2, "token");
        assertArrayEquals(new Object[] {1, 2, "token"}, ShadowMediaNative.gCloudConfigUpdate);
        // The shadow returns the caller's default for every key, so these asserts only show that
        // the default passes through.
        assertEquals("d", MediaSdk.cloudConfigStr(MediaSdk.CLOUD_CONFIG_NAME_VIDEO_MAXBITRATE, "d"));
        assertEquals(15, MediaSdk.cloudConfigInt(MediaSdk.CLOUD_CONFIG_NAME_VIDEO_FRAMERATE, 15));
    }

    @Test
    public void restOfSurfaceReachesEngine() {
        MediaSdk.init(mContext, false);
        MediaListener listener = new MediaListener() {
        };
        MediaSdk.setListener(listener);
        assertSame(listener, ShadowMediaNative.gListener);
        MediaSdk.setScreenRecProjection(null);
        MediaSdk.takePictureFromMp4File(3, "a.mp4", "/tmp");
        assertArrayEquals(new Object[] {3, "a.mp4", "/tmp"}, ShadowMediaNative.gTakePicture);
        long tick = MediaSdk.tickCount();
        // In the shadow both counts come from System.nanoTime, which never runs backwards, so the
        // later read cannot be smaller.
        assertTrue(MediaSdk.getTickCount() >= tick);
        try {
            // The shadow's crashMe throws Error, which is caught here instead of ending the run.
            MediaSdk.crashMe();
            fail();
        } catch (Error e) {
            assertEquals("crashMe", e.getMessage());
        }
    }

    @Test
    public void connectivityChangeReachesEngine() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network at init, the remembered type is -1, so the first wifi broadcast
        // reports -1 to TYPE_WIFI.
        shadowOf(cm).setActiveNetworkInfo(null);
        MediaSdk.init(mContext, false);

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        broadcast();
        assertArrayEquals(new int[] {-1, ConnectivityManager.TYPE_WIFI}, ShadowMediaNative.gConnectivity);

        ShadowMediaNative.gConnectivity = null;
        // A second broadcast while wifi is still active changes nothing, so connectivityChanged is
        // not called again.
        broadcast();
        assertNull(ShadowMediaNative.gConnectivity);
    }

    private void broadcast() {
        mContext.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver runs from the main looper, so idling it delivers the broadcast before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
