package com.lanretro.joulebug.social;

import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterSession;

/**
 * Twitter API client that also serves the followers list.
 */
public class MyTwitterApiClient extends TwitterApiClient {

    public MyTwitterApiClient(TwitterSession session) {
        super(session);
    }

    public TwitterConnector.CustomService getCustomService() {
        return getService(TwitterConnector.CustomService.class);
    }
}
