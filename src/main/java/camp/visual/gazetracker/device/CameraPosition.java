package camp.visual.gazetracker.device;

/**
 * Where a device's camera sits: the screen's top-left corner relative to the camera, in
 * millimetres, and whether the camera lies on the screen's longer side.
 */
public class CameraPosition {
    public final String name;
    public final float screenOriginX;
    public final float screenOriginY;
    public final boolean cameraOnLongerAxis;

    public CameraPosition(String name, float screenOriginX, float screenOriginY, boolean cameraOnLongerAxis) {
        this.name = name;
        this.screenOriginX = screenOriginX;
        this.screenOriginY = screenOriginY;
        this.cameraOnLongerAxis = cameraOnLongerAxis;
    }
}
