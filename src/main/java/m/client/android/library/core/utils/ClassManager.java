/*
 * Resolves a screen's class from a name. A name with a dot is loaded as given; otherwise the first
 * manifest activity whose name ends in a dot plus that name is used. An unknown name or class
 * throws IllegalArgumentException.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Finds the class of a screen by name: a full class name, or the simple name of an activity that
 * the app's manifest declares.
 */
public class ClassManager {

    public static Class<?> getClass(Context context, String name) {
        String className = name;
        if (!name.contains(".")) {
            className = null;
            try {
                PackageInfo info = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
                for (ActivityInfo activity : info.activities) {
                    // The leading dot keeps "Main" from matching "com.x.MyMain".
                    if (activity.name.endsWith("." + name)) {
                        className = activity.name;
                        break;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                // The failure is only logged; className stays null, and the check below throws.
                PLog.printTrace(e);
            }
        }
        if (className == null) {
            throw new IllegalArgumentException("No activity named " + name);
        }
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No class " + className, e);
        }
    }
}
