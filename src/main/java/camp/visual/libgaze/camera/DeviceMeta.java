package camp.visual.libgaze.camera;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.util.SizeF;

import camp.visual.libgaze.util.ScreenSize;

/**
 * Where a device's camera sits against its screen: the screen's top-left corner relative to the
 * camera, in millimetres, and whether the camera lies on the screen's longer side.
 */
public class DeviceMeta {
    private final PointF screenOrigin;
    private final boolean cameraOnLongerAxis;
    private final boolean isDefault;

    public DeviceMeta(Context context, float screenOriginX, float screenOriginY, boolean cameraOnLongerAxis) {
        this(screenOriginX, screenOriginY, cameraOnLongerAxis, false);
    }

    private DeviceMeta(float screenOriginX, float screenOriginY, boolean cameraOnLongerAxis, boolean isDefault) {
        this.screenOrigin = new PointF(screenOriginX, screenOriginY);
        this.cameraOnLongerAxis = cameraOnLongerAxis;
        this.isDefault = isDefault;
    }

    /**
     * The meta of a device the library knows nothing of: the camera centred just above the
     * screen's top edge.
     */
    public static DeviceMeta defaultMeta(Context context) {
        ScreenSize screen = new ScreenSize();
        screen.setScreenSize(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float widthMm = screen.screenWidth * 25.4f / metrics.xdpi;
        return new DeviceMeta(-widthMm / 2, 0f, screen.screenWidth == screen.longScreenSize, true);
    }

    public PointF getScreenOrigin() {
        return screenOrigin;
    }

    public boolean getCameraOnLongerAsix() {
        return cameraOnLongerAxis;
    }

    public boolean isDefault() {
        return isDefault;
    }

    /**
     * The sensor orientation in quarter turns from 0 to 270.
     */
    public int modifySensorOrientation(int sensorOrientation) {
        return ((sensorOrientation % 360 + 360) % 360) / 90 * 90;
    }

    /**
     * The sensor's size along the screen's axes: width and height swap for a sensor turned a
     * quarter.
     */
    public SizeF modifySensorSize(SizeF size, int sensorOrientation) {
        return sensorOrientation % 180 == 90 ? new SizeF(size.getHeight(), size.getWidth()) : size;
    }
}
