package camp.visual.libgaze.callbacks;

public interface ILibCalibrationCallback {
    void onCalibrationProgress(float progress);

    /** The next point in camera-relative coordinates. */
    void onCalibrationNextPoint(float nextX, float nextY);

    void onCalibrationFinished(double[] calibrationData);
}
