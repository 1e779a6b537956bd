/*
 * Listener for camera session lifecycle events and for preview frames, each arriving as a
 * timestamped VCImage.
 */
package camp.visual.gazetracker.camera;

import camp.visual.libgaze.image.VCImage;

/**
 * Events of Camera2Container.
 */
public interface CameraCallback {
    void onPreviewFrame(long timestamp, VCImage vcImage);

    void onSessionConfigured();

    void onSessionAborted();

    void onOpened();

    void onClosed();

    void onError(int streamState);

    void onDisconnect();
}
