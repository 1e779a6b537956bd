/*
 * Reads the default display's real pixel size and records its width and height. It also records
 * the long and short sides, which stay the same whatever the rotation.
 */
package camp.visual.libgaze.util;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.util.DisplayMetrics;
import android.view.Display;

public class ScreenSize {
    /**
     * All four stay 0 until setScreenSize is called.
     */
    public int screenWidth, screenHeight, longScreenSize, shortScreenSize;

    public void setScreenSize(Context context) {
        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        Display realDisplay = context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY);
        realDisplay.getRealMetrics(realDisplayMetrics);

        screenWidth = realDisplayMetrics.widthPixels;
        screenHeight = realDisplayMetrics.heightPixels;
        // For 1080x2340 the long side is 2340 and the short side 1080; a square display takes the
        // else branch, and both sides come out equal.
        if (screenWidth > screenHeight) {
            longScreenSize = screenWidth;
            shortScreenSize = screenHeight;
        } else {
            longScreenSize = screenHeight;
            shortScreenSize = screenWidth;
        }
    }
}
