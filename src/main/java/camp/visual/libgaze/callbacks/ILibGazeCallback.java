package camp.visual.libgaze.callbacks;

public interface ILibGazeCallback {
    /** A gaze result in camera-relative coordinates. */
    void onGaze(long timestamp, float gazeX, float gazeY, float fixationX, float fixationY, long movementDuration,
                int trackingState, int eyeMovementState);
}
