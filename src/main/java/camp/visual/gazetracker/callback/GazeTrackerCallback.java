package camp.visual.gazetracker.callback;

/**
 * Any callback a gaze tracker takes.
 */
public interface GazeTrackerCallback {
}
