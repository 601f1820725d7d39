package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One rendition of an image (url and pixel width), or a photo holding its renditions in
 * photoSizes together with the photographer's name.
 */
public class ImageSize implements Serializable {
    public String url;
    public int width;
    public int height;
    public ArrayList<ImageSize> photoSizes = new ArrayList<>();
    public String photoAuthorName;

    public ImageSize() {
    }

    /**
     * Returns the url of the narrowest size at least widthPx wide, or of the widest one when none is
     * wide enough; null for an empty list.
     */
    public static String getDensityUrl(ArrayList<ImageSize> sizes, int widthPx) {
        ImageSize best = null;
        ImageSize widest = null;
        if (sizes != null) {
            for (ImageSize size : sizes) {
                if (size == null || size.url == null)
                    continue;
                if (widest == null || size.width > widest.width)
                    widest = size;
                if (size.width >= widthPx && (best == null || size.width < best.width))
                    best = size;
            }
        }
        if (best == null)
            best = widest;
        return best != null ? best.url : null;
    }

    /**
     * Pin icons are drawn at their view width, so a view with no fixed width (wrap/match parent)
     * gets the widest size.
     */
    public static String getPinDensityUrl(ArrayList<ImageSize> sizes, int widthPx) {
        return getDensityUrl(sizes, widthPx > 0 ? widthPx : Integer.MAX_VALUE);
    }
}
