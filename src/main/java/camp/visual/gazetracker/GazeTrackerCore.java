package camp.visual.gazetracker;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Process;
import android.provider.Settings;
import android.view.TextureView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import camp.visual.gazetracker.callback.CalibrationCallback;
import camp.visual.gazetracker.callback.GazeCallback;
import camp.visual.gazetracker.callback.GazeInitCallback;
import camp.visual.gazetracker.callback.GazeTrackerCallback;
import camp.visual.gazetracker.callback.ImageCallback;
import camp.visual.gazetracker.callback.StatusCallback;
import camp.visual.gazetracker.callback.UserStatusCallback;
import camp.visual.gazetracker.camera.Camera2Container;
import camp.visual.gazetracker.camera.CameraCallback;
import camp.visual.gazetracker.camera.CameraStatusCallback;
import camp.visual.gazetracker.constant.AccuracyCriteria;
import camp.visual.gazetracker.constant.CalibrationModeType;
import camp.visual.gazetracker.constant.InitializationErrorType;
import camp.visual.gazetracker.constant.StatusErrorType;
import camp.visual.gazetracker.constant.UserStatusOption;
import camp.visual.gazetracker.debug.DebugLogger;
import camp.visual.gazetracker.device.CameraPosition;
import camp.visual.gazetracker.gaze.GazeInfo;
import camp.visual.libgaze.Gaze;
import camp.visual.libgaze.calibration.CalibrationHelper;
import camp.visual.libgaze.callbacks.ILibCalibrationCallback;
import camp.visual.libgaze.callbacks.ILibGazeCallback;
import camp.visual.libgaze.callbacks.ILibGazeInitializationCallback;
import camp.visual.libgaze.callbacks.ILibUserStatusCallback;
import camp.visual.libgaze.camera.CameraConfig;
import camp.visual.libgaze.camera.DeviceMeta;
import camp.visual.libgaze.constant.LibUserStatusOption;
import camp.visual.libgaze.image.VCImage;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public abstract class GazeTrackerCore {
    private static final String TAG = "GazeTrackerCore";

    protected static final boolean      DEFAULT_USE_GPU          = false;
    protected static final int          DEFAULT_THREAD_COUNT     = 3;

    /**
     * Release moves only forward: NONE, then TRY when release() is accepted, then DONE when
     * releaseGazeTracker finishes on lifeThread.
     */
    private static final int RELEASE_NONE = 0;
    private static final int RELEASE_TRY  = 1;
    private static final int RELEASE_DONE = 2;

    /**
     * Created with the object but started only on the successful constructor path.
     */
    private HandlerThread lifeThread = new HandlerThread("lifeThread2");
    private Handler       lifeHandler;

    private HandlerThread    gazeHandlerThread;
    private Handler          gazeHandler;

    private boolean          isCameraOpened        = false;
    private Camera2Container cameraContainer;

    private CalibrationHelper calibrationHelper;
    private GazeInitCallback  gazeInitCallback;
    private StatusCallback    statusCallback;
    private GazeCallback      gazeCallback;
    private UserStatusCallback userStatusCallback;
    private CalibrationCallback calibrationCallback;
    private ImageCallback imageCallback;

    private Gaze                  gaze;
    private Context               context;
    private int                   currentReleaseState;
    private ReentrantLock         lock;

    private boolean               calibrating;

    private ArrayList<CameraPosition> cameraPositions;
    private int selectIdx;

    protected abstract void onGazeTrackerInit(Context context);
    protected abstract void onGazeTrackerRelease();
    protected abstract void onSetGazeDataTracking(GazeInfo gazeInfo, long timestamp, PointF gaze, long movementDuration, PointF movement);
    protected abstract void onSetGazeDataNotTracking(GazeInfo gazeInfo, long prevTimestamp, long movementDuration);
    protected abstract void onInitialize(GazeTrackerCore gazeTracker, InitializationErrorType error, GazeInitCallback callback);
    protected abstract void onStartTracking();
    protected abstract void onStopTracking();
    protected abstract void onCalibrationFinished(double[] calibrationData);
    protected abstract void onCalibrationNextPoint(float x, float y);
    protected abstract void onCalibrationProgress(float progress);
    protected abstract void onStartCalibration(boolean isSuccess);
    protected abstract void onStopCalibration();

    protected GazeTrackerCore(@NonNull Context context, @NonNull String licenseKey, int threadCount, boolean useGpu, @NonNull GazeInitCallback gazeInitCallback, @Nullable UserStatusOption statusOption) {
        lock = new ReentrantLock(true);
        currentReleaseState = RELEASE_NONE;

        gazeHandlerThread = new HandlerThread("gazeThread", Process.THREAD_PRIORITY_MORE_FAVORABLE);

        this.context = context;

        // The camera permission is checked before any thread starts. On failure, the init callback
        // gets a null tracker, the context is dropped, and lifeThread and gazeHandlerThread are
        // never started.
        if (!isGrantedPermissions(Manifest.permission.CAMERA)) {
            onInitialize(null, InitializationErrorType.ERROR_CAMERA_PERMISSION, gazeInitCallback);
            this.context = null;
            return;
        }

        // If the helper cannot be loaded, initialization is reported as failed and the constructor
        // returns before any thread is started.
        calibrationHelper = Gaze.loadCalibrationHelper(context);
        if(calibrationHelper == null) {
            onInitialize(null, InitializationErrorType.AUTH_SERVER_ERROR, gazeInitCallback);
            return;
        }

        setGazeInitCallback(gazeInitCallback);

        // Both threads must be running before initGaze is posted, because the library callbacks
        // post to gazeHandler.
        lifeThread.start();
        lifeHandler = new Handler(lifeThread.getLooper());

        gazeHandlerThread.start();
        gazeHandler = new Handler(gazeHandlerThread.getLooper());

        lifeHandler.post(new Runnable() {
            @Override
            public void run() {
                initGaze(licenseKey, threadCount, statusOption);
            }
        });

        // Runs on the constructor's thread, usually before initGaze has finished on lifeThread.
        onGazeTrackerInit(context);
    }

    // Returns the version name of the gaze library.
    @NonNull
    public static String getVersionName() {
        return Gaze.getVersionName();
    }

    private boolean isGrantedPermissions(@NonNull String ... permission) {
        for(String p : permission) {
            // Overlay permission is not a runtime permission, so it is checked with
            // Settings.canDrawOverlays instead of checkSelfPermission. An empty argument list
            // counts as granted.
            if (p.equals(android.Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                if (!Settings.canDrawOverlays(context)) {
                    return false;
                }
            } else {
                if (context.checkSelfPermission(p) == PackageManager.PERMISSION_DENIED) {
                    return false;
                }
            }
        }
        return true;
    }

    private void initGaze(@NonNull String licenseKey, int threadCount, @Nullable UserStatusOption userStatusOption) {
        DeviceMeta deviceMeta = calibrationHelper.getDeviceMeta();
        // The container is created without a preview. A preview can be attached later through
        // setCameraPreview.
        CameraConfig cameraConfig = initCamera(null, deviceMeta); // create camera container

        // With no option given, null is passed and no user status features are requested.
        LibUserStatusOption statusOption = null;
        if(userStatusOption != null) {
            statusOption = new LibUserStatusOption();
            if(userStatusOption.isUseAttention())
                statusOption.useAttention();
            if(userStatusOption.isUseBlink())
                statusOption.useBlink();
            if(userStatusOption.isUseDrowsiness())
                statusOption.useDrowsiness();
        }

        // The Gaze instance arrives asynchronously in libGazeInitializationCallback.onInitialize.
        // Until then isInitialized is false and every guarded public method returns early.
        Gaze.initGaze(context, cameraConfig, libGazeInitializationCallback, libGazeCallbackV2,
                libCalibrationCallbackV2, libUserStatusCallback, licenseKey, statusOption, threadCount);
    }

    private boolean isInitialized() { return gaze != null; }
    /**
     * Returns true only after the library has delivered a Gaze instance and before release has
     * begun. While initialization is pending or release is in progress (RELEASE_TRY), it returns
     * false and public calls quietly do nothing. Once release has finished (RELEASE_DONE), it
     * throws instead.
     */
    private boolean isAvailable() {
        if(isInitialized() && currentReleaseState == RELEASE_NONE) {
            return true;
        } else if(currentReleaseState == RELEASE_DONE) {
            throw new IllegalStateException("gazeTracker Released!!");
        } else {
            return false;
        }
    }

    /**
     * Sets the callback in the GazeTracker.
     * @param callbacks callback instance extends GazeTrackerCallback
     */
    public void setCallbacks(@NonNull GazeTrackerCallback ... callbacks) {
        if(!isAvailable())
            return;

        // This is an else-if chain, so an object that implements several callback interfaces is
        // stored only under the first matching type. A later element of the same type replaces an
        // earlier one. Null elements match nothing and are skipped.
        for(GazeTrackerCallback cb : callbacks) {
            if (cb instanceof GazeCallback)
                gazeCallback = (GazeCallback) cb;
            else if (cb instanceof UserStatusCallback)
                userStatusCallback = (UserStatusCallback) cb;
            else if (cb instanceof CalibrationCallback)
                calibrationCallback = (CalibrationCallback) cb;
            else if (cb instanceof ImageCallback)
                imageCallback = (ImageCallback) cb;
            else if (cb instanceof StatusCallback)
                statusCallback = (StatusCallback) cb;
        }
    }

    private void setGazeInitCallback(@NonNull GazeInitCallback gazeInitCallback) {
        this.gazeInitCallback = gazeInitCallback;
    }

    /**
     * Sets the callback of the calibration process. This callback receives notifications from the calibration process of the gazeTracker.
     * @param calibrationCallback callback instance
     */
    public void setCalibrationCallback(@Nullable CalibrationCallback calibrationCallback) {
        if(!isAvailable())
            return;

        this.calibrationCallback = calibrationCallback;
    }

    /**
     * Sets the callback to receive data notifications.
     * When a GazeTracker receives data, it is called at the frequency set.
     * @param gazeCallback callback instance
     */
    public void setGazeCallback(@Nullable GazeCallback gazeCallback) {
        if(!isAvailable())
            return;

        this.gazeCallback = gazeCallback;
    }

    /**
     * Sets the callback to receive status notifications.
     * @param userStatusCallback callback instance
     */
    public void setUserStatusCallback(@Nullable UserStatusCallback userStatusCallback) {
        if(!isAvailable())
            return;

        this.userStatusCallback = userStatusCallback;
    }

    /**
     * Sets the callback to receive image notifications.
     * @param imageCallback callback instance
     */
    public void setImageCallback(@Nullable ImageCallback imageCallback) {
        if(!isAvailable())
            return;

        this.imageCallback = imageCallback;
    }

    /**
     * Sets the callback to receive state notification events for the tracking process.
     * @param statusCallback callback instance
     */
    public void setStatusCallback(@Nullable StatusCallback statusCallback) {
        if(!isAvailable())
            return;

        this.statusCallback = statusCallback;
    }

    private void removeGazeInitCallback() { gazeInitCallback = null; }
    /**
     * Remove the callback to receive data notifications.
     */
    public void removeGazeCallback() {
        gazeCallback = null;
    }

    /**
     * Remove the callbacks to receive status notifications.
     */
    public void removeUserStatusCallback() {
        if(!isAvailable())
            return;

        userStatusCallback = null;
    }

    /**
     * Remove the callback of the calibration process. This callback receives notifications from the calibration process of the gazeTracker.
     */
    public void removeCalibrationCallback() {
        calibrationCallback = null;
    }

    /**
     * Remove the callback to receive image notifications.
     */
    public void removeImageCallback() {
        imageCallback = null;
    }

    /**
     * Remove the callback to receive state notification events for the tracking process.
     */
    public void removeStatusCallback() { statusCallback = null; }

    /**
     * Remove the init, status, calibration, gaze and image callbacks
     */
    public void removeCallbacks() {
        // These removers skip the isAvailable check, so they still clear the fields while
        // releaseGazeTracker runs in the RELEASE_TRY state.
        removeGazeInitCallback();
        removeStatusCallback();
        removeCalibrationCallback();
        removeGazeCallback();
        removeImageCallback();
    }

    /**
     * Start Tracking.
     * To do this, open the device and start receiving camera frames.
     * Once received, the gaze is computed from the camera frames.
     *
     * Associated callbacks
     * {@link GazeCallback#onGaze(GazeInfo)}
     * {@link ImageCallback#onImage(long, byte[])}
     */
    public void startTracking() {
        if(!isAvailable())
            return;

        // isCameraOpened is set asynchronously by the camera callbacks, not here. onStartTracking
        // fires when the stream is requested, not when the camera opens.
        if(!isCameraOpened) {
            cameraContainer.startStream();
            onStartTracking();
        }
    }

    /**
     * Stop tracking.
     * To do this, it stops calibration and the camera stream.
     */
    public void stopTracking() {
        if(!isAvailable())
            return;

        if(isCameraOpened) {
            // Calibration is stopped first, so onStopCalibration fires before onStopTracking.
            stopCalibration();
            if(cameraContainer != null)
                cameraContainer.stopStream();
            onStopTracking();
        }
    }

    /**
     *
     * Return Status of Tracking
     *
     * @return {@code true}: is tracking, {@code false}: is not tracking
     */
    public boolean isTracking() {
        if(!isAvailable())
            return false;

        return isCameraOpened;
    }
    public boolean isCalibrating() {
        synchronized (this) {
            if(!isAvailable())
                return false;
            return calibrating;
        }
    }

    /**
     * Set the frame analysis fps of the tracker.
     *
     * @param frameRate 0 < frame rate <= 30
     * @return {@code true}: success to set, {@code false}: failure to set
     */
    public boolean setTrackingFPS(int frameRate) {
        if(!isAvailable())
            return false;

        // Accepted range is 1 to 30 inclusive. 0 or 31 returns false without touching the library.
        if(frameRate <=0 || frameRate > 30)
            return false;

        gaze.setTrackingFPS(frameRate);
        return true;
    }

    public boolean isDeviceFound() {
        // cameraPositions is null until initialization succeeds, and empty when the device meta is
        // the default.
        return cameraPositions != null && !cameraPositions.isEmpty();
    }

    public void addCameraPosition(@NonNull CameraPosition position) {
        if(!isAvailable())
            return;

        if(cameraPositions == null)
            cameraPositions = new ArrayList<>();

        cameraPositions.add(position);
    }

    @Nullable
    public ArrayList<CameraPosition> getCameraPositionList() {
        return cameraPositions;
    }

    @Nullable
    public CameraPosition getCameraPosition() {
        // selectIdx starts at 0, so the first position is returned until another is selected.
        if (cameraPositions != null && !cameraPositions.isEmpty())
            return cameraPositions.get(selectIdx);
        return null;
    }

    public void selectCameraPosition(int index) {
        // An index past the end of the list is ignored, and the current selection stays as it is.
        if(cameraPositions == null || cameraPositions.isEmpty() || index >= cameraPositions.size())
            return;

        selectIdx = index;
        final CameraPosition device = cameraPositions.get(index);
        // Posted to gazeHandler so the change is serialized with GazeInfo construction, which also
        // reads calibrationHelper on that thread. Gaze results already queued use the old meta,
        // and later ones use the new meta.
        gazeHandler.post(new Runnable() {
            @Override
            public void run() {
                calibrationHelper.changeDeviceMeta(new DeviceMeta(context, device.screenOriginX, device.screenOriginY, device.cameraOnLongerAxis));
            }
        });
    }

    /**
     *
     * Start Calibration Processing. User's face should be looking at camera in calibration processing.
     *
     * @param mode calibration interface type
     * @param accuracy calibration accuracy
     * @param startX Left side coordinate of calibration area for display coordinate system  (unit : pixel)
     * @param startY Top side coordinate of calibration area for display coordinate system (unit : pixel)
     * @param endX Right side coordinate of calibration area for display coordinate system (unit : pixel)
     * @param endY Bottom side coordinate of calibration area for display coordinate system (unit : pixel)
     * @return {@code true}: calibration start, {@code false}: calibration is not start
     *
     * Associated callbacks
     * {@link CalibrationCallback#onCalibrationProgress(float)}
     * {@link CalibrationCallback#onCalibrationNextPoint(float, float)}
     * {@link CalibrationCallback#onCalibrationFinished(double[])}
     */
    public boolean startCalibration(CalibrationModeType mode, AccuracyCriteria accuracy, float startX, float startY, float endX, float endY) {
        if(!isAvailable())
            return false;

        // A region that is not inside the whole screen is rejected before calibrating is set, so a
        // false return leaves the state unchanged.
        if(!calibrationHelper.isRegionInWholeScreen(startX, startY, endX, endY))
            return false;

        // Set before the library call. It is cleared only by stopCalibration or
        // onCalibrationFinished.
        calibrating = true;
        // The caller gives screen pixels, but the library is given camera-relative coordinates.
        // Points coming back from the library are converted the other way (see
        // onCalibrationNextPoint and getAttentionRegion).
        RectF rt = calibrationHelper.modifyScreen2Camera(startX, startY, endX, endY);
        gaze.startCalibration(rt.left, rt.top, rt.right, rt.bottom, mode.toMode(), accuracy.toCalibrationCriteria());
        onStartCalibration(true);
        return true;
    }

    /**
     *
     * Start Calibration Processing. User's face should be looking at camera in calibration processing.
     *
     * @param mode interface type
     * @param startX Start x coordinate for calibration (unit : pixel)
     * @param startY Start y coordinate for calibration (unit : pixel)
     * @param endX End x coordinate for calibration (unit : pixel)
     * @param endY End y coordinate for calibration (unit : pixel)
     * @return {@code true}: calibration start, {@code false}: calibration is not start
     *
     * Associated callbacks
     * {@link CalibrationCallback#onCalibrationProgress(float)}
     * {@link CalibrationCallback#onCalibrationNextPoint(float, float)}
     * {@link CalibrationCallback#onCalibrationFinished(double[])}
     */
    public boolean startCalibration(CalibrationModeType mode, float startX, float startY, float endX, float endY) {
        return startCalibration(mode, AccuracyCriteria.DEFAULT, startX, startY, endX, endY);
    }

    /**
     *
     * Start Calibration Processing. User's face should be looking at camera in calibration processing.
     *
     * @param mode interface type
     * @param accuracy calibration accuracy
     * @return {@code true}: calibration start, {@code false}: calibration is not start
     *
     * Associated callbacks
     * {@link CalibrationCallback#onCalibrationProgress(float)}
     * {@link CalibrationCallback#onCalibrationNextPoint(float, float)}
     * {@link CalibrationCallback#onCalibrationFinished(double[])}
     */
    public boolean startCalibration(CalibrationModeType mode, AccuracyCriteria accuracy) {
        // The whole screen is used as the default calibration area. It still passes through the
        // region check in the full overload.
        RectF rt = calibrationHelper.getWholeScreenRegion();
        return startCalibration(mode, accuracy, rt.left, rt.top, rt.right, rt.bottom);
    }

    /**
     *
     * Start Calibration Processing. User's face should be looking at camera in calibration processing.
     *
     * @param accuracy calibration accuracy
     * @return {@code true}: calibration start, {@code false}: calibration is not start
     *
     * Associated callbacks
     * {@link CalibrationCallback#onCalibrationProgress(float)}
     * {@link CalibrationCallback#onCalibrationNextPoint(float, float)}
     * {@link CalibrationCallback#onCalibrationFinished(double[])}
     */
    public boolean startCalibration(AccuracyCriteria accuracy) {
        return startCalibration(CalibrationModeType.DEFAULT, accuracy);
    }

    /**
     *
     * Start Calibration Processing. User's face should be looking at camera in calibration processing.
     *
     * @param mode interface type
     * @return {@code true}: calibration start, {@code false}: calibration is not start
     *
     * Associated callbacks
     * {@link CalibrationCallback#onCalibrationProgress(float)}
     * {@link CalibrationCallback#onCalibrationNextPoint(float, float)}
     * {@link CalibrationCallback#onCalibrationFinished(double[])}
     */
    public boolean startCalibration(CalibrationModeType mode) {
        return startCalibration(mode, AccuracyCriteria.DEFAULT);
    }

    /**
     *
     * Start Calibration Processing. User's face should be looking at camera in calibration processing.
     *
     * @param startX Start x coordinate for calibration (unit : pixel)
     * @param startY Start y coordinate for calibration (unit : pixel)
     * @param endX End x coordinate for calibration (unit : pixel)
     * @param endY End y coordinate for calibration (unit : pixel)
     * @return {@code true}: calibration start, {@code false}: calibration is not start
     *
     * Associated callbacks
     * {@link CalibrationCallback#onCalibrationProgress(float)}
     * {@link CalibrationCallback#onCalibrationNextPoint(float, float)}
     * {@link CalibrationCallback#onCalibrationFinished(double[])}
     */
    public boolean startCalibration(float startX, float startY, float endX, float endY) {
        return startCalibration(CalibrationModeType.DEFAULT, startX, startY, endX, endY);
    }

     /**
     *
     * Start Calibration Processing. User's face should be looking at camera in calibration processing.
     *
     * @return {@code true}: calibration start, {@code false}: calibration is not start
     *
     * Associated callbacks
     * {@link CalibrationCallback#onCalibrationProgress(float)}
     * {@link CalibrationCallback#onCalibrationNextPoint(float, float)}
     * {@link CalibrationCallback#onCalibrationFinished(double[])}
     */
    public boolean startCalibration() {
        return startCalibration(CalibrationModeType.DEFAULT);
    }

    /**
     *
     * Start collecting calibration samples for the current calibration point
     *
     *
     * @return {@code true}: calibration data collection start, {@code false}: calibration data collection is not start
     *
     * Associated callbacks
     * {@link CalibrationCallback#onCalibrationProgress(float)}
     * {@link CalibrationCallback#onCalibrationNextPoint(float, float)}
     * {@link CalibrationCallback#onCalibrationFinished(double[])}
     */
    public boolean startCollectSamples() {
        if(!isAvailable())
            return false;

        gaze.startCollectSamples();
        return true;
    }

    /**
     *
     * Stop Calibration Processing.
     *
     */
    public void stopCalibration() {
        if(!isAvailable())
            return;

        // The library is stopped before the flag is cleared and the subclass hook runs.
        gaze.stopCalibration();
        calibrating = false;
        onStopCalibration();
    }

    /**
     *
     * Set manual calibration data
     * @param calibData calibration data
     * @return {@code true}: set success, {@code false}: set fail
     */
    public boolean setCalibrationData(@Nullable double[] calibData) {
        if(!isAvailable())
            return false;

        gaze.setCalibrationData(calibData);
        return true;
    }

    /**
     * set View on preview layout
     * @param preview View class
     * @return {@code true}: available, {@code false}: is not available to show view
     */
    public boolean setCameraPreview(@Nullable TextureView preview) {
        if(!isAvailable())
            return false;

        if(cameraContainer != null) {
            cameraContainer.setCameraPreview(preview);
            // The container is updated even for a null preview, but null reports false.
            return preview != null;
        }

        return false;
    }

    /**
     * remove preview layout
     */
    public void removeCameraPreview() {
        if(!isAvailable())
            return;

        if(cameraContainer != null)
            cameraContainer.removeCameraPreview();
    }

    /**
     * Set an area for receiving gaze information.
     * @param startX Left side coordinate of calibration area for display coordinate system  (unit : pixel)
     * @param startY Top side coordinate of calibration area for display coordinate system  (unit : pixel)
     * @param endX Right side coordinate of calibration area for display coordinate system  (unit : pixel)
     * @param endY Bottom side coordinate of calibration area for display coordinate system  (unit : pixel)
     */
    public void setAttentionRegion(float startX, float startY, float endX, float endY) {
        if(!isAvailable())
            return;

        RectF rt = calibrationHelper.modifyScreen2Camera(startX, startY, endX, endY);
        gaze.setAttentionRegion(rt.left, rt.top, rt.right, rt.bottom);
    }
    /**
     * Get an area for receiving gaze information.
     * @return Array of region if it was set, otherwise {@code null}
     */
    @Nullable
    public float[] getAttentionRegion() {
        if(!isAvailable())
            return null;

        float[] rect = gaze.getAttentionRegion();
        // An empty array means no region is set, and null is returned. Otherwise the first four
        // entries are left, top, right and bottom in camera coordinates.
        if(rect.length > 0) {
            RectF screenRect = calibrationHelper.modifyCamera2Screen(rect[0], rect[1], rect[2], rect[3]);
            return new float[]{ screenRect.left, screenRect.top, screenRect.right, screenRect.bottom };
        }
        return null;
    }
    /**
     * Remove an area for receiving gaze information.
     */
    void removeAttentionRegion() {
        if(!isAvailable())
            return;

        gaze.removeAttentionRegion();
    }

    /**
     * Set the period for checking user's attention.
     * @param milli time (ms)
     */
    public void setAttentionInterval(int milli) {
        if(!isAvailable())
            return;

        gaze.setAttentionInterval(milli);
    }

    /**
     * Get the attention status from the attention region
     * @return attention score
     */
    public float getAttentionScore() {
        if(!isAvailable())
            return 0f;

        return gaze.getAttentionScore();
    }

    /**
     * Runs on lifeThread. The state becomes RELEASE_DONE only as the last step, so code that
     * checks isAvailable during teardown sees false instead of an exception.
     */
    private void releaseGazeTracker() {
        if(isInitialized()) {
            Gaze.deinitGaze(gaze);
            gaze = null;
        }

        removeCallbacks();
        // quitSafely lets messages already queued on lifeThread and the gaze thread run before the
        // loopers stop. This method is itself one of those messages.
        lifeThread.quitSafely();
        gazeHandlerThread.quitSafely();

        onGazeTrackerRelease();
        calibrationHelper.release();

        currentReleaseState = RELEASE_DONE;
    }

    /**
     * Release is one-shot: the fair lock plus the RELEASE_NONE check let only the first caller
     * proceed, and later calls return at once. The camera is torn down on the caller's thread, so
     * frames stop right away. The library teardown is posted to lifeThread, the same thread that
     * runs initGaze, so it queues behind any pending initialization.
     */
    protected void release() {
        lock.lock();

        try {
            if(currentReleaseState != RELEASE_NONE)
                return;

            releaseCamera();
            currentReleaseState = RELEASE_TRY;
            lifeHandler.post(new Runnable() {
                @Override
                public void run() {
                    releaseGazeTracker();
                }
            });
        } finally {
            lock.unlock();
        }
    }

    private void releaseCamera() {
        if(cameraContainer != null) {
            // The flag is cleared here directly instead of waiting for an onClosed callback from
            // the destroyed container.
            isCameraOpened = false;
            cameraContainer.destroy();
            cameraContainer = null;
        }
    }

    ///////////////////////////////////////////////////////////////////////

    private CameraCallback cameraPreviewCallback = new CameraCallback() {
        @Override
        public void onPreviewFrame(long timestamp, VCImage vcImage) {
            // Frames that arrive after release has begun are dropped. imageCallback receives the
            // raw buffer before the frame is passed to the library.
            if(!isAvailable())
                return;

            if(imageCallback != null)
                imageCallback.onImage(timestamp, vcImage.getBuffer());

            gaze.addFrame(timestamp, vcImage.getBuffer(), vcImage.getWidth(), vcImage.getHeight(), vcImage.getColorFormat());
        }

        @Override
        public void onSessionConfigured() {
        }

        @Override
        public void onSessionAborted() {
        }

        @Override
        public void onOpened() {
            DebugLogger.i(TAG, "cameraStatusCallback onCameraOpen");
            // Only these camera callbacks change isCameraOpened, apart from releaseCamera.
            isCameraOpened = true;

            if(cameraStatusCallback != null)
                cameraStatusCallback.onCameraOpen();
        }

        @Override
        public void onClosed() {
            DebugLogger.i(TAG, "cameraStatusCallback onClosed");
            isCameraOpened = false;

            if(cameraStatusCallback != null)
                cameraStatusCallback.onCameraClose();
        }

        @Override
        public void onError(int streamState) {
            DebugLogger.i(TAG, "cameraStatusCallback onError " + streamState);
            isCameraOpened = false;

            if(cameraStatusCallback != null)
                cameraStatusCallback.onCameraError();
        }

        @Override
        public void onDisconnect() {
            DebugLogger.i(TAG, "cameraStatusCallback onDisconnect ");
            isCameraOpened = false;

            if(cameraStatusCallback != null)
                cameraStatusCallback.onCameraDisconnect();
        }
    };

    /**
     * Maps camera events to StatusCallback: a normal close reports ERROR_NONE, an error reports
     * ERROR_CAMERA_START, and a disconnect reports ERROR_CAMERA_INTERRUPT.
     */
    private CameraStatusCallback cameraStatusCallback = new CameraStatusCallback() {
        @Override
        public void onCameraOpen() {
            DebugLogger.i(TAG, "onCameraOpened");
            if (statusCallback != null)
                statusCallback.onStarted();
        }

        @Override
        public void onCameraClose() {
            DebugLogger.i(TAG, "onCameraClose");
            if(statusCallback != null)
                statusCallback.onStopped(StatusErrorType.ERROR_NONE);
        }

        @Override
        public void onCameraError() {
            DebugLogger.i(TAG, "onCameraError");
            if(statusCallback != null)
                statusCallback.onStopped(StatusErrorType.ERROR_CAMERA_START);
        }

        @Override
        public void onCameraDisconnect() {
            DebugLogger.i(TAG, "onCameraDisconnect");
            if(statusCallback != null)
                statusCallback.onStopped(StatusErrorType.ERROR_CAMERA_INTERRUPT);
        }
    };

    ///////////////////////////////////////////////////////////////////////

    private CameraConfig initCamera(@Nullable TextureView preview, @NonNull DeviceMeta deviceMeta) {
        if(preview != null)
            cameraContainer = new Camera2Container(context, preview, deviceMeta);
        else
            cameraContainer = new Camera2Container(context, deviceMeta);

        cameraContainer.setCameraCallback(cameraPreviewCallback);
        return cameraContainer.getCameraConfig();
    }

    /**
     * On success, gaze is assigned before the subclass hook runs, so the tracker handed to
     * onInitialize is already available. cameraPositions is replaced by a new list that holds one
     * entry for this device, or stays empty when the device meta is the default.
     */
    private ILibGazeInitializationCallback libGazeInitializationCallback = new ILibGazeInitializationCallback() {
        @Override
        public void onInitialize(@Nullable Gaze gazeTrack, int error) {
            if (gazeTrack != null) {
                gaze = gazeTrack;
                DeviceMeta deviceMeta = calibrationHelper.getDeviceMeta();
                cameraPositions = new ArrayList<>();
                if (!deviceMeta.isDefault())
                    cameraPositions.add(new CameraPosition(Build.MANUFACTURER + "-" + Build.MODEL, deviceMeta.getScreenOrigin().x, deviceMeta.getScreenOrigin().y, deviceMeta.getCameraOnLongerAsix()));

                DebugLogger.i(TAG, "init success");
                GazeTrackerCore.this.onInitialize(GazeTrackerCore.this, InitializationErrorType.ERROR_NONE, gazeInitCallback);
            } else {
                DebugLogger.i(TAG, "init fail " + error);
                InitializationErrorType type = InitializationErrorType.fromLibGazeError(error);
                GazeTrackerCore.this.onInitialize(null, type, gazeInitCallback);
                // After a failure is reported, release() still proceeds, because the state is
                // RELEASE_NONE. The actual teardown is posted to lifeThread and runs after this
                // callback returns.
                release();
            }
        }
    };

    /**
     * -1 means no gaze result has been handled yet.
     */
    private long befTimestamp = -1;
    private ILibGazeCallback libGazeCallbackV2 = new ILibGazeCallback() {
        @Override
        public void onGaze(long timestamp, float gazeX, float gazeY, float fixationX, float fixationY, long movementDuration, int trackingState, int eyeMovementState) {
            // Library gaze results are handed to gazeHandler, so subclass hooks and gazeCallback
            // run on the gaze thread rather than the library's thread. Results are dropped if
            // release has begun by the time the task runs.
            gazeHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(currentReleaseState != RELEASE_NONE || !isAvailable())
                        return;

                    onGazeLogging(timestamp, gazeX, gazeY, movementDuration, fixationX, fixationY, eyeMovementState);

                    GazeInfo gazeInfo = new GazeInfo(calibrationHelper, timestamp, gazeX, gazeY, trackingState, fixationX, fixationY, eyeMovementState);
                    // A valid GazeInfo goes to the tracking hook with its gaze and movement
                    // points. Any other GazeInfo goes to the not-tracking hook. In both cases
                    // gazeCallback receives it afterward.
                    if (gazeInfo.isValid())
                        onSetGazeDataTracking(gazeInfo, timestamp, gazeInfo.gazePoint, movementDuration, gazeInfo.movementPoint);
                    else
                        onSetGazeDataNotTracking(gazeInfo, timestamp, movementDuration);

                    if(gazeCallback != null)
                        gazeCallback.onGaze(gazeInfo);

                    // Updated after all callbacks have run, and only on the gaze thread, so
                    // onGazeLogging always sees the previous frame's timestamp.
                    befTimestamp = timestamp;
                }

                private void onGazeLogging(long timestamp, float gazeX, float gazeY, long movementDuration, float fixationX, float fixationY, int eyeMovementState) {
                    // A value of -1 means there is no previous frame. For example, a previous
                    // frame at 1000 and this one at 1033 give 33. Only gaps under 1000 ms are
                    // logged.
                    long duration = (befTimestamp != -1) ? timestamp - befTimestamp : -1;
                    DebugLogger.i(TAG, "chk onGaze2 tracking duration: " + gazeX + "," + gazeY + " , "+ eyeMovementState + "," + movementDuration);
                    if(duration != -1 && duration < 1000) {
                        if(gazeX == GazeInfo.NOT_TRACKED || gazeY == GazeInfo.NOT_TRACKED)
                            DebugLogger.w(TAG, "chk onGaze not tracking duration: " + duration +  " at " + timestamp);
                        else
                            DebugLogger.i(TAG, "chk onGaze tracking2 duration: " + duration +  " at " + timestamp);
                    }
                }
            });
        }
    };

    private ILibCalibrationCallback libCalibrationCallbackV2 = new ILibCalibrationCallback() {
        @Override
        public void onCalibrationProgress(float progress) {
            DebugLogger.d(TAG, "onCalibrationProgress");
            if (calibrationCallback != null)
                calibrationCallback.onCalibrationProgress(progress);
            GazeTrackerCore.this.onCalibrationProgress(progress);
        }

        @Override
        public void onCalibrationNextPoint(float nextX, float nextY) {
            DebugLogger.d(TAG, "onCalibrationNextPoint");
            // The library reports the next point in camera coordinates. Both the client callback
            // and the subclass hook receive screen pixels.
            PointF point = calibrationHelper.modifyCamera2Screen(new PointF(nextX, nextY));
            if (calibrationCallback != null)
                calibrationCallback.onCalibrationNextPoint(point.x, point.y);
            GazeTrackerCore.this.onCalibrationNextPoint(point.x, point.y);
        }

        @Override
        public void onCalibrationFinished(double[] calibrationData) {
            DebugLogger.i(TAG, "onCalibrationFinished");
            // Cleared before the callbacks run, so isCalibrating already returns false inside
            // onCalibrationFinished.
            calibrating = false;
            if (calibrationCallback != null)
                calibrationCallback.onCalibrationFinished(calibrationData);
            GazeTrackerCore.this.onCalibrationFinished(calibrationData);
        }
    };

    //////////////////////////////////////////////////////////////////////
    // User Status Callback

    private ILibUserStatusCallback libUserStatusCallback = new ILibUserStatusCallback() {
        @Override
        public void onAttention(long timestampBegin, long timestampEnd, float score) {
            // The check is made when the event arrives. With no user status callback set at that
            // moment, the event is dropped without posting; one removed before the task runs
            // drops it there.
            if(userStatusCallback == null)
                return;

            gazeHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(userStatusCallback != null)
                        userStatusCallback.onAttention(timestampBegin, timestampEnd, score);
                }
            });
        }

        @Override
        public void onBlink(long timestamp, boolean isBlinkLeft, boolean isBlinkRight, boolean isBlink, float eyeOpenness) {
            if(userStatusCallback == null)
                return;

            gazeHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(userStatusCallback != null)
                        userStatusCallback.onBlink(timestamp, isBlinkLeft, isBlinkRight, isBlink, eyeOpenness);
                }
            });
        }

        @Override
        public void onDrowsiness(long timestamp, boolean isDrowsiness) {
            if(userStatusCallback == null)
                return;

            gazeHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(userStatusCallback != null)
                        userStatusCallback.onDrowsiness(timestamp, isDrowsiness);
                }
            });
        }
    };

    private static class GazeScore {
        public float gazeScore;
        public long timestamp;
        public boolean isBlink;

        public GazeScore(float gazeScore, long timestamp, boolean isBlink) {
            this.gazeScore = gazeScore;
            this.timestamp = timestamp;
            this.isBlink = isBlink;
        }
    }
}
