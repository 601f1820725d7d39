package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * The envelope every API answer shares: meta (error code, message, server time), how long the
 * content stays fresh, and the counters and policy notice the server may attach.
 */
public class Response implements Serializable {
    public Meta meta = new Meta();
    /** Seconds the content stays valid after meta.server_time. */
    public long lifetime;
    public NotificationCounts notificationCounts;
    public PrivacyPolicy privacyPolicy;

    public static class Meta implements Serializable {
        public int errorCode;
        public String message;
        public String server_time;
    }

    public static class NotificationCounts implements Serializable {
        public int leaderboard;
        public int notificationCenter;

        public void clearNotificationCenter() {
            notificationCenter = 0;
        }
    }

    public static class PrivacyPolicy implements Serializable {
        public String policyMessage;
        public String policyURL;
    }

    public Response() {
    }

    /**
     * Reads this object's JSON as another model, keeping the fields both share (a challenge or
     * community adapted to a Profile keeps its id, name, pictures and stats).
     */
    public Object adaptTo(Class classType) {
        Gson gson = new Gson();
        return gson.fromJson(gson.toJson(this), classType);
    }
}
