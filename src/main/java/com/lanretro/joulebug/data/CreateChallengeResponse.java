/*
 * Holds one challenge as read from the server, with nested info blocks and a wrapper for a list of
 * challenges, and derives display and filter facts from those fields. The date checks parse the
 * stored start and end strings and compare them with the current clock. getDateStatus chains these
 * checks: finished first, then started, otherwise not yet begun. cachedPinsForTheme walks the
 * app-wide categories in AppManager.gameData and picks pins according to the filter type. Equality
 * follows the id when both sides have one, and sorting puts the latest end date first.
 */
package com.lanretro.joulebug.data;

import com.lanretro.joulebug.pbj.carebug.R;
import com.google.gson.Gson;

import java.io.Serializable;
import java.util.ArrayList;

import org.joda.time.DateTime;

import app.account.AppManager;
import app.account.AppUtils;

import dates.DateParser;

public class CreateChallengeResponse extends Response implements Comparable<CreateChallengeResponse>
{
	/**
	 * A titled text block with a link and images; each field starts empty rather than null.
	 */
	public class Info implements Serializable
	{
		public ArrayList<ImageSize> imageSizes = new ArrayList<ImageSize>();
		public String description = "";
		public String name = "";
		public String url = "";
	}

	/**
	 * A wrapper whose list holds a batch of challenges; each challenge object carries one in its
	 * response field.
	 */
	public class ChallengeResponse implements Serializable
	{
		public ArrayList<CreateChallengeResponse> challenges = new ArrayList<CreateChallengeResponse>();
	}

	/**
	 * The contentFilterType values that cachedPinsForTheme recognises, matched without regard to
	 * case.
	 */
	public static final String CONTENT_FILTER_TYPE_PINS = "pins";
	public static final String CONTENT_FILTER_TYPE_CATEGORIES = "categories";

	public String id;
	public String name;
	public String shortName;
	public String description;
	public String startDate;
	public String endDate;
	public int buzzes;
	public String challengeUnit;
	public int badgeTotal;
	public int pinTotal;
	public String infoURL;
	public String rulesType;
	public int membersCount;
	public String teamCreation;
	public int minimumTeamSize;
	public boolean prizesAwarded;
	public int recruitmentBonus;
	public int score;
	public String inviteCode;
	public String inviteURL;
	public String contentType;
	public String contentFilterType;
	/**
	 * Pin ids read when the filter type is pins; the category ids below are read when it is
	 * categories.
	 */
	public ArrayList<String> contentFilterPins;
	public ArrayList<String> contentFilterCategories;
	public String contentFilterText;
	public ArrayList<ImageSize> selectedIcon;
	public ArrayList<ImageSize> unselectedIcon;
	public ArrayList<ImageSize> contentFilterIcon;
	public ArrayList<ImageSize> imageSizes;
	public ArrayList<Prize> prizes = new ArrayList<>();
	public JoinEligibility joinEligibility = new JoinEligibility();
	public Info rulesInfo = new Info();
	public String maxVisibilityLevel = "full";
	public Info howToWinInfo = new Info();
	public Info basicsInfo = new Info();
	public String privateInviteURL = "";
	public Profile sponsoringCommunity;
	public ArrayList<Info> sponsorsInfo = new ArrayList<>(5);
	public String participationStatus = "";
	public ChallengeTeam joinedTeam;
	public ChallengeResponse response = new ChallengeResponse();
	public ArrayList<Medal> earnedMedals = new ArrayList<Medal>();
	public GoalSummary goalSummary;
	public ImpactStats impactStats;
	/**
	 * Final, so the list object itself never changes; entries are added or cleared in place.
	 */
	public final ArrayList<JBLeader> leaderboard = new ArrayList<JBLeader>();
	public ImageSize headlinePhoto;

	@Override public Object adaptTo(Class aClass)
	{
		// The superclass builds the adapted object, and the cast below runs only when the
		// requested class is Profile, which is then tagged as a challenge.
		Object result = super.adaptTo(aClass);
		if (aClass == Profile.class)
		{
			((Profile)result).contentType = "Challenge";
		}
		return result;
	}

