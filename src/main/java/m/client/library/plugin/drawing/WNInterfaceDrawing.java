package m.client.library.plugin.drawing;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.drawing.activity.ImageDrawingActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The drawing plugin: the page opens a picture to draw on; when the drawing screen closes, the
 * page function named by "callback" gets CBSTATUS, CBSAVE and CBSAVEIMAGEPATH.
 */
public class WNInterfaceDrawing extends PluginInterface {
    /** Request code of the drawing screen's settings screen. */
    public static final int ACTY_SETTINGS = 0x1D01;
    private static final int ACTY_DRAWING = 0x1D00;

    public WNInterfaceDrawing(AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
    }

    @Override
    public void onPluginCreate(Activity callerActivity) {
        Logger.versionInfo("Plug-In Drawing", "1.0.0", "2026.12.17");
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode, String jsonData) {
    }

    /**
     * Opens the drawing screen on {"path", "callback", "savePoint" (APPINSIDE, APPOUTSIDE or the
     * public pictures folder), "format" (PNG or JPG), "privacy" (YES or NO), "orientation",
     * "userInterfaceType" (DEFAULT: the action bar's menu, other: buttons)}.
     */
    public String wn2PluginImageDrawing(String jsonData) {
        JSONObject result = new JSONObject();
        try {
            JSONObject json = new JSONObject(Utils.convertStandardJSONString(jsonData));
            Intent intent = new Intent(callerObject, ImageDrawingActivity.class);
            intent.putExtra("path", IOUtils.getRealPath(callerObject, json.getString("path")));
            intent.putExtra("doneCB", json.getString("callback"));
            intent.putExtra("savePoint", json.optString("savePoint", "APPINSIDE"));
            intent.putExtra("format", json.optString("format", "PNG"));
            intent.putExtra("privacy", json.optString("privacy", "NO"));
            intent.putExtra("orientation", json.optString("orientation", "PORT"));
            intent.putExtra("userInterfaceType", json.optString("userInterfaceType", "DEFAULT"));
            Controller.getInstance().actionMoveActivity(intent, ACTY_DRAWING, 0, callerObject, "DEFAULT", new Parameters());
            result.put("status", "SUCCESS");
        } catch (JSONException e) {
            try {
                result.put("status", "FAIL");
                result.put("message", e.getMessage());
            } catch (JSONException ignored) {
            }
        }
        return result.toString();
    }
}
