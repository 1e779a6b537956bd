package camp.visual.gazetracker.gaze;

import android.graphics.PointF;

import camp.visual.libgaze.calibration.CalibrationHelper;

/**
 * One gaze result: where the user looks on the screen (pixels) and where the eye is moving to.
 * Without a tracked gaze x and y are NaN.
 */
public class GazeInfo {
    public static final int TRACKING_SUCCESS = 0;
    /** A coordinate the gaze library gives when it tracks nothing. */
    public static final float NOT_TRACKED = -1001f;

    public enum ScreenState { INSIDE_OF_SCREEN, OUTSIDE_OF_SCREEN, UNKNOWN }

    public final long timestamp;
    public final float x;
    public final float y;
    public final int trackingState;
    public final int eyeMovementState;
    public final ScreenState screenState;
    public final PointF gazePoint;
    public final PointF movementPoint;

    public GazeInfo(CalibrationHelper calibrationHelper, long timestamp, float gazeX, float gazeY, int trackingState,
                    float fixationX, float fixationY, int eyeMovementState) {
        this.timestamp = timestamp;
        this.trackingState = trackingState;
        this.eyeMovementState = eyeMovementState;
        if (trackingState == TRACKING_SUCCESS && gazeX != NOT_TRACKED && gazeY != NOT_TRACKED) {
            gazePoint = calibrationHelper.modifyCamera2Screen(new PointF(gazeX, gazeY));
            movementPoint = calibrationHelper.modifyCamera2Screen(new PointF(fixationX, fixationY));
            screenState = calibrationHelper.getWholeScreenRegion().contains(gazePoint.x, gazePoint.y)
                    ? ScreenState.INSIDE_OF_SCREEN : ScreenState.OUTSIDE_OF_SCREEN;
        } else {
            gazePoint = new PointF(Float.NaN, Float.NaN);
            movementPoint = new PointF(Float.NaN, Float.NaN);
            screenState = ScreenState.UNKNOWN;
        }
        x = gazePoint.x;
        y = gazePoint.y;
    }

    public boolean isValid() {
        return !Float.isNaN(x) && !Float.isNaN(y);
    }
}