	/**
	 * A challenge with an empty filter type has access to all pins in the app.
	 * @return true if all pins are available in this challenge
	 */
	public boolean allPinsAvailable()
	{
		return (contentFilterType == null || contentFilterType.length() == 0);
	}

	public ArrayList<Pin> cachedPinsForTheme()
	{
		// A null type returns an empty list, which callers must read as all pins, not none; an
		// empty but non-null type also returns an empty list, because neither name matches it.
		if (contentFilterType != null)
		{
			ArrayList<Pin> theThemePins = new ArrayList<Pin>();
			if (contentFilterType.equalsIgnoreCase(CONTENT_FILTER_TYPE_PINS))
			{
				for (CategoryData category : AppManager.gameData.categories)
				{
					for (Pin pin : category.pins)
					{
						// The list check stops a pin that appears again under another category
						// from being added twice, using Pin's own equality.
						if (contentFilterPins.contains(pin.id) && !theThemePins.contains(pin))
						{
							theThemePins.add(pin);
						}
					}
				}
			}
			else
				if (contentFilterType.equalsIgnoreCase(CONTENT_FILTER_TYPE_CATEGORIES))
				{
					for (CategoryData category : AppManager.gameData.categories)
					{
						// Every pin of each listed category is taken, in the order of the
						// categories in the game data rather than the order of the filter.
						if (contentFilterCategories.contains(category.id))
						{
							for (Pin pin : category.pins)
							{
								if (!theThemePins.contains(pin))
								{
									theThemePins.add(pin);
								}
							}
						}
					}
				}
			return theThemePins;
		}
		else
		{
			// all pins are available
			return new ArrayList<>();
		}
	}

	@Override public boolean equals(Object obj)
	{
		// Two challenges that both have ids compare by id alone; when either id is null, or obj is
		// another type, the superclass equals decides.
		return (obj instanceof CreateChallengeResponse && id != null && ((CreateChallengeResponse) obj).id != null) ? id.equals(((CreateChallengeResponse)obj).id) : super.equals(obj);
	}

	public String getDateStatus()
	{
		StringBuilder status;
		// Order matters: a challenge whose end has passed reports its end date even though it has
		// also started, and the start is checked only otherwise.
		if (isChallengeFinished())
		{
			status = new StringBuilder(AppManager.appContext.getString(R.string.challenge_ended_on));
			status.append(AppUtils.formatDate(endDate, "MM/dd/yy"));
		}
		else
		{
			if (isChallengeStarted())
			{
				status = new StringBuilder(AppManager.appContext.getString(R.string.challenge_ends_in));
				status.append(AppUtils.formatTimeUntil(new DateTime(endDate)));
			}
			else
			{
				status = new StringBuilder(AppManager.appContext.getString(R.string.challenge_begins_in));
				status.append(AppUtils.formatTimeUntil(new DateTime(startDate)));
			}
		}
		return status.toString();
	}

	public ChallengeTeam getUserTeam()
	{
		return joinedTeam;
	}

	public boolean isChallengeFinished()
	{
		DateParser parser = DateParser.get();
		// True only when the parsed end is strictly earlier than the current time in milliseconds.
		return parser.parse(endDate).isBefore(System.currentTimeMillis());
	}

	public boolean isChallengeStarted()
	{
		DateParser parser = DateParser.get();
		return parser.parse(startDate).isBefore(System.currentTimeMillis());
	}

	public boolean isUserInChallenge()
	{
		// participationStatus must not be null; its empty default reads as not joined, and the
		// match is case-sensitive.
		return participationStatus.equals("joined");
	}

	@Override public String toString()
	{
		Gson gson = new Gson();
		// Serialises every field to JSON, nested lists included, so the text grows with the
		// leaderboard and the response list.
		return gson.toJson(this);
	}

	@Override public int compareTo(CreateChallengeResponse comparable)
	{
		DateParser parser = DateParser.get();
		// Negating the comparison sorts by end date from latest to soonest, so a challenge ending
		// next month comes before one ending tomorrow.
		return -(parser.parse(endDate).compareTo(parser.parse(comparable.endDate)));
	}
}
