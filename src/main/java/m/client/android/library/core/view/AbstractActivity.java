/*
 * Base screen for the framework's pages. onCreate records the display size, applies ORIENT_TYPE
 * and registers the screen with ActivityHistoryManager; onResume registers it again and delivers a
 * pending back parameter, while onPause (when finishing) and onDestroy unregister it. Two tables
 * keyed by request code route answers: plugin class names for onActivityResult, which hands the
 * plugin the extras as JSON, and listeners for onRequestPermissionsResult. Subclasses supply the
 * network callbacks, getPlugin and onRestoreActivity.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.json.JSONObject;

/**
 * A screen of the framework. It takes its Parameters from the "PARAMS" extra, keeps
 * ActivityHistoryManager up to date, and, when the screen above it leaves a back parameter,
 * hands it to onRestoreActivity on returning.
 */
public abstract class AbstractActivity extends Activity implements IParameterManageable {
    /**
     * Shared by every screen in the process; each new instance and each addClassId call takes the
     * next value, so the first screen gets 1.
     */
    private static int classIdSeed = 0;

    public String screenName;
    public int nLCD_W;
    public int nLCD_H;

    private int classId = ++classIdSeed;
    private Parameters parameters;
    /**
     * False until the first onResume ends, which is how onResume tells a screen shown again from
     * one shown for the first time.
     */
    private boolean returning = false;
    /**
     * Request code to plugin class name, filled before the launch and cleared when the result
     * arrives.
     */
    private final SparseArray<String> pluginRequests = new SparseArray<String>();
    private final SparseArray<IRequestPermissionsListener> permissionRequests = new SparseArray<IRequestPermissionsListener>();

    public abstract void onFinishedCaptureView();

    public abstract void onApplicationWillTerminate();

    public abstract void requestData(String action, String strData, DataHandler callback, NetReqOptions options);

    public abstract void handlingError(String errCode, String custMsg, String sysErrorMsg, String action, NetReqOptions options);

    public abstract void responseData(int statusCode, String action, String strData, String headers, NetReqOptions options);

    public abstract void onRestoreActivity(Parameters params);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A subclass may set screenName before calling super.onCreate, as MainActivity does with
        // the page path; only an unset name falls back to the class name.
        if (screenName == null) {
            screenName = getClass().getName();
        }
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        nLCD_W = metrics.widthPixels;
        nLCD_H = metrics.heightPixels;

        String orientType = (String) getParameters().getParam("ORIENT_TYPE");
        if (!TextUtils.isEmpty(orientType)) {
            CommonLibUtil.setOrientation(this, orientType);
        }
        ActivityHistoryManager.getInstance().addActivity(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ActivityHistoryManager.getInstance().addActivity(this);
        // A back parameter is only meant for a screen that is shown again, not a new one.
        String back = CommonLibHandler.getInstance().getBackParameter();
        if (returning && back != null) {
            // Cleared before the callback so the back parameter is handed to one screen, once.
            CommonLibHandler.getInstance().setBackParameter(null);
            onRestoreActivity(new Parameters(back));
        }
        returning = true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Only a closing screen leaves the history here; a screen merely covered by another stays
        // registered until onDestroy.
        if (isFinishing()) {
            ActivityHistoryManager.getInstance().removeActivityHistory(this);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        ActivityHistoryManager.getInstance().removeActivityHistory(this);
    }

    public int getClassId() {
        return classId;
    }

    /**
     * Gives the screen a new id, as when it is brought back as another instance of its page.
     */
    public void addClassId() {
        classId = ++classIdSeed;
    }

    @Override
    public Parameters getParameters() {
        if (parameters == null) {
            Intent intent = getIntent();
            // A missing intent or an extra of another type gives empty Parameters, and the result
            // is cached so later calls return the same object.
            Object extra = intent != null ? intent.getSerializableExtra("PARAMS") : null;
            parameters = extra instanceof Parameters ? (Parameters) extra : new Parameters();
        }
        return parameters;
    }

    /**
     * Starts a screen whose result goes to the named plugin's onPluginActivityResult, with the
     * result's extras as JSON.
     */
    public void startActivityForResultFromPlugin(String pluginClassName, Intent intent, int requestCode) {
        pluginRequests.put(requestCode, pluginClassName);
        startActivityForResult(intent, requestCode);
    }

    /**
     * The plugin of that class on this screen, if it has one.
     */
    protected PluginInterface getPlugin(String className) {
        // Base screens host no plugins, so plugin results are dropped unless a subclass overrides
        // this.
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String pluginClassName = pluginRequests.get(requestCode);
        if (pluginClassName == null) {
            return;
        }
        // The entry is removed before the plugin lookup, so a request code is matched once, even
        // when no plugin is found.
        pluginRequests.remove(requestCode);
        PluginInterface plugin = getPlugin(pluginClassName);
        if (plugin != null) {
            JSONObject json = new JSONObject();
            Bundle extras = data != null ? data.getExtras() : null;
            if (extras != null) {
                for (String key : extras.keySet()) {
                    try {
                        // JSONObject.wrap turns bundle values such as arrays and collections into
                        // JSON types; a key whose put throws is logged and skipped while the other
                        // keys are still sent.
                        json.put(key, JSONObject.wrap(extras.get(key)));
                    } catch (Exception e) {
                        PLog.printTrace(e);
                    }
                }
            }
            plugin.onPluginActivityResult(requestCode, resultCode, json.toString());
        }
    }

    /**
     * Granted permissions answer at once; missing ones are asked for, and the user's answer reaches
     * the listener.
     */
    public void checkPermissionsFromInterface(String[] permissions, int requestCode, IRequestPermissionsListener listener) {
        List<String> missing = new ArrayList<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            // With every permission already granted no system dialog appears and the listener is
            // called at once; an empty array also lands here.
            listener.permissionGranted();
            return;
        }
        permissionRequests.put(requestCode, listener);
        // Only the missing permissions are requested; the listener replaces any earlier one
        // waiting on the same code.
        requestPermissions(missing.toArray(new String[0]), requestCode);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        IRequestPermissionsListener listener = permissionRequests.get(requestCode);
        if (listener == null) {
            return;
        }
        permissionRequests.remove(requestCode);
        // An interrupted request comes back with no results and counts as denied.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (granted) {
            listener.permissionGranted();
        } else {
            listener.permissionDenied();
        }
    }
}
