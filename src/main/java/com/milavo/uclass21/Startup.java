/*
 * Launch activity that sets up the client library by turning off network timeouts and storing the
 * local-server flag as false. It then refreshes the push token, starts MainActivity and finishes
 * itself. After that it runs the library's app initialisation, enables WebView debugging and
 * stores the cache flag.
 */
package com.milavo.uclass21;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import kr.neolab.sdk.util.NLog;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.view.MainActivity;
import m.client.library.addon.net.NetDefine;

public class Startup extends Activity {

    private String CLASS_TAG = "Startup";
    private CommonLibHandler commLibHandle = CommonLibHandler.getInstance();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NetDefine.useTimeout = false;
        CommonLibUtil.setVariableToStorage("KEY_USE_LOCAL_SERVER", "false", this);

        MyFirebaseInstanceIDService instanceService = new MyFirebaseInstanceIDService();
        // The refresh is called directly on a newly built instance, not through the system.
        instanceService.onTokenRefresh();

        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        // finish() does not end onCreate, so the initialisation and settings below still run after
        // MainActivity is started.
        finish();

        commLibHandle.processAppInit(this);

        WebView.setWebContentsDebuggingEnabled(true);
        NLog.d("~~~~oncreate");

        CommonLibUtil.setVariableToStorage("CACHE_ENABLE", "true", this);
    }
}
