/*
 * Checks the app's push handling: the install token made when the app starts, login swapping the
 * subscribed class topics and sending the token to the page, and incoming messages turning into a
 * notification and, for notification messages, a page call. Each test runs on the screen
 * StartedAppTest opened. pushState reads the same preferences file the messaging client writes its
 * token and topic set to, so the tests check the stored state directly. deliver starts the
 * messaging service with a message's extras, lets the main thread run, and requires that exactly
 * one notification was posted.
 */
package com.milavo.uclass21;

import static com.milavo.uclass21.AppHost.pageCall;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends StartedAppTest {

    private SharedPreferences pushState() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("push_stand_in", Context.MODE_PRIVATE);
    }

    @Test
    public void startMakesTheInstallsToken() {
        // The token is already there because starting the app asked the client for one; the client
        // makes a token only on its first request and stores it.
        String token = pushState().getString("token", null);
        assertNotNull(token);
        // The token is kept: asking again gives the same one.
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> assertEquals(token, t));
        // The success listener is run on the main thread, so this idle is what lets the assertion
        // above execute before the test ends.
        AppHost.idle();
    }

    @Test
    public void loginReplacesTheClassTopicsAndSendsTheToken() throws Exception {
        FirebaseMessaging.getInstance().subscribeToTopic("teacher");
        FirebaseMessaging.getInstance().subscribeToTopic("homework");
        AppHost.idle();

        // Characters a topic cannot hold are dropped first; a Korean name stays and is refused.
        screen.getCurrentWNInterfaceManager().exec("onLogin", new JSONArray(Arrays.asList("a, b!,반")).toString());
        AppHost.idle();
        // The old set was {teacher, homework}; after login "teacher" is gone, "homework" is kept,
        // and "a" and "b" are added.
        assertEquals(new HashSet<>(Arrays.asList("homework", "a", "b")), pushState().getStringSet("topics", null));
        // pageCall gives the argument the page function "refreshedToken" was called with, parsed
        // here as a JSON object.
        JSONObject sent = new JSONObject(pageCall(screen.getWebView(), "refreshedToken"));
        assertEquals(pushState().getString("token", null), sent.getString("refreshedToken"));
    }

    private Notification deliver(Intent message) {
        // create then startCommand(flags 0, start id 1) makes the service build a RemoteMessage
        // from the extras and pass it to onMessageReceived.
        Robolectric.buildService(MyFirebaseMessagingService.class, message).create().startCommand(0, 1);
        AppHost.idle();
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Exactly one notification is required, so a test can call deliver only once.
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        return shadowOf(manager).getNotification(0);
    }

    private String shown(Notification notification, int id) {
        // Inflates the notification's custom RemoteViews into a throwaway FrameLayout; this needs
        // contentView to be set.
        View view = notification.contentView.apply(RuntimeEnvironment.getApplication(), new FrameLayout(RuntimeEnvironment.getApplication()));
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void aDataMessageShowsTheNotificationWithItsTitleAndMessage() {
        // Keys without the "notification." prefix make up the message's data part.
        Intent message = new Intent().putExtra("title", "Quiz").putExtra("message", "starts at 10");
        Notification notification = deliver(message);
        assertEquals(R.layout.notification, notification.contentView.getLayoutId());
        assertEquals("Quiz", shown(notification, R.id.noti_title));
        assertEquals("starts at 10", shown(notification, R.id.noti_message));
    }

    @Test
    public void aNotificationMessageAlsoReachesThePage() throws Exception {
        // Keys with the "notification." prefix make up the notification part; eventTime is a
        // string of milliseconds that getEventTime turns into a Long.
        Intent message = new Intent().putExtra("notification.title", "Notice").putExtra("notification.body", "Bring a pen")
                .putExtra("notification.link", "https://example.org/n/1").putExtra("notification.tag", "class")
                .putExtra("notification.eventTime", "1700000000000");
        Notification notification = deliver(message);
        assertEquals("Notice", shown(notification, R.id.noti_title));
        JSONObject sent = new JSONObject(pageCall(screen.getWebView(), "pushMsg"));
        assertEquals("Notice", sent.getString("title"));
        assertEquals("Bring a pen", sent.getString("body"));
        assertEquals("https://example.org/n/1", sent.getString("link"));
        assertEquals("class", sent.getString("tag"));
        // The page gets the event time as "time", as a number and not as the string it was sent
        // as.
        assertEquals(1700000000000L, sent.getLong("time"));
    }

    @Test
    public void aNotificationMessageWithNoScreenOpenIsShownAndItsTapOpensTheApp() {
        // A new process for the message: no screen is open.
        AppHost.resetSingletons();
        Notification notification = deliver(new Intent().putExtra("notification.title", "Notice").putExtra("notification.body", "Bring a pen"));
        assertEquals("Notice", shown(notification, R.id.noti_title));
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        // The tap opens Startup, not the web screen, since no screen is open in this fresh state.
        assertEquals(Startup.class.getName(), tap.getComponent().getClassName());
    }
}
