/*
 * Java front for the native gaze tracker. The constructor turns the status options into integer
 * codes, creates the native wrapper, and applies the initial screen region once the tracker
 * reports it is initialised. Each public method forwards its arguments to a native call together
 * with the handle held in nativeAddr. Because that handle is static, all instances share one
 * native wrapper. A constructor called while a handle is held does nothing, and release clears the
 * handle for every instance.
 */
package camp.visual.libgaze.jni;

import android.content.Context;
import android.graphics.RectF;

import camp.visual.libgaze.GazeLog;
import camp.visual.libgaze.callbacks.JNICallbackDispatcher;
import camp.visual.libgaze.constant.LibUserStatusOption;

import java.util.ArrayList;
import java.util.List;

public class NativeWrapper {
    private static final String TAG = "NativeWrapper";

    static {
        System.loadLibrary("native-lib");
    }

    /**
     * Shared by every instance; 0 means no native wrapper exists.
     */
    private static long nativeAddr = 0;

    public NativeWrapper(Context context, String userId, LibUserStatusOption statusOption, RectF initTargetRegion, int calibrationType, boolean useGazeFilter, JNICallbackDispatcher callbackDispatcher) {
        // While a handle is held, the userId, options, region and callback passed here are
        // ignored.
        if (!isInitialized()) {
            // The codes go in a fixed order of attention, blink and drowsiness; enabling only
            // blink yields a single-element array.
            int[] userOption = null;
            if (statusOption != null) {
                List<Integer> optionSet = new ArrayList<>();
                if (statusOption.isUseAttention()) {
                    optionSet.add(LibUserStatusOption.StatusType.STATUS_ATTENTION.getValue());
                }
                if (statusOption.isUseBlink()) {
                    optionSet.add(LibUserStatusOption.StatusType.STATUS_BLINK.getValue());
                }
                if (statusOption.isUseDrowsiness()) {
                    optionSet.add(LibUserStatusOption.StatusType.STATUS_DROWSINESS.getValue());
                }
                userOption = new int[optionSet.size()];
                for (int i = 0; i < userOption.length; ++i) {
                    userOption[i] = optionSet.get(i);
                }
            }
            // A null statusOption becomes an empty array, so native code never receives null.
            userOption = (userOption == null) ? (new int[] {}) : userOption;
            nativeAddr = nativeInitWrapper(context, userId, userOption, calibrationType, useGazeFilter, callbackDispatcher);

            GazeLog.info(TAG, "native wrapper addr " + nativeAddr);
            // The initial region is applied only when native creation returned a non-zero handle
            // and the tracker reports it is ready; initTargetRegion must then be non-null because
            // its fields are read.
            if (isInitialized() && isTrackerInitialized()) {
                setFullScreenRoi(initTargetRegion);
            }
        }
    }

    /**
     * Every native method except nativeGetDeviceParameters takes the wrapper handle as its first
     * argument.
     */
    private native long nativeInitWrapper(Context context, String userId, int[] statusOption, int calibrationType, boolean useGazeFilter, JNICallbackDispatcher callbackDispatcher);
    private native boolean nativeIsTrackerInitialized(long nativeAddress);

    private native boolean nativeDeinitWrapper(long nativeAddress);

    private native void nativeSetAttentionRegion(long nativeAddress, float left, float top, float right, float bottom);
    private native void nativeRemoveAttentionRegion(long nativeAddress);

    private native void nativeSetTargetBoundRegion(long nativeAddress, float left, float top, float right, float bottom);

    private native void nativeSetAttentionInterval(long nativeAddress, int interval);

    private native void nativeStartCalibration(long nativeAddress, float left, float top, float right, float bottom, int boundWidth, int boundHeight);
    private native void nativeStartCollectSamples(long nativeAddress);
    private native void nativeStopCalibration(long nativeAddress);

    private native void nativeSetCallbackInterface(long nativeAddress, JNICallbackDispatcher callbackDispatcher);
    private native void nativeSetCameraSpec(long nativeAddress, float vertFov, float width, float height, int rotation);
    private native void nativeSetTrackingFps(long nativeAddress, int fps);
    private native void nativeSetCalibrationData(long nativeAddress, double[] calibrationPointData);

