package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A notification of the notification center; also the envelope of the notification list.
 */
public class NotificationResponse implements Serializable {
    public String id;
    /** "Unread" or "Read" */
    public String status = "";
    /** ISO date */
    public String created = "";
    public NotificationContent content;
    public NotificationListResponse response = new NotificationListResponse();

    public static class NotificationListResponse implements Serializable {
        public ArrayList<NotificationResponse> notifications = new ArrayList<>();
    }

    public NotificationResponse() {
    }
}
