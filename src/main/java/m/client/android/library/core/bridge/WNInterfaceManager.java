/*
 * Builds the app's interface object and each named plugin by reflection, each through a public
 * constructor taking the activity and the web view, then registers itself with the web view under
 * WNInterface. The page's only entry is exec. It parses the JSON argument array into strings, then
 * searches the interface object and then the plugins, in list order, for a public instance method
 * with that name and that many String parameters. It invokes the first one found. Failures are
 * logged and reach the page as null, the same as a method with no result.
 */
package m.client.android.library.core.bridge;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The bridge of a web screen: it builds the app's interface class and its plugins, and adds one
 * entry to the web view, window.WNInterface.exec(name, argsJson), through which the page calls a
 * public method of the interface or of a plugin by name. The arguments are a JSON array of
 * strings; the method's result comes back as text (null for none).
 */
public class WNInterfaceManager {
    public static final String JS_NAME = "WNInterface";
    private static final String TAG = "WNInterfaceManager";

    private final InterfaceJavascript interfaceJS;
    private final List<PluginInterface> plugins = new ArrayList<PluginInterface>();

    /**
     * A class name that cannot be loaded or built stops the constructor with
     * IllegalStateException, so the web view gets no bridge.
     */
    public WNInterfaceManager(AbstractActivity activity, WebView webView, String interfaceClass, String[] pluginClasses) {
        interfaceJS = (InterfaceJavascript) create(interfaceClass, activity, webView);
        for (String pluginClass : pluginClasses) {
            plugins.add((PluginInterface) create(pluginClass, activity, webView));
        }
        webView.addJavascriptInterface(this, JS_NAME);
    }

    private static Object create(String className, AbstractActivity activity, WebView webView) {
        try {
            return Class.forName(className).getConstructor(AbstractActivity.class, WebView.class)
                    .newInstance(activity, webView);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create " + className, e);
        }
    }

    public InterfaceJavascript getInterfaceJS() {
        return interfaceJS;
    }

    public List<PluginInterface> getPlugins() {
        return plugins;
    }

    @JavascriptInterface
    public String exec(String methodName, String argsJson) {
        try {
            // Null or empty text counts as no arguments; for example ["a",null] gives the
            // arguments "a" and null, and the search is for a method with two String parameters.
            JSONArray json = new JSONArray(argsJson == null || argsJson.isEmpty() ? "[]" : argsJson);
            Object[] args = new Object[json.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = json.isNull(i) ? null : json.getString(i);
            }
            List<Object> targets = new ArrayList<Object>();
            targets.add(interfaceJS);
            targets.addAll(plugins);
            // The interface object is searched first, so a plugin method with the same name and
            // argument count is never reached.
            for (Object target : targets) {
                Method method = find(target.getClass(), methodName, args.length);
                if (method != null) {
                    Object result = method.invoke(target, args);
                    // A void method returns null through invoke, so it reads on the page as no
                    // result.
                    return result == null ? null : String.valueOf(result);
                }
            }
            PLog.e(TAG, "no bridge method " + methodName + " with " + args.length + " arguments");
        } catch (InvocationTargetException e) {
            PLog.e(TAG, methodName + " failed: " + android.util.Log.getStackTraceString(e.getCause()));
        } catch (JSONException | IllegalAccessException e) {
            PLog.e(TAG, methodName + " failed: " + e);
        }
        return null;
    }

    private static Method find(Class<?> type, String name, int argCount) {
        for (Method method : type.getMethods()) {
            // The Object check keeps methods such as toString and hashCode, which take no
            // parameters, out of the page's reach; among overloads that pass every check, the
            // first in getMethods order wins.
            if (method.getName().equals(name) && method.getParameterCount() == argCount
                    && !Modifier.isStatic(method.getModifiers()) && method.getDeclaringClass() != Object.class
                    && allStrings(method.getParameterTypes())) {
                return method;
            }
        }
        return null;
    }

    private static boolean allStrings(Class<?>[] types) {
        for (Class<?> type : types) {
            if (type != String.class) {
                return false;
            }
        }
        return true;
    }
}
