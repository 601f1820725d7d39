package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * What the full-screen popup shows: title, picture, body, and a footer with icon, text and link.
 */
public class FullScreenPopupData implements Serializable {
    public String title;
    public ArrayList<ImageSize> imageSizes;
    public String body;
    public ArrayList<ImageSize> footerIconImageSizes;
    public String footerText;
    public String link;

    public FullScreenPopupData(String title, ArrayList<ImageSize> imageSizes, String body,
                               ArrayList<ImageSize> footerIconImageSizes, String footerText, String link) {
        this.title = title;
        this.imageSizes = imageSizes;
        this.body = body;
        this.footerIconImageSizes = footerIconImageSizes;
        this.footerText = footerText;
        this.link = link;
    }
}
