package com.lanretro.joulebug.data;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.SinglePageActivity;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.Arrays;
import java.util.List;

import app.account.AppManager;
import app.account.AppUtils;
import app.util.StringUtils;

public class DeepLink
{
	/**
	 * Content types compared, ignoring case, with the first path part in intentForRoute.
	 */
	public static final String DEEPLINK_BADGE = "badge";
	public static final String DEEPLINK_CHALLENGE = "challenge";
	public static final String DEEPLINK_COMMUNITY = "community";
	public static final String DEEPLINK_FEED = "feed";
	public static final String DEEPLINK_LEADERBOARD = "leaderboard";
	public static final String DEEPLINK_NOTIFICATIONS = "notifications";
	public static final String DEEPLINK_PIN = "pin";
	public static final String DEEPLINK_PROFILE = "profile";
	/**
	 * Query key that carries the id when the link does not start with the app prefix.
	 */
	private static final String PARAMETER_ID = "id";

	private String id;
	private String type;
	/**
	 * Either the scheme followed by "://" or a caller's base URL; only the string constructors set
	 * it, and toString needs it.
	 */
	private String prefix;
	private Uri uri;

	public DeepLink(Uri intentUri, String typeOfContent, Activity currentActivity)
	{
		uri = intentUri;
		// With the app prefix, the id is the last path segment, so a link ending in /challenge/42
		// gives 42; otherwise the id query parameter is tried, then a parameter named after the
		// content type.
		if (uri.toString().startsWith(currentActivity.getString(R.string.deeplink_uri_prefix)))
		{
			id = uri.getLastPathSegment();
		}
		else if (StringUtils.hasText(uri.getQueryParameter(PARAMETER_ID)))
		{
			id = uri.getQueryParameter(PARAMETER_ID);
		}
		else
		{
			id = uri.getQueryParameter(typeOfContent);
		}
		// The type comes from the caller and is not read from the link.
		type = typeOfContent;
	}

	public DeepLink(String fullUrl)
	{
		uri = Uri.parse(fullUrl);
		prefix = uri.getScheme() + "://";
		List<String> idAndTypes = Arrays.asList(uri.toString().replace(prefix, "").split("\\?")[0].split("/"));
		if (idAndTypes.size() > 1)
		{
			id = idAndTypes.get(1);
			type = idAndTypes.get(0);
		}
		else
		{
			if (idAndTypes.size() == 1)
			{
				type = idAndTypes.get(0);
			}
		}
	}

	public DeepLink(String uniqueID, String contentType, String baseURL)
	{
		id = uniqueID;
		type = contentType;
		prefix = baseURL;
		// When id, type or prefix is empty, toString falls back to Object's text, and that text is
		// what gets parsed.
		uri = Uri.parse(toString());
	}

	public static DeepLink extractID(final Activity currentActivity, final String typeOfContent)
	{
		DeepLink result = null;
		// Returns null when the activity or type is missing, the intent has no data, the link is
		// foreign, or no profile is loaded.
		if (currentActivity != null && !TextUtils.isEmpty(typeOfContent))
		{
			Intent intent = currentActivity.getIntent();
			if (intent != null && intent.getData() != null)
			{
				String urlToCheck = intent.getData().toString();
				if (urlToCheck.startsWith(currentActivity.getString(R.string.deeplink_uri_prefix)) || urlToCheck.contains(currentActivity.getString(R.string.branch_domain)))
				{
					if (AppManager.currentProfile != null)
					{
						result = new DeepLink(intent.getData(), typeOfContent, currentActivity);
					}
					else
					{
						// With no current profile, the link is passed to AppUtils and the caller
						// still gets null.
						AppUtils.handleDeepLink(currentActivity, intent.getData());
					}
				}
			}
		}
		return result;
	}

