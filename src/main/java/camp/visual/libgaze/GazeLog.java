/*
 * Static pass-throughs from the gaze library to android.util.Log at debug and info level.
 */
package camp.visual.libgaze;

import android.util.Log;

/**
 * The gaze library's log.
 */
public class GazeLog {

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }
}
