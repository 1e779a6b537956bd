/*
 * Grants every WebView permission request from page content in full, with no prompt or filtering,
 * after logging that a request arrived.
 */
package com.milavo.uclass21.implementation;

import android.app.Activity;
import android.webkit.PermissionRequest;

import m.client.android.library.core.bridge.InterfaceJavascript;
import m.client.android.library.core.managers.CallBackWebView;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.view.MainActivity;

public class CustomWebChromeClient extends CallBackWebView {

  Activity mActivity;

  public CustomWebChromeClient(MainActivity activity, InterfaceJavascript interfaceJavascript) {
    super(activity, interfaceJavascript);
    mActivity = activity;
  }

  /**
   * onPermissionRequest 수신
   * @param request
   */
  @Override
  public void onPermissionRequest(final PermissionRequest request) {
    Logger.e("onPermissionRequest");
    // The grant is posted to the stored activity's UI thread, so it runs after this callback
    // returns rather than inside it.
    mActivity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        request.grant(request.getResources());
      }
    });
  }
}
