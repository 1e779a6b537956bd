package camp.visual.libgaze.camera;

import android.util.SizeF;

/**
 * What the gaze library needs of the camera: the sensor's rotation, its physical size (mm) and
 * the lens's focal length (mm).
 */
public class CameraConfig {
    private int sensorRotation;
    private SizeF sensorSize;
    private float focalLength;

    public void setSensorRotation(int sensorRotation) {
        this.sensorRotation = sensorRotation;
    }

    public void setSensorSize(SizeF sensorSize) {
        this.sensorSize = sensorSize;
    }

    public void setFocalLength(float focalLength) {
        this.focalLength = focalLength;
    }

    public int getSensorRotation() {
        return sensorRotation;
    }

    /**
     * The camera's vertical field of view in degrees.
     */
    public float getVerticalFov() {
        return (float) Math.toDegrees(2 * Math.atan(sensorSize.getHeight() / (2 * focalLength)));
    }
}
