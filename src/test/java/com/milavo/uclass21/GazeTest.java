/*
 * Exercises the app's gaze tracking code at several levels under Robolectric. These are the page's
 * initSeeso bridge call through GazeTrackerManager, GazeTracker's initialization callback, and
 * VCImage's conversion of YUV_420_888 camera frames to NV21 or NV12 bytes. They also cover
 * NativeWrapper's state and calibration callbacks, the One Euro filter, and CalibrationHelper's
 * mapping between screen pixels and camera millimetres. The licence server refuses the key in
 * these runs, so the tests check how the code behaves without an authorized tracker. Results that
 * arrive from other threads are polled for with short sleeps.
 */
package com.milavo.uclass21;

import static com.milavo.uclass21.AppHost.pageCall;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.media.Image;
import android.util.DisplayMetrics;

import camp.visual.gazetracker.GazeTracker;
import camp.visual.gazetracker.callback.UserStatusCallback;
import camp.visual.gazetracker.constant.InitializationErrorType;
import camp.visual.gazetracker.filter.OneEuroFilterManager;
import camp.visual.gazetracker.gaze.GazeInfo;
import camp.visual.libgaze.calibration.CalibrationHelper;
import camp.visual.libgaze.callbacks.ILibCalibrationCallback;
import camp.visual.libgaze.callbacks.JNICallbackDispatcher;
import camp.visual.libgaze.camera.DeviceMeta;
import camp.visual.libgaze.constant.LibUserStatusOption;
import camp.visual.libgaze.image.ColorFormat;
import camp.visual.libgaze.image.VCImage;
import camp.visual.libgaze.jni.NativeWrapper;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class GazeTest {

    /**
     * Polls the web view up to 100 times, 50 ms apart (about five seconds), for a javascript: call
     * of the function. pageCall runs the main looper each time, so posted calls get delivered. The
     * test fails if no call came.
     */
    private static String awaitPageCall(BaseActivity screen, String function) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            String sent = pageCall(screen.getWebView(), function);
            if (sent != null) {
                return sent;
            }
            Thread.sleep(50);
        }
        throw new AssertionError(function + " was not called");
    }

    @Test
    public void theLicenceServerRefusesTheKeySoTheTrackerStaysUnset() throws Exception {
        // The camera permission is granted first, so initialization gets past the permission check
        // and reaches the licence check.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BaseActivity screen = AppHost.startApp(BaseActivity.class);
        screen.getCurrentWNInterfaceManager().exec("initSeeso", "[]");
        assertEquals("{\"x\":0}", awaitPageCall(screen, "initResult"));

        // The manager is read by reflection from the bridge's JS interface object. Without a
        // tracker, starting or stopping tracking and calibration all answer false, and
        // deinitGazeTracker leaves it unset.
        GazeTrackerManager manager = ReflectionHelpers.getField(screen.getCurrentWNInterfaceManager().getInterfaceJS(), "gazeTrackerManager");
        assertFalse(manager.hasGazeTracker());
        assertFalse(manager.startGazeTracking());
        assertFalse(manager.stopGazeTracking());
        assertFalse(manager.stopCalibration());
        assertFalse(manager.startCalibration());
        // No preview was set, so there is none to remove.
        manager.removeCameraPreview(null);
        screen.getCurrentWNInterfaceManager().exec("deinitGazeTracker", "[]");
        assertFalse(manager.hasGazeTracker());
    }

    @Test
    public void anAttentionEventWithNoScreenSetStillReachesTheListeners() {
        // Built with no screen set. The test fetches the manager's own userStatusCallback by
        // reflection and calls onAttention on it directly, and the score 0.75 must be forwarded to
        // the callback registered here.
        GazeTrackerManager manager = new GazeTrackerManager(RuntimeEnvironment.getApplication(), null, null);
        List<Float> scores = new ArrayList<>();
        manager.setGazeTrackerCallbacks(new UserStatusCallback() {
            public void onAttention(long timestampBegin, long timestampEnd, float attentionScore) {
                scores.add(attentionScore);
            }
            public void onBlink(long timestamp, boolean isBlinkLeft, boolean isBlinkRight, boolean isBlink, float eyeOpenness) {
            }
            public void onDrowsiness(long timestamp, boolean isDrowsiness) {
            }
        });
        ReflectionHelpers.<UserStatusCallback>getField(manager, "userStatusCallback").onAttention(0, 10, 0.75f);
        assertEquals(Arrays.asList(0.75f), scores);
    }

    @Test
    public void initializationReportsWhyNoTrackerWasMade() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> reported = new ArrayList<>();
        // Without the camera permission nothing else is tried.
        GazeTracker.initGazeTracker(context, "key", (tracker, error) -> {
            reported.add(tracker);
            reported.add(error);
        }, null);
        assertEquals(2, reported.size());
        assertNull(reported.get(0));
        assertEquals(InitializationErrorType.ERROR_CAMERA_PERMISSION, reported.get(1));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        reported.clear();
        // With the permission granted, the answer comes later, after the licence check. The list
        // is therefore locked on both sides and polled up to 100 times at 50 ms.
        GazeTracker.initGazeTracker(context, "key", (tracker, error) -> {
            synchronized (reported) {
                reported.add(tracker);
                reported.add(error);
            }
        }, null);
        for (int i = 0; i < 100 && reported.size() < 2; i++) {
            Thread.sleep(50);
        }
        synchronized (reported) {
            assertNull(reported.get(0));
            assertEquals(InitializationErrorType.AUTH_INVALID_KEY, reported.get(1));
        }
        assertEquals(InitializationErrorType.ERROR_INIT, InitializationErrorType.fromLibGazeError(99));
    }

    /** A camera frame as Camera2 hands it over: three planes with their strides. */
    private static Image frame(int width, int height, ByteBuffer y, int yStride, ByteBuffer u, ByteBuffer v,
                               int chromaRowStride, int chromaPixelStride) {
        // The Y plane has pixel stride 1; U and V share the chroma row and pixel strides, where a
        // pixel stride of 2 means the chroma bytes are interleaved.
        Image.Plane[] planes = {plane(y, yStride, 1), plane(u, chromaRowStride, chromaPixelStride), plane(v, chromaRowStride, chromaPixelStride)};
        return new Image() {
            public int getFormat() { return android.graphics.ImageFormat.YUV_420_888; }
            public int getWidth() { return width; }
            public int getHeight() { return height; }
            public long getTimestamp() { return 0; }
            public int getTransform() { return 0; }
            public int getScalingMode() { return 0; }
            public Plane[] getPlanes() { return planes; }
            public void close() { }
        };
    }

    private static Image.Plane plane(ByteBuffer buffer, int rowStride, int pixelStride) {
        return new Image.Plane() {
            public int getRowStride() { return rowStride; }
            public int getPixelStride() { return pixelStride; }
            public ByteBuffer getBuffer() { return buffer; }
        };
    }

    /**
     * slice makes the buffer start at offset, so two views of one array can stand for U and V
     * planes that overlap in memory, as in a semi-planar camera buffer.
     */
    private static ByteBuffer view(byte[] block, int offset, int length) {
        return ByteBuffer.wrap(block, offset, length).slice();
    }

    /**
     * Y plane of a 4x2 frame: 8 bytes, with rows of stride 4 and no padding.
     */
    private static final byte[] Y = {10, 11, 12, 13, 14, 15, 16, 17};

    @Test
    public void framesBecomeNv21OrNv12AsTheirPlanesLieInMemory() {
        // NV21: V and U share one block, V one byte ahead.
        byte[] vu = {50, 60, 51, 61};
        // V is the view at offset 0 and U the one at offset 1, so V lies one byte before U in the
        // same array. That V,U order is NV21, and the output is Y followed by the chroma bytes as
        // stored: 50,60,51,61.
        VCImage nv21 = VCImage.YUV420ToImage(frame(4, 2, ByteBuffer.wrap(Y), 4, view(vu, 1, 3), view(vu, 0, 3), 4, 2));
        assertEquals(ColorFormat.NV21.getValue(), nv21.getColorFormat());
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 50, 60, 51, 61}, nv21.getBuffer());
        assertArrayEquals("probing leaves the frame as it was", new byte[] {50, 60, 51, 61}, vu);

        // NV12: U ahead, and Y rows padded to 6 bytes.
        byte[] uv = {60, 50, 61, 51};
        byte[] paddedY = {10, 11, 12, 13, 0, 0, 14, 15, 16, 17};
        // Here U is at offset 0 and V at offset 1, giving U,V order, which is NV12. The Y rows of
        // stride 6 are copied without their 2 padding bytes, so 10 bytes become 8.
        VCImage nv12 = VCImage.YUV420ToImage(frame(4, 2, ByteBuffer.wrap(paddedY), 6, view(uv, 0, 3), view(uv, 1, 3), 4, 2));
        assertEquals(ColorFormat.NV12.getValue(), nv12.getColorFormat());
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 60, 50, 61, 51}, nv12.getBuffer());
    }

    @Test
    public void unrecognisedFramesGoThroughTheNativeConverter() {
        // Planar I420 with padded rows: Y stride 6, chroma stride 3 (one chroma row of two samples).
        byte[] y = {10, 11, 12, 13, 0, 0, 14, 15, 16, 17, 0, 0};
        // Pixel stride 1 means separate U and V planes. A 4x2 frame has one chroma row of 2
        // samples per plane, and they are interleaved V first into NV21: 50,60,51,61.
        VCImage planar = VCImage.YUV420ToImage(frame(4, 2, ByteBuffer.wrap(y), 6,
                ByteBuffer.wrap(new byte[] {60, 61, 0}), ByteBuffer.wrap(new byte[] {50, 51, 0}), 3, 1));
        assertEquals(ColorFormat.NV21.getValue(), planar.getColorFormat());
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 50, 60, 51, 61}, planar.getBuffer());

        // Separate chroma buffers whose bytes only happen to match are not taken for NV21.
        byte[] u = {60, 0, 61};
        byte[] v = {50, 60, 51};
        // With pixel stride 2, U's samples are 60,61 and V's are 50,51. V's odd bytes equal U's
        // samples, but the buffers are different arrays, and the result is still V,U interleaved:
        // 50,60,51,61.
        VCImage chance = VCImage.YUV420ToImage(frame(4, 2, ByteBuffer.wrap(Y), 4, ByteBuffer.wrap(u), ByteBuffer.wrap(v), 4, 2));
        assertArrayEquals(new byte[] {10, 11, 12, 13, 14, 15, 16, 17, 50, 60, 51, 61}, chance.getBuffer());

        // A frame whose planes are smaller than its size says cannot be converted.
        VCImage broken = VCImage.YUV420ToImage(frame(8, 8, ByteBuffer.wrap(Y), 8,
                ByteBuffer.wrap(new byte[2]), ByteBuffer.wrap(new byte[2]), 4, 1));
        assertNull(broken.getBuffer());
    }

    @Test
    public void theNativeWrapperKeepsItsStateAndReportsCalibrationFromIt() {
        List<String> events = new ArrayList<>();
        ILibCalibrationCallback calibration = new ILibCalibrationCallback() {
            public void onCalibrationProgress(float progress) {
                events.add("progress " + progress);
            }

            public void onCalibrationNextPoint(float x, float y) {
                events.add("point " + x + "," + y);
            }

            public void onCalibrationFinished(double[] data) {
                events.add("finished " + java.util.Arrays.toString(data));
            }
        };
        LibUserStatusOption option = new LibUserStatusOption();
        // Of the user status options, only attention is turned on.
        option.useAttention();
        // The wrapper is given an attention region from (-30,0) to (30,100), and a dispatcher that
        // forwards calibration events to the list above.
        NativeWrapper wrapper = new NativeWrapper(RuntimeEnvironment.getApplication(), "user", option,
                new RectF(-30, 0, 30, 100), 0, true, new JNICallbackDispatcher(calibration));
        try {
            assertTrue(wrapper.isInitialized());
            assertTrue(wrapper.isTrackerInitialized());
            assertArrayEquals(new float[] {-30, 0, 30, 100}, wrapper.getAttentionRegion(), 0f);
            wrapper.removeAttentionRegion();
            assertEquals(0, wrapper.getAttentionRegion().length);

            wrapper.stopCalibration();
            wrapper.startCollectSamples();
            assertTrue("nothing to collect outside a calibration", events.isEmpty());
            // With no calibration running, stopping or collecting sends nothing. Calibrating over
            // (-20,10)-(20,50) and then collecting reports the region's centre (0,30) as the
            // point, progress 1.0, and the region's four edges as the finished data.
            wrapper.startCalibration(-20, 10, 20, 50, 5, 0);
            wrapper.startCollectSamples();
            assertEquals(List.of("point 0.0,30.0", "progress 1.0", "finished [-20.0, 10.0, 20.0, 50.0]"), events);

            // A 4x2 NV21 frame takes 4*2*3/2 = 12 bytes (8 Y and 4 chroma); a 5-byte frame is
            // refused.
            assertTrue(wrapper.addFrame(1, new byte[4 * 2 * 3 / 2], 4, 2, ColorFormat.NV21.getValue()));
            assertFalse(wrapper.addFrame(2, new byte[5], 4, 2, ColorFormat.NV21.getValue()));
            assertEquals("the licence server refuses, so the tracker is not authorized", 4, wrapper.getAuthorizationResult());
        } finally {
            // Released in finally so that native state is freed even if an assertion fails;
            // afterwards the wrapper reports itself uninitialized with an empty region.
            wrapper.release();
        }
        assertFalse(wrapper.isInitialized());
        assertEquals(0, wrapper.getAttentionRegion().length);
    }

    @Test
    public void theOneEuroFilterSmoothsSlowMovesAndFollowsFastOnes() {
        // The fourth argument lets speed raise the cutoff: it is 0 here and 1 in quick. The first
        // sample passes through unchanged.
        OneEuroFilterManager still = new OneEuroFilterManager(2, 30f, 1f, 0f, 1f);
        assertTrue(still.filterValues(0, 0f, 5f));
        assertArrayEquals(new float[] {0f, 5f}, still.getFilteredValues(), 0f);
        // Timestamps are in milliseconds, so 0 to 100 gives dt = 0.1 s. alpha = 1/(1 + 0.159/0.1),
        // about 0.386, so x moves from 0 toward 10 only to about 3.86, while the unchanged 5 stays
        // 5.
        assertTrue(still.filterValues(100, 10f, 5f));
        // alpha = 1 / (1 + tau/dt) with tau = 1/(2*pi*1 Hz) and dt = 0.1 s.
        float alpha = (float) (1 / (1 + (1 / (2 * Math.PI)) / 0.1));
        assertEquals(10f * alpha, still.getFilteredValues()[0], 1e-4f);
        assertEquals(5f, still.getFilteredValues()[1], 0f);

        OneEuroFilterManager quick = new OneEuroFilterManager(1, 30f, 1f, 1f, 1f);
        quick.filterValues(0, 0f);
        quick.filterValues(100, 10f);
        assertTrue("speed raises the cutoff", quick.getFilteredValues()[0] > still.getFilteredValues()[0]);

        // A NaN value, or one value given to a two-value filter, is refused with false and leaves
        // the last filtered output as it was.
        assertFalse(still.filterValues(200, Float.NaN, 1f));
        assertFalse(still.filterValues(200, 1f));
        assertEquals(10f * alpha, still.getFilteredValues()[0], 1e-4f);
    }

    @Test
    public void theCalibrationHelperConvertsScreenPixelsAndCameraMillimetres() {
        Context context = RuntimeEnvironment.getApplication();
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // With these device values, the screen's top-left pixel maps to (-30, 5) in camera
        // millimetres.
        CalibrationHelper helper = new CalibrationHelper(context, new DeviceMeta(context, -30f, 5f, false));

        PointF corner = helper.modifyScreen2Camera(new PointF(0, 0));
        assertEquals(-30f, corner.x, 1e-4f);
        assertEquals(5f, corner.y, 1e-4f);
        // One inch of pixels (xdpi by ydpi) is 25.4 mm each way, and mapping back gives the same
        // pixel corner again.
        RectF inch = helper.modifyScreen2Camera(0, 0, metrics.xdpi, metrics.ydpi);
        assertEquals(25.4f, inch.width(), 1e-3f);
        assertEquals(25.4f, inch.height(), 1e-3f);
        RectF back = helper.modifyCamera2Screen(inch.left, inch.top, inch.right, inch.bottom);
        assertEquals(metrics.xdpi, back.right, 1e-3f);
        assertEquals(metrics.ydpi, back.bottom, 1e-3f);

        // A region that fits inside the whole screen is accepted; a negative left edge, or a right
        // edge left of the left one, is rejected.
        RectF screen = helper.getWholeScreenRegion();
        assertTrue(helper.isRegionInWholeScreen(0, 0, screen.right, screen.bottom));
        assertFalse(helper.isRegionInWholeScreen(-1, 0, 10, 10));
        assertFalse(helper.isRegionInWholeScreen(10, 10, 5, 20));

        // A point given in camera millimetres with TRACKING_SUCCESS becomes screen pixels (10,20),
        // inside the screen. NOT_TRACKED coordinates make the GazeInfo invalid, with NaN x.
        PointF onScreen = helper.modifyScreen2Camera(new PointF(10, 20));
        GazeInfo tracked = new GazeInfo(helper, 1L, onScreen.x, onScreen.y, GazeInfo.TRACKING_SUCCESS, onScreen.x, onScreen.y, 0);
        assertTrue(tracked.isValid());
        assertEquals(10f, tracked.x, 1e-3f);
        assertEquals(20f, tracked.y, 1e-3f);
        assertEquals(GazeInfo.ScreenState.INSIDE_OF_SCREEN, tracked.screenState);
        GazeInfo lost = new GazeInfo(helper, 2L, GazeInfo.NOT_TRACKED, GazeInfo.NOT_TRACKED, GazeInfo.TRACKING_SUCCESS, 0, 0, 0);
        assertFalse(lost.isValid());
        assertTrue(Float.isNaN(lost.x));
    }
}
