/*
 * Checks the web shell screen: loading the start page with the bridge, calling bridge methods by
 * name, orientation and network calls, permission callbacks, and moves between screens made
 * through Controller. Each test begins on the screen StartedAppTest opened, with one entry in
 * ActivityHistoryManager. Moves pass the library's own codes to actionMoveActivity; their results
 * are read through AppHost.next, for a screen that opened, and AppHost.nextStarted, for a started
 * intent or null. Values handed back through the back parameter and CBFUNC reach the page through
 * AppHost.pageCall.
 */
package com.milavo.uclass21;

import static com.milavo.uclass21.AppHost.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.MediaStore;
import android.content.Context;

import com.milavo.uclass21.implementation.CustomWebChromeClient;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import m.client.android.library.core.bridge.WNInterfaceManager;
import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.Controller;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.view.IRequestPermissionsListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebShellTest extends StartedAppTest {

    @Test
    public void startShowsTheStartPageWithTheBridgeAndAsksForPermissions() {
        assertEquals("file:///android_asset/www/index.html", shadowOf(screen.getWebView()).getLastLoadedUrl());
        assertTrue(screen.getWebView().getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(screen.getWebView()).getWebChromeClient() instanceof CustomWebChromeClient);
        assertNotNull(shadowOf(screen.getWebView()).getJavascriptInterface(WNInterfaceManager.JS_NAME));
        // Only inclusion is checked, so the start may ask for more permissions than these two.
        List<String> asked = Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.CAMERA));
        assertTrue(asked.contains(Manifest.permission.RECORD_AUDIO));
        // The first screen is the only entry in the history.
        assertEquals(1, ActivityHistoryManager.getInstance().getActivityHistoryCount());
    }

    @Test
    public void bridgeCallsByNameAndSurvivesFailingCalls() {
        assertEquals("I received [abc]", call("exWNTestReturnString", "abc"));
        // No such method, wrong argument count, and a method that throws: logged, answered null.
        assertNull(call("noSuchMethod"));
        // Missing argument: the method takes one.
        assertNull(call("exWNTestReturnString"));
        assertNull(call("handleRecognize"));
        // Arguments must be a JSON array string; anything else answers null and does not throw.
        assertNull(screen.getCurrentWNInterfaceManager().exec("exWNTestReturnString", "not json"));
    }

    @Test
    public void orientationCallsSetTheScreenOrientation() {
        call("onOrientationToLandscape");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, screen.getRequestedOrientation());
        call("onOrientationToPortrait");
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, screen.getRequestedOrientation());
    }

    private void activeNetwork(int type, String typeName) {
        ConnectivityManager manager = (ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
        // The type name that getNetworkType reports is written straight into the NetworkInfo's
        // field.
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        shadowOf(manager).setActiveNetworkInfo(info);
    }

    @Test
    public void networkCallsReportTheActiveNetwork() {
        activeNetwork(ConnectivityManager.TYPE_MOBILE, "MOBILE");
        // checkNetwork tells only wifi apart: a mobile network and no network both answer "data".
        assertEquals("{\"result\":\"data\"}", call("checkNetwork"));
        assertEquals("{\"result\":\"MOBILE\"}", call("getNetworkType"));

        activeNetwork(ConnectivityManager.TYPE_WIFI, "WIFI");
        assertEquals("{\"result\":\"wifi\"}", call("checkNetwork"));
        assertEquals("{\"result\":\"WIFI\"}", call("getNetworkType"));

        shadowOf((ConnectivityManager) screen.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("{\"result\":\"data\"}", call("checkNetwork"));
        assertEquals("{\"result\":\"NONE\"}", call("getNetworkType"));
    }

    @Test
    public void permissionsAnswerAtOnceWhenGrantedAndAfterTheUserOtherwise() {
        List<String> answers = new ArrayList<>();
        IRequestPermissionsListener listener = new IRequestPermissionsListener() {
            @Override
            public void permissionGranted() {
                answers.add("granted");
            }

            @Override
            public void permissionDenied() {
                answers.add("denied");
            }
        };
        // Each answerPermissions call answers the request made before it: true grants, false and
        // null deny.
        AppHost.answerPermissions(screen, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // Camera is already granted, so the listener hears "granted" at once and the user is not
        // asked.
        screen.checkPermissionsFromInterface(new String[] {Manifest.permission.CAMERA}, 7, listener);
        assertEquals(Arrays.asList("granted"), answers);

        String[] both = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
        screen.checkPermissionsFromInterface(both, 8, listener);
        // Only the permission still missing is asked of the user.
        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO),
                Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
        AppHost.answerPermissions(screen, false);
        screen.checkPermissionsFromInterface(both, 9, listener);
        AppHost.answerPermissions(screen, true);
        screen.checkPermissionsFromInterface(both, 10, listener);
        AppHost.answerPermissions(screen, null);
        // Trace: request 7 granted at once, 8 denied with false, 9 granted with true, 10 denied
        // with null.
        assertEquals(Arrays.asList("granted", "denied", "granted", "denied"), answers);
    }

    private Parameters page(String targetUrl) {
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", targetUrl);
        return params;
    }

    @Test
    public void aScreenThatReturnsHandsItsValuesToThePageFunctionNamedByCbfunc() {
        // This move opens a second BaseActivity on top of the first, making two history entries.
        Controller.getInstance().actionMoveActivity(61456, 0, screen, "NONE", page(BaseActivity.class.getName()));
        Activity second = AppHost.next(screen);
        assertTrue(second instanceof BaseActivity);
        assertEquals(2, ActivityHistoryManager.getInstance().getActivityHistoryCount());

        Parameters back = new Parameters();
        // CBFUNC names the page function; the other parameters become the JSON object it is called
        // with.
        back.putParam("CBFUNC", "pageDone");
        back.putParam("answer", "a & b=c");
        Controller.getInstance().actionHistoryBack(back, "DEFAULT");
        AppHost.back(screen, second);
        // "a & b=c" arrives as it was sent, not form-encoded.
        assertEquals("{\"answer\":\"a & b=c\"}", pageCall(screen.getWebView(), "pageDone"));
        // The back parameter is cleared once the page has it.
        assertNull(CommonLibHandler.getInstance().getBackParameter());
        assertEquals(screen, ActivityHistoryManager.getInstance().getTopActivity());
    }

    @Test
    public void historyBackOnTheLastScreenLeavesItOpen() {
        Controller.getInstance().actionHistoryBack(new Parameters(), "DEFAULT");
        AppHost.idle();
        // With a single screen in the history, history back leaves it open.
        assertFalse(screen.isFinishing());
    }

    @Test
    public void controllerOpensOutsideUrlsOnlyForHttp() {
        Parameters params = new Parameters();
        params.putParam("url", "https://example.org/a");
        Controller.getInstance().actionMoveActivity(61452, 0, screen, "NONE", params);
        Intent view = AppHost.nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/a", view.getDataString());

        // The same Parameters is reused; this overwrites "url" so that only the scheme differs.
        params.putParam("url", "ftp://example.org/a");
        Controller.getInstance().actionMoveActivity(61452, 0, screen, "NONE", params);
        // A non-http URL starts nothing.
        assertNull(AppHost.nextStarted());
    }

    @Test
    public void aMovieIsRecordedToTheFileTheScreenNames() {
        File movie = new File(screen.getFilesDir(), "movies/lesson.mp4");
        // The output path and camera direction come from the screen's own parameters, not from the
        // Parameters passed to the move.
        screen.getParameters().putParam("TakeMovie_Direction", "BACK");
        screen.getParameters().putParam("TakeMovie_URI", movie.getPath());
        Controller.getInstance().actionMoveActivity(61449, 0, screen, "NONE", new Parameters());
        Intent capture = AppHost.nextStarted();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, capture.getAction());
        assertEquals(FileUtil.getUri(screen, movie.getPath()), capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // The "movies" folder is made beforehand, but the file itself is left for the camera app
        // to write.
        assertTrue(movie.getParentFile().isDirectory());
        assertFalse(movie.exists());
    }

    @Test
    public void clearTopReturnsToAnOpenPageAndClearOldBringsItToFront() {
        Controller.getInstance().actionMoveActivity(61442, 0, screen, "NONE", page("file:///android_asset/www/b.html?x"), "PORT");
        BaseActivity second = (BaseActivity) AppHost.next(screen);
        assertEquals("www/b.html", second.screenName);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, second.getRequestedOrientation());

        // Clear-top to the page below: the screens above it close and nothing new starts.
        Parameters params = page("file:///android_asset/www/index.html");
        params.putParam("PARAMETERS", "x=1");
        Controller.getInstance().actionMoveActivity(61442, 5, second, "NONE", params);
        assertTrue(second.isFinishing());
        assertEquals(screen, ActivityHistoryManager.getInstance().getTopActivity());
        // The PARAMETERS value is kept as the back parameter for the page that is returned to.
        assertEquals("x=1", CommonLibHandler.getInstance().getBackParameter());
        assertNull(AppHost.nextStarted());

        // Clear-old of an open page: it leaves the history and is brought to front.
        Controller.getInstance().actionMoveActivity(61442, 4, screen, "NONE", page("file:///android_asset/www/index.html"));
        Intent reorder = AppHost.nextStarted();
        assertTrue((reorder.getFlags() & Intent.FLAG_ACTIVITY_REORDER_TO_FRONT) != 0);
        // After the clear-top only the first screen was left in the history, and it leaves too, so
        // the count goes from 1 to 0.
        assertEquals(0, ActivityHistoryManager.getInstance().getActivityHistoryCount());
    }
}
