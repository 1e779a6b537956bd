/*
 * Thin static wrappers over android.util.Log that take the caller's tag and write a null message
 * as "null"; stack traces are logged at error level under the tag PLog.
 */
package m.client.android.library.core.utils;

import android.util.Log;

/**
 * The framework's log with the caller's tag.
 */
public class PLog {

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void v(String tag, String msg) {
        Log.v(tag, String.valueOf(msg));
    }

    public static void printTrace(Exception e) {
        Log.e("PLog", Log.getStackTraceString(e));
    }
}
