package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answer to a feed or single-buzz request.
 */
public class FeedResponse extends Response {
    public FeedActivities response = new FeedActivities();

    public static class FeedActivities implements Serializable {
        public ArrayList<BuzzData> activities = new ArrayList<>();
    }

    public FeedResponse() {
    }
}
