/*
 * Holds the user's notification choices: two master switches, and one flag per push category in a
 * nested object created along with the settings.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * Which push notifications and info alerts the user wants.
 */
public class NotificationSettings implements Serializable {
    public boolean allowPush;
    public boolean allowInfoAlerts;
    public PushTypes pushTypeEnabled = new PushTypes();

    public static class PushTypes implements Serializable {
        public boolean community;
        public boolean general;
        public boolean social;
        public boolean challenge;
    }

    public NotificationSettings() {
    }
}
