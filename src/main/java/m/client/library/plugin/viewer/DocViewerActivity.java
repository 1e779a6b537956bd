package m.client.library.plugin.viewer;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import m.client.android.library.core.utils.CommonLibUtil;

/**
 * Shows the document of the "url" extra in a web view, in the "orientation" extra's orientation
 * and with the "animation" extra's transition.
 */
public class DocViewerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CommonLibUtil.setOrientation(this, getIntent().getStringExtra("orientation"));

        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);
        webView.loadUrl(getIntent().getStringExtra("url"));

        String animation = getIntent().getStringExtra("animation");
        if (animation != null) {
            CommonLibUtil.activityAnimation(animation, this);
        }
    }
}
