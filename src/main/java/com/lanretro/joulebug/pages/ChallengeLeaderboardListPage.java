package com.lanretro.joulebug.pages;

import android.content.Context;
import android.util.AttributeSet;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;

import adapters.ChallengeLeaderboardAdapter;
import adapters.LeaderboardAdapter;

/**
 * The leaderboard of a challenge (request 504), or of a challenge team's members (301), under the
 * challenge's status header.
 */
public class ChallengeLeaderboardListPage extends LeaderboardListPage {

    public ChallengeLeaderboardListPage(Context context, AttributeSet attrs, Challenge challenge) {
        super(context, attrs);
        setChallengeData(challenge);
    }

    /**
     * unit names what the rows are; a team leaderboard of membersCount members loads them all at
     * once.
     */
    public ChallengeLeaderboardListPage(Context context, AttributeSet attrs, Challenge challenge, String unit, int membersCount) {
        this(context, attrs, challenge);
        challengeUnit = unit;
        if (membersCount > 0) {
            pageSize = membersCount;
        }
    }

    @Override
    protected LeaderboardAdapter createAdapter() {
        return new ChallengeLeaderboardAdapter(getContext(), () -> loadData(true), challenge);
    }

    /**
     * Ranks the challenge's units and shows its status header.
     */
    public void setChallengeData(Challenge challenge) {
        setChallenge(challenge);
        ((ChallengeLeaderboardAdapter) adapter).setChallenge(challenge);
        if (challenge == null) {
            return;
        }
        challengeUnit = challenge.challengeUnit;
        ChallengeStatusHeader header = findViewById(R.id.challenge_status_header);
        header.setChallenge(challenge);
        header.setVisibility(VISIBLE);
    }
}
