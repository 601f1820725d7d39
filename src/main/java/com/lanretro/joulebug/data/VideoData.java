/*
 * Plain holders for a video lookup's nested JSON: a reader goes from items through snippet,
 * thumbnails and high to reach a picture URL, and uses contentDetails or player for the length and
 * the embed markup.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The YouTube Data API answer for a video: title, thumbnail, duration and player.
 */
public class VideoData implements Serializable {
    public ArrayList<VideoItem> items = new ArrayList<>();

    public static class VideoItem implements Serializable {
        public String id;
        /**
         * Snippet, contentDetails and player start out null, unlike items, so each level needs a
         * check before it is read.
         */
        public Snippet snippet;
        public ContentDetails contentDetails;
        public Player player;
    }

    public static class Snippet implements Serializable {
        public String title;
        public Thumbnails thumbnails;
    }

    public static class Thumbnails implements Serializable {
        public Thumbnail high;
    }

    public static class Thumbnail implements Serializable {
        public String url;
    }

    public static class ContentDetails implements Serializable {
        /** ISO 8601 duration, e.g. "PT4M13S" */
        public String duration;
    }

    public static class Player implements Serializable {
        public String embedHtml;
    }
}
