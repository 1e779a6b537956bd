package camp.visual.gazetracker.callback;

public interface CalibrationCallback extends GazeTrackerCallback {
    void onCalibrationProgress(float progress);

    /** The next point to look at, in screen pixels. */
    void onCalibrationNextPoint(float x, float y);

    void onCalibrationFinished(double[] calibrationData);
}
