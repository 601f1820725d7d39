package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * Whether the user may join (or leave) a challenge, team or community, and why not.
 */
public class JoinEligibility implements Serializable {
    public boolean eligible = true;
    public boolean passwordRequired;
    public String shortReason;
    public String detailedReason;

    public JoinEligibility() {
    }
}
