// Stand-in for Firebase Crashlytics: keeps the user id, custom keys and recent log lines, and writes recorded exceptions with them to the device log.
package com.google.firebase.crashlytics;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseCrashlytics {

    private static final String TAG = "FirebaseCrashlytics";
    private static final int MAX_LOG_LINES = 64;
    private static FirebaseCrashlytics instance;

    private final Deque<String> logLines = new ArrayDeque<>();
    private final Map<String, String> customKeys = new TreeMap<>();
    private String userId;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    /**
     * Keeps the last lines for the next recorded exception.
     */
    public synchronized void log(String message) {
        if (logLines.size() == MAX_LOG_LINES) {
            logLines.removeFirst();
        }
        logLines.addLast(System.currentTimeMillis() + " " + message);
    }

    public synchronized void setUserId(String identifier) {
        userId = identifier;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    /**
     * Reports a non-fatal exception with the user id, keys and recent log lines.
     */
    public synchronized void recordException(Throwable throwable) {
        if (throwable == null) {
            Log.w(TAG, "A null value was passed to recordException. Ignoring.");
            return;
        }
        StringBuilder report = new StringBuilder("Non-fatal exception");
        report.append("\nuser: ").append(userId);
        report.append("\nkeys: ").append(customKeys);
        for (String line : logLines) {
            report.append("\nlog: ").append(line);
        }
        Log.e(TAG, report.toString(), throwable);
    }
}
