/*
 * Hosts a web page with the app's JavaScript bridge. Launched without a PARAMS extra, it asks the
 * Controller to move to the start page and closes; launched with PARAMS, it builds the web view
 * and WNInterfaceManager, runs each plugin's onPluginCreate, loads TARGET_URL and has the bridge
 * check permissions. Page events, URL and key overrides, activity results and back parameters from
 * returning screens are passed to the bridge or to page JavaScript.
 */
package m.client.android.library.core.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import m.client.android.library.core.bridge.WNInterfaceManager;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.CallBackWebView;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web screen. Opened without PARAMS (by the launcher) it moves to the app's start page and
 * closes; opened with PARAMS it shows the page named by TARGET_URL with the app's bridge.
 */
public class MainActivity extends AbstractActivity {
    private static final String TAG = "MainActivity";
    /** Index of the main screen in the controller. */
    private static final int ACTY_MAIN = 61442;

    private MPWebView mWebView;
    private WNInterfaceManager interfaceManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean hasParams = getIntent() != null && getIntent().hasExtra("PARAMS");
        if (hasParams) {
            screenName = Utils.makePath(String.valueOf(getParameters().getParam("TARGET_URL")));
        }
        super.onCreate(savedInstanceState);

        if (!hasParams) {
            Parameters params = new Parameters();
            // IS_START_PAGE marks the new screen as the entry page; this launcher instance
            // finishes and returns before any web view is built, so its fields stay null.
            params.putParam("TARGET_URL", CommonLibHandler.getInstance().g_strStartPage);
            params.putParam("IS_START_PAGE", "true");
            Controller.getInstance().actionMoveActivity(ACTY_MAIN, 0, this, "NONE", params);
            finish();
            return;
        }

        // setWebView also creates interfaceManager, so it must run before the plugin loop and
        // loadUrl below.
        mWebView = setWebView();
        setContentView(mWebView);
        for (PluginInterface plugin : interfaceManager.getPlugins()) {
            plugin.onPluginCreate(this);
        }
        mWebView.loadUrl((String) getParameters().getParam("TARGET_URL"));
        interfaceManager.getInterfaceJS().checkPermission();
    }

    /**
     * Builds the web view with its clients and the page bridge (the interface class and plugins of
     * the app's settings).
     */
    protected MPWebView setWebView() {
        MPWebView webView = new MPWebView(this);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(true);
        // Page start and finish go through public methods of this class, which subclasses can
        // override, while URL and key overrides are answered by the bridge.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                MainActivity.this.onPageStarted(view, url, favicon);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                MainActivity.this.onPageFinished(view, url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The bridge answers with an int; only 1 means it handled the URL and the WebView
                // must not load it.
                return interfaceManager.getInterfaceJS().extendShouldOverrideUrlLoading(view, url) == 1;
            }

            @Override
            public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
                return interfaceManager.getInterfaceJS().extendShouldOverrideKeyEvent(view, event);
            }
        });
        CommonLibHandler handler = CommonLibHandler.getInstance();
        // The field is set after the client above is built; the client reads it only when its
        // callbacks fire.
        interfaceManager = new WNInterfaceManager(this, webView, handler.g_strInterfaceClass, handler.g_arrPluginClasses);
        webView.setWebChromeClient(new CallBackWebView(this, interfaceManager.getInterfaceJS()));
        return webView;
    }

    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        interfaceManager.getInterfaceJS().onExtendPageStarted(view, url, favicon);
    }

    public void onPageFinished(WebView view, String url) {
        interfaceManager.getInterfaceJS().onExtendPageFinished(view, url);
    }

    public WebView getWebView() {
        return mWebView;
    }

    public MPWebView getCurrentMPWebView() {
        return mWebView;
    }

    public WNInterfaceManager getCurrentWNInterfaceManager() {
        return interfaceManager;
    }

    @Override
    protected PluginInterface getPlugin(String className) {
        if (interfaceManager != null) {
            for (PluginInterface plugin : interfaceManager.getPlugins()) {
                if (plugin.getClass().getName().equals(className)) {
                    return plugin;
                }
            }
        }
        return null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // super handles plugin-routed requests first; the bridge then sees every result, whether
        // or not a plugin claimed it.
        super.onActivityResult(requestCode, resultCode, data);
        if (interfaceManager != null) {
            interfaceManager.getInterfaceJS().onExtendActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Values handed back by a screen that returned: the page function named by CBFUNC gets the
     * other values as one JSON object.
     */
    @Override
    public void onRestoreActivity(Parameters params) {
        String callback = (String) params.getParam("CBFUNC");
        if (TextUtils.isEmpty(callback) || mWebView == null) {
            return;
        }
        JSONObject json = new JSONObject();
        try {
            // Every key but CBFUNC goes into one object, so CBFUNC onBack with the string value
            // page=list runs onBack({"page":"list"}) in the page.
            for (String key : params.keySet()) {
                if (!key.equals("CBFUNC")) {
                    json.put(key, params.getParam(key));
                }
            }
        } catch (JSONException e) {
            // A key that fails to convert ends the loop; the function is still called with the
            // keys gathered before it.
            PLog.printTrace(e);
        }
        mWebView.loadUrl("javascript:" + callback + "(" + json + ")");
    }

    /**
     * The web screen does not act on these framework callbacks; only errors are logged.
     */
    @Override
    public void onFinishedCaptureView() {
    }

    @Override
    public void onApplicationWillTerminate() {
    }

    @Override
    public void requestData(String action, String strData, DataHandler callback, NetReqOptions options) {
    }

    @Override
    public void handlingError(String errCode, String custMsg, String sysErrorMsg, String action, NetReqOptions options) {
        PLog.e(TAG, action + ": " + errCode + " " + custMsg + " " + sysErrorMsg);
    }

    @Override
    public void responseData(int statusCode, String action, String strData, String headers, NetReqOptions options) {
    }
}
