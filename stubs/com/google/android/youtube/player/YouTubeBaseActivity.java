// Stand-in for the YouTube Android Player API's YouTubeBaseActivity: the activity that hosts YouTubePlayerViews and pauses their players when it stops.
package com.google.android.youtube.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class YouTubeBaseActivity extends Activity {

    private final List<YouTubePlayerView> playerViews = new ArrayList<>();

    void addPlayerView(YouTubePlayerView view) {
        if (!playerViews.contains(view)) {
            playerViews.add(view);
        }
    }

    @Override
    protected void onStop() {
        for (YouTubePlayerView view : playerViews) {
            view.pause();
        }
        super.onStop();
    }
}
