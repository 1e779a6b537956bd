/*
 * Main web activity that leaves page start, page finish and destroy to the parent (destroy adds a
 * log line) and changes only how the parent's web view is built: media may play without a user
 * gesture, the view renders on a hardware layer, JavaScript is enabled, and a custom chrome client
 * is attached.
 */
package com.milavo.uclass21;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.milavo.uclass21.implementation.CustomWebChromeClient;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.MainActivity;

public class BaseActivity extends MainActivity {

    private final static String TAG = MainActivity.class.getSimpleName();

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    protected void onDestroy() {//어플리케이션 종료시
        super.onDestroy();
        Log.d("~~~", "onDestroyinBaseActivity");
    }

    @Override
    protected MPWebView setWebView() {
        // The parent creates and sets up the view first, and the settings below override its
        // choices before the view is returned.
        MPWebView mWebView = super.setWebView();

        final WebSettings webSettings = mWebView.getSettings();

        webSettings.setMediaPlaybackRequiresUserGesture(false); // auto play 기능
        // 웹뷰에서 하드웨어 사용을 가속하도록 하드웨어 설정
        mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);

        //javascript 사용 활성화
        webSettings.setJavaScriptEnabled(true);

        // The chrome client gets this activity and the JavaScript interface of the current
        // interface manager, so it must be set after the parent has built that manager.
        mWebView.setWebChromeClient(new CustomWebChromeClient(this, getCurrentWNInterfaceManager().getInterfaceJS()));
        return mWebView;
    }
}
