package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What a notification shows, and the screen (a deep-link route) it opens.
 */
public class NotificationContent implements Serializable {
    public String title;
    public String message;
    public String headerText;
    public String button1Text;
    public String button2Text;
    public String iconName = "";
    public String targetView;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    public NotificationPictureData subjectPictureData;

    public NotificationContent() {
    }
}
