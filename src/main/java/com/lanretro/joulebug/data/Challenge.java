/*
 * Holds one challenge as parsed from server data, along with the current user's part in it, and
 * derives views from that data. Pin and category filters are resolved against the app-wide game
 * data in AppManager. The start and end strings are parsed by DateParser for status checks,
 * sorting and date text, and team standings come from the leaderboard list. The recruit and prize
 * methods turn this data into Android intents: an in-app invite screen, a share intent with
 * filled-in email and SMS templates, or a milestone screen.
 */
package com.lanretro.joulebug.data;

import android.app.Activity;
import android.content.Intent;

import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.InviteFriendsIntent;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

import org.joda.time.DateTime;

import app.account.AppManager;
import app.account.AppUtils;

import app.util.StringUtils;

import dates.DateParser;

/**
 * A challenge and the user data associated with it.
 */
public class Challenge extends Response implements Comparable<Challenge> {
	public String id;
	public String name;
	public String shortName;
	public String endDate;
	public String startDate;
	/**
	 * Defaults to full when the parsed data gives no value.
	 */
	public String maxVisibilityLevel = "full";
	public int membersCount;
	public boolean isOrgChallenge;	
	public String contentType;
	public int buzzes;
	public int pinTotal;
	public String rulesType;
	public String challengeUnit;
	public String teamCreation;
	public boolean isInvited;
	public boolean canDisplayLeaderboard;
	public ImpactStats impactStats;
	public int recruitmentBonus;
	public ArrayList<ImageSize> unselectedIcon;
	public ArrayList<ImageSize> selectedIcon;
	public ArrayList<ImageSize> imageSizes;
	public ArrayList<NotificationPictureData> prizeMessages = new ArrayList<NotificationPictureData>();
	public int minimumTeamSize;
	public ArrayList<Prize> prizes = new ArrayList<Prize>();
	public JoinEligibility joinEligibility = new JoinEligibility();
	public ScoringType scoringType;
	public ArrayList<ChallengeTeam> teams = new ArrayList<ChallengeTeam>();
	public Info rulesInfo = new Info();
	public Info howToWinInfo = new Info();
	public Info basicsInfo = new Info();
    public String privateInviteURL = "";
	public Profile sponsoringCommunity;
	public ImageSize headlinePhoto;
	public String description;
	/**
	 * The 5 is only an initial capacity; the list starts empty.
	 */
	public ArrayList<Info> sponsorsInfo = new ArrayList<Info>(5);
	public String infoURL;
	public String inviteCode;
	public String inviteURL;
	/**
	 * Starts empty rather than null so that isUserInChallenge can call equals directly.
	 */
	public String participationStatus = "";
	public GoalSummary goalSummary;
	/**
	 * Read only when contentFilterType is categories; the pin filter methods then assume it is
	 * non-null.
	 */
	public ArrayList<String> contentFilterCategories;
	public ArrayList<ImageSize> contentFilterIcon;
	public String contentFilterText;
	public String contentFilterType;
	/**
	 * Read only when contentFilterType is pins.
	 */
	public ArrayList<String> contentFilterPins;
	public String prizeSelectionType;
	public ChallengeResponse response = new ChallengeResponse();
	public ArrayList<Medal> earnedMedals = new ArrayList<Medal>();
	public int score;
	/**
	 * The team returned by getUserTeam; when set, it also selects the team versions of the invite
	 * templates.
	 */
	public ChallengeTeam joinedTeam;
	/**
	 * Final, so the list reference is fixed while its entries can still be replaced.
	 */
	public final ArrayList<JBLeader> leaderboard = new ArrayList<JBLeader>();
	public int badgeTotal;
	public boolean prizesAwarded;

	public enum ScoringType {
	    basicAggregate,
	    basicAverage,
	    movingAverage,
	}

	/**
	 * Resolved once, when the class is initialized, so AppManager.appContext must already be set
	 * before any Challenge is first used.
	 */
	private static final String YOU_EARNED_A_PRIZE = AppManager.appContext.getString(R.string.you_earned_a_prize);
	/**
	 * The unit and filter-type constants below are compared case-insensitively by the methods that
	 * use them.
	 */
	public static final String CHALLENGE_UNIT_TEAM = "Team";
	public static final String CHALLENGE_UNIT_USER = "User";
	public static final String CHALLENGE_TEAM_CREATION_ENABLED = "enabled";
	public static final String RULES_TYPE_PHOTO = "Photo";
	public static final String RULES_TYPE_COMPETITIVE = "Competitive";
	public static final String RULES_TYPE_GOALS = "Goals";
	
