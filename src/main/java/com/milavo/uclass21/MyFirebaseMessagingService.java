/*
 * Turns incoming Firebase Cloud Messaging messages into system notifications and, for messages
 * with a notification payload, also passes their contents to the web page of the running
 * MainActivity. onMessageReceived checks the data payload and the notification payload separately
 * and calls showNotification for each one present, so a message carrying both leads to two notify
 * calls. showNotification builds a notification whose body is the custom RemoteViews from
 * getCustomDesign and whose tap reopens the app's launch activity. Every notification is posted on
 * the channel with id "channel" under notification id 0.
 */
package com.milavo.uclass21;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import kr.neolab.sdk.util.NLog;

import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Data payloads are read by the keys "title" and "message"; a missing key gives null for
        // that text.
        if (remoteMessage.getData().size() > 0) {
            showNotification(remoteMessage.getData().get("title"), remoteMessage.getData().get("message"));
            NLog.d("Refreshed1 token: " + remoteMessage);

        }

        // This check is independent of the data check above, so a message with both payloads calls
        // showNotification twice with the same id.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody());
            NLog.d("Refreshed2 token: " + remoteMessage);

            Log.d("PushMessageManager", "PushMessageManager Action Move Push Activity!!" + remoteMessage);
            // FCM calls onMessageReceived off the main thread, and the WebView may only be touched
            // on the UI thread, so the work is posted there. Only a MainActivity on top has a page
            // to tell.
            if (!(ActivityHistoryManager.getInstance().getTopActivity() instanceof MainActivity)) {
                return;
            }
            // The Runnable captures this reference and remoteMessage, so the page call goes to the
            // activity that was on top when the message arrived.
            MainActivity activity = ((MainActivity) ActivityHistoryManager.getInstance().getTopActivity());
            // Forward the notification contents to the web page
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    JSONObject json = new JSONObject();
                    try {
                        json.put("title", remoteMessage.getNotification().getTitle());
                        json.put("body", remoteMessage.getNotification().getBody());
                        // Link and image are Uri objects and the event time is a Long; the
                        // org.json writer emits non-JSON values in their toString form, and
                        // putting null removes the key, so fields the notification lacks are left
                        // out of the object.
                        json.put("link", remoteMessage.getNotification().getLink());
                        json.put("tag", remoteMessage.getNotification().getTag());
                        json.put("image", remoteMessage.getNotification().getImageUrl());
                        json.put("time", remoteMessage.getNotification().getEventTime());
                        Log.e("PushMessageManager", "Push message!!" + json.toString());
                        // The JSON text is pasted directly into a javascript: URL as the single
                        // argument of the page's pushMsg function, so the page must define pushMsg
                        // taking one object.
                        activity.getWebView().loadUrl("javascript:pushMsg(" + json.toString() + ")");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    private RemoteViews getCustomDesign(String title, String message) {
        // The ids noti_title, noti_message and icon must exist in R.layout.notification for these
        // setters to find their views.
        RemoteViews remoteViews = new RemoteViews(getApplicationContext().getPackageName(), R.layout.notification);
        remoteViews.setTextViewText(R.id.noti_title, title);
        remoteViews.setTextViewText(R.id.noti_message, message);
        remoteViews.setImageViewResource(R.id.icon, R.drawable.ic_launcher);
        return remoteViews;
    }

    // 여기서 실제 보여줄 Notification 구성.
    private void showNotification(String title, String message) {
        // Uses the app's own launch intent; CLEAR_TOP closes any activities above an existing
        // instance of that activity instead of stacking another copy on top.
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with an equal intent gives the same PendingIntent for every notification;
        // FLAG_IMMUTABLE states the mutability that Android 12 and later require.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        // The channel id must match the NotificationChannel created below. setOnlyAlertOnce keeps
        // a replacement under the same id from sounding again while the previous one is still
        // shown. The vibrate array alternates wait and vibrate durations in milliseconds, starting
        // with a 1000 ms wait.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(getApplicationContext(), "channel")
                .setSmallIcon(R.drawable.ic_launcher)
                .setSound(defaultSoundUri)
                .setAutoCancel(true)
                .setVibrate(new long[]{1000, 1000, 1000, 1000, 1000})
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setContent(getCustomDesign(title, message));

        // 여기서 실제로 푸쉬알림이 동작하게 됨.
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Re-creating an existing channel id keeps the importance and sound it was first created
        // with; only its name and description can change afterwards.
        NotificationChannel notificationChannel = new NotificationChannel("channel", "web_app", NotificationManager.IMPORTANCE_HIGH);

        notificationChannel.setSound(defaultSoundUri, null);
        notificationManager.createNotificationChannel(notificationChannel);

        // The fixed id 0 means at most one of these notifications is visible, and each new message
        // replaces the last.
        notificationManager.notify(0, builder.build());
    }}
