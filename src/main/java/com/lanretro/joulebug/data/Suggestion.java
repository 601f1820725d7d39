/*
 * Builds in-app suggestion cards, decides which one to show in a named screen slot, and launches
 * the suggested screen when the card's button is tapped. generateSuggestions makes one Suggestion
 * per type in AppConstants.suggestionTypes, and setContent gives each its text, target intent,
 * weight and allowed slots. getBestSuggestion filters the shared AppManager.suggestions list by
 * slot, eligibility and the social rule, then returns the heaviest survivor. isEligible and
 * markRead share a SharedPreferences key per suggestion that holds the last time it was acted on,
 * which enforces a two-week cooldown. Challenge and community types need setData before they can
 * be eligible.
 */
package com.lanretro.joulebug.data;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.view.View.OnClickListener;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeJoinActivity;
import com.lanretro.joulebug.activity.ChallengeJoinTeamActivity;
import com.lanretro.joulebug.activity.FacebookAccountActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.TwitterAccountActivity;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Hours;
import org.joda.time.ReadablePeriod;
import org.joda.time.Weeks;

import app.account.AppManager;

import config.AppConstants;

public class Suggestion {
	/**
	 * The defaults apply when the constructor or setType receives null, so a null type behaves as
	 * the getting-started suggestion.
	 */
	private String titleText = "", bodyText = "", buttonText = "", position = "Top", type = "SuggestionGettingStarted";
  private Intent intent;
	private Object data;
	/**
	 * Higher weight wins in getBestSuggestion; because the comparison there is strict, equal
	 * weights keep whichever suggestion comes first in the list.
	 */
	private short weight;
  /**
   * The epoch is the fallback when no time is stored, so a suggestion that was never marked read
   * always passes the cooldown check.
   */
  private final static DateTime DEFAULT_DATE = new DateTime(0L);
  /**
   * setContent appends to this list, so calling setActivity adds the same slot names again;
   * contains checks give the same answer either way.
   */
  private final List<String> allowedSlots = new ArrayList<>();
  /**
   * Only markRead updates this value, and isEligible reads the stored preference instead, so this
   * is an in-memory copy for callers.
   */
  private DateTime displayedDate = new DateTime(0L);
  private OnClickListener actionListener;

  /**
   * Only the Facebook and Twitter types set this flag, and both getBestSuggestion overloads skip
   * such suggestions when the user id equals "CB".
   */
  private boolean isSocialSuggestion = false;

	public static final int POSITION_TOP = 0, POSITION_BELOW_FOLD = 4, POSITION_BELOW_SECOND_FOLD = 8;
  /**
   * SUGGESTION_COOLDOWN_PERIOD is how long isEligible hides a suggestion after markRead has stored
   * its time.
   */
  public static final ReadablePeriod
      SUGGESTION_COOLDOWN_PERIOD = Weeks.TWO,
      SLOT_COOLDOWN_PERIOD = Hours.TWO;

  /**
   * The listener rechecks eligibility at click time, because the profile or cooldown may have
   * changed since the card was shown.
   */
  public Suggestion(String type, BaseActivity activity) {
    if (type != null) this.type = type;
	  setContent(activity);
    actionListener = view -> {
	    if (isEligible()) performSuggestedAction(activity);
    };
	}

  /**
   * The order of AppConstants.suggestionTypes decides which of two equally weighted suggestions
   * wins.
   */
  public static ArrayList<Suggestion> generateSuggestions(BaseActivity activity) {
    final ArrayList<Suggestion> suggestions = new ArrayList<>();
    for (final String type : AppConstants.suggestionTypes) suggestions.add(new Suggestion(type, activity));
	  return suggestions;
  }
  
