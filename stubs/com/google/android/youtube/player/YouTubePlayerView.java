// Stand-in for the YouTube Android Player API's YouTubePlayerView: a player surface that shows the loaded video and its state.
package com.google.android.youtube.player;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {

    private final TextView screen;
    private String videoId;
    private boolean playing;

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        screen = new TextView(context);
        screen.setGravity(Gravity.CENTER);
        addView(screen, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (context instanceof YouTubeBaseActivity) {
            ((YouTubeBaseActivity) context).addPlayerView(this);
        }
    }

    /**
     * Succeeds only with a developer key and an available player service.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        if (TextUtils.isEmpty(developerKey)) {
            listener.onInitializationFailure(this, YouTubeInitializationResult.DEVELOPER_KEY_INVALID);
            return;
        }
        YouTubeInitializationResult result = YouTubeApiServiceUtil.isYouTubeApiServiceAvailable(getContext());
        if (result != YouTubeInitializationResult.SUCCESS) {
            listener.onInitializationFailure(this, result);
            return;
        }
        // The listener is called before initialize returns, whereas the real player reports only
        // after it has bound to the YouTube service.
        listener.onInitializationSuccess(this, new YouTubePlayer() {
            @Override
            public void loadVideo(String id) {
                videoId = id;
                playing = true;
                showState();
            }

            @Override
            public void play() {
                playing = videoId != null;
                showState();
            }
        }, false);
    }

    void pause() {
        playing = false;
        showState();
    }

    private void showState() {
        // A text label with the play state and video id takes the place of video playback.
        screen.setText(videoId == null ? "" : (playing ? "\u25B6 " : "\u2759\u2759 ") + videoId);
    }
}
