package com.milavo.uclass21;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Does what Android does for the app under Robolectric: starts Startup as the launcher would,
 * then each activity that gets started, until a screen of the wanted class shows.
 */
public final class AppHost {

    private AppHost() {
    }

    public static <T extends Activity> T startApp(Class<T> screen) {
        return follow(Robolectric.buildActivity(Startup.class).setup().get(), screen);
    }

    /**
     * Starts the activities started since, in order, until one of that class shows.
     */
    public static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Activity current = from;
        while (!screen.isInstance(current)) {
            idle();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (next == null) {
                throw new AssertionError("no screen of " + screen.getName() + " was started after " + current);
            }
            current = launch(next);
        }
        idle();
        return screen.cast(current);
    }

    /**
     * Creates, starts and resumes the activity an intent names.
     */
    public static Activity launch(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