	/**
	 * Returns null when the shared list is empty, the slot is null, or nothing passes the filters.
	 * Example: for "FeedFollowing" with SuggestionNeedMoreFriends (90), SuggestionJoinIn (10),
	 * Facebook (2) and Twitter (1) all eligible, the result is SuggestionNeedMoreFriends.
	 */
	public static Suggestion getBestSuggestion(String slot) {
	  if (!AppManager.suggestions.isEmpty() && slot != null) {
	    // Filtering a copy leaves the shared AppManager.suggestions list unchanged.
	    final ArrayList<Suggestion> filtered = new ArrayList<>(AppManager.suggestions);
		  for (int i = 0; i < filtered.size(); i++) {
        final Suggestion s = filtered.get(i);
		    if (!s.allowedSlots.contains(slot) || !s.isEligible() || (s.isSocialSuggestion && AppManager.getUserId().equals("CB"))) {
          // Stepping the index back keeps the element that shifted into the removed position from
          // being skipped.
          filtered.remove(i--);
        }
      }
		  if (filtered.isEmpty()) return null;
		  else {
		    Suggestion top = filtered.get(0);
		    for (final Suggestion s : filtered) if (s.weight > top.weight) top = s;
		    return top;
      }
    }
    return null;
  }

  /**
   * Keys the cooldown per challenge or community, so dismissing one challenge's card does not hide
   * the same type for another. Example: SuggestionChallengeOnTeam with a Challenge whose id is 42
   * gives the key "SuggestionChallengeOnTeam42".
   */
  private String getPrefsKey() {
    if (data == null) return type;
    switch (type) {
      case "SuggestionChallengeNotJoined":
      case "SuggestionChallengeOnTeam":
      case "SuggestionChallengeTeamFallingBehind":
        if (data instanceof Challenge) return type + ((Challenge) data).id;
      // A challenge type whose data is not a Challenge falls through to here and then to default,
      // so it keys by type alone unless its data is a Profile.
      case "SuggestionCommunityMember":
      case "SuggestionCommunitySoftJoined":
        if (data instanceof Profile) return type + ((Profile) data).id;
      default:
        return type;
    }
  }

  /**
   * Replaces the intent built by setContent for challenge and community types, stamps the
   * cooldown, then starts the target screen.
   */
  private void performSuggestedAction(BaseActivity activity) {
	  // Checked again so a listener that outlives eligibility, for example one set through
	  // setActivity on a stale card, launches nothing.
	  if (intent == null || !isEligible()) return;
    boolean isWithoutResult = true;
    int requestCode = 0;
    //user has clicked a suggestion button, figure out where to send the user based on the suggestion
    switch (type) {
      case "SuggestionChallengeTeamFallingBehind":
      case "SuggestionChallengeOnTeam":
        //if the suggestion pertains to a challenge, ensure we have a challenge object and launch the invite action
        if (data != null && data instanceof Challenge) {
          // Users with no followers and no followings get the challenge's invite-friends intent;
          // others go to InviteUsersActivity with the challenge attached. The field is
          // overwritten, so getIntent returns this new intent afterwards.
          if (AppManager.currentProfile.following.isEmpty() && AppManager.currentProfile.followers.isEmpty()) intent = ((Challenge) data).getInviteFriendsIntent(activity);
          else (intent = new Intent(activity, InviteUsersActivity.class)).putExtra("challenge", (Challenge) data);
        }
        break;
      case "SuggestionChallengeNotJoined":
        //if the suggestion pertains to challenge, ensure we have a challenge object and launch the join action
        if (data != null && data instanceof Challenge) {
          intent = ((Challenge) data).isChallengeUnitTeam() ? new Intent(activity, ChallengeJoinTeamActivity.class) : new Intent(activity, ChallengeJoinActivity.class);
          intent.putExtra("challenge", (Challenge) data);
          //carry over the uri of the current activity, if any
          if (activity.getDeepLink() != null && activity.getDeepLink().getUri() != null) intent.setData(activity.getDeepLink().getUri());
          // Joining is started for a result with request code 4000, so the calling activity can
          // react in onActivityResult.
          isWithoutResult = false;
          requestCode = 4000;
        }
        break;
      case "SuggestionCommunitySoftJoined":
        // This type keeps the ProfileActivity intent from setContent and only adds the community
        // as an extra.
        if (data != null && data instanceof Profile) intent.putExtra("profile_key", (Profile) data);
        break;
      case "SuggestionCommunityMember":
        //users who neither follow nor are followed by anyone get the community's invite friends intent, others the invite users screen
        if (AppManager.currentProfile.following.isEmpty() && AppManager.currentProfile.followers.isEmpty() && data != null && data instanceof Profile) intent = ((Profile) data).getInviteFriendsIntent(activity);
        else intent = new Intent(activity, InviteUsersActivity.class);
        if (data != null && data instanceof Profile) intent.putExtra("profile_key", (Profile) data);
        intent.putExtra("root_activity", activity.isRootActivity);
        break;
    }
    // Marking read before launching starts the cooldown, so the card is no longer eligible when
    // the user returns.
    markRead();
    if (isWithoutResult) activity.startActivity(intent);
    else activity.startActivityForResult(intent, requestCode);
  }

