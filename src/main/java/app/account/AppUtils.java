package app.account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.Community;
import com.lanretro.joulebug.data.Country;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.MessageTag;
import com.lanretro.joulebug.data.NewGameData;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.data.VideoData;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;

import org.apache.commons.io.FileUtils;
import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.ISOPeriodFormat;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;

import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.Unit;

import api.ApiCallback;
import api.ApiEndpoints;
import app.analytics.AnalyticsEvent;
import app.analytics.DialogHelper;
import app.util.StringUtils;
import auth.AuthProvider;
import systems.uom.common.USCustomary;
import tech.units.indriya.unit.Units;

/**
 * Static helpers shared by the screens: JSON and cache files, device and locale values, the
 * signed-in session, view and keyboard utilities, text formatting, mentions and display units.
 */
public class AppUtils {

    private static final String CACHE_DIR = "cache";
    private static final String PREF_LOGGED_IN = "is_logged_in";
    private static final String PREF_FACEBOOK_LOGGED_IN = "facebook_logged_in";
    private static final String PREF_PROFILE_CHANGED = "profile_changed";
    private static final String PREF_SELECTED_SECTION = "selected_section";
    private static final String PREF_DEVICE_ID = "device_id";

    /* JSON and files */

    /**
     * Returns null when the text is empty or is not JSON of that shape. quiet leaves such failures
     * unrecorded, for bodies that may be an error reply.
     */
    public static <T> T parseJson(Class<T> type, String json, boolean quiet) {
        if (StringUtils.isEmpty(json)) {
            return null;
        }
        try {
            return new Gson().fromJson(json, type);
        } catch (Exception e) {
            if (!quiet) {
                AppManager.recordException(e);
            }
            return null;
        }
    }

    /**
     * Reads a cache file written by writeToFile; a malformed file throws.
     */
    public static <T> T readJsonFile(Class<T> type, File file) {
        try {
            return new Gson().fromJson(FileUtils.readFileToString(file, StandardCharsets.UTF_8), type);
        } catch (IOException e) {
            AppManager.recordException(e);
            return null;
        }
    }

    /**
     * The named file in the app's files/cache folder.
     */
    public static File getCacheFile(String name) {
        return new File(getCacheDir(), name);
    }

    private static File getCacheDir() {
        return new File(AppManager.appContext.getFilesDir(), CACHE_DIR);
    }

    /**
     * Server strings are cached per language, e.g. "strings_en.json".
     */
    public static String getStringsFileName() {
        return "strings_" + Locale.getDefault().getLanguage() + ".json";
    }

    public static void writeToFile(String content, String name) {
        try {
            FileUtils.writeStringToFile(getCacheFile(name), content, StandardCharsets.UTF_8);
        } catch (IOException e) {
            AppManager.recordException(e);
        }
    }

    public static void deleteFile(String name) {
        File file = getCacheFile(name);
        if (file.exists() && !file.delete()) {
            AppManager.logWithTag("AppUtils", "Could not delete " + name);
        }
    }

    /**
     * Deletes the folder and everything in it.
     */
    public static boolean deleteDir(File dir) {
        return dir != null && FileUtils.deleteQuietly(dir);
    }

    /**
     * Deletes every cached data file (user, profile, game data, badges, strings).
     */
    public static void clearStoredData() {
        deleteDir(getCacheDir());
    }

    /* Device and locale */

