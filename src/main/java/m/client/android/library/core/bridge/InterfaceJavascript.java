package m.client.android.library.core.bridge;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;
import android.webkit.WebView;

import m.client.android.library.core.view.AbstractActivity;

/**
 * The app's side of the page bridge: its public methods are called by the page by name, and it
 * hears of the web screen's events through the onExtend and extendShouldOverride methods.
 */
public class InterfaceJavascript {
    protected AbstractActivity callerObject;
    protected WebView webView;

    public InterfaceJavascript(AbstractActivity callerObject, WebView webView) {
        this.callerObject = callerObject;
        this.webView = webView;
    }

    public void onExtendPageStarted(WebView view, String url, Bitmap favIcon) {
    }

    public void onExtendPageFinished(WebView view, String url) {
    }

    public void onExtendActivityResult(Integer requestCode, Integer resultCode, Intent data) {
    }

    public void checkPermission() {
    }

    /**
     * 1 takes over the URL, 0 lets the web view load it, -1 leaves it unhandled.
     */
    public int extendShouldOverrideUrlLoading(WebView webView, String url) {
        return -1;
    }

    public boolean extendShouldOverrideKeyEvent(WebView webView, KeyEvent event) {
        return false;
    }

    public void wnCBSecurityKeyboard(Intent intent) {
    }
}
