/*
 * Asks Firebase Messaging for this install's push token and, once the fetch completes, logs the
 * token at debug level or logs a warning with the failure's exception.
 */
package com.milavo.uclass21;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

/**
 * Fetches this install's push token and logs it.
 */
public class MyFirebaseInstanceIDService {
    private static final String TAG = "MyFirebaseIIDService";

    public void onTokenRefresh() {
        // Returns at once; the listener runs later, when the token fetch completes.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                Log.d(TAG, "Refreshed token: " + task.getResult());
            } else {
                Log.w(TAG, "Fetching the push token failed", task.getException());
            }
        });
    }
}