    public static String getOsVersion() {
        return Build.VERSION.RELEASE != null ? Build.VERSION.RELEASE : String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * The app's version name, "" when unknown.
     */
    public static String getAppVersion() {
        PackageInfo info = getPackageInfo();
        return info != null && info.versionName != null ? info.versionName : "";
    }

    /**
     * Version name and code for display, e.g. "2.1 (45)".
     */
    public static String getVersionName() {
        PackageInfo info = getPackageInfo();
        return info == null ? "" : getAppVersion() + " (" + info.versionCode + ")";
    }

    private static PackageInfo getPackageInfo() {
        try {
            Context context = AppManager.appContext;
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The Android id, or an id made once and kept in preferences when the device gives none.
     */
    public static String getDeviceId() {
        String id = Settings.Secure.getString(AppManager.appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (StringUtils.hasText(id)) {
            return id;
        }
        SharedPreferences prefs = AppManager.getPreferences();
        id = prefs.getString(PREF_DEVICE_ID, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(PREF_DEVICE_ID, id).apply();
        }
        return id;
    }

    public static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    /**
     * The country picked during onboarding, or null when none is picked.
     */
    public static String getCountryCode() {
        Country country = OrganizationDataProvider.getCurrentCountryData();
        return country != null && StringUtils.hasText(country.id) ? country.id : null;
    }

    /**
     * The device language, or null when none is set.
     */
    public static String getLanguageCode() {
        String language = Locale.getDefault().getLanguage();
        return StringUtils.hasText(language) ? language : null;
    }

    /**
     * The device locale as a language tag, e.g. "en-US".
     */
    public static String getAcceptLanguage() {
        return Locale.getDefault().toLanguageTag();
    }

    public static boolean isRussianRegion() {
        return "RU".equalsIgnoreCase(Locale.getDefault().getCountry());
    }

    public static boolean isTablet() {
        return AppManager.appContext.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }

    /**
     * The MD5 of the file's bytes as lowercase hex, "" when it cannot be read.
     */
    public static String getFileMd5(String path) {
        try (InputStream in = new FileInputStream(path)) {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
            StringBuilder hex = new StringBuilder();
            for (byte b : digest.digest()) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            AppManager.recordException(e);
            return "";
        }
    }

    /**
     * Comma-separated values, e.g. "facebook,twitter".
     */
    public static String joinList(ArrayList<String> list) {
        return TextUtils.join(",", list);
    }

    /* Loaded data and session */

    /**
     * Keeps the notification counts and privacy notice that any reply may carry.
     */
    private static void readEnvelope(String json) {
        Response response = parseJson(Response.class, json, true);
        if (response != null) {
            if (response.notificationCounts != null) {
                AppManager.notificationCounts = response.notificationCounts;
            }
            if (response.privacyPolicy != null) {
                AppManager.privacyPolicy = response.privacyPolicy;
            }
        }
    }

    /**
     * Stores the categories reply as the game data and caches it.
     */
    public static void onProfileLoaded(Activity activity, String json) {
        readEnvelope(json);
        NewGameData gameData = parseJson(NewGameData.class, json, false);
        if (gameData != null && gameData.response != null && gameData.response.categories != null) {
            gameData.categories = gameData.response.categories;
            AppManager.gameData = gameData;
            writeToFile(json, "gamedata.json");
        }
    }

    /**
     * Stores the badges reply and caches it.
     */
    public static void onBadgesLoaded(Activity activity, String json) {
        Badge badge = parseJson(Badge.class, json, false);
        if (badge != null && badge.response != null && badge.response.badges != null) {
            AppManager.badges = badge.response.badges;
            writeToFile(json, "badgeData.json");
        }
    }

    /**
     * Stores the impact conversions reply and caches it.
     */
    public static void onImpactConversionsLoaded(Activity activity, String json) {
        ImpactConversion conversion = parseJson(ImpactConversion.class, json, false);
        if (conversion != null && conversion.response != null && conversion.response.impactConversions != null) {
            AppManager.impactConversions = conversion.response.impactConversions;
            writeToFile(json, "impactConversions.json");
        }
    }

    /**
     * Takes the signed-in user from a user reply and marks the session as logged in.
     */
    public static void saveSession(Activity activity, String json) {
        updateUser(activity, json);
        if (AppManager.currentProfile != null) {
            setLoggedIn(true);
            AppManager.setCrashlyticsUserId(AppManager.currentProfile.id);
        }
    }

    /**
     * Makes the first user of a user reply the current profile and caches it.
     */
    public static void updateUser(Activity activity, String json) {
        readEnvelope(json);
        Profile profile = parseJson(Profile.class, json, false);
        if (profile != null && profile.response != null && profile.response.users != null && !profile.response.users.isEmpty()) {
            AppManager.currentProfile = profile.response.users.get(0);
            writeToFile(AppManager.currentProfile.toString(), "profile.json");
        }
    }

    /**
     * Ends the session on this device: tokens, cached data, preferences and pending requests
     * are cleared, then next (or onboarding) opens as a new task unless the activity is already
     * finishing.
     */
    public static void finishSession(Activity activity, Intent next) {
        AppManager.accessToken = null;
        AppManager.idToken = null;
        AppManager.accountId = null;
        AppManager.currentProfile = null;
        AppManager.notificationCounts = null;
        AppManager.privacyPolicy = null;
        AppManager.selectedTab = -1;
        AppManager.selectedPage = -1;
        AppManager.selectedIndex = -1;
        AppManager.pendingRequest = -1;
        AppManager.getPreferences().edit().clear().apply();
        AppManager.clearCacheForApp();
        AppManager.getRequestManager().cancelAll();
        if (activity != null && !activity.isFinishing()) {
            Intent intent = next != null ? next : new Intent(activity, OnboardingActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            activity.startActivity(intent);
            activity.finishAffinity();
        }
    }

    /**
     * Starts the app again from its launcher screen in a new task.
     */
    public static void restartApp(Activity activity, Bundle extras) {
        Intent intent = new Intent(activity, NewBuzzActivity.class);
        if (extras != null) {
            intent.putExtras(extras);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Opens the email login / sign-up screen.
     */
    public static void openAuthScreen(Activity activity) {
        Intent intent = new Intent(activity, EmailLoginActivity.class);
        intent.putExtra("sign_up_mode", 1);
        activity.startActivity(intent);
    }

    /**
     * Opens this app's page in the system settings.
     */
    public static void openAppSettings(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", activity.getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * A link opened without a signed-in user goes through the launcher screen, which signs in
     * first and then follows the link.
     */
    public static void handleDeepLink(Activity activity, Uri uri) {
        Intent intent = new Intent(activity, NewBuzzActivity.class);
        intent.setData(uri);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(intent);
        activity.finish();
    }

    /**
     * Keeps what a reply carries for the session; with refreshUser, a user in it becomes the
     * current profile.
     */
    public static void processResponse(BaseActivity activity, String json, boolean refreshUser) {
        readEnvelope(json);
        if (refreshUser) {
            updateUser(activity, json);
        }
    }

    /**
     * Ends the session once the logout request returns, whatever its outcome.
     */
    public static ApiCallback createLogoutCallback(FacebookConnector facebookConnector, Activity activity) {
        return new ApiCallback() {
            @Override
            public void onComplete(int id, String body) {
                end();
            }

            @Override
            public void onError(int id, String body, String message) {
                end();
            }

            private void end() {
                activity.runOnUiThread(() -> {
                    if (facebookConnector != null) {
                        facebookConnector.logout();
                    }
                    if (activity instanceof BaseActivity) {
                        DialogHelper.dismissProgressDialog(activity, ((BaseActivity) activity).progressDialog);
                    }
                    finishSession(activity, null);
                });
            }
        };
    }

    /**
     * Marks the notification read on the server and locally.
     */
    public static void markNotificationRead(NotificationResponse notification, Activity activity) {
        if (notification == null || notification.id == null) {
            return;
        }
        AppManager.getRequestManager().postAsyncWithListener(ApiEndpoints.markNotification(notification.id, "read"), activity, new ApiCallback() {
            @Override
            public void onComplete(int id, String body) {
                notification.status = "read";
            }

            @Override
            public void onError(int id, String body, String message) {
            }
        });
    }

    /**
     * The screen a notification's target route opens, e.g. "challenge/42", or null when the
     * route is unknown.
     */
    public static Intent getTargetIntent(Activity activity, String targetView, String title) {
        if (StringUtils.isEmpty(targetView)) {
            return null;
        }
        String route = targetView.contains("://") ? targetView : activity.getString(R.string.deeplink_uri_prefix) + targetView;
        Intent intent = DeepLink.intentForRoute(route, activity);
        if (intent != null && title != null) {
            intent.putExtra(Intent.EXTRA_TITLE, title);
        }
        return intent;
    }

    /**
     * Applies joined or left communities from a join reply to the current profile's memberships.
     */
    public static void updateCommunities(ArrayList<Profile> communities, boolean isJoining) {
        Profile profile = AppManager.currentProfile;
        if (profile == null || communities == null) {
            return;
        }
        for (Profile community : communities) {
            profile.communityMemberships.remove(community);
            if (isJoining) {
                profile.communityMemberships.add(community);
            }
        }
        writeToFile(profile.toString(), "profile.json");
    }

    /* Flags */

    /**
     * Whether a user with several organizations picks among them in a list.
     */
    public static boolean isFeatureEnabled() {
        return true;
    }

    /**
     * Whether onboarding asks for a country and organization before login.
     */
    public static boolean isOrganizationSelectionEnabled() {
        return true;
    }

    /**
     * Whether the login screen offers creating a new organization. Its founder signs up by email,
     * so an organization picked without email sign-in offers none.
     */
    public static boolean canCreateOrganization() {
        Community organization = OrganizationDataProvider.getCurrentOrganizationData();
        return organization == null || organization.authTypes == null || organization.authTypes.isEmpty()
                || organization.authTypes.contains(AuthProvider.email);
    }

    public static boolean isLoggedIn() {
        return AppManager.getPreferences().getBoolean(PREF_LOGGED_IN, false);
    }

    public static void setLoggedIn(boolean loggedIn) {
        AppManager.getPreferences().edit().putBoolean(PREF_LOGGED_IN, loggedIn).apply();
    }

    public static void setFacebookLoggedIn(boolean loggedIn) {
        AppManager.getPreferences().edit().putBoolean(PREF_FACEBOOK_LOGGED_IN, loggedIn).apply();
    }

    /**
     * Marks the profile as changed so screens showing it reload it.
     */
    public static void setProfileChanged(boolean changed) {
        AppManager.getPreferences().edit().putBoolean(PREF_PROFILE_CHANGED, changed).apply();
    }

    /**
     * Whether the profile page is shown inside the start screen, where the picture is not
     * editable.
     */
    public static boolean isFragmentStartActivity() {
        return false;
    }

    /**
     * Whether SMS invites carry the app download link instead of the invite link.
     */
    public static boolean useDownloadUrlInSms() {
        return false;
    }

    /**
     * Rebuilds the query string every request carries, since it names the country.
     */
    public static void onCountryChanged() {
        ApiEndpoints.initQueryString();
    }

    /**
     * The policy link the server sent, else the app's own privacy page.
     */
    public static String getPolicyLink(Context context) {
        if (AppManager.privacyPolicy != null && StringUtils.hasText(AppManager.privacyPolicy.policyURL)) {
            return AppManager.privacyPolicy.policyURL;
        }
        return context.getString(R.string.privacy_url);
    }

    /* Views */

    public static int dpToPx(float dp, DisplayMetrics metrics) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics));
    }

    public static int dpToPx(float dp) {
        return Math.round(dpToPxFloat(dp));
    }

    public static float dpToPxFloat(float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, AppManager.appContext.getResources().getDisplayMetrics());
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /**
     * Hides the soft keyboard shown for the view, or for the window when the view is null.
     */
    public static void hideKeyboard(Activity activity, View view) {
        if (activity == null) {
            return;
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View target = view != null ? view : activity.getWindow().getDecorView();
        if (imm != null) {
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /**
     * Focuses the view and shows the keyboard for it; delayed waits until a just-shown dialog
     * has laid the view out.
     */
    public static void showKeyboard(Activity activity, View view, boolean delayed) {
        if (activity == null || view == null) {
            return;
        }
        Runnable show = () -> {
            view.requestFocus();
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        if (delayed) {
            view.postDelayed(show, 200);
        } else {
            show.run();
        }
    }

    /**
     * Returns a tinted copy of the drawable, or null for null.
     */
    public static Drawable tintDrawable(Drawable drawable, Context context, int colorRes) {
        if (drawable == null) {
            return null;
        }
        Drawable tinted = DrawableCompat.wrap(drawable.mutate());
        DrawableCompat.setTint(tinted, ContextCompat.getColor(context, colorRes));
        return tinted;
    }

    public static void setViewBackground(View view, Drawable background) {
        view.setBackground(background);
    }

    /**
     * Whether the view's content is taller than the view, so it can scroll.
     */
    public static boolean canScroll(View view) {
        return view != null && (view.canScrollVertically(1) || view.canScrollVertically(-1));
    }

    /**
     * Colors the search field's text and hint; dark suits a light bar.
     */
    public static void styleSearchView(Activity activity, SearchView searchView, boolean dark) {
        if (searchView == null) {
            return;
        }
        TextView text = searchView.findViewById(androidx.appcompat.R.id.search_src_text);
        if (text != null) {
            text.setTextColor(ContextCompat.getColor(activity, dark ? R.color.text_dark : R.color.ic_light));
            text.setHintTextColor(ContextCompat.getColor(activity, dark ? R.color.ic_dark_inactive : R.color.ic_light_inactive));
        }
    }

    /**
     * Gives a hosted screen (such as the settings list) the app's background.
     */
    public static void applyStyle(BaseActivity activity) {
        if (activity != null) {
            activity.getWindow().getDecorView().setBackgroundColor(ContextCompat.getColor(activity, R.color.bg_color));
        }
    }

    /**
     * Sets the toolbar title (an empty title hides it).
     */
    public static void applyTitle(Activity activity, String title) {
        if (activity instanceof AppCompatActivity && ((AppCompatActivity) activity).getSupportActionBar() != null) {
            ((AppCompatActivity) activity).getSupportActionBar().setTitle(title);
        } else {
            activity.setTitle(title);
        }
    }

    /**
     * Lets a list screen's content resize above the keyboard, which starts hidden.
     */
    public static void configureActivity(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Shows the updated privacy policy notice once the section has loaded, if the server sent
     * one; returns the shown dialog or null.
     */
    public static Dialog createSectionDialog(Activity activity, String section) {
        Response.PrivacyPolicy policy = AppManager.privacyPolicy;
        if (policy == null || !(activity instanceof BaseActivity) || activity.isFinishing()) {
            return null;
        }
        Dialog dialog = DialogHelper.buildPrivacyPolicyDialog((BaseActivity) activity, policy.policyMessage, policy.policyURL);
        ((BaseActivity) activity).pendingDialog = dialog;
        dialog.show();
        return dialog;
    }

    /**
     * Remembers the app section on screen and reports it.
     */
    public static void setSelectedSection(Activity activity, String section) {
        AppManager.getPreferences().edit().putString(PREF_SELECTED_SECTION, section).apply();
        trackScreen(activity, section);
    }

    /**
     * Shows the reply's meta.message, or the text itself when it is not JSON, as a toast.
     */
    public static void showMessage(Activity activity, String text) {
        if (activity == null || StringUtils.isEmpty(text)) {
            return;
        }
        String message = text;
        if (text.trim().startsWith("{")) {
            Response response = parseJson(Response.class, text, true);
            message = response != null && response.meta != null ? response.meta.message : null;
        }
        if (StringUtils.hasText(message)) {
            final String shown = message;
            activity.runOnUiThread(() -> Toast.makeText(activity, shown, Toast.LENGTH_LONG).show());
        }
    }

    /* Pagers and screen reports */

    /**
     * Keeps the pager's page in AppManager under the key: "ProfileIndex" in selectedPage,
     * "ChallengeIndex" in selectedIndex, others in the count cache.
     */
    public static void trackPagerIndex(ViewPager pager, String key) {
        storePagerIndex(pager, key, null);
    }

    /**
     * Keeps the pager's page in the count cache under cacheKey (e.g. a challenge id), or under
     * key when cacheKey is null.
     */
    public static void storePagerIndex(ViewPager pager, String key, String cacheKey) {
        if (pager == null) {
            return;
        }
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (cacheKey == null && "ProfileIndex".equals(key)) {
                    AppManager.selectedPage = position;
                } else if (cacheKey == null && "ChallengeIndex".equals(key)) {
                    AppManager.selectedIndex = position;
                } else {
                    AppManager.getCountCache().put(cacheKey != null ? cacheKey : key, position);
                }
            }
        });
    }

    /**
     * Moves the pager to a kept page when that page exists.
     */
    public static void restorePagerIndex(ViewPager pager, int index) {
        if (pager != null && pager.getAdapter() != null && index >= 0 && index < pager.getAdapter().getCount()) {
            pager.setCurrentItem(index, false);
        }
    }

    /**
     * Reports a screen view to the app's analytics.
     */
    public static void trackScreen(Activity activity, String screenName) {
        AnalyticsEvent event = new AnalyticsEvent();
        event.putParam("screen", screenName);
        AppManager.setCrashKey("screen", screenName);
        AppManager.executeInBackground("screenView", event);
    }

    /* Text */

    /**
     * Formats an ISO date in the device zone, e.g. "MM/dd/yy"; "" when missing or invalid.
     */
    public static String formatDate(String isoDate, String pattern) {
        if (StringUtils.isEmpty(isoDate)) {
            return "";
        }
        try {
            return DateTimeFormat.forPattern(pattern).print(new DateTime(isoDate));
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * How long ago, e.g. "5 minutes ago".
     */
    public static String formatTimeAgo(DateTime time) {
        return DateUtils.getRelativeTimeSpanString(time.getMillis(), System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
    }

    /**
     * How long until the time, in its largest whole unit, e.g. "3 days" or "5 hours".
     */
    public static String formatTimeUntil(DateTime time) {
        long millis = Math.max(0, time.getMillis() - System.currentTimeMillis());
        long days = millis / DateUtils.DAY_IN_MILLIS;
        if (days > 0) {
            return days + (days == 1 ? " day" : " days");
        }
        long hours = millis / DateUtils.HOUR_IN_MILLIS;
        if (hours > 0) {
            return hours + (hours == 1 ? " hour" : " hours");
        }
        long minutes = millis / DateUtils.MINUTE_IN_MILLIS;
        return minutes + (minutes == 1 ? " minute" : " minutes");
    }

    /**
     * A video's ISO length ("PT1H4M13S") as "1:04:13" or "4:13".
     */
    public static String formatDuration(Activity activity, VideoData.VideoItem item) {
        if (item == null || item.contentDetails == null || StringUtils.isEmpty(item.contentDetails.duration)) {
            return "";
        }
        try {
            Period period = ISOPeriodFormat.standard().parsePeriod(item.contentDetails.duration).normalizedStandard();
            int hours = period.getDays() * 24 + period.getHours();
            if (hours > 0) {
                return String.format(Locale.US, "%d:%02d:%02d", hours, period.getMinutes(), period.getSeconds());
            }
            return String.format(Locale.US, "%d:%02d", period.getMinutes(), period.getSeconds());
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /**
     * At most two decimals, e.g. "2.5" or "3".
     */
    public static String formatNumber(double value) {
        NumberFormat format = NumberFormat.getInstance();
        format.setMaximumFractionDigits(2);
        return format.format(value);
    }

    /**
     * A large value scaled to thousands, millions or billions (see formatUnitText).
     */
    public static double formatValue(double value) {
        if (value >= 1e9) {
            return value / 1e9;
        }
        if (value >= 1e6) {
            return value / 1e6;
        }
        return value >= 1e3 ? value / 1e3 : value;
    }

    /**
     * The scale formatValue applied: "THOUSAND", "MILLION", "BILLION", or "".
     */
    public static String formatUnitText(double value) {
        if (value >= 1e9) {
            return "BILLION";
        }
        if (value >= 1e6) {
            return "MILLION";
        }
        return value >= 1e3 ? "THOUSAND" : "";
    }

    /**
     * The sentence for a feed action, e.g. "buzzed Recycle paper".
     */
    public static String describeAction(BuzzData.ActivityAction action) {
        if (action == null) {
            return "";
        }
        // With a quantity: leading text, the amount in the user's units, trailing text, as the
        // share screen's caption reads.
        BuzzData.QuantityValue amount = action.quantityValue;
        if (amount != null && amount.unit != null && amount.value > 0 && StringUtils.hasText(action.actionLeadingText)) {
            Quantity<?> quantity = normalizeQuantity(amount.getQuantity(), amount.getQuantity().getUnit());
            ImpactUnit unit = amount.unit.symbol != null ? new ImpactUnit(quantity.getUnit()) : amount.unit;
            String unitName = unit.getShortDisplayName(quantity.getValue());
            StringBuilder text = new StringBuilder(action.actionLeadingText.trim());
            text.append(" ").append(formatNumber(quantity.getValue().doubleValue()));
            if (StringUtils.hasText(unitName)) {
                text.append(" ").append(unitName);
            }
            if (StringUtils.hasText(action.actionTrailingText)) {
                text.append(" ").append(action.actionTrailingText.trim());
            }
            return text.toString();
        }
        if (StringUtils.hasText(action.actionDefaultText)) {
            return action.actionDefaultText;
        }
        return StringUtils.hasText(action.subtitle) ? action.subtitle : action.title;
    }

    /**
     * The leaderboard's detail text, else its date range.
     */
    public static String getLeaderboardSubtitle(Profile.LBSettings settings) {
        if (settings == null) {
            return "";
        }
        if (StringUtils.hasText(settings.detailText)) {
            return settings.detailText;
        }
        if (StringUtils.hasText(settings.startDate) && StringUtils.hasText(settings.endDate)) {
            return formatDate(settings.startDate, "MM/dd/yy") + " - " + formatDate(settings.endDate, "MM/dd/yy");
        }
        return "";
    }

    /**
     * The character that may not repeat three times in a row in a comment: a line break.
     */
    public static String getRepeatRestrictedSymbol() {
        return "\n";
    }

    /* Mentions */

    /**
     * Typing "@" in the field offers the people the user follows; a picked person's name is
     * put in the text and kept in mentioned.
     */
    public static void setupMentions(Activity activity, EditText field, ArrayList<Profile> mentioned) {
        if (!(field instanceof MultiAutoCompleteTextView) || AppManager.currentProfile == null) {
            return;
        }
        final ArrayList<Profile> people = new ArrayList<>();
        for (Profile p : AppManager.currentProfile.following) {
            if (p != null && StringUtils.hasText(p.name) && !people.contains(p)) people.add(p);
        }
        for (Profile p : AppManager.currentProfile.followers) {
            if (p != null && StringUtils.hasText(p.name) && !people.contains(p)) people.add(p);
        }
        ArrayList<String> names = new ArrayList<>();
        for (Profile p : people) {
            names.add(p.name);
        }
        MultiAutoCompleteTextView input = (MultiAutoCompleteTextView) field;
        input.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_dropdown_item_1line, names));
        input.setThreshold(1);
        input.setTokenizer(new MentionTokenizer());
        input.setOnItemClickListener((parent, view, position, id) -> {
            String name = (String) parent.getItemAtPosition(position);
            for (Profile p : people) {
                if (p.name.equals(name) && !mentioned.contains(p)) {
                    mentioned.add(p);
                    break;
                }
            }
        });
    }

    /**
     * Drops the mentioned people whose names no longer appear in the field after an edit.
     */
    public static void updateMentions(EditText field, ArrayList<Profile> mentioned, int start, int count, int after) {
        if (field == null || mentioned == null || mentioned.isEmpty()) {
            return;
        }
        String text = field.getText().toString();
        for (int i = mentioned.size() - 1; i >= 0; i--) {
            Profile p = mentioned.get(i);
            if (p.name == null || !text.contains(p.name)) {
                mentioned.remove(i);
            }
        }
    }

    /**
     * One tag for each place a mentioned person's name appears in the text.
     */
    public static ArrayList<MessageTag> getMessageTags(CharSequence text, ArrayList<Profile> mentioned) {
        ArrayList<MessageTag> tags = new ArrayList<>();
        if (text == null || mentioned == null) {
            return tags;
        }
        String value = text.toString();
        for (Profile p : mentioned) {
            if (StringUtils.isEmpty(p.name)) {
                continue;
            }
            int index = value.indexOf(p.name);
            while (index >= 0) {
                tags.add(new MessageTag(p.id, p.name, index, p.name.length()));
                index = value.indexOf(p.name, index + p.name.length());
            }
        }
        return tags;
    }

    /**
     * The message with its tagged names in bold; the tagged people are added to mentioned so
     * an edit keeps them.
     */
    public static CharSequence buildTaggedText(Context context, String message, ArrayList<MessageTag> tags, ArrayList<Profile> mentioned) {
        SpannableString text = new SpannableString(message != null ? message : "");
        if (tags == null) {
            return text;
        }
        for (MessageTag tag : tags) {
            if (!isInside(tag, text.length())) {
                continue;
            }
            text.setSpan(new StyleSpan(Typeface.BOLD), tag.offset, tag.offset + tag.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            Profile p = new Profile(tag.id, tag.name);
            if (mentioned != null && !mentioned.contains(p)) {
                mentioned.add(p);
            }
        }
        return text;
    }

    /**
     * Makes each tagged name in the view's text a link to that person's profile.
     */
    public static void applyMessageTags(Activity activity, TextView view, ArrayList<MessageTag> tags) {
        if (view == null || tags == null || tags.isEmpty()) {
            return;
        }
        SpannableString text = new SpannableString(view.getText());
        for (MessageTag tag : tags) {
            if (!isInside(tag, text.length())) {
                continue;
            }
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    Intent intent = new Intent(activity, ProfileActivity.class);
                    intent.putExtra("profile_key", new Profile(tag.id, tag.name));
                    activity.startActivity(intent);
                }

                @Override
                public void updateDrawState(TextPaint paint) {
                    paint.setFakeBoldText(true);
                }
            }, tag.offset, tag.offset + tag.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static boolean isInside(MessageTag tag, int length) {
        return tag != null && tag.offset >= 0 && tag.length > 0 && tag.offset + tag.length <= length;
    }

    /**
     * Tokens start after "@" and end at the cursor, so the names are filtered by what follows the
     * "@"; a picked name replaces the token and the "@" stays before it.
     */
    private static class MentionTokenizer implements MultiAutoCompleteTextView.Tokenizer {
        @Override
        public int findTokenStart(CharSequence text, int cursor) {
            int i = cursor;
            while (i > 0 && text.charAt(i - 1) != '@') {
                if (text.charAt(i - 1) == '\n') {
                    return cursor;
                }
                i--;
            }
            return i > 0 ? i : cursor;
        }

        @Override
        public int findTokenEnd(CharSequence text, int cursor) {
            return cursor;
        }

        @Override
        public CharSequence terminateToken(CharSequence text) {
            return text + " ";
        }
    }

    /* Units */

    /**
     * The quantity in the units the user picked (preference "unit_measurements_metric"):
     * kilograms, litres and kilometres, or pounds, gallons and miles. Other kinds stay as they
     * are.
     */
    @SuppressWarnings("unchecked")
    public static <Q extends Quantity<Q>> Quantity<Q> toDisplayUnits(Quantity<Q> quantity) {
        if (quantity == null) {
            return null;
        }
        boolean metric = AppManager.getPreferences().getBoolean("unit_measurements_metric", true);
        Unit<Q> unit = quantity.getUnit();
        Unit<?> target = null;
        if (unit.isCompatible(Units.KILOGRAM)) {
            target = metric ? Units.KILOGRAM : USCustomary.POUND;
        } else if (unit.isCompatible(Units.LITRE)) {
            target = metric ? Units.LITRE : USCustomary.GALLON_LIQUID;
        } else if (unit.isCompatible(Units.METRE)) {
            target = metric ? MetricPrefix.KILO(Units.METRE) : USCustomary.MILE;
        }
        return target != null ? quantity.to((Unit<Q>) target) : quantity;
    }

    /**
     * The quantity in forceUnit when that is a time unit the quantity can take (minutes stay
     * minutes), else in the user's display units.
     */
    @SuppressWarnings("unchecked")
    public static <Q extends Quantity<Q>> Quantity<Q> normalizeQuantity(Quantity<Q> quantity, Unit<?> forceUnit) {
        if (quantity != null && forceUnit != null && forceUnit.isCompatible(Units.SECOND) && quantity.getUnit().isCompatible(forceUnit)) {
            return quantity.to((Unit<Q>) forceUnit);
        }
        return toDisplayUnits(quantity);
    }
}
