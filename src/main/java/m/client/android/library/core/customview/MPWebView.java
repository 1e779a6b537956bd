/*
 * Records the last page URL handed to loadUrl so that getFilePath can report it, and switches its
 * layer between hardware and none.
 */
package m.client.android.library.core.customview;

import android.content.Context;
import android.view.View;
import android.webkit.WebView;

/**
 * The framework's web view; it remembers the page it shows.
 */
public class MPWebView extends WebView {
    private String filePath;

    public MPWebView(Context context) {
        super(context);
    }

    @Override
    public void loadUrl(String url) {
        // javascript: URLs run in the page already shown, so they leave the recorded page
        // unchanged.
        if (!url.startsWith("javascript:")) {
            filePath = url;
        }
        super.loadUrl(url);
    }

    public String getFilePath() {
        return filePath;
    }

    public void setHwAccelerateFlag(boolean accelerate) {
        setLayerType(accelerate ? View.LAYER_TYPE_HARDWARE : View.LAYER_TYPE_NONE, null);
    }
}
