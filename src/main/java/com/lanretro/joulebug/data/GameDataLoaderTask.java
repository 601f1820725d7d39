package com.lanretro.joulebug.data;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.firebase.messaging.FirebaseMessaging;

import api.ApiEndpoints;
import api.ApiCallback;

import app.account.AppManager;

/**
 * AsyncTask that fetches profile data and game data.
 */
public class GameDataLoaderTask extends AsyncTask
{
	private static final String TAG = "GameDataLoaderTask";

	private ApiCallback mResponseListener;

	/**
	 * Constructor.
	 *
	 * @param responseListener The response listener.
	 */
	public GameDataLoaderTask(ApiCallback responseListener)
	{
		mResponseListener = responseListener;
	}

	/**
	 * Refreshes data on a background thread if it's older than 15 minutes.
	 *
	 * @param params The optional argument.
	 * @return the result.
	 */
	@Override protected Object doInBackground(Object[] params)
	{
		// A missing timestamp reads as 0, so the first run always refreshes. The window is 900,000
		// ms; a clock set backwards gives a negative age and skips the refresh.
		long lastRefreshMillis = AppManager.getPreferences().getLong("prefs_last_data_refresh", 0L);
		long age = System.currentTimeMillis() - lastRefreshMillis;
		long hour = 60 * 60 * 1000;

		if (age < (hour / 4)) // 4 times a hour
		{
			// no need for refresh
			return true;
		}

		AppManager.logDebug(TAG + ": Starting download tasks for profile, game data, etc.");

		if (AppManager.accessToken != null)
		{
			// The timestamp is written when requests are queued, not when they succeed, so nothing
			// is requested again until the window passes. With no access token nothing is written
			// and the next run tries again.
			AppManager.getPreferences().edit().putLong("prefs_last_data_refresh", System.currentTimeMillis()).apply();
			AppManager.getRequestManager().getSilently(mResponseListener, ApiEndpoints.getCategoriesWithLocation());
			AppManager.getRequestManager().getSilently(mResponseListener, ApiEndpoints.getBadges());
			AppManager.getRequestManager().getSilently(mResponseListener, ApiEndpoints.getChallenges(0, 100, "nonended"));
			AppManager.getRequestManager().getSilently(mResponseListener, ApiEndpoints.getImpactConversions());
			// check for fcm token
			SharedPreferences preferences = AppManager.getPreferences();
			if (preferences.getString("fcm_token", null) == null)
			{
				// With no stored token, auto-init lets Firebase generate one.
				FirebaseMessaging.getInstance().setAutoInitEnabled(true);
			}
		}

		return true;
	}
}
