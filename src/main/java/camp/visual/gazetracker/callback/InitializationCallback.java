package camp.visual.gazetracker.callback;

import camp.visual.gazetracker.GazeTracker;
import camp.visual.gazetracker.constant.InitializationErrorType;

public interface InitializationCallback extends GazeInitCallback {
    /** The tracker, or null with the error when initialization failed. */
    void onInitialized(GazeTracker gazeTracker, InitializationErrorType error);
}
