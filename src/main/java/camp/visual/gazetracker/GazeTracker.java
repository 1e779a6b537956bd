/*
 * Builds the tracker that apps use. initGazeTracker constructs one with the superclass's default
 * thread count and GPU setting, and keeps no reference to it. The app receives the instance only
 * when the superclass calls onInitialize, and only if the callback is an InitializationCallback.
 * deinitGazeTracker releases a tracker and ignores null. The other overrides are hooks the
 * superclass invokes on lifecycle, tracking and calibration events. Here they only write debug
 * logs, and the gaze-data, next-point and progress hooks do nothing.
 */
package camp.visual.gazetracker;

import android.content.Context;
import android.graphics.PointF;

import camp.visual.gazetracker.callback.GazeInitCallback;
import camp.visual.gazetracker.callback.InitializationCallback;
import camp.visual.gazetracker.constant.InitializationErrorType;
import camp.visual.gazetracker.constant.UserStatusOption;
import camp.visual.gazetracker.debug.DebugLogger;
import camp.visual.gazetracker.gaze.GazeInfo;

/**
 * The gaze tracker apps use: made by initGazeTracker, which reports the tracker (or null and the
 * error) to the InitializationCallback, and released by deinitGazeTracker.
 */
public class GazeTracker extends GazeTrackerCore {
    private static final String TAG = "GazeTracker";

    /**
     * Private, so initGazeTracker is the only way to create an instance.
     */
    private GazeTracker(Context context, String licenseKey, InitializationCallback callback, UserStatusOption option) {
        super(context, licenseKey, DEFAULT_THREAD_COUNT, DEFAULT_USE_GPU, callback, option);
    }

    public static void initGazeTracker(Context context, String licenseKey, InitializationCallback callback,
                                       UserStatusOption userStatusOption) {
        // The new object is not returned or stored, so the caller gets it back only through
        // onInitialized.
        new GazeTracker(context, licenseKey, callback, userStatusOption);
    }

    public static void deinitGazeTracker(GazeTracker gazeTracker) {
        if (gazeTracker != null) {
            gazeTracker.release();
        }
    }

    @Override
    protected void onInitialize(GazeTrackerCore gazeTracker, InitializationErrorType error, GazeInitCallback callback) {
        DebugLogger.i(TAG, "initialized: " + error);
        // Only an InitializationCallback hears the result; any other GazeInitCallback gets no
        // report at all, not even on error.
        if (callback instanceof InitializationCallback) {
            ((InitializationCallback) callback).onInitialized((GazeTracker) gazeTracker, error);
        }
    }

    @Override
    protected void onGazeTrackerInit(Context context) {
        DebugLogger.d(TAG, "init started");
    }

    @Override
    protected void onGazeTrackerRelease() {
        DebugLogger.d(TAG, "released");
    }

    /**
     * Left empty, so gaze results are not acted on in this class.
     */
    @Override
    protected void onSetGazeDataTracking(GazeInfo gazeInfo, long timestamp, PointF gaze, long movementDuration, PointF movement) {
    }

    @Override
    protected void onSetGazeDataNotTracking(GazeInfo gazeInfo, long prevTimestamp, long movementDuration) {
    }

    @Override
    protected void onStartTracking() {
        DebugLogger.d(TAG, "tracking started");
    }

    @Override
    protected void onStopTracking() {
        DebugLogger.d(TAG, "tracking stopped");
    }

    @Override
    protected void onCalibrationFinished(double[] calibrationData) {
        DebugLogger.d(TAG, "calibration finished");
    }

    @Override
    protected void onCalibrationNextPoint(float x, float y) {
    }

    @Override
    protected void onCalibrationProgress(float progress) {
    }

    @Override
    protected void onStartCalibration(boolean isSuccess) {
        DebugLogger.d(TAG, "calibration started: " + isSuccess);
    }

    @Override
    protected void onStopCalibration() {
        DebugLogger.d(TAG, "calibration stopped");
    }
}
