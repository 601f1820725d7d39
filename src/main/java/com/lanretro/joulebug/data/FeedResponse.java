package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answer to a feed or single-buzz request; a grouped feed request (group=true) answers with
 * userFeeds, one group of posts per feed row.
 */
public class FeedResponse extends Response {
    public FeedActivities response = new FeedActivities();

    public static class FeedActivities implements Serializable {
        public ArrayList<BuzzData> activities = new ArrayList<>();
        public ArrayList<UserFeed> userFeeds = new ArrayList<>();
    }

    public FeedResponse() {
    }
}