  /**
   * Types with no case here keep the default text and an empty slot list, so getBestSuggestion
   * never selects them.
   */
  private void setContent(BaseActivity activity) {
    // This local array shadows the field and is appended to the field's list at the end.
    String[] allowedSlots = {};
    switch (type) {
      case "SuggestionChallengeOnTeam":
        titleText = activity.getString(R.string.build_your_team);
        bodyText = activity.getString(R.string.invite_more_players_help_your_team);
        buttonText = activity.getString(R.string.recruit_now);
        position = "Top";
        intent = new Intent(activity, ChallengeActivity.class);
        weight = 90;
        allowedSlots = new String[] {"ChallengeLeaders"};
        break;
      case "SuggestionCommunityMember":
        titleText = activity.getString(R.string.build_your_community);
        // The COMMUNITY_NAME placeholder is replaced in isEligible once a community Profile has
        // been set as data.
        bodyText = activity.getString(R.string.share_how_prefix) + "COMMUNITY_NAME" + activity.getString(R.string.is_helping_the_planet_suffix);
        buttonText = activity.getString(R.string.invite_people);
        position = "BelowFold";
        intent = new Intent(activity, ChallengeActivity.class);
        weight = 90;
        allowedSlots = new String[] {"FeedCommunity"};
        break;
      case "SuggestionChallengeTeamFallingBehind":
        titleText = activity.getString(R.string.falling_behind);
        bodyText = activity.getString(R.string.invite_more_players_catch_up);
        buttonText = activity.getString(R.string.recruit_now);
        position = "Top";
        intent = new Intent(activity, ChallengeActivity.class);
        weight = 110;
        allowedSlots = new String[] {"ChallengeLeaders"};
        break;
      case "SuggestionGettingStarted":
        titleText = activity.getString(R.string.spread_the_word_title);
        // APP_NAME in the resource text is replaced with the app's own name string.
        bodyText = activity.getString(R.string.suggestion_getting_started_body).replace("APP_NAME", activity.getString(R.string.app_name));
        buttonText = activity.getString(R.string.invite_friends_title);
        position = "BelowFold";
        intent = new Intent(activity, FindFriendsActivity.class);
        weight = 100;
        allowedSlots = new String[] {"BuzzGenius", "LeadersEveryone", "LeadersFollowing"};
        break;
      case "SuggestionNeedMoreFriends":
        titleText = activity.getString(R.string.get_inspired);
        bodyText =activity.getString(R.string.follow_people_to_see);
        buttonText = activity.getString(R.string.find_people_to_follow);
        position = "BelowFold";
        intent = new Intent(activity, FindFriendsActivity.class);
        weight = 90;
        allowedSlots = new String[] {"FeedTrending", "FeedFollowing"};
        break;
      case "SuggestionNeedsFriendsAndNotConnectedFacebook":
        titleText = activity.getString(R.string.get_connected);
        bodyText = activity.getString(R.string.its_easy_to_find_people_facebook);
        buttonText = activity.getString(R.string.connect_facebook_title);
        position = "BelowFold";
        intent = new Intent(activity, FacebookAccountActivity.class);
        // Weights 2 and 1 let the Facebook card beat the Twitter card when both are eligible, and
        // both lose to every other card in these slots.
        weight = 2;
        allowedSlots = new String[]{"BuzzGenius", "FeedTrending", "FeedFollowing"};
        this.isSocialSuggestion = true;
        break;
      case "SuggestionNeedsFriendsAndNotConnectedTwtitter":
        titleText = activity.getString(R.string.get_connected);
        bodyText = activity.getString(R.string.its_easy_to_find_people_twitter);
        buttonText = activity.getString(R.string.connect_twitter_title);
        position = "BelowFold";
        intent = new Intent(activity, TwitterAccountActivity.class);
        weight = 1;
        allowedSlots = new String[]{"BuzzGenius", "FeedTrending", "FeedFollowing"};
        this.isSocialSuggestion = true;
        break;
      case "SuggestionProfileIncomplete":
        titleText = activity.getString(R.string.who_is_that_masked_man);
        bodyText = activity.getString(R.string.give_yourself_a_little_credit);
        buttonText = activity.getString(R.string.edit_profile);
        position = "Top";
        intent = new Intent(activity, ProfileActivity.class);
        weight = 0;
        allowedSlots = new String[] {"ProfileStats"};
        break;
      case "SuggestionCommunitySoftJoined":
        titleText = activity.getString(R.string.howdy_neighbor);
        bodyText = activity.getString(R.string.like_it_here);
        buttonText = activity.getString(R.string.join_community);
        position = "BelowFold";
        intent = new Intent(activity, ProfileActivity.class);
        // At 200, this is the heaviest type, so it wins any slot where it is eligible.
        weight = 200;
        allowedSlots = new String[] {"BuzzCommunity", "FeedCommunity", "LeadersCommunity"};
        break;
      case "SuggestionJoinIn":
        titleText = activity.getString(R.string.join_in);
        bodyText = activity.getString(R.string.log_in_to_unlock).replace("APP_NAME", activity.getString(R.string.app_name));
        buttonText = activity.getString(R.string.log_in_or_sign_up);
        position = "BelowFold";
        (intent = new Intent(activity, NewBuzzActivity.class)).putExtra("isLogin", true);
        weight = 10;
        allowedSlots = new String[] {"BuzzGenius", "FeedTrending", "FeedFollowing"};
        break;
      case "SuggestionKeepInSync":
        titleText = activity.getString(R.string.keep_in_sync);
        bodyText = activity.getString(R.string.log_in_to_sync);
        buttonText = activity.getString(R.string.log_in_or_sign_up);
        position = "BelowFold";
        (intent = new Intent(activity, NewBuzzActivity.class)).putExtra("isLogin", true);
        weight = 10;
        allowedSlots = new String[] {"ProfileStats"};
        break;
    }
   // Appends rather than replaces, so repeated calls accumulate slot names.
   this.allowedSlots.addAll(Arrays.asList(allowedSlots));
  }

