package m.client.android.library.core.utils;

import android.content.Context;
import android.view.ContextThemeWrapper;

/**
 * Text and path helpers of the framework.
 */
public class Utils {
    private static final String ASSET_ROOT = "file:///android_asset/";

    /**
     * Escapes text so it can stand inside a quoted JavaScript string.
     */
    public static String toJS(String str) {
        if (str == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(str.length() + 16);
        for (int i = 0; i < str.length(); i++) {
            char ch = str.charAt(i);
            switch (ch) {
                case '\\': sb.append("\\\\"); break;
                case '\'': sb.append("\\'"); break;
                case '"': sb.append("\\\""); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * JSON text that a page sent as a quoted string ("{\"a\":1}") becomes plain JSON text.
     */
    public static String convertStandardJSONString(String data) {
        if (data == null) {
            return null;
        }
        String json = data.trim();
        if (json.length() >= 2 && json.startsWith("\"") && json.endsWith("\"")) {
            json = json.substring(1, json.length() - 1).replace("\\\"", "\"").replace("\\\\", "\\");
        }
        return json;
    }

    /**
     * The page path of a URL: the app's asset root, any query and any fragment are taken off, so
     * "file:///android_asset/www/a.html?x=1" gives "www/a.html".
     */
    public static String makePath(String url) {
        String path = url;
        int cut = indexOfAny(path, '?', '#');
        if (cut >= 0) {
            path = path.substring(0, cut);
        }
        if (path.startsWith(ASSET_ROOT)) {
            path = path.substring(ASSET_ROOT.length());
        }
        return path;
    }

    /**
     * The last part of a URL's path, without its query or fragment.
     */
    public static String getFileNameFromUrl(String url) {
        String path = makePath(url);
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * A context themed for the framework's alert dialogs.
     */
    public static Context getTheme(Context context) {
        return new ContextThemeWrapper(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }

    private static int indexOfAny(String s, char a, char b) {
        int ia = s.indexOf(a);
        int ib = s.indexOf(b);
        if (ia < 0) {
            return ib;
        }
        return ib < 0 ? ia : Math.min(ia, ib);
    }
}
