/*
 * Plays a YouTube video whose id arrives in the videoid intent extra and titles the screen from
 * the name extra. loadVideo builds an embed URL from the id and leaves the screen when there is no
 * id or an exception is thrown. When the YouTube service check fails, it hands the URL to an
 * external viewer instead. Otherwise the player view is initialized, and onInitializationSuccess
 * loads and plays the video unless the player was restored. onStop reports a videoClose analytics
 * event carrying the id.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.lanretro.joulebug.pbj.carebug.R;
import com.google.android.youtube.player.YouTubeApiServiceUtil;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;

import app.util.StringUtils;

import app.account.AppManager;

import app.analytics.AnalyticsEvent;

import player.VideoPlayerBaseActivity;

public class VideoActivity extends VideoPlayerBaseActivity {
    private String videoId = "";

    @Override
    protected YouTubePlayer.Provider getPlayerView() {
        // Supplies the base class with the layout's player view as the YouTube provider.
        return (YouTubePlayerView) findViewById(R.id.youtube_view);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.post_video_page);
        loadVideo();
    }

    @Override
    public void onInitializationFailure(final YouTubePlayer.Provider provider, final YouTubeInitializationResult errorReason) {
    }

    @Override
    public void onInitializationSuccess(final YouTubePlayer.Provider provider, final YouTubePlayer player, final boolean wasRestored) {
        if (!wasRestored) {
            player.loadVideo(videoId);
            player.play();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        final AnalyticsEvent event = new AnalyticsEvent();
        // The id is sent even when empty, for example after the activity finished because no id
        // was given.
        event.putParam("contentURL", videoId);
        AppManager.executeInBackground("videoClose", event);
    }

    private void loadVideo() {
        // With id abc, the URL is the embed prefix followed by abc; without the extra it stays
        // null, which TextUtils.isEmpty treats as empty.
        String videoUrl = null;
        if (getIntent().hasExtra("videoid")) {
            videoId = getIntent().getStringExtra("videoid");
            videoUrl = "http://www.youtube.com/embed/" + videoId;
        }
        try {
            final YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(this);
            if (TextUtils.isEmpty(videoUrl)) {
                Toast.makeText(VideoActivity.this, getString(R.string.could_not_load_youtube_video), Toast.LENGTH_SHORT).show();
                finish();
            } else if (!result.equals(YouTubeInitializationResult.SUCCESS)) {
                // Single quotes are removed and whitespace trimmed before the URL is parsed and
                // opened with ACTION_VIEW.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(videoUrl.replace("'", "").trim())));
                finish();
            }
        } catch (final Exception ex) {
            Log.e(getLocalClassName(), "Issues checking for YouTube app or parsing YouTube URL: " + ex.getMessage());
            AppManager.recordException(ex);
            Toast.makeText(VideoActivity.this, getString(R.string.could_not_load_youtube_video), Toast.LENGTH_SHORT).show();
            finish();
        }
        // finish() does not end this method, so the title and the videoId check below still run
        // after any of the exits above.
        if (getIntent().hasExtra("name") && getActionBar() != null) {
            getActionBar().setTitle(getIntent().getStringExtra("name"));
        }
        final YouTubePlayerView youTubeView = findViewById(R.id.youtube_view);
        if (youTubeView != null && StringUtils.isNotEmpty(videoId)) {
            youTubeView.initialize(getString(R.string.google_api_key), this);
        }
    }
}
