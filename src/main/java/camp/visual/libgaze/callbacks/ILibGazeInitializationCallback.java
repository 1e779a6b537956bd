package camp.visual.libgaze.callbacks;

import camp.visual.libgaze.Gaze;

public interface ILibGazeInitializationCallback {
    /** The library instance, or null with one of Gaze's error codes. */
    void onInitialize(Gaze gaze, int error);
}
