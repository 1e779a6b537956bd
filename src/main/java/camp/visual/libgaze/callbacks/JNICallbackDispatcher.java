/*
 * Forwards the native library's calibration events (progress, next point and finished data)
 * unchanged to the one ILibCalibrationCallback given at construction.
 */
package camp.visual.libgaze.callbacks;

/**
 * What the native library calls back into Java, handed on to the library's callbacks.
 */
public class JNICallbackDispatcher {
    /**
     * May be null; each forwarding method then does nothing, so calibration events are silently
     * dropped instead of throwing.
     */
    private final ILibCalibrationCallback calibrationCallback;

    public JNICallbackDispatcher(ILibCalibrationCallback calibrationCallback) {
        this.calibrationCallback = calibrationCallback;
    }

    public void onCalibrationProgress(float progress) {
        if (calibrationCallback != null) {
            calibrationCallback.onCalibrationProgress(progress);
        }
    }

    public void onCalibrationNextPoint(float x, float y) {
        if (calibrationCallback != null) {
            calibrationCallback.onCalibrationNextPoint(x, y);
        }
    }

    public void onCalibrationFinished(double[] calibrationData) {
        if (calibrationCallback != null) {
            calibrationCallback.onCalibrationFinished(calibrationData);
        }
    }
}
