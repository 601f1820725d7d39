package player;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayer;

/**
 * Base of the screens that play a YouTube video: a YouTube player activity that is told when its
 * player is ready. Subclasses return the view that holds their player.
 */
public abstract class VideoPlayerBaseActivity extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener {

    protected abstract YouTubePlayer.Provider getPlayerView();
}
