package com.google.firebase.messaging;

import android.net.Uri;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * STAND-IN for a push message (the push service cannot be reached here), built from the extras
 * the stand-in service is started with: keys starting "notification." make the notification part
 * (title, body, link, tag, image, eventTime in ms), all other keys are the data part.
 */
public class RemoteMessage {
    private static final String NOTIFICATION = "notification.";

    private final Map<String, String> data = new HashMap<String, String>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        Bundle notificationPart = new Bundle();
        for (String key : extras.keySet()) {
            String value = String.valueOf(extras.get(key));
            if (key.startsWith(NOTIFICATION)) {
                notificationPart.putString(key.substring(NOTIFICATION.length()), value);
            } else {
                data.put(key, value);
            }
        }
        notification = notificationPart.isEmpty() ? null : new Notification(notificationPart);
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    @Override
    public String toString() {
        return "RemoteMessage" + data + (notification != null ? " with notification " + notification.getTitle() : "");
    }

    public static class Notification {
        private final Bundle values;

        Notification(Bundle values) {
            this.values = values;
        }

        public String getTitle() {
            return values.getString("title");
        }

        public String getBody() {
            return values.getString("body");
        }

        public Uri getLink() {
            return uri("link");
        }

        public String getTag() {
            return values.getString("tag");
        }

        public Uri getImageUrl() {
            return uri("image");
        }

        public Long getEventTime() {
            String time = values.getString("eventTime");
            return time == null ? null : Long.valueOf(time);
        }

        private Uri uri(String key) {
            String value = values.getString(key);
            return value == null ? null : Uri.parse(value);
        }
    }
}
