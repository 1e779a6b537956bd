package m.client.android.library.core.common;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.io.File;

/**
 * The framework's shared state: the app's settings, read once at start by processAppInit from the
 * manifest's application meta-data (START_PAGE, INTERFACE_CLASS, PLUGIN_CLASSES), and the values
 * screens hand one another.
 */
public class CommonLibHandler {
    private static CommonLibHandler instance;

    /** Licence serial read from the framework's licence file; empty until one is read. */
    public String g_strDummyN = "";
    /** Positions of the licence serial that make the framework's key; empty without a licence. */
    public String g_arrDummy = "";
    public String g_strRootDir;
    public String g_strAppName = "";
    public boolean m_bIsOldVersion = false;
    public boolean willMoveOtherActivity = false;
    public String g_Orientation = "DEFAULT";
    public int m_iDefaultAnimation = 1;
    public boolean g_bUsingHttpCookie = true;

    /** The page the app opens on. */
    public String g_strStartPage;
    /** The class the page's bridge calls, and the plugin classes beside it. */
    public String g_strInterfaceClass;
    public String[] g_arrPluginClasses = new String[0];

    private String backParameter;

    public static synchronized CommonLibHandler getInstance() {
        if (instance == null) {
            instance = new CommonLibHandler();
        }
        return instance;
    }

    public void setBackParameter(String param) {
        backParameter = param;
    }

    public String getBackParameter() {
        return backParameter;
    }

    public void processAppInit(Activity activity) {
        Context context = activity.getApplicationContext();
        g_strRootDir = getInternalFileDir(context);
        g_strAppName = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle settings = info.metaData != null ? info.metaData : new Bundle();
            g_strStartPage = settings.getString("START_PAGE");
            g_strInterfaceClass = settings.getString("INTERFACE_CLASS");
            String plugins = settings.getString("PLUGIN_CLASSES", "").trim();
            g_arrPluginClasses = plugins.isEmpty() ? new String[0] : plugins.split("\\s*,\\s*");
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getExternalFilesDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        return dir != null ? dir.getAbsolutePath() : getInternalFileDir(context);
    }

    public String getInternalFileDir(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }
}
