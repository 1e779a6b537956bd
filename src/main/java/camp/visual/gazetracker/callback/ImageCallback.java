package camp.visual.gazetracker.callback;

public interface ImageCallback extends GazeTrackerCallback {
    /** A camera frame as the tracker receives it (NV21 or NV12 bytes). */
    void onImage(long timestamp, byte[] image);
}
