package camp.visual.libgaze.calibration;

import android.content.Context;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import camp.visual.libgaze.camera.DeviceMeta;
import camp.visual.libgaze.util.ScreenSize;

/**
 * Converts between screen pixels and the gaze library's camera-relative coordinates: millimetres
 * from the camera, x to the right and y downwards, in the screen's current orientation. The
 * device meta places the screen's top-left corner; the display's density gives the size of a
 * pixel.
 */
public class CalibrationHelper {
    private static final float MM_PER_INCH = 25.4f;

    private DeviceMeta deviceMeta;
    private final ScreenSize screenSize = new ScreenSize();
    private final float mmPerPixelX;
    private final float mmPerPixelY;

    public CalibrationHelper(Context context, DeviceMeta deviceMeta) {
        this.deviceMeta = deviceMeta;
        screenSize.setScreenSize(context);
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        mmPerPixelX = MM_PER_INCH / metrics.xdpi;
        mmPerPixelY = MM_PER_INCH / metrics.ydpi;
    }

    public DeviceMeta getDeviceMeta() {
        return deviceMeta;
    }

    public void changeDeviceMeta(DeviceMeta deviceMeta) {
        this.deviceMeta = deviceMeta;
    }

    /** The whole screen in pixels. */
    public RectF getWholeScreenRegion() {
        return new RectF(0, 0, screenSize.screenWidth, screenSize.screenHeight);
    }

    /** Whether a region in pixels is a proper rectangle that lies on the screen. */
    public boolean isRegionInWholeScreen(float left, float top, float right, float bottom) {
        return left < right && top < bottom && getWholeScreenRegion().contains(new RectF(left, top, right, bottom));
    }

    public PointF modifyCamera2Screen(PointF camera) {
        PointF origin = deviceMeta.getScreenOrigin();
        return new PointF((camera.x - origin.x) / mmPerPixelX, (camera.y - origin.y) / mmPerPixelY);
    }

    public RectF modifyCamera2Screen(float left, float top, float right, float bottom) {
        PointF start = modifyCamera2Screen(new PointF(left, top));
        PointF end = modifyCamera2Screen(new PointF(right, bottom));
        return new RectF(start.x, start.y, end.x, end.y);
    }

    public PointF modifyScreen2Camera(PointF screen) {
        PointF origin = deviceMeta.getScreenOrigin();
        return new PointF(origin.x + screen.x * mmPerPixelX, origin.y + screen.y * mmPerPixelY);
    }

    public RectF modifyScreen2Camera(float left, float top, float right, float bottom) {
        PointF start = modifyScreen2Camera(new PointF(left, top));
        PointF end = modifyScreen2Camera(new PointF(right, bottom));
        return new RectF(start.x, start.y, end.x, end.y);
    }

    public void release() {
        deviceMeta = null;
    }
}
