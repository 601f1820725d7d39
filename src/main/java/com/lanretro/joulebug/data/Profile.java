/*
 * Models a user, community or team profile as deserialized data, plus helpers over its social and
 * membership lists. Identity is by id: equals and hashCode use it when it is set and fall back to
 * the inherited behaviour otherwise. follow and unFollow edit the following list and set the
 * "profile_changed" preference only when this is the signed-in profile in AppManager. The
 * community filters work on shallow copies of communityMemberships, and getInviteFriendsIntent
 * combines this community's invite URLs with the signed-in user's membership status.
 */
package com.lanretro.joulebug.data;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.InviteFriendsIntent;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import app.util.StringUtils;

import app.account.AppManager;
import app.account.AppUtils;

public class Profile extends UserCompact {
    public static final int BUZZES_INVALID = -1;
    public ArrayList<Profile> followers = new ArrayList<>(); //<Profile>
    public ImpactStats impactStats = new ImpactStats();
    public ArrayList<Residences> residences = new ArrayList<>(); //<Residences>
    public ArrayList<Profile> following = new ArrayList<>(); //<Profile>
    public int membersCount;
    public Profile organization;
    public HashMap<String,PinRecord> pins = new HashMap<>();
    public HashMap<String,BadgeRecord> badges = new HashMap<>();
    public HashMap<String,MedalRecord> medals = new HashMap<>();
    public ArrayList<Profile> communityMemberships = new ArrayList<>();
    public NotificationSettings settings = new NotificationSettings();
    public String username = "";
    public HideEligibility hideEligibility = new HideEligibility();
    public String description = "";
    public boolean isCredentialed;
    public boolean requiresProfileUpdate;
    public FeedSettings activityFeedSettings = new FeedSettings();
    public JoinEligibility unjoinEligibility = new JoinEligibility();
    public JoinEligibility joinEligibility = new JoinEligibility();
    public LBSettings leaderboardSettings = new LBSettings();
    public String inviteURL = "";
    public String privateInviteURL = "";
    public String maxVisibilityLevel = "full";
    public String end = "";
    public String start = "";
    /**
     * The statuses compared in this class are "NotJoined", the default here and in
     * getCommunityMembershipStatus, and "ManuallyJoined", which marks a permanent membership and
     * selects invite rather than share wording.
     */
    public String membershipStatus = "NotJoined";
    public ArrayList<BasicContent> allOrganizations;
    public ActivityUserProfileInfoResponse response = new ActivityUserProfileInfoResponse();


    /**
     * Non-static inner class, so each instance keeps a reference to the Profile that created it.
     */
    public class ActivityUserProfileInfoResponse implements Serializable {
        public ArrayList<Profile> users; //< User >
        public ArrayList<Profile> communities; //< Community >
        public ArrayList<Profile> teams; // < Team >

        public ActivityUserProfileInfoResponse(){
            this.users = new ArrayList<>();
            this.communities = new ArrayList<>();
            this.teams = new ArrayList<>();
        }
    }

    /**
     * This is used to track if a user can be hidden.
     */
    public class HideEligibility implements Serializable {
        public boolean eligible;
        public boolean passwordRequired;
    }

    public class LBSettings implements Serializable {
        public boolean sectionEnabled;
        public String endDate;
        public String detailText;
        public String dateRangeType;
        public String startDate;
        public int secondsBeforeNow;

        public LBSettings(){
            this.endDate = "";
            this.detailText = "";
            this.dateRangeType = "";
            this.startDate = "";
        }
    }

    public Profile(String profileId, String name) {
        this.id = profileId;
        this.name = name;
    }

    public Profile(String id, String contentType, int buzzes) {
        this.buzzes = buzzes;
        this.id = id;
        this.contentType = contentType;
    }

    /**
     * Base constructor
     */
    public Profile() {
    }

    @Override
    public boolean equals(Object obj) {
        if (obj != null) {
            if (obj instanceof Profile) {
                Profile other = (Profile) obj;
                // If either id is null, the comparison falls through to the inherited equals.
                if (this.id != null && other.id != null)
                    return this.id.equals(other.id);
            }
        }
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        // Mirrors equals, so profiles with the same non-null id hash alike and stay consistent as
        // HashMap keys.
        return (this.id != null) ? this.id.hashCode() : super.hashCode();
    }

    public boolean isFollowedByUser(Profile profile) {
        for (Profile follower : followers) {
            if (follower.id.equals(profile.id)) {
                return true;
            }
        }
        return false;
    }

    public boolean isFollowingUser(String userId) {
        for (Profile profile : following) {
            if (profile.id.equals(userId)) {
                return true;
            }
        }
        return false;
    }

    public void follow(Profile profile) {
        // Inserting at index 0 keeps the newest followee first; there is no duplicate check.
        following.add(0, profile);
        // mark the signed-in user's profile as changed
        Profile caProfile = AppManager.currentProfile;
        // Writes the flag only when this object is the signed-in profile by id, so editing another
        // user's copy leaves the preference untouched; this.id must be non-null.
        if (caProfile != null && id.equals(caProfile.id))
            AppManager.getPreferences().edit().putBoolean("profile_changed", true).apply();
    }

    public void unFollow(String userId) {
        for (Profile follower : following) {
            if (userId.equals(follower.id)) {
                // Breaking right after the removal is required, because continuing a for-each
                // after removing from its list throws ConcurrentModificationException; only the
                // first entry with that id is removed.
                following.remove(follower);
                break;
            }
        }
        // mark the signed-in user's profile as changed
        Profile caProfile = AppManager.currentProfile;
        if (caProfile != null && id.equals(caProfile.id))
            AppManager.getPreferences().edit().putBoolean("profile_changed", true).apply();
    }