  public OnClickListener getActionListener() {
    return actionListener;
  }

  public String getBodyText() {
    return bodyText;
  }

  public String getButtonText() {
    return buttonText;
  }

  /**
   * Holds the epoch until markRead has run on this instance.
   */
  public DateTime getDisplayedDate() {
    return displayedDate;
  }

  public Intent getIntent() {
    return intent;
  }

  public String getPosition() {
    return position;
  }

  public String getTitleText() {
    return titleText;
  }

  public String getType() {
    return type;
  }

  //contains the logic that determines whether the suggestion will be shown or not
	public boolean isEligible() {
		// With no signed-in profile or an empty profile id, no suggestion is shown.
		if (AppManager.currentProfile == null || TextUtils.isEmpty(AppManager.currentProfile.id)) return false;
    final SharedPreferences sharedPreferences = AppManager.getPreferences();
    // markRead stores DateTime.toString output, which this constructor parses back; an absent key
    // parses the epoch default.
    final DateTime lastDisplayed = new DateTime(sharedPreferences.getString(getPrefsKey(), DEFAULT_DATE.toString()));
    //return false if we are still wthin the cooldown period
    if (DateTime.now().minus(SUGGESTION_COOLDOWN_PERIOD).isBefore(lastDisplayed)) return false;
		switch (type) {
		  // These types pass once past the cooldown, but setContent gives them no slots, so only
		  // direct callers of isEligible see true.
		  case "search_challenge":
      case "searchChallenge":
        return true;
      case "SuggestionChallengeOnTeam":
				//only give the suggestion to a user who is in a team challenge that they are eligible to join
				return data != null && data instanceof Challenge && ((Challenge) data).isUserInChallenge() && ((Challenge) data).isChallengeUnitTeam() && ((Challenge) data).joinEligibility.eligible;
			case "SuggestionChallengeNotJoined":
				//only give the suggestion to a user who is eligible to join the challenge and has not yet
      return data != null && data instanceof Challenge && !((Challenge) data).isUserInChallenge() && ((Challenge) data).joinEligibility.eligible;
			case "SuggestionGettingStarted":
				//only give the suggestion to users who have at least 4 buzzes
        return AppManager.currentProfile.buzzes >= 4;
			case "SuggestionJoinIn":
      case "SuggestionKeepInSync":
        //only give the suggestion to users who have at least 5 buzzes and are not credentialed
        return AppManager.currentProfile.buzzes >= 5 && !AppManager.currentProfile.isCredentialed;
			case "SuggestionNeedMoreFriends":
				//only give the suggestion to users who are following fewer than 10 people
        return AppManager.currentProfile.following.size() < 10;
      case "SuggestionNeedsFriendsAndNotConnectedFacebook":
        //users who haven't connected facebook account AND have at least 5 buzzes
        return AppManager.currentProfile.buzzes >= 5 && !AppManager.currentProfile.facebook;
      case "SuggestionNeedsFriendsAndNotConnectedTwtitter":
        //users who haven't connected twitter AND have at least 5 buzzes
        return AppManager.currentProfile.buzzes >= 5 && !AppManager.currentProfile.twitter;
			case "SuggestionCommunityMember":
				//only give the suggestion to members of the given community who have at least 5 buzzes
				if (data != null && data instanceof Profile) {
          // The replacement changes bodyText itself, so later calls find no placeholder and keep
          // the first community's name.
          bodyText = bodyText.replace("COMMUNITY_NAME", ((Profile) data).name);
        } else return false;
				// Membership is tested with contains, which relies on Profile equality.
				return AppManager.currentProfile.communityMemberships.contains(data) && AppManager.currentProfile.buzzes >= 5;
			case "SuggestionCommunitySoftJoined":
			  //give the suggestion only if the given community membership is soft joined (auto joined)
			  if (data != null && data instanceof Profile && AppManager.currentProfile.communityMemberships.contains(data)) {
			    //iterate through all the currrent user's community memberships until you come to the one that matches the data object
          Profile thisCommunity = null;
          // The loop does not stop early, so with duplicate equal entries the last match is used.
          for (final Profile community : AppManager.currentProfile.communityMemberships) if (community.equals(data)) thisCommunity = community;
          //if we have found the community and it is a soft join, return true, otherwisse return false
          return (thisCommunity != null && thisCommunity.membershipStatus.equals("AutoJoined"));
        } else return false;
			case "SuggestionChallengeTeamFallingBehind":
        boolean eligible = false;
        if (data != null && data instanceof Challenge && ((Challenge) data).isChallengeUnitTeam()) {
          final Challenge challenge = (Challenge) data;
          final JBLeader userTeam = challenge.getUserTeamAsLeader(), leadingTeam = challenge.getTopScoringTeamAsLeader();
          final DateTime challengeStart = new DateTime(challenge.startDate), challengeEnd = new DateTime(challenge.endDate);
          // Example: team score 60 against a leader at 100 is below 75, so the team counts as
          // behind. For a 10-day challenge, the end minus 7.5 days is day 2.5, so that test holds
          // after day 2.5, while the hours test holds after day 2.
          if (userTeam != null && challenge.joinEligibility.eligible && userTeam.item.score < leadingTeam.item.score * 0.75 &&
              // more than 48 hours since the start, or the check on the scaled end date holds
              (Hours.hoursBetween(challengeStart, DateTime.now()).getHours() > 48 ||
                  challengeEnd.minus((long) ((challengeEnd.getMillis() - challengeStart.getMillis()) * 0.75)).isBeforeNow())) {
            eligible = true;
          }
        }
        return eligible;
      case "SuggestionProfileIncomplete":
        // A null name, one shorter than 2 characters, or the default placeholder name (ignoring
        // case) counts as incomplete.
        return AppManager.currentProfile.name == null || AppManager.currentProfile.name.length() < 2 || AppManager.currentProfile.name.equalsIgnoreCase("JouleBug User");
			default:
				return false;
		}
	}

