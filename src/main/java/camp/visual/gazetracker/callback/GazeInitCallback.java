package camp.visual.gazetracker.callback;

/**
 * The callback a tracker reports the end of its initialization to.
 */
public interface GazeInitCallback extends GazeTrackerCallback {
}
