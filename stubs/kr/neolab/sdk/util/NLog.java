package kr.neolab.sdk.util;

import android.util.Log;

/**
 * STAND-IN for the pen SDK's log (the SDK is not served): Android's log under the SDK's tag.
 */
public class NLog {
    private static final String TAG = "PenSDK";

    public static void d(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }
}
