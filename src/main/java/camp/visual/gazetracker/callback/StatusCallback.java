/*
 * Reports when tracking starts, and when it stops together with the error type.
 */
package camp.visual.gazetracker.callback;

import camp.visual.gazetracker.constant.StatusErrorType;

public interface StatusCallback extends GazeTrackerCallback {
    void onStarted();

    void onStopped(StatusErrorType error);
}
