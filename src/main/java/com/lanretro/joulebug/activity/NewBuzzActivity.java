/*
 * Runs app startup: where supported it creates the notification channel, then loads cached data
 * into AppManager and sends the user either to onboarding or on toward the pin screen. onCreate
 * calls routeToNextScreen, which restores stored tokens, installs a WebClient and, through
 * canExpressStartup, loads the cached badges, game data, profile, impact conversions and strings.
 * Without a valid session, or when the intent asks for login, it starts OnboardingActivity and
 * finishes. Otherwise onStart starts a Branch session to follow deep links and then opens the
 * community chooser or the pin screen. Each static hasCached method fills one AppManager field
 * from its cache file and reports whether that succeeded.
 */
package com.lanretro.joulebug.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.browser.customtabs.CustomTabsClient;

import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pbj.carebug.R;

import app.analytics.LocationHelper;

import api.ApiCallback;
import api.ApiEndpoints;
import api.WebClient;

import app.account.AppManager;
import app.account.AppUtils;
import app.util.StringUtils;

import io.branch.referral.Branch;
import io.branch.referral.BranchError;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class NewBuzzActivity extends AppCompatActivity {
  private Intent pendingDeepLinkIntent;
  
  /**
   * Returns true at once when badges are already in memory; otherwise it reads badgeData.json. A
   * missing file returns false and leaves AppManager.badges unchanged, while a parse failure
   * clears it and records the exception.
   */
  public static boolean hasCachedBadges() {
    ArrayList<Badge> badges = AppManager.badges;
    if (badges != null && !badges.isEmpty()) return true; 
    AppManager.logWithTag("NewBuzzActivity", "Checking cached badge data.");
    File badgeFile = AppUtils.getCacheFile("badgeData.json");
    boolean success = false;
    if (badgeFile != null && badgeFile.exists())
      try {
        Badge badge = AppUtils.readJsonFile(Badge.class, badgeFile);
        if (badge != null && badge.response != null && badge.response.badges != null) {
          AppManager.badges = badge.response.badges;
          success = true;
        } 
      } catch (Exception e) {
        AppManager.badges = null;
        AppManager.recordException(e);
        success = false;
      }  
    return success;
  }
  
  /**
   * Cached game data counts only with a non-empty category list, which is copied into
   * gameData.categories. Every other outcome, including an exception from a null category list,
   * leaves AppManager.gameData null.
   */
  public static boolean hasCachedGameData() {
    NewGameData gameData = AppManager.gameData;
    if (gameData != null) return true; 
    AppManager.logWithTag("NewBuzzActivity", "Checking cached game data.");
    File gameDataFile = AppUtils.getCacheFile("gamedata.json");
    boolean success = false;
    if (gameDataFile != null && gameDataFile.exists())
      try {
        AppManager.gameData = AppUtils.readJsonFile(NewGameData.class, gameDataFile);
        if (AppManager.gameData != null && AppManager.gameData.response != null && !AppManager.gameData.response.categories.isEmpty()) {
          AppManager.gameData.categories = AppManager.gameData.response.categories;
          AppManager.logWithTag("NewBuzzActivity", "Category data loaded from cache.");
          success = true;
        } else {
          AppManager.gameData = null;
          success = false;
          AppManager.logWithTag("NewBuzzActivity", "Failed to load category data loaded from cache.");
        } 
      } catch (Exception e) {
        AppManager.gameData = null;
        AppManager.recordException(e);
        success = false;
      }  
    return success;
  }
  
  /**
   * Unlike the other checks, this one reads the file on every call, even when conversions are
   * already loaded, and applies an expiry.
   */
  public static boolean hasCachedImpactConversions() {
    AppManager.logWithTag("NewBuzzActivity", "Checking cached impact conversions.");
    File icFile = AppUtils.getCacheFile("impactConversions.json");
    boolean success = false;
    if (icFile != null && icFile.exists())
      try {
        ImpactConversion ic = AppUtils.readJsonFile(ImpactConversion.class, icFile);
        if (ic != null && ic.response != null && ic.response.impactConversions != null) {
          // cached conversions are stale once their lifetime has passed since the server time
          DateTime impactDate = new DateTime(DateTime.parse(ic.meta.server_time));
          // For example, a server_time T with a lifetime of 3600 expires at T plus one hour. After
          // that it returns false and leaves AppManager.impactConversions as it was.
          if (impactDate.plusSeconds((int)ic.lifetime).isBefore(System.currentTimeMillis()))
            return false; 
          AppManager.impactConversions = ic.response.impactConversions;
          AppManager.logWithTag("NewBuzzActivity", "Impact conversions loaded from cache.");
          success = true;
        } 
      } catch (Exception e) {
        AppManager.impactConversions = null;
        AppManager.recordException(e);
        success = false;
      }  
    return success;
  }
  
  /**
   * An exception during the read skips the assignment, so currentProfile stays null and the call
   * returns false.
   */
  public static boolean hasCachedProfile() {
    if (AppManager.currentProfile != null) return true; 
    AppManager.logWithTag("NewBuzzActivity", "Checking cached profile data.");
    File profileFile = AppUtils.getCacheFile("profile.json");
    if (profileFile != null && profileFile.exists()) {
      try {
        AppManager.currentProfile = AppUtils.readJsonFile(Profile.class, profileFile);
      } catch (Exception e) {
        AppManager.recordException(e);
      } 
      if (AppManager.currentProfile != null) {
        return true;
      } 
    } 
    return false;
  }
  
  /**
   * Returns true whenever override strings are set, even from an earlier load or from
   * fetchUserConfig, so a missing or unreadable file can still give true.
   */
  public static boolean hasCachedUserJson() {
    File stringsFile = AppUtils.getCacheFile(AppUtils.getStringsFileName());
    if (stringsFile != null && stringsFile.canRead())
      try {
        AppManager.overrideStrings = new JSONObject(FileUtils.readFileToString(stringsFile, "UTF-8"));
      } catch (JSONException|IOException e) {
        AppManager.recordException(e);
      }  
    return (AppManager.overrideStrings != null);
  }
  
  private void goToPinScreen() {
    startActivity(new Intent(this, PinActivity.class));
    finish();
  }
  
  /**
   * The response is parsed before it is written, so text that is not valid JSON is neither used
   * nor saved. The saved file is the one hasCachedUserJson reads on a later launch, and errors are
   * ignored.
   */
  private void fetchUserConfig() {
    ApiCallback callback = new ApiCallback() {
        @Override
        public void onComplete(int code, String response) {
          try {
            AppManager.overrideStrings = new JSONObject(response);
            AppUtils.writeToFile(response, AppUtils.getStringsFileName());
          } catch (JSONException e) {
            AppManager.recordException(e);
          } 
        }

        @Override
        public void onError(int code, String response, String message) {}
      };
    AppManager.getRequestManager().getSilently(callback, ApiEndpoints.getAppStrings());
  }
  
  /**
   * Express startup needs a valid session plus cached game data and badges. Each missing part is
   * only logged and the checks never stop early, so loadCaches runs on every call.
   */
  private boolean canExpressStartup() {
    boolean success = false;
    // The stored access token is null when none was saved, and hasValidSession checks it.
    AppManager.accessToken = AppManager.getPreferences().getString("access_token", null);
    if (AppManager.accessToken == null)
      AppManager.setRussiaFlag(false); 
    loadCaches();
    if (AppManager.currentProfile != null && AppManager.currentProfile.id != null)
      AppManager.setCrashlyticsUserId(AppManager.currentProfile.id); 
    if (TextUtils.isEmpty(AppManager.accessToken))
      AppManager.logWithTag("NewBuzzActivity", "Access token null/empty, can't use express startup"); 
    if (AppManager.gameData == null)
      AppManager.logWithTag("NewBuzzActivity", "Game data null, can't use express startup"); 
    if (AppManager.currentProfile == null || AppManager.currentProfile.id == null)
      AppManager.logWithTag("NewBuzzActivity", "Profile null, can't use express startup"); 
    if (AppManager.badges == null)
      AppManager.logWithTag("NewBuzzActivity", "Badges null, can't use express startup"); 
    if (hasValidSession() && AppManager.gameData != null && AppManager.badges != null)
      success = true; 
    return success;
  }
  
  /**
   * A session needs a non-empty access token and a loaded profile with a non-empty id.
   */
  private boolean hasValidSession() {
    boolean success = false;
    if (!TextUtils.isEmpty(AppManager.accessToken) && AppManager.currentProfile != null && !TextUtils.isEmpty(AppManager.currentProfile.id))
      success = true; 
    return success;
  }
  
  /**
   * Turns a Branch link with $deeplink_path into an app route by adding the deep link prefix and
   * any inviteCode as a query. For example, path "x" with inviteCode "abc" becomes prefix +
   * "x?inviteCode=abc". Link errors are only logged, and exceptions are recorded.
   */
  private void handleBranchParams(JSONObject referringParams, BranchError error) {
    if (error == null) {
      AppManager.logWithTag("Branch Params: ", referringParams.toString());
      if (referringParams.has("$deeplink_path")) {
        try {
          String deeplink = referringParams.getString("$deeplink_path");
          String param = "";
          if (referringParams.has("inviteCode"))
            param = "?inviteCode=" + referringParams.getString("inviteCode"); 
          Intent intent = DeepLink.intentForRoute(getString(R.string.deeplink_uri_prefix) + deeplink + param, this);
          this.pendingDeepLinkIntent = intent;
          if (intent != null)
            startActivity(intent); 
        } catch (Exception e) {
          AppManager.recordException(e);
        } 
      }
    } else {
      AppManager.logWithTag("Branch Link Error: ", error.getMessage());
    } 
  }
  
  private void routeToNextScreen() {
    // Each stored sign-in token is copied into AppManager only when it is non-empty, so an empty
    // preference keeps the current value.
    String microsoftIdToken = AppManager.getPreferences().getString("microsoft_id_token", "");
    if (StringUtils.isNotEmpty(microsoftIdToken))
      AppManager.idToken = microsoftIdToken; 
    String accessToken = AppManager.getPreferences().getString("microsoft_access_token", "");
    if (StringUtils.isNotEmpty(accessToken))
      AppManager.accountId = accessToken; 
    String gmailToken = AppManager.getPreferences().getString("google_token", "");
    if (StringUtils.isNotEmpty(gmailToken))
      AppManager.accessToken = gmailToken; 
    AppManager.setRequestManager(new WebClient(60));
    // canExpressStartup must run first, because it loads the cached profile that hasValidSession
    // reads. With a session, onStart follows any deep link and opens the pin screen; a request
    // to log in ("isLogin") goes to onboarding instead.
    if ((canExpressStartup() || hasValidSession()) && !getIntent().getBooleanExtra("isLogin", false)) {
      return;
    } else {
      Intent i = new Intent(this, OnboardingActivity.class);
      startActivity(i);
      finish();
    } 
  }
  
  private void loadCaches() {
    // The && skips hasCachedGameData when badges are missing, so game data comes from cache only
    // after badges were found. The profile, conversions and strings load in every case.
    boolean hasGameData = hasCachedBadges() && hasCachedGameData();
    hasCachedProfile();
    hasCachedImpactConversions();
    hasCachedUserJson();
    ChallengeDataManager.initCache();
    if (!hasGameData)
      AppManager.logWithTag(getLocalClassName(), "No cached data for one or more files. Forcing tutorial slideshow and data download."); 
  }
  
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Codes 337 and 1211 both open the pin screen; 901 sets update_categories only when result
    // data came back. Other codes are ignored.
    switch (requestCode) {
      case 337:
      case 1211:
        goToPinScreen();
        break;
      case 901:
        if (data != null)
          AppManager.getPreferences().edit().putBoolean("update_categories", true).apply(); 
        break;
    } 
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // NotificationChannel exists only from API 26.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
      NotificationChannel notificationChannel = new NotificationChannel("my_channel_01", getString(R.string.app_name_short), NotificationManager.IMPORTANCE_HIGH);
      notificationChannel.setDescription(getString(R.string.notification_channel_description));
      notificationChannel.enableLights(true);
      notificationChannel.setLightColor(Color.RED);
      notificationChannel.enableVibration(true);
      notificationChannel.setVibrationPattern(new long[] { 100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L });
      notificationManager.createNotificationChannel(notificationChannel);
    } 
    // Set up before fetchUserConfig sends this screen's first request.
    ApiEndpoints.initQueryString();
    fetchUserConfig();
    routeToNextScreen();
  }
  
  @Override
  public void onNewIntent(Intent intent) {
    // Storing the new intent lets the next onStart see its restartApp flag and deep link data.
    setIntent(intent);
  }
  
  @Override
  protected void onStart() {
    super.onStart();
    // A launch that already finished in onCreate, on its way to onboarding, goes no further.
    if (isFinishing())
      return; 
    boolean restartActivity = false;
    if (getIntent() != null)
      restartActivity = getIntent().getBooleanExtra("restartApp", false); 
    // The intent is cleared before recreate, so the recreated activity does not see restartApp
    // again and restart in a loop.
    if (restartActivity) {
      setIntent(new Intent());
      recreate();
    } else {
      CustomTabsClient.connectAndInitialize(this, CustomTabsClient.getPackageName(this, null));
      // Branch reads the intent's data URI; handleBranchParams may start a deep-linked screen in
      // addition to the pin or community screen started below.
      Branch.getInstance(this).initSession(this::handleBranchParams, getIntent().getData(), this);
      LocationHelper.requestLocationUpdate();
      // A user who joined no community besides the organization picks one first; its result
      // (1211) opens the pin screen.
      if (AppManager.currentProfile.getPermanentCommunityMemberships(false).isEmpty()) {
        startActivityForResult(new Intent(this, ChooseCommunityOnboarding.class), 1211);
      } else {
        goToPinScreen();
      }
    } 
  }
}