	public static final String CONTENT_FILTER_TYPE_CATEGORIES = "categories";
	public static final String CONTENT_FILTER_TYPE_PINS = "pins";
	
	@Override
	public Object adaptTo(Class classType) {
		Object adaptable = super.adaptTo(classType);
		// When adapting to a Profile, the result is marked with content type Challenge; other
		// target types come back as the superclass produced them.
		if (classType == Profile.class) {
			((Profile)adaptable).contentType = "Challenge";
		}
		return adaptable;
	}

	/**
	 * Returns an empty list unless the filter type is categories; otherwise it keeps the game-data
	 * categories whose ids are listed, in game-data order.
	 */
	public ArrayList<CategoryData> cachedCategoriesForTheme() {
        ArrayList<CategoryData> cachedCategoriesForTheme = new ArrayList<CategoryData>();
		if (this.contentFilterType != null && this.contentFilterType.equalsIgnoreCase(Challenge.CONTENT_FILTER_TYPE_CATEGORIES)) {
			for (CategoryData category : AppManager.gameData.categories) {
				if (this.contentFilterCategories.contains(category.id)) {
					cachedCategoriesForTheme.add(category);
				}
			}
		}
        return cachedCategoriesForTheme;
    }
	
	/**
	 * Collects pins from the global categories: those whose ids are listed for a pins filter, or
	 * every pin of the listed categories for a categories filter.
	 */
	public ArrayList<Pin> cachedPinsForTheme() {
		if(contentFilterType != null) {
            ArrayList<Pin> filteredPins = new ArrayList<Pin>();

			if (this.contentFilterType.equalsIgnoreCase(Challenge.CONTENT_FILTER_TYPE_PINS)) {
				for (CategoryData category : AppManager.gameData.categories) {
					for (Pin pin : category.pins) {
						// The contains check keeps a pin that appears under several categories
						// from being added twice.
						if (this.contentFilterPins.contains(pin.id) && !filteredPins.contains(pin)) {
							filteredPins.add(pin);
						}
					}
				}
			} else if (this.contentFilterType.equalsIgnoreCase(Challenge.CONTENT_FILTER_TYPE_CATEGORIES)) {
				for (CategoryData category : AppManager.gameData.categories) {
					if (this.contentFilterCategories.contains(category.id)) {
						for (Pin pin : category.pins) {
							if (!filteredPins.contains(pin)) {
								filteredPins.add(pin);
							}
						}
					}
				}
			}
            return filteredPins;

		}

		// With no filter type the result is empty, and an unrecognized filter type also yields an
		// empty list. Callers use allPinsAvailable to tell the unrestricted case apart.
		return new ArrayList<Pin>();
	}
	
	public boolean isChallengeUnitTeam() {
		return this.challengeUnit != null && this.challengeUnit.equalsIgnoreCase(CHALLENGE_UNIT_TEAM);
	}

	public boolean isChallengeStarted() {
		// The start must be strictly earlier than the current time, so a challenge starting at
		// this very millisecond still counts as not started.
		return DateParser.get().parse(this.startDate).isBefore(System.currentTimeMillis());
	}

	public boolean isChallengeFinished() {
		return DateParser.get().parse(this.endDate).isBefore(System.currentTimeMillis());
	}
	
	public boolean isUserInChallenge() {
		// Exact, case-sensitive match on joined; any other status, including the empty default,
		// means not in the challenge.
		return this.participationStatus.equals("joined");
	}

	public boolean isAvailableForPinId(String pinId) {

		// A challenge without a content filter accepts every pin, so the pin list is not built at
		// all.
		if (allPinsAvailable()) {
			return true;
		}

		boolean result = false;
		ArrayList<Pin> pins = cachedPinsForTheme();
		// Scans every themed pin and returns true if any of them has the given id.
		for (Pin pin: pins
			 ) {
			if(pin.id.equals(pinId)) {
				result = true;
			}
		}

		return result;
	}

	public boolean allPinsAvailable() {
		return (contentFilterType == null || contentFilterType.length() == 0);
	}
	
	public ChallengeTeam getUserTeam() {
		return this.joinedTeam;
	}
	
	/**
	 * Returns null unless the challenge is team-based, the leaderboard is not empty and the user
	 * has joined a team; matching is by team id, and the last match wins.
	 */
	public JBLeader getUserTeamAsLeader() {
		JBLeader team = null;
		if (this.isChallengeUnitTeam() && !this.leaderboard.isEmpty()) {
			ChallengeTeam userTeam = this.getUserTeam();
			if (userTeam != null) {
				for (JBLeader leader : this.leaderboard) {
					if (leader.item.id.equals(userTeam.id)) {
						team = leader;
					}
				}
			}
		}
		return team;
	}