    private native boolean nativeAddFrame(long nativeAddress, long timestamp, byte[] imageData, int imWidth, int imHeight, int colorFormat);
    private native float[] nativeGetAttentionRegion(long nativeAddress);
    private native float nativeGetAttentionScore(long nativeAddress);
    private static native float[] nativeGetDeviceParameters();
    private native int nativeGetAuthorizationResult(long nativeAddress);

    /**
     * This and the other forwarders pass nativeAddr as it stands, including 0 after release,
     * without checking it here.
     */
    public void setAttentionRegion(float left, float top, float right, float bottom) {
        nativeSetAttentionRegion(nativeAddr, left, top, right, bottom);
    }

    public void startCalibration(float left, float top, float right, float bottom, int boundWidth, int boundHeight) {
        nativeStartCalibration(nativeAddr, left, top, right, bottom, boundWidth, boundHeight);
    }

    public void setCameraSpec(float verticalFov, float screenWidth, float screenHeight, int cameraRotation) {
        nativeSetCameraSpec(nativeAddr, verticalFov, screenWidth, screenHeight, cameraRotation);
    }

    public void setAttentionInterval(int interval) {
        nativeSetAttentionInterval(nativeAddr, interval);
    }

    /**
     * Sets the target bound region first and then the attention region, both to the same
     * rectangle.
     */
    public void setFullScreenRoi(RectF roi) {
        GazeLog.debug(TAG, "setFullScreenROI " + roi);
        nativeSetTargetBoundRegion(nativeAddr,
                roi.left,
                roi.top,
                roi.right,
                roi.bottom);
        nativeSetAttentionRegion(nativeAddr,
                roi.left,
                roi.top,
                roi.right,
                roi.bottom);
    }

    public void setCallbackInterface(JNICallbackDispatcher callbackDispatcher) {
        nativeSetCallbackInterface(nativeAddr, callbackDispatcher);
    }

    public void setCalibrationData(double[] calibrationPointData) {
        nativeSetCalibrationData(nativeAddr, calibrationPointData);
    }

    /**
     * Returns the native result for this frame; the width, height and format code are passed
     * through unchanged.
     */
    public boolean addFrame(long timestamp, byte[] imageData, int imWidth, int imHeight, int colorFormat) {
        return nativeAddFrame(nativeAddr, timestamp, imageData, imWidth, imHeight, colorFormat);
    }

    public float[] getAttentionRegion() {
        return nativeGetAttentionRegion(nativeAddr);
    }

    public float getAttentionScore() {
        return nativeGetAttentionScore(nativeAddr);
    }

    /**
     * Static and needs no handle, so it can be called before any instance exists.
     */
    public static float[] getDeviceParameters() {
        return nativeGetDeviceParameters();
    }

    public void setTrackingFps(int fps) {
        nativeSetTrackingFps(nativeAddr, fps);
    }

    /**
     * Adds 4 to the native code, so a native 0 is returned as 4.
     */
    public int getAuthorizationResult() {
        return nativeGetAuthorizationResult(nativeAddr) + 4;
    }

    /**
     * Asks native code directly; this can differ from isInitialized, which only checks that a
     * handle exists.
     */
    public boolean isTrackerInitialized() {
        return nativeIsTrackerInitialized(nativeAddr);
    }

    public boolean isInitialized() {
        return nativeAddr != 0;
    }

    /**
     * Frees the shared native wrapper and resets the handle, so a later constructor call creates a
     * new one.
     */
    public void release() {
        if (isInitialized()) {
            nativeDeinitWrapper(nativeAddr);
            nativeAddr = 0;
        }
    }

    public void removeAttentionRegion() {
        nativeRemoveAttentionRegion(nativeAddr);
    }

    public void startCollectSamples() {
        nativeStartCollectSamples(nativeAddr);
    }

    public void stopCalibration() {
        nativeStopCalibration(nativeAddr);
    }
}
