/*
 * Holds the values needed to create a challenge: community id, start and end dates, template and
 * name. All five are final, set only in the constructor and read through getters with no checks,
 * so nulls and any date format pass through unchanged.
 */
package com.lanretro.joulebug.data;

/**
 * What creating a challenge from the app sends: community, dates, template and name.
 */
public class CreateChallengeRequest {
    private final String communityId;
    private final String startDate;
    private final String endDate;
    private final String template;
    private final String challengeName;

    public CreateChallengeRequest(String communityId, String startDate, String endDate, String template, String challengeName) {
        this.communityId = communityId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.template = template;
        this.challengeName = challengeName;
    }

    public String getCommunityId() {
        return communityId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getTemplate() {
        return template;
    }

    public String getChallengeName() {
        return challengeName;
    }
}