	/**
	 * Because the comparison is strict, the first of several tied top scores is kept; for example,
	 * scores 5, 9, 9 return the first team with 9.
	 */
	public JBLeader getTopScoringTeamAsLeader() {
		JBLeader team = null;

		if (this.isChallengeUnitTeam() && !this.leaderboard.isEmpty()) {
			team = this.leaderboard.get(0);
			for (JBLeader leader : this.leaderboard) {
				if (leader.item.score > team.item.score) {
					team = leader;
				}
			}
		}

		return team;
	}

	public Boolean goalsExists () {
		// Treats a missing goal summary as no goals.
		return goalSummary != null ? goalSummary.goalsExists() : Boolean.FALSE;
	}

	/// Opens the share intent when the user has no followers or followings, otherwise the in-app invite screen.
	public void startRecruitFriendsActivity(Activity activity) {

		// A finished challenge no longer takes recruits, so nothing is opened.
		if(isChallengeFinished()) { return; }

		// A null current profile fails this test and leads to the in-app invite screen.
		if (AppManager.currentProfile != null && AppManager.currentProfile.following.isEmpty() && AppManager.currentProfile.followers.isEmpty()) {
			Intent inviteFriendsIntent = getInviteFriendsIntent(activity);
			if (inviteFriendsIntent != null) {
				activity.startActivity(inviteFriendsIntent);
			}
		} else {
			Intent inviteUsersIntent = new Intent(activity, InviteUsersActivity.class);
			inviteUsersIntent.putExtra("challenge", this);
			activity.startActivity(inviteUsersIntent);
		}
	}
	
	public Intent getInviteFriendsIntent(Activity activity){
		ChallengeTeam userTeam = this.getUserTeam();
        // A joined user with a private invite URL shares that URL; everyone else shares the public
        // inviteURL.
        String inviteURLToUse = (isUserInChallenge() && StringUtils.isNotEmpty(privateInviteURL)) ? privateInviteURL : inviteURL;
        if (!inviteURLToUse.contains("$deeplink_path")) {
            // Rebuilt from the public inviteURL. For example, id 42 and profile id 7 give
            // inviteURL?$deeplink_path=challenge/42&referrerId=7.
            inviteURLToUse = inviteURL + "?" + "$deeplink_path=challenge/" + id + "&referrerId=" + AppManager.currentProfile.id;
        }
		String emailContentTemplate;
		// Template choice follows the same precedence for the email body, subject and SMS: team
		// member first, then joined user, then the plain share text.
		if (userTeam != null) {
			// TEAM_NAME is replaced first, because only the team templates carry it.
			emailContentTemplate = activity.getString(R.string.invite_team_challenge_email_body).replace("TEAM_NAME", userTeam.name);
		} else if (this.isUserInChallenge()) {
			emailContentTemplate = activity.getString(R.string.invite_challenge_email_body);
		} else {
			emailContentTemplate = activity.getString(R.string.share_challenge_email_body);
		}

        // The placeholder tokens in the chosen template are swapped for the app name, download
        // URL, challenge name, invite URL and a deep link built from the challenge id.
        String emailContent = emailContentTemplate
                .replace("APP_NAME", activity.getString(R.string.app_name))
                .replace("DOWNLOAD_URL", activity.getString(R.string.app_download_url))
                .replace("CHALLENGE_NAME", name)
                .replace("CHALLENGE_INVITE_URL", inviteURLToUse)
                .replace("CHALLENGE_DEEP_LINK_URL", new DeepLink(id, "challenge", activity.getString(R.string.deeplink_uri_prefix)).toString());

		String emailSubjectTemplate;
		if (userTeam != null) {
			emailSubjectTemplate = activity.getString(R.string.invite_team_challenge_email_subject);
		} else if (this.isUserInChallenge()) {
			emailSubjectTemplate = activity.getString(R.string.invite_challenge_email_subject);
		} else {
			emailSubjectTemplate = activity.getString(R.string.share_challenge_email_subject);
		}

		String emailSubject = emailSubjectTemplate
				.replace("APP_NAME", activity.getString(R.string.app_name));

		String smsContentTemplate;
		if (userTeam != null) {
			smsContentTemplate = activity.getString(R.string.invite_team_challenge_sms_body).replace("TEAM_NAME", userTeam.name);
		} else if (this.isUserInChallenge()) {
			smsContentTemplate = activity.getString(R.string.invite_challenge_sms_body);
		} else {
			smsContentTemplate = activity.getString(R.string.share_challenge_sms_body);
		}

		// Unlike the email body, the SMS text gets no deep-link URL.
		String smsContent = smsContentTemplate
				.replace("CHALLENGE_NAME", name)
				.replace("CHALLENGE_INVITE_URL", inviteURLToUse)
				.replace("APP_NAME", activity.getString(R.string.app_name))
				.replace("DOWNLOAD_URL", activity.getString(R.string.app_download_url));

		// The email and SMS texts are passed to InviteFriendsIntent, which builds the Intent that
		// is returned.
		InviteFriendsIntent inviteFriendsIntent = new InviteFriendsIntent(activity);
		inviteFriendsIntent.setEmailContents(emailSubject, emailContent);
		inviteFriendsIntent.setSmsContents(smsContent);

		return inviteFriendsIntent.getFinalIntent();
	}
	
	
	/**
	 * Returns a human-readable status telling when the challenge ended, begins or ends.
	 * @return String
	 */
	public String getDateStatus() {
		StringBuilder message;

		// Finished is checked first, so an ended challenge always shows its end date. A challenge
		// that has not started shows the time until it starts, and a running one shows the time
		// until it ends.
		if (this.isChallengeFinished()) {
			message = new StringBuilder(AppManager.appContext.getString(R.string.challenge_ended_on));
			message.append(AppUtils.formatDate(this.endDate, "MM/dd/yy"));
		} else if (!this.isChallengeStarted()) {
			message = new StringBuilder(AppManager.appContext.getString(R.string.challenge_begins_in));
			message.append(AppUtils.formatTimeUntil(new DateTime(this.startDate)));
		} else {
			message = new StringBuilder(AppManager.appContext.getString(R.string.challenge_ends_in));
			message.append(AppUtils.formatTimeUntil(new DateTime(this.endDate)));
		}
		
		return message.toString();
	}
	
