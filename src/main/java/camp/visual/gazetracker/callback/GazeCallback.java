/*
 * Interface through which a tracker delivers each gaze result as one GazeInfo.
 */
package camp.visual.gazetracker.callback;

import camp.visual.gazetracker.gaze.GazeInfo;

public interface GazeCallback extends GazeTrackerCallback {
    void onGaze(GazeInfo gazeInfo);
}
