/*
 * Holds app-wide state in static fields, with static helpers around it: the Microsoft sign-in
 * session, cached game data, badges and notifications, a lazily created WebClient,
 * SharedPreferences and a string store. Data loading goes through loadGameData, which hands a
 * callback to one shared GameDataLoaderTask; that callback routes each response by request id into
 * AppUtils and ChallengeDataManager. appContext must be set before getPreferences, getMsalClient
 * or clearCacheForApp is called, since each of them reads it. Localized text can be overridden per
 * resource entry from the overrideStrings JSON. Log lines and exceptions go to Firebase
 * Crashlytics as well as Logcat.
 */
package app.account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import androidx.collection.ArrayMap;

import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GameDataLoaderTask;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.utils.cropimage.ImagePicker;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.microsoft.identity.client.PublicClientApplication;

import app.analytics.AnalyticsEvent;
import app.analytics.DialogHelper;

import api.ApiCallback;
import api.ApiEndpoints;
import api.WebClient;

import auth.AuthProvider;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAuthenticationResult;

import com.microsoft.identity.client.exception.MsalException;
import com.microsoft.identity.client.exception.MsalUiRequiredException;
import com.microsoft.identity.client.exception.MsalServiceException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager {

	public static String accessToken;
	/**
	 * idToken and accountId are set by the success callback from createAuthCallback, and every
	 * read and write of these fields is unsynchronized.
	 */
	public static String idToken;
	public static String accountId;
	/**
	 * Stays null until isTestEnvironment first runs, then caches that call's answer.
	 */
	private static AtomicBoolean testMode;

	public static void setTestFlag(boolean newFlag) {
	}

	public static Context appContext = null;
	private static WebClient requestManager = null;

	public static Profile currentProfile = null;
    public static Response.NotificationCounts notificationCounts;

	public static ArrayList<NotificationResponse> notifications = new ArrayList<>();
	public static ArrayList<Badge> badges = new ArrayList<>();
	public static ArrayList<Suggestion> suggestions = new ArrayList<>();
	public static NewGameData gameData = null;
	public static ArrayList<ImpactConversion> impactConversions = null;
	public static Response.PrivacyPolicy privacyPolicy = null;
    public static OnboardingScreen.Application onboardingScreen = null;
	public static Challenge challenge = null;
	public static BuzzResponse buzzResponse = null;
	public static boolean isSyncing = false;
	public static boolean isOffline = false;
	public static boolean isDebug = false;

	public static IAuthenticationResult authResult = null;
	private static PublicClientApplication msalApp;
	private static String userId;

	public static int selectedIndex = -1;
	/**
	 * Created on the first getCountCache call, and that lazy creation is not synchronized.
	 */
	private static ArrayMap<String, Integer> countByKey = null;
	public static int pendingRequest = -1;
	public static int selectedTab = -1;
	public static int selectedPage = -1;
	private static SharedPreferences preferences;

	/**
	 * The one shared loader task; startGameDataLoader replaces it once it is running, finished or
	 * cancelled.
	 */
	private static GameDataLoaderTask gameDataLoaderTask;

	/**
	 * Returns null for an id that was never stored.
	 */
	public static String getStoredString(String id) {
		return stringStore.get(id);
	}

	/**
	 * Keeps the first value stored for a key and ignores null values, so a later call can neither
	 * overwrite nor clear an entry.
	 */
	public static void putStringIfAbsent(String key, String value) {
		if (stringStore.containsKey(key) || value == null) return;
		stringStore.put(key, value);
	}

	/**
	 * A plain HashMap with no locking; getStringStore hands out this same map, so changes made
	 * through it show up here.
	 */
	private static final Map<String, String> stringStore = new HashMap<>();

	public static Map<String, String> getStringStore() {
		return stringStore;
	}

	/**
	 * Created lazily from appContext, so appContext must be set before the first call.
	 */
	public static SharedPreferences getPreferences() {
		if (preferences == null) {
			preferences = appContext.getSharedPreferences("joulebug", Context.MODE_PRIVATE);
		}
		return preferences;
	}

	/**
	 * When set, getLocalizedString looks up resource entry names here before using the bundled
	 * strings.
	 */
	public static JSONObject overrideStrings = null;

	/**
	 * A dotted entry name is a path into overrideStrings: "home.title" reads
	 * overrideStrings["home"]["title"]. A missing key or a step that is not an object throws
	 * JSONException, which falls through to the bundled resource string, as does a null
	 * overrideStrings.
	 */
	public static String getLocalizedString(int resId, Context context) {
		if (overrideStrings != null) {
			try {
				final String resourceEntryName = context.getResources().getResourceEntryName(resId);
				String[] split = resourceEntryName.split("\\.");
				if (split.length == 1) {
					return overrideStrings.getString(resourceEntryName);
				} else {
					JSONObject searchObject = overrideStrings;
					for (int i = 0; i < split.length - 1; i++) {
						searchObject = searchObject.getJSONObject(split[i]);
					}
					return searchObject.getString(split[split.length - 1]);
				}
			} catch (JSONException ex) {
			}
		}
		return context.getResources().getString(resId);
	}

	/**
	 * Replaces every occurrence of old, after any override has been applied.
	 */
	public static String getLocalizedStringReplaced(int resId, String old, String replace, Context context) {
		return getLocalizedString(resId, context).replace(old, replace);
	}

	public static String getPluralString(int resId, String target, int count, Context context) {
		// Only counts above 1 use the plural variant, so 0, 1 and negatives stay singular.
		// getIdentifier returns 0 when "<entry>_plural" does not exist, which keeps the original
		// id. Example: count 3 puts "3" for target in the plural string.
		if (count > 1) {
			int newResId = context.getResources().getIdentifier(context.getResources().getResourceEntryName(resId) + "_plural", "string", context.getPackageName());
			if (newResId > 0) {
				resId = newResId;
			}
		}
		return getLocalizedString(resId, context).replace(target, String.valueOf(count));
	}

	public static Challenge getChallenge() {
		return challenge;
	}

	public static WebClient getRequestManager() {
		if (requestManager == null) {
			requestManager = new WebClient();
		}
		return requestManager;
	}

	/**
	 * Probes once for the Espresso class and caches the result; synchronized so that concurrent
	 * first calls end up sharing a single AtomicBoolean.
	 */
	public static synchronized boolean isTestEnvironment() {
		if (testMode == null) {
			boolean result = false;
			try {
				Class.forName("android.support.test.espresso.Espresso");
				result = true;
			} catch (ClassNotFoundException ignored) {
			}
			testMode = new AtomicBoolean(result);
		}
		return testMode.get();
	}

	/**
	 * postSync blocks, and in this class this method is called only from the worker thread made by
	 * executeInBackground.
	 */
	private static void executeRequest(String eventName, AnalyticsEvent event) {
		getRequestManager().postSync(ApiEndpoints.logAnalyticsEvent(eventName, event));
	}

	/**
	 * Starts a new thread for each event rather than using a pool; the result of the post is not
	 * reported back to the caller.
	 */
	public static void executeInBackground(final String eventName, final AnalyticsEvent event) {
		new Thread(() -> executeRequest(eventName, event)).start();
	}

	public static void setRequestManager(WebClient requestManager) {
		AppManager.requestManager = requestManager;
	}


	/**
	 * Asks for write access to external storage through TedPermission. A grant goes straight to
	 * the picker; a denial shows a dialog whose confirm button finishes the activity and opens the
	 * app's settings screen, while the other button only closes the dialog.
	 */
	public static void requestStoragePermission(final Activity activity, final ImagePicker callback) {
		PermissionListener listener = new PermissionListener() {

			@Override
			public void onPermissionGranted() {
				callback.onPermissionGranted();
			}

			@Override
			public void onPermissionDenied(List<String> deniedPermissions) {
				DialogInterface.OnClickListener yesListener = (dialogInterface, i) -> {
					dialogInterface.dismiss();
					activity.finish();
					AppUtils.openAppSettings(activity);
				};

				DialogInterface.OnClickListener noListener = (dialogInterface, i) -> dialogInterface.dismiss();

				String title = activity.getString(R.string.permission_denied_title);
				String message = activity.getString(R.string.permission_denied_crop_picture, activity.getString(R.string.app_name_short));
				String yesText = activity.getString(R.string.ok);
				String noText = activity.getString(R.string.no_thanks);

				DialogHelper.buildDialog(title, message, yesText, noText, activity, yesListener,
						noListener).show();
			}
		};

		TedPermission.with(activity).setPermissionListener(listener).setPermissions("android.permission.WRITE_EXTERNAL_STORAGE").check();
	}

	public static void clearCacheForApp() {
		clearCache(appContext);

	}

	/**
	 * Clears stored app data and the sign-in session before deleting the cache directory; any
	 * exception is logged and reported to Crashlytics instead of being thrown to the caller.
	 */
	public static void clearCache(Context context) {
		try {
			AppUtils.clearStoredData();
			AppManager.disposeAuth();
			File dir = context.getCacheDir();
			AppUtils.deleteDir(dir);
			String logMessage = "App cache cleared successfully";
			logWithLevel(Log.DEBUG, "JBApp", logMessage);
		} catch (Exception e) {
			e.printStackTrace();
			String logMessage = "App cache failed to clear successfully";
			logWithLevel(Log.ERROR, "JBApp", logMessage);
			recordException(e);
		}
	}

	public static void clearStringStore() {
		stringStore.clear();
	}

	/**
	 * Acts only when a result with an account exists: it removes the account from the client and
	 * drops both references, so the next getMsalClient call builds a new client.
	 */
	public static void disposeAuth() {
		if (authResult != null && authResult.getAccount() != null) {
			msalApp.removeAccount(authResult.getAccount());
			msalApp = null;
			authResult = null;
		}
	}

	public static void refreshData(Activity activity) {
		loadGameData(activity, null);
	}

	public static void logWithLevel(int level, String title, String message) {
		logDebug(message);
	}

	public static void logWithTag(String tag, String message) {
		logDebug(message);
	}

	/**
	 * Each message goes into the Crashlytics log, which is attached to later crash reports, and to
	 * Logcat at debug level with an empty tag.
	 */
	public static void logDebug(String message) {
		FirebaseCrashlytics.getInstance().log(message);
		Log.d("", message);
	}

	/**
	 * With no callback given, a default one routes responses by request id: 101 to the profile,
	 * 501 to challenge data, 121 to badges and 3592 to impact conversions; other ids and all
	 * errors are dropped.
	 */
	public static void loadGameData(final Activity activity, ApiCallback callback) {
		if (callback == null) {
			callback = new ApiCallback() {
				@Override
				public void onComplete(int requestId, String result) {
					switch (requestId) {
						case 101:
							AppUtils.onProfileLoaded(activity, result);
							break;
						case 501:
							ChallengeDataManager.updateChallengeData(result, true);
							break;
						case 121:
							AppUtils.onBadgesLoaded(activity, result);
							break;
						case 3592:
							AppUtils.onImpactConversionsLoaded(activity, result);
							break;
					}
				}

				@Override
				public void onError(int requestId, String body, String message) {

				}
			};
		}

		// The task is executed only while it is still PENDING, since an AsyncTask can run once. A
		// pending task returned here keeps the callback it was created with, so in that case the
		// callback passed now is not used.
		AsyncTask fetchGameDataTask = startGameDataLoader(callback);

		if (fetchGameDataTask != null && fetchGameDataTask.getStatus() == AsyncTask.Status.PENDING) {
			fetchGameDataTask.execute();
		}
	}

	/**
	 * A null or empty id gives null. Game data is searched first and badge pins are the fallback;
	 * among badge pins the last match wins, because the loop does not stop at a match.
	 */
	public static Pin findPinById(String pinId) {
		if (TextUtils.isEmpty(pinId)) return null;

		Pin pin = null;
		if (gameData != null) {
			pin = gameData.getPinFromId(pinId);
		}
		if (pin == null && badges != null) {
			for (Badge badge : badges) {
				for (Pin p : badge.pins) {
					if (p.id.equals(pinId)) {
						pin = p;
					}
				}
			}
		}
		return pin;
	}

	public static void forceRefresh(Activity activity) {
		// apply() updates the in-memory preferences at once, so a read made right after this sees
		// 0 even before the write reaches disk.
		getPreferences().edit().putLong("prefs_last_data_refresh", 0L).apply();
		loadGameData(activity, null);
	}

	public static String getUserId() {
		return userId;
	}

	/**
	 * Builds the callback for a Microsoft sign-in started from activity. Success stores the result
	 * and tokens in the static fields, then posts a social login with activity handling the reply.
	 * An error clears the cache and session and shows a toast; a cancel only resets the loading
	 * state and shows the same toast.
	 */
	public static AuthenticationCallback createAuthCallback(Activity activity) {
		return new AuthenticationCallback() {

			@Override
			public void onError(MsalException e) {
				AppManager.clearCacheForApp();
				DialogHelper.resetLoadingState(activity);
				Toast.makeText(activity.getApplicationContext(),
						"Something went wrong logging in with Microsoft, please try again.",
						Toast.LENGTH_LONG).show();
				String tag = "MSALAuthenticationActivity";
				AppManager.logWithLevel(Log.ERROR, tag, e.toString());
				recordException(e);
				Log.d("JBApp", "Authentication failed: " + e.toString());
				if (!(e instanceof MsalUiRequiredException)) {
					boolean isServiceError = e instanceof MsalServiceException;
				}
			}

			@Override
			public void onSuccess(IAuthenticationResult result) {
				Log.d("JBApp", "Successfully authenticated");
				Log.d("JBApp", "ID Token received");
				authResult = result;
				idToken = result.getIdToken();
				accountId = result.getAccountId();

				getRequestManager().postAsync(
						ApiEndpoints.loginWithSocialProvider(AuthProvider.microsoft,
								idToken, accountId, null), activity);
			}

			@Override
			public void onCancel() {
				DialogHelper.resetLoadingState(activity);
				Toast.makeText(activity.getApplicationContext(),
						"Something went wrong logging in with Microsoft, please try again.",
						Toast.LENGTH_LONG).show();
				String tag = "MSALAuthenticationActivity";
				AppManager.logWithLevel(Log.DEBUG, tag, "User cancelled login.");
				Log.d("JBApp", "User cancelled login.");
			}
		};
	}

	public static void setActiveUserId(String targetId) {
		userId = targetId;
	}

	/**
	 * Returns the first badge with this id, or null. badges must not be null here: findPinById
	 * checks for null, and this method does not.
	 */
	public static Badge findBadgeById(String id) {
        if (!badges.isEmpty()) {
            for (Badge badge : badges) {
                if (badge.id.equals(id)) {
                    return badge;
                }
            }
        }
        return null;
	}

	/**
	 * Writes the flag under two keys, and isRussia treats either key as true.
	 */
	public static void setRussiaFlag(boolean isRussia) {
		SharedPreferences preferences = getPreferences();
		preferences.edit().putBoolean("prefs_is_russia", isRussia).apply();
		preferences.edit().putBoolean("is_russia", isRussia).apply();

	}

	/**
	 * True if either stored key is set or AppUtils reports a Russian region, so clearing the
	 * stored flags alone can still leave this true.
	 */
	public static boolean isRussia() {
		SharedPreferences preferences = getPreferences();
		return preferences.getBoolean("prefs_is_russia", false)
				|| preferences.getBoolean("is_russia", false)
				|| AppUtils.isRussianRegion();
	}

	public static void setChallenge(Challenge mChallenge) {
		challenge = mChallenge;
	}

	public static void setCrashlyticsUserId(String userId) {
		FirebaseCrashlytics.getInstance().setUserId(userId);
	}

	public static void setCrashKey(String key, String value) {
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}
	public static ArrayMap<String, Integer> getCountCache() {
		if (countByKey == null) {
			countByKey = new ArrayMap<>();
		}
		return countByKey;
	}

	/**
	 * Built lazily from appContext and the raw MSAL config; disposeAuth sets it back to null, so a
	 * later call after sign-out builds a fresh client.
	 */
	public static PublicClientApplication getMsalClient() {
		if (msalApp == null) {
			msalApp = new PublicClientApplication(appContext, R.raw.msal_default_config);
		}

		return msalApp;
	}

	public static void recordException(Throwable e) {
		FirebaseCrashlytics.getInstance().recordException(e);
	}

	/**
	 * Cancels the shared task if it has started, and replaces a null, cancelled or finished task
	 * with a new one for callback. Example: a RUNNING task is cancelled, isCancelled() turns true,
	 * and a new task is returned; a PENDING task is returned unchanged.
	 */
	public static GameDataLoaderTask startGameDataLoader(ApiCallback callback) {
		if (gameDataLoaderTask != null && gameDataLoaderTask.getStatus() != AsyncTask.Status.PENDING) {
			gameDataLoaderTask.cancel(true);
		}
		if (gameDataLoaderTask == null || gameDataLoaderTask.isCancelled() || gameDataLoaderTask.getStatus() == AsyncTask.Status.FINISHED) {
			gameDataLoaderTask = new GameDataLoaderTask(callback);
		}
		return gameDataLoaderTask;
	}
}
