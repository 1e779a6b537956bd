package m.client.android.library.core.control;

import android.app.Activity;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

/**
 * A plugin of the web screen: its public methods are called by the page by name.
 */
public abstract class PluginInterface {
    protected AbstractActivity callerObject;
    protected WebView webView;

    public PluginInterface(AbstractActivity callerObject, WebView webView) {
        this.callerObject = callerObject;
        this.webView = webView;
    }

    public abstract void onPluginCreate(Activity callerActivity);

    /**
     * The result of a screen the plugin started with startActivityForResultFromPlugin, with the
     * result's extras as JSON text.
     */
    public abstract void onPluginActivityResult(int requestCode, int resultCode, String jsonData);
}
