/*
 * Static pass-throughs to android.util.Log, one per level: info, debug, warning, error and
 * verbose. Messages are not filtered here, so every call reaches the system log.
 */
package camp.visual.gazetracker.debug;

import android.util.Log;

/**
 * The gaze tracker's log.
 */
public class DebugLogger {

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }
}
