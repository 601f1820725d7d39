/*
 * Holds one activity-feed post: its message, author, likes, comments, tags, photos and the actions
 * it triggered. It also answers questions about that post from its lists: whether a given user
 * liked it, whether its actions mark it as cheating, and whether a challenge point limit applied.
 * The nested classes model the items inside those lists, and all of them are Serializable.
 */
package com.lanretro.joulebug.data;

import tech.units.indriya.quantity.Quantities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import javax.measure.Quantity;

import app.util.StringUtils;

/**
 * Every field starts as an empty string, an empty list or a new Profile, so an instance made by
 * the no-argument constructor can be read and iterated without null checks.
 */
public class BuzzData implements Serializable {
	public String message = "";
	public String id = "";
	public String created = "";
	public String updated = "";
	public Profile user = new Profile();
	public ArrayList<ActivityLike> liked = new ArrayList<ActivityLike>();
	public ArrayList<ImageSize> photoSizes = new ArrayList<ImageSize>();
	public ArrayList<ActivityAction> actions = new ArrayList<ActivityAction>();
	public ArrayList<ActivityComment> comments = new ArrayList<ActivityComment>();
	public ArrayList<MessageTag> messageTags = new ArrayList<MessageTag>();

	public BuzzData() {
	}

	/**
	 * Builds a new list on each call, holding the action names that count as cheating: throttles,
	 * penalty levels and inappropriate-content flags.
	 */
	private ArrayList<String> cheatingActions() {
		return new ArrayList<String>(Arrays.asList(
				"throttleBaseAction",
				"pinThrottleHour",
				"pinThrottleDay",
				"pinThrottleTimesInMinutes",
				"penaltyLevel1Reached",
				"penaltyLevel2Reached",
				"penaltyLevel3Reached",
				"penaltyLevel4Reached",
				"penaltyLevel5Reached",
				"penaltyLevel1Active",
				"penaltyLevel2Active",
				"penaltyLevel3Active",
				"penaltyLevel4Active",
				"penaltyLevel5Active",
				"penaltyLevelWarning",
				"penaltyLevel1Warning",
				"penaltyLevel2Warning",
				"penaltyLevel3Warning",
				"penaltyLevel4Warning",
				"penaltyLevel5Warning",
				"inappropriateContentDuplicatePhoto",
				"inappropriateContentPostMessage"
		));
	}


	/**
	 * Action name that takes precedence over every cheating action in isCheating, and the only
	 * name isPointLimited looks for.
	 */
	private final String CHALLENGE_LIMIT_POINTS_THROTTLE = "challengeLimitPointsThrottle";

	/**
	 * The point-limit throttle overrides everything else. For example, actions
	 * [penaltyLevel1Active, challengeLimitPointsThrottle] give false, while [penaltyLevel2Warning]
	 * alone gives true. A null actionName never counts as cheating, because the list holds no
	 * null.
	 */
	public boolean isCheating () {
		boolean cheating = false;
		boolean challengePointThrottle = false;
		for (ActivityAction action : this.actions) {
			if (action.actionName != null && action.actionName.equals(CHALLENGE_LIMIT_POINTS_THROTTLE)) {
				challengePointThrottle = true;
				break;
			} else if (this.cheatingActions().contains(action.actionName)) {
				cheating = true;
			}
		}
		// Even when an earlier action has already set cheating, finding the throttle stops the
		// loop and forces false.
		return challengePointThrottle ? false : cheating;
	}

	public boolean isLikedBy(String userId) {
		boolean isLiked = false;
		// A null or empty userId, or a post with no likes, returns false without scanning.
		if (userId != null && !userId.isEmpty() && this.liked.size() > 0) {
			Iterator<ActivityLike> iter = this.liked.iterator();
			
			while (iter.hasNext()) { 
				ActivityLike likedItem = iter.next();
				// Skips null likes and likes without a user, and stops at the first like whose
				// user id matches exactly.
				if (likedItem != null && likedItem.user != null && likedItem.user.id.equals(userId)) {
					isLiked = true;
					break;
				}
			}
		}
		return isLiked;
	}

	public boolean isPointLimited() {
		boolean isPointLimited = false;
		for (ActivityAction action : this.actions) {
			if (action.actionName != null && action.actionName.equals(CHALLENGE_LIMIT_POINTS_THROTTLE)) {
				isPointLimited = true;
				break;
			}
		}

		return isPointLimited;
	}

	public class QuantityValue implements Serializable {
		public ImpactUnit unit;
		public double value = 0.0;

		/**
		 * Requires unit to be set, because its unit object is passed straight to the Indriya
		 * Quantities factory together with value.
		 */
		public Quantity getQuantity() {
			return Quantities.getQuantity(this.value, this.unit.getUnit());
		}
	}

	public class ActivityLike implements Serializable {
	    public Profile user = new Profile();
	    public String likedOn;
	}

	/**
	 * As non-static inner classes, this class and its siblings are each tied to an enclosing
	 * BuzzData instance.
	 */
	public class ActivityAction implements Serializable {
		public ActivityContent content = new ActivityContent();
		public String subtitle = "";
		public String actionName = "";
		public QuantityValue quantityValue;
		public String title = "";
		public String actionId = "";
		public String actionDefaultText = "";
		public String actionLeadingText = "";
		public String actionTrailingText = "";
		public int actionMultiplier;
		public ArrayList<ImageSize> imageSizes = new ArrayList<ImageSize>();

		public boolean hasBadgeEarnedTitle() {
			// Matches only the exact, case-sensitive title Earned Badge.
			return (StringUtils.isNotEmpty(this.title) && this.title.equals("Earned Badge"));
		}
	}

	public class ActivityContent implements Serializable {
		public String id = "";
		public ArrayList<ImageSize> imageSizes = new ArrayList<ImageSize>();
		public String contentType = "";
		public String description = "";
		public String name = "";      
	}

	public class ActivityComment implements Serializable {
	    public Profile user = new Profile();
	    public ArrayList<MessageTag> messageTags = new ArrayList<MessageTag>();
	    public String postedOn;
	    public String message;
	    public String id;
	}
}
