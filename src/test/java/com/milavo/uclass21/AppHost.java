package com.milavo.uclass21;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * Does Android's part for the app under Robolectric: starts Startup as the launcher would, then
 * each activity that gets started; pauses a screen while the one it started shows, and hands that
 * one's result back when it closes.
 */
public final class AppHost {
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new HashMap<>();
    private static final Map<Activity, Intent> startedBy = new HashMap<>();

    private AppHost() {
    }

    public static <T extends Activity> T startApp(Class<T> screen) {
        resetSingletons();
        return follow(Robolectric.buildActivity(Startup.class).setup().get(), screen);
    }

    /**
     * Starts the activities started since, in order, until one of that class shows.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Activity current = from;
        while (!screen.isInstance(current)) {
            current = next(current);
        }
        return screen.cast(current);
    }

    /**
     * Shows the activity that was started last, pausing the one that started it.
     */
    public static Activity next(Activity caller) {
        Intent intent = nextStarted();
        assertTrue("no activity was started after " + caller, intent != null);
        ActivityController<? extends Activity> callerController = controllers.get(caller);
        if (callerController != null) {
            callerController.pause();
            if (caller.isFinishing()) {
                callerController.stop().destroy();
            }
        }
        Activity started = launch(intent);
        startedBy.put(started, intent);
        return started;
    }

    /**
     * The next activity started, leaving out the system's permission dialogs; null for none.
     */
    public static Intent nextStarted() {
        idle();
        Intent intent;
        do {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (intent != null && PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction()));
        return intent;
    }

    /**
     * Answers the permission dialog the screen opened last: all granted, all denied, or, with
     * null, closed without an answer.
     */
    public static void answerPermissions(Activity screen, Boolean grant) {
        idle();
        ShadowActivity.IntentForResult request;
        do {
            request = shadowOf(screen).getNextStartedActivityForResult();
        } while (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(request.intent.getAction()));
        String[] names = request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        Arrays.fill(results, Boolean.TRUE.equals(grant) ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(screen).receiveResult(request.intent, grant == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                grant == null ? null : answer);
    }

    /**
     * The screen closed (it has called finish): its result goes to the caller, which shows again.
     */
    public static void back(Activity caller, Activity closed) {
        idle();
        assertTrue(closed + " has not closed", closed.isFinishing());
        shadowOf(caller).receiveResult(startedBy.get(closed), shadowOf(closed).getResultCode(), shadowOf(closed).getResultIntent());
        controllers.get(closed).pause().stop().destroy();
        controllers.get(caller).resume();
        idle();
    }

    /**
     * Creates, starts and resumes the activity an intent names.
     */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            controllers.put(controller.get(), controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The page's call of a bridge method by name with String arguments, as the start page makes it.
     */
    public static String call(BaseActivity screen, String method, String... args) {
        return screen.getCurrentWNInterfaceManager().exec(method, new JSONArray(Arrays.asList(args)).toString());
    }

    /**
     * The argument text of the last call of a page function, through loadUrl or
     * evaluateJavascript; null when the page's function was not the last one called either way.
     */
    public static String pageCall(WebView webView, String function) {
        idle();
        ShadowWebView web = shadowOf(webView);
        for (String js : new String[] {web.getLastEvaluatedJavascript(), web.getLastLoadedUrl()}) {
            String prefix = "javascript:" + function + "(";
            if (js != null && js.startsWith(prefix)) {
                return js.substring(prefix.length(), js.lastIndexOf(')'));
            }
        }
        return null;
    }

    /**
     * The app's singletons outlive one test's application; each test starts without them.
     */
    public static void resetSingletons() {
        controllers.clear();
        startedBy.clear();
        clear("m.client.android.library.core.common.CommonLibHandler", "instance");
        clear("m.client.android.library.core.managers.ActivityHistoryManager", "instance");
        clear("m.client.android.library.core.control.Controller", "instance");
        clear("m.client.android.library.core.networks.socket.SocketRealtimePacketManager", "instance");
        clear("com.google.firebase.messaging.FirebaseMessaging", "instance");
        clear("kr.neolab.sdk.pen.PenCtrl", "instance");
        clear("com.milavo.uclass21.PenClientCtrl", "myInstance");
    }

    private static void clear(String className, String field) {
        try {
            Field f = Class.forName(className).getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
