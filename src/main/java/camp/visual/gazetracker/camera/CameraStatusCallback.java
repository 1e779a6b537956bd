package camp.visual.gazetracker.camera;

/**
 * The camera's state as the tracker reports it on.
 */
public interface CameraStatusCallback {
    void onCameraOpen();

    void onCameraClose();

    void onCameraError();

    void onCameraDisconnect();
}