    /**
     * Returns the community memberships whose activity feed section is enabled.
     */
    public ArrayList<Profile> getFeedEligibleCommunities() {

        // clone gives a shallow copy, so removals here leave communityMemberships intact. After
        // index i is removed, the next element shifts into i, and i-- makes the loop check it. For
        // [A disabled, B enabled], A is removed at i=0, i becomes -1 and then 0, and B is kept.
        ArrayList<Profile> toReturn = (ArrayList<Profile>) communityMemberships.clone();
        for (int i = 0; i < toReturn.size(); i++) {
            Profile community = toReturn.get(i);
            if(!community.activityFeedSettings.sectionEnabled){
                toReturn.remove(i);
                i--;
            }
        }
        return toReturn;
    }

    public ArrayList<Profile> getChallengeEligibleCommunities() {
        ArrayList<Profile> toReturn = new ArrayList<>();
        // Here a null or empty membership list yields a new empty list.
        if(communityMemberships != null && communityMemberships.size() > 0){
            toReturn = (ArrayList<Profile>)communityMemberships.clone();
            for (int i = 0; i < toReturn.size(); i++) {
                Profile community = toReturn.get(i);
                if(!community.leaderboardSettings.sectionEnabled){
                    toReturn.remove(i);
                    i--;
                }
            }
        }
        return toReturn;
    }

    public ArrayList<Profile> getPermanentCommunityMemberships(boolean includeOrganization) {
        ArrayList<Profile> toReturn = new ArrayList<>();
        if(communityMemberships != null && communityMemberships.size() > 0) {
            toReturn = (ArrayList<Profile>)communityMemberships.clone();
            for (int i = 0; i < toReturn.size(); i++) {
                Profile community = toReturn.get(i);
                // Only "ManuallyJoined" entries survive, and among them the one with this
                // profile's organization id is also dropped unless includeOrganization is true.
                // For example, [Org joined, C1 joined, C2 NotJoined] gives [C1] when false and
                // [Org, C1] when true.
                if (!community.membershipStatus.equals("ManuallyJoined")) {
                    toReturn.remove(i);
                    i--;
                }else{
                    if(organization != null && community.id.equals(organization.id) && !includeOrganization){
                        toReturn.remove(i);
                        i--;
                    }
                }
            }
        }
        return toReturn;
    }

    public String getCommunityMembershipStatus(String communityId){
        // Returns "NotJoined" for an empty id, no memberships or no match; otherwise the first
        // membership with that id decides.
        String toReturn = "NotJoined";
        if(!TextUtils.isEmpty(communityId)){
            if(communityMemberships != null && !communityMemberships.isEmpty()){
                for(Profile communityMembership : communityMemberships){
                    if(communityMembership.id.equals(communityId)){
                        toReturn = communityMembership.membershipStatus;
                        break;
                    }
                }
            }
        }
        return toReturn;
    }

    public Intent getInviteFriendsIntent(Activity activity){
        Intent toReturn = null;
        Profile profile = AppManager.currentProfile;
        // Returns null unless a signed-in profile with an id exists; membership is that user's
        // status in this community.
        if(profile != null && profile.id != null){
            /*
            For members of communities, send an invite
            For non members, send a share message
             */
            boolean isMember = profile.getCommunityMembershipStatus(this.id).equals("ManuallyJoined");
            // Members get privateInviteURL when it is non-empty, and everyone else gets inviteURL;
            // the resource IDs choose invite wording for members and share wording for others.
            String inviteLink = (isMember && StringUtils.isNotEmpty(privateInviteURL)) ? privateInviteURL : inviteURL;
            int subjectResId = (isMember) ? R.string.invite_community_email_subject : R.string.share_community_email_subject;
            int bodyResId = (isMember) ? R.string.invite_community_email_body : R.string.share_community_email_body;
            int smsResId = (isMember) ? R.string.invite_community_sms_body : R.string.share_community_sms_body;

            // Format arguments fill in the name and link first, then the literal APP_NAME and
            // DOWNLOAD_URL tokens are replaced; the SMS text replaces only APP_NAME.
            String emailSubject = activity.getString(subjectResId, this.name)
                    .replace("APP_NAME", activity.getString(R.string.app_name));
            String emailBody = activity.getString(bodyResId, this.name, inviteLink)
                    .replace("APP_NAME", activity.getString(R.string.app_name))
                    .replace("DOWNLOAD_URL", activity.getString(R.string.app_download_url));

            String smsBody;
            // When this is true, the SMS carries the app download URL in place of the invite link.
            if(AppUtils.useDownloadUrlInSms()){
                smsBody = activity.getString(smsResId, this.name, activity.getString(R.string.app_download_url))
                        .replace("APP_NAME", activity.getString(R.string.app_name));
            }else{
                smsBody = activity.getString(smsResId, this.name, inviteLink)
                        .replace("APP_NAME", activity.getString(R.string.app_name));
            }

            InviteFriendsIntent intent = new InviteFriendsIntent(activity);
            intent.setEmailContents(emailSubject, emailBody);
            intent.setSmsContents(smsBody);
            toReturn = intent.getFinalIntent();
        }
        return toReturn;
    }

    @Override
    public String toString() {
        // Serializes the whole object, including its nested lists and maps, with a new Gson
        // instance.
        return new Gson().toJson(this);
    }
}
