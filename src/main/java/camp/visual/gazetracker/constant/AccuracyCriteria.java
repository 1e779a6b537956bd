package camp.visual.gazetracker.constant;

public enum AccuracyCriteria {
    DEFAULT, LOW, HIGH;

    /** The criteria as the gaze library takes it. */
    public int toCalibrationCriteria() {
        return ordinal();
    }
}
