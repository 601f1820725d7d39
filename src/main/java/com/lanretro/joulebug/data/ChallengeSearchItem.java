package com.lanretro.joulebug.data;

/**
 * A row of the challenge search: a challenge or a community (the other is null).
 */
public class ChallengeSearchItem {
    public Challenge challenge;
    public Profile community;

    public ChallengeSearchItem() {
    }
}