  /**
   * The write uses apply, so it is asynchronous, but a later read through the same
   * SharedPreferences instance already sees the new time.
   */
  public void markRead() {
    final SharedPreferences sharedPreferences = AppManager.getPreferences();
    sharedPreferences.edit().putString(getPrefsKey(), DateTime.now().toString()).apply();
    displayedDate = new DateTime();
  }

  /**
   * Replaces the default listener, which then no longer runs the eligibility check or
   * performSuggestedAction; returns this for chaining.
   */
  public Suggestion setActionListener(final OnClickListener listener) {
    actionListener = listener;
    return this;
  }

  /**
   * Rebuilds text and intent against the new activity and binds the default listener to it, so
   * started screens use a live context.
   */
  public void setActivity(BaseActivity activity) {
    setContent(activity);
    actionListener = view -> {
      if (isEligible()) performSuggestedAction(activity);
    };
  }

  /**
   * The data changes both the preferences key and the eligibility result, so set it before calling
   * isEligible or markRead.
   */
  public Suggestion setData(Object data) {
		this.data = data;
		return this;
	}

  public Suggestion setPosition(String position) {
    if (position != null) this.position = position;
    return this;
  }

  /**
   * Only the type changes; the text, intent, weight and slots stay as setContent built them for
   * the previous type.
   */
  public Suggestion setType(String type) {
    if (type != null) this.type = type;
    return this;
  }

  //attaches the data to every suggestion allowed at the slot, then picks the best one
  public static Suggestion getBestSuggestion(String slot, Object data) {
    // Sets the same data on every allowed suggestion in the slot, whatever its type, which changes
    // the shared suggestion objects for later calls; type-specific instanceof checks in isEligible
    // then ignore data of the wrong class.
    if (!AppManager.suggestions.isEmpty() && slot != null 
    && data != null) {
      for (final Suggestion s : AppManager.suggestions) 
        if (s.allowedSlots.contains(slot) //if the suggestion is allowed at the slot
        && !(s.isSocialSuggestion && AppManager.getUserId().equals("CB"))) //and it is not a social suggestion while the user id is "CB"
            s.setData(data);
      // Delegates to the one-argument overload, which repeats the slot and social filters and adds
      // the eligibility check.
      return getBestSuggestion(slot);
    }
    return null;
  }
}
