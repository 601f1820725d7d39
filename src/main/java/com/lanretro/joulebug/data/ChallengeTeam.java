package com.lanretro.joulebug.data;

/**
 * A team of a team challenge.
 */
public class ChallengeTeam extends UserCompact {
    public String description;
    public int membersCount;
    public String captainId;
    /** "joined" when the signed-in user is a member */
    public String participationStatus = "";
    public JoinEligibility joinEligibility = new JoinEligibility();

    public ChallengeTeam() {
    }

    public boolean isUserInTeam() {
        return "joined".equals(participationStatus);
    }

    public boolean isUserCaptain(String userId) {
        return userId != null && userId.equals(captainId);
    }

    /**
     * Teams are the same team when their ids match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ChallengeTeam && id != null)
            return id.equals(((ChallengeTeam) obj).id);
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : super.hashCode();
    }
}
