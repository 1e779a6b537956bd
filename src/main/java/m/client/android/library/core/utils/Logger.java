/*
 * Writes framework messages to the Android log under the fixed tag MCore, one method per log
 * level; a null message is written as the text "null" through String.valueOf.
 */
package m.client.android.library.core.utils;

import android.util.Log;

/**
 * The framework's log, under one tag.
 */
public class Logger {
    private static final String TAG = "MCore";

    public static void i(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void e(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }

    public static void w(String msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public static void v(String msg) {
        Log.v(TAG, String.valueOf(msg));
    }

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void print(String msg) {
        Log.println(Log.INFO, TAG, String.valueOf(msg));
    }

    public static void versionInfo(String name, String version, String date) {
        // The banner goes out at warning level, with name, version and date on separate lines
        // below a rule.
        Log.w(TAG, "==================================\n" + name + "\n" + version + "\n" + date);
    }
}