	public void displayPrizeMilestone(Activity activity) {
		// Builds one milestone notification for each prize message, copying its name, description
		// and images.
		ArrayList<NotificationResponse> milestoneNotificationsToDisplay = new ArrayList<NotificationResponse>();
		for (NotificationPictureData prize : prizeMessages) {
			NotificationResponse notification = new NotificationResponse();
			notification.content = new NotificationContent();		
			notification.content.subjectPictureData = new NotificationPictureData(); 
			notification.content.title = prize.name;
			// The header is upper-cased using the device's default locale.
			notification.content.headerText = YOU_EARNED_A_PRIZE.toUpperCase(Locale.getDefault());
			notification.content.message = prize.description;
			notification.content.imageSizes = prize.imageSizes;
			milestoneNotificationsToDisplay.add(notification);
		}
		// The milestone screen opens only when there is at least one prize message.
		if (milestoneNotificationsToDisplay.size() > 0) {
			Intent intent = new Intent(activity, MilestoneActivity.class);
			intent.putExtra("milestoneNotificationsGroupTitle", this.name);
			intent.putExtra("milestoneNotifications", milestoneNotificationsToDisplay);
			activity.startActivity(intent);
		}
	}

    @Override
    public boolean equals(Object other) {
        // Comparisons with non-Challenge objects are left to the superclass.
        if (!(other instanceof Challenge)) {
            return super.equals(other);
        }
		// When either id is null, the superclass decides equality; otherwise two challenges are
		// equal exactly when their ids match.
		if(this.id == null || ((Challenge)other).id == null) {
			return super.equals(other);
		}
        return this.id.equals(((Challenge) other).id);
    }

	@Override
	public String toString() {
		Gson gson = new Gson();
		return gson.toJson(this);
	}
	
    /**
     * sort by descending endDate  
     * @param challenge
     * @return an integer
     */
	@Override
	public int compareTo(Challenge challenge) {
		// Multiplying by -1 reverses the natural date order, so the challenge that ends later
		// sorts first.
		return DateParser.get().parse(this.endDate).compareTo(DateParser.get().parse(challenge.endDate)) * -1;
	}

	public class Info implements Serializable {
		public ArrayList<ImageSize> imageSizes = new ArrayList<ImageSize>();
		public String description = "";
		public String name = "";
		public String url = "";
	}

	public class ChallengeResponse implements Serializable {
		  /**
		   * Holds the nested list of challenges that a parsed response carries.
		   */
		  public ArrayList<Challenge> challenges = new ArrayList<Challenge>();
	}
}
