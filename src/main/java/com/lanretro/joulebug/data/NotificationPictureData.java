package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The picture of what a notification or prize is about ("Pin", "Badge", "Challenge",
 * "Community" or "User").
 */
public class NotificationPictureData implements Serializable {
    public String contentType = "";
    public String name;
    public String description;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();

    public NotificationPictureData() {
    }
}
