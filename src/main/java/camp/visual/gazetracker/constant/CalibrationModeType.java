package camp.visual.gazetracker.constant;

/**
 * How many points a calibration shows; DEFAULT is five.
 */
public enum CalibrationModeType {
    DEFAULT(5), ONE_POINT(1), FIVE_POINT(5), SIX_POINT(6);

    private final int points;

    CalibrationModeType(int points) {
        this.points = points;
    }

    /** The mode as the gaze library takes it: the number of points. */
    public int toMode() {
        return points;
    }
}
