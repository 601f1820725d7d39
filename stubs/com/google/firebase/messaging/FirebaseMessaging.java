// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: keeps the auto-init setting; no messages are delivered.
package com.google.firebase.messaging;

import android.util.Log;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private volatile boolean autoInitEnabled;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public void setAutoInitEnabled(boolean enable) {
        autoInitEnabled = enable;
        Log.d("FirebaseMessaging", "auto-init " + (enable ? "enabled" : "disabled"));
    }

    public boolean isAutoInitEnabled() {
        return autoInitEnabled;
    }
}
