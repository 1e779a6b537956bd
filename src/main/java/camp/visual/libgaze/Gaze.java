package camp.visual.libgaze;

import android.content.Context;
import android.graphics.RectF;

import camp.visual.libgaze.auth.GazeLicenseServer;
import camp.visual.libgaze.calibration.CalibrationHelper;
import camp.visual.libgaze.callbacks.ILibCalibrationCallback;
import camp.visual.libgaze.callbacks.ILibGazeCallback;
import camp.visual.libgaze.callbacks.ILibGazeInitializationCallback;
import camp.visual.libgaze.callbacks.ILibUserStatusCallback;
import camp.visual.libgaze.callbacks.JNICallbackDispatcher;
import camp.visual.libgaze.camera.CameraConfig;
import camp.visual.libgaze.camera.DeviceMeta;
import camp.visual.libgaze.constant.LibUserStatusOption;
import camp.visual.libgaze.jni.NativeWrapper;
import camp.visual.libgaze.util.ScreenSize;

/**
 * The gaze library: one instance over the native tracker, made by initGaze once the licence
 * server has accepted the key.
 */
public class Gaze {
    private static final String TAG = "Gaze";
    private static final String VERSION_NAME = "1.0.0";

    public static final int ERROR_NONE = 0;
    public static final int ERROR_INIT = 1;
    public static final int ERROR_CAMERA_PERMISSION = 2;
    /** Authorization errors: the native result shifted up by 4 (see NativeWrapper). */
    public static final int AUTH_INVALID_KEY = GazeLicenseServer.AUTH_INVALID_KEY;
    public static final int AUTH_INVALID_PACKAGE_NAME = 5;
    public static final int AUTH_EXPIRED_KEY = 6;
    public static final int AUTH_SERVER_ERROR = 7;

    private final NativeWrapper nativeWrapper;

    private Gaze(NativeWrapper nativeWrapper) {
        this.nativeWrapper = nativeWrapper;
    }

    public static String getVersionName() {
        return VERSION_NAME;
    }

    /**
     * The screen-to-camera helper of this device: the native library's parameters of the device
     * (screen origin x, y in mm and whether the camera is on the longer side) when it knows the
     * device, a centred camera otherwise.
     */
    public static CalibrationHelper loadCalibrationHelper(Context context) {
        float[] params = NativeWrapper.getDeviceParameters();
        DeviceMeta meta = params != null && params.length >= 3
                ? new DeviceMeta(context, params[0], params[1], params[2] != 0)
                : DeviceMeta.defaultMeta(context);
        return new CalibrationHelper(context, meta);
    }

    /**
     * Checks the licence key first; a refused key, or a device without a usable camera, gives the
     * init callback null and the error. Otherwise the native tracker is made for the whole screen.
     */
    public static void initGaze(Context context, CameraConfig cameraConfig, ILibGazeInitializationCallback initCallback,
                                ILibGazeCallback gazeCallback, ILibCalibrationCallback calibrationCallback,
                                ILibUserStatusCallback userStatusCallback, String licenseKey,
                                LibUserStatusOption statusOption, int threadCount) {
        int auth = GazeLicenseServer.authorize(licenseKey, context.getPackageName());
        if (auth != ERROR_NONE) {
            GazeLog.info(TAG, "licence refused: " + auth);
            initCallback.onInitialize(null, auth);
            return;
        }
        if (cameraConfig == null) {
            initCallback.onInitialize(null, ERROR_INIT);
            return;
        }
        CalibrationHelper helper = loadCalibrationHelper(context);
        RectF screen = helper.getWholeScreenRegion();
        RectF region = helper.modifyScreen2Camera(screen.left, screen.top, screen.right, screen.bottom);
        NativeWrapper wrapper = new NativeWrapper(context, context.getPackageName(), statusOption, region, 0, true,
                new JNICallbackDispatcher(calibrationCallback));
        if (!wrapper.isInitialized()) {
            initCallback.onInitialize(null, ERROR_INIT);
            return;
        }
        ScreenSize size = new ScreenSize();
        size.setScreenSize(context);
        wrapper.setCameraSpec(cameraConfig.getVerticalFov(), size.screenWidth, size.screenHeight, cameraConfig.getSensorRotation());
        initCallback.onInitialize(new Gaze(wrapper), ERROR_NONE);
    }

    public static void deinitGaze(Gaze gaze) {
        gaze.nativeWrapper.release();
    }

    public boolean addFrame(long timestamp, byte[] image, int width, int height, int colorFormat) {
        return nativeWrapper.addFrame(timestamp, image, width, height, colorFormat);
    }

    public float[] getAttentionRegion() {
        return nativeWrapper.getAttentionRegion();
    }

    public void setAttentionRegion(float left, float top, float right, float bottom) {
        nativeWrapper.setAttentionRegion(left, top, right, bottom);
    }

    public void removeAttentionRegion() {
        nativeWrapper.removeAttentionRegion();
    }

    public void setAttentionInterval(int milli) {
        nativeWrapper.setAttentionInterval(milli);
    }

    public float getAttentionScore() {
        return nativeWrapper.getAttentionScore();
    }

    public void setTrackingFPS(int fps) {
        nativeWrapper.setTrackingFps(fps);
    }

    /**
     * Calibrates over the region (camera coordinates). The native tracker takes the number of
     * points of the mode and the accuracy criteria as its bound values.
     */
    public void startCalibration(float left, float top, float right, float bottom, int mode, int criteria) {
        nativeWrapper.startCalibration(left, top, right, bottom, mode, criteria);
    }

    public void startCollectSamples() {
        nativeWrapper.startCollectSamples();
    }

    public void stopCalibration() {
        nativeWrapper.stopCalibration();
    }

    public void setCalibrationData(double[] calibrationData) {
        nativeWrapper.setCalibrationData(calibrationData);
    }
}