	/**
	 * Type matching ignores case, and an unknown type returns null. Only badge, pin and challenge
	 * intents carry the link itself as data; community and profile links carry their id as the
	 * profile to show.
	 */
	public static Intent intentForRoute(String route, Context context)
	{
		Intent intent = null;
		DeepLink deepLink = new DeepLink(route);
		if (deepLink.type.equalsIgnoreCase(DEEPLINK_BADGE))
		{
			intent = new Intent(context, TrophyCaseFullViewActivity.class);
			intent.putExtra("is_own_content", true);
			intent.setData(deepLink.getUri());
		}
		else
		{
			if (deepLink.type.equalsIgnoreCase(DEEPLINK_PIN))
			{
				intent = new Intent(context, PinDetailActivity.class);
				intent.setData(deepLink.getUri());
			}
			else
			{
				if (deepLink.type.equalsIgnoreCase(DEEPLINK_CHALLENGE))
				{
					intent = new Intent(context, ChallengeDetailActivity.class);
					// The challenge id is also passed as an extra, alongside the link data.
					intent.putExtra("challengeID", deepLink.getId());
					intent.setData(deepLink.getUri());
				}
				else
				{
					if (deepLink.type.equalsIgnoreCase(DEEPLINK_COMMUNITY))
					{
						intent = new Intent(context, ProfileActivity.class);
						// A community id opens the profile screen, labelled with the community
						// string.
						intent.putExtra("profile_key", new Profile(deepLink.getId(), context.getString(R.string.community), -1));
					}
					else
					{
						if (deepLink.type.equalsIgnoreCase(DEEPLINK_FEED))
						{
							intent = singlePageIntent(deepLink, context, R.string.feed, FeedActivity.class);
						}
						else
						{
							if (deepLink.type.equalsIgnoreCase(DEEPLINK_LEADERBOARD))
							{
								intent = singlePageIntent(deepLink, context, R.string.leaderboard, ChallengeActivity.class);
							}
							else
							{
								if (deepLink.type.equalsIgnoreCase(DEEPLINK_NOTIFICATIONS))
								{
									// Notification links ignore any id.
									intent = new Intent(context, NotificationActivity.class);
								}
								else
								{
									if (deepLink.type.equalsIgnoreCase(DEEPLINK_PROFILE))
									{
										intent = new Intent(context, ProfileActivity.class);
										if (StringUtils.hasText(deepLink.getId()))
										{
											intent.putExtra("profile_key", new Profile(deepLink.getId(), context.getString(R.string.profile), -1));
										}
										else
										{
											// Without an id the link is the user's own profile section.
											intent.putExtra("root_activity", true);
										}
									}
								}
							}
						}
					}
				}
			}
		}
		// Null for an unrecognised type, so callers must check it before starting an activity.
		return intent;
	}

	/**
	 * A feed or leaderboard link naming an id opens that one page on its own; without an id the
	 * link opens the full screen.
	 */
	private static Intent singlePageIntent(DeepLink deepLink, Context context, int pageType, Class<?> fullScreen)
	{
		// When the id has no text, the full screen opens instead; a feed link without an id, for
		// example, opens FeedActivity.
		if (!StringUtils.hasText(deepLink.getId()))
		{
			return new Intent(context, fullScreen);
		}
		Intent intent = new Intent(context, SinglePageActivity.class);
		intent.putExtra("target_id", deepLink.getId());
		// The single-page screen receives the page's string resource text under the context key,
		// alongside the id.
		intent.putExtra("context", context.getString(pageType));
		return intent;
	}

	public String getId()
	{	return id;	}

	public String getQueryParameters()
	{	return (uri == null) ? "" : uri.getEncodedQuery();	}

	public String getType()
	{	return type;	}

	public Uri getUri()
	{	return uri;	}

	@Override public String toString()
	{
		if (StringUtils.isNotEmpty(id) && StringUtils.isNotEmpty(type) && StringUtils.isNotEmpty(prefix))
		{

			return prefix + type + "/" + id;
		}
		else
		{
			return super.toString();
		}
	}
}
