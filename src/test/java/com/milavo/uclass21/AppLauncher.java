package com.milavo.uclass21;

import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import m.client.android.library.core.bridge.WNInterfaceManager;

/**
 * Starts the app in its host (Robolectric) as Android would and prints what is on the screen.
 * Run by the README's start command; it is not a test of a job.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() {
        BaseActivity screen = AppHost.startApp(BaseActivity.class);
        ShadowWebView web = shadowOf(screen.getWebView());
        System.out.println("Activity on screen: " + screen.getClass().getName());
        System.out.println("Page loaded:        " + web.getLastLoadedUrl());
        System.out.println("Bridge attached:    " + WNInterfaceManager.JS_NAME + " -> "
                + web.getJavascriptInterface(WNInterfaceManager.JS_NAME));
    }
}
