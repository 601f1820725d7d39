/*
 * Opens a leaderboard row's profile screen with the current challenge attached as an extra;
 * binding, reloading and everything else come unchanged from LeaderboardAdapter.
 */
package adapters;

import android.content.Context;
import android.content.Intent;

import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Profile;

/**
 * A challenge's leaderboard. Profiles opened from it know the challenge, so a team's profile can
 * show its challenge pages.
 */
public class ChallengeLeaderboardAdapter extends LeaderboardAdapter {
    private Challenge challenge;

    public ChallengeLeaderboardAdapter(Context context, Runnable reloadAction, Challenge challenge) {
        super(context, reloadAction);
        this.challenge = challenge;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    @Override
    protected void openProfile(Profile item) {
        Intent intent = new Intent(context, ProfileActivity.class);
        intent.putExtra("profile_key", item);
        // With no challenge set, for example after setChallenge(null), the intent matches the one
        // the base adapter builds.
        if (challenge != null) {
            intent.putExtra("challenge", challenge);
        }
        context.startActivity(intent);
    }
}
