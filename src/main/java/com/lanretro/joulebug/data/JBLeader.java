package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * One leaderboard row: the user, team or community with its score.
 */
public class JBLeader implements Serializable {
    public Profile item;

    public JBLeader() {
    }
}
