package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The framework's helpers for stored values, screens and resources.
 */
public class CommonLibUtil {
    private static final String STORAGE = "mcore_storage";
    private static final String USER_CONFIG = "mcore_user_config";

    /** Values kept for the life of the process. */
    private static final Map<String, String> variables = new ConcurrentHashMap<String, String>();

    public static void setVariableToStorage(String key, String value, Context context) {
        context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    public static String getVariableFromStorage(String key, Context context) {
        return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).getString(key, null);
    }

    /**
     * Keeps a value for the life of the process, for every screen (bGlobal: all values here are).
     */
    public static void setVariable(String key, String value, boolean bGlobal) {
        variables.put(key, value);
    }

    public static String getVariable(String key, boolean bGlobal) {
        return variables.get(key);
    }

    public static String getSessionKey(Context context) {
        return context.getPackageName() + ".SESSION_COOKIE";
    }

    /**
     * The socket factory of the given scheme: for https the system's TLS factory, which checks
     * certificates and host names against the platform's trust store.
     */
    public static SocketFactory getSocketFactory(String scheme, boolean bSecure) {
        return SSLSocketFactory.getSocketFactory();
    }

    /**
     * A URL that names no remote scheme (http or https) points at the device itself.
     */
    public static boolean isLocalSchema(String url) {
        String lower = url == null ? "" : url.trim().toLowerCase();
        return !(lower.startsWith("http://") || lower.startsWith("https://"));
    }

    public static void activityAnimation(String type, Activity activity) {
        if ("NONE".equals(type)) {
            activity.overridePendingTransition(0, 0);
        } else if ("SLIDE_LEFT".equals(type) || "SLIDE_RIGHT".equals(type)) {
            activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
        } else {
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    /**
     * Shows a spinner over the calling screen until that screen is paused by the next one.
     */
    public static void showLoadingProgress(final Activity activity) {
        final ProgressDialog dialog = ProgressDialog.show(activity, null, null, true, true);
        activity.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityPaused(Activity paused) {
                dialog.dismiss();
                activity.unregisterActivityLifecycleCallbacks(this);
            }

            @Override
            public void onActivityCreated(Activity a, Bundle b) {
            }

            @Override
            public void onActivityStarted(Activity a) {
            }

            @Override
            public void onActivityResumed(Activity a) {
            }

            @Override
            public void onActivityStopped(Activity a) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity a, Bundle b) {
            }

            @Override
            public void onActivityDestroyed(Activity a) {
            }
        });
    }

    public static String getUserConfigInfomation(String key, Context context) {
        return context.getSharedPreferences(USER_CONFIG, Context.MODE_PRIVATE).getString(key, null);
    }

    public static void setUserConfigInfomation(String key, String value, Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences(USER_CONFIG, Context.MODE_PRIVATE).edit();
        editor.putString(key, value).apply();
    }

    /**
     * PORT/PORTRAIT and LAND/LANDSCAPE fix the orientation; anything else lets it follow the
     * device.
     */
    public static void setOrientation(Activity activity, String type) {
        String t = type == null ? "" : type.toUpperCase();
        if (t.startsWith("PORT")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (t.startsWith("LAND")) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }

    public static String getResourceString(Context context, String name) {
        return getResourceString(context, name, null);
    }

    /**
     * The app's string resource of that name, or the default when the app has none.
     */
    public static String getResourceString(Context context, String name, String defaultValue) {
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id == 0 ? defaultValue : context.getString(id);
    }
}
