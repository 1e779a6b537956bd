package m.client.android.library.core.managers;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.MainActivity;

/**
 * The chrome client of a web screen; the page's console goes to the log.
 */
public class CallBackWebView extends WebChromeClient {
    public CallBackWebView(MainActivity activity, InterfaceJavascript interfaceJavascript) {
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage message) {
        PLog.i("WebConsole", message.message() + " (" + message.sourceId() + ":" + message.lineNumber() + ")");
        return true;
    }
}
