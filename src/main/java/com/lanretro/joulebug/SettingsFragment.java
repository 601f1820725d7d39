/*
 * Builds the app's settings screen from a preference resource and sends each row tap to a screen,
 * web page, help center or account dialog. onCreate finds rows by key, makes the fragment their
 * click listener and tints several icons, and onPreferenceClick then switches on the tapped row's
 * key. The fragment is also the API callback for the requests started by its dialogs and by the
 * tips switch, so onComplete and onError sort replies by request code. Each time the screen
 * returns, onResume shows either the log-in row or the delete-account row, depending on whether
 * the current profile is credentialed.
 */
package com.lanretro.joulebug;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.widget.Toast;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.CommunityActivity;
import com.lanretro.joulebug.activity.EnergyActivity;
import com.lanretro.joulebug.activity.FacebookAccountActivity;
import com.lanretro.joulebug.activity.GoogleAccountActivity;
import com.lanretro.joulebug.activity.ImpactStatsUnitsActivity;
import com.lanretro.joulebug.activity.PushSettingsActivity;
import com.lanretro.joulebug.activity.TwitterAccountActivity;
import com.lanretro.joulebug.activity.WebBrowserActivity;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AccountDialogs;
import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;

import zendesk.support.guide.HelpCenterActivity;
import zendesk.support.guide.ViewArticleActivity;

public class SettingsFragment extends PreferenceFragment implements ApiCallback,
        Preference.OnPreferenceClickListener {
    /**
     * The log-out, log-in and delete-account rows are held in fields because onResume removes and
     * re-adds the last two, and findPreference cannot reach a row that has been removed.
     */
    private Preference mLogOutPreference;
    private Preference mLogInPreference;
    private Preference mDeleteAccountPreference;
    private FacebookConnector mFacebookConnector;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating the resource must come first, since every findPreference below needs these
        // rows to exist; a key with no row returns null and the next call on it fails.
        addPreferencesFromResource(R.xml.preferences);
        AppUtils.applyStyle((BaseActivity) getActivity());

        mLogOutPreference = findPreference("prefs_log_out");
        mLogOutPreference.setOnPreferenceClickListener(this);

        mDeleteAccountPreference = findPreference("prefs_delete_account");
        mDeleteAccountPreference.setOnPreferenceClickListener(this);

        mLogInPreference = findPreference("prefs_log_in");
        mLogInPreference.setOnPreferenceClickListener(this);

        Preference privacyPref = findPreference("prefs_about_privacy");
        privacyPref.setOnPreferenceClickListener(this);

        Preference termsPref = findPreference("prefs_Terms");
        termsPref.setOnPreferenceClickListener(this);

        // For the user id "CB" the energy settings row is removed from the General category, so it
        // gets no listener or tint; every other user gets both. The category is found by using the
        // general string resource's text as its key.
        if("CB".equals(AppManager.getUserId())){
            PreferenceCategory category = (PreferenceCategory) findPreference(getString(R.string.general));
            category.removePreference(findPreference("prefs_energy_settings"));
        }
        else {
            Preference energySettingsPref = findPreference("prefs_energy_settings");
            energySettingsPref.setOnPreferenceClickListener(this);
            energySettingsPref.setIcon(AppUtils.tintDrawable(
                    energySettingsPref.getIcon(), getActivity(), R.color.ic_dark));
        }

        PreferenceCategory accountsPref = (PreferenceCategory) findPreference("Accounts");
        // Each row of the Accounts category opens its account screen. The connector stays null,
        // so the log-out and delete-account dialogs always receive null for it.
        for (int i = 0; i < accountsPref.getPreferenceCount(); i++) {
            accountsPref.getPreference(i).setOnPreferenceClickListener(this);
        }
        mFacebookConnector = null;

        Preference aboutPref = findPreference("prefs_about");
        aboutPref.setOnPreferenceClickListener(this);

        Preference versionPref = findPreference("prefs_about_version");
        // The version row only shows the version name as its summary; it has no click listener, so
        // tapping it does nothing here.
        versionPref.setSummary(AppUtils.getVersionName());

        Preference legalPref = findPreference("prefs_about_legal");
        legalPref.setOnPreferenceClickListener(this);

        Preference supportPref = findPreference("prefs_support");
        supportPref.setOnPreferenceClickListener(this);

        Preference pushPref = findPreference("prefs_push_notifs");
        pushPref.setOnPreferenceClickListener(this);
        pushPref.setIcon(AppUtils.tintDrawable(
                pushPref.getIcon(), getActivity(), R.color.ic_dark));

        Preference emailNotifsPref = findPreference("prefs_your_email");
        emailNotifsPref.setOnPreferenceClickListener(this);
        emailNotifsPref.setIcon(AppUtils.tintDrawable(
                emailNotifsPref.getIcon(), getActivity(), R.color.ic_dark));

        Preference impactStatsPref = findPreference("prefs_impact_units");
        impactStatsPref.setOnPreferenceClickListener(this);
        impactStatsPref.setIcon(AppUtils.tintDrawable(
                impactStatsPref.getIcon(), getActivity(), R.color.ic_dark));

        Preference communityPref = findPreference("prefs_community");
        communityPref.setOnPreferenceClickListener(this);
        communityPref.setIcon(AppUtils.tintDrawable(
                communityPref.getIcon(), getActivity(), R.color.ic_dark));

        SwitchPreference sendTipsAlerts = (SwitchPreference) findPreference("prefs_tips_allow");
        // This reads the current profile's settings, so a profile must be loaded before the
        // fragment is created.
        sendTipsAlerts.setChecked(AppManager.currentProfile.settings.allowInfoAlerts);
        sendTipsAlerts.setIcon(AppUtils.tintDrawable(
                sendTipsAlerts.getIcon(), getActivity(), R.color.ic_dark));
        sendTipsAlerts.setOnPreferenceChangeListener((preference, newValue) -> onInfoAlertsPreferenceChanged(preference, newValue));
    }

    /**
     * Always returns true; no state in this fragment changes the answer.
     */
    public boolean isValid() {
        return true;
    }

    @Override
    public void onError(int requestCode, String response, String error) {
        // An error closes the activity's progress dialog and is then passed to the activity's own
        // error handling.
        BaseActivity baseActivity = (BaseActivity) getActivity();
        DialogHelper.dismissProgressDialog(getActivity(), baseActivity.progressDialog);
        baseActivity.onError(requestCode, response, error);
    }

    @Override
    public void onComplete(int requestCode, String response) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        // Both request codes take the activity's path: the app restarts.
        if (requestCode == 666
                || requestCode == 668) {
            baseActivity.onComplete(requestCode, response);
        }
        else if (requestCode == 12498) {
            // The progress dialog is closed, and the in-memory username takes the pending email
            // only if the dialog stored a non-empty one; an empty pending email leaves the
            // username as it was.
            DialogHelper.dismissProgressDialog(getActivity(), baseActivity.progressDialog);

            if (!DialogHelper.pendingEmail.isEmpty()) {
                AppManager.currentProfile.username = DialogHelper.pendingEmail;
            }
        }
        else if (requestCode == 2011) {
            // The reply is processed first, then the dialog closes and the toast is posted through
            // runOnUiThread so it shows on the main thread whichever thread delivers the reply;
            // the profile is refreshed after that. Other request codes are ignored.
            AppUtils.processResponse(baseActivity, response, true);
            DialogHelper.dismissProgressDialog(baseActivity, baseActivity.progressDialog);
            baseActivity.runOnUiThread(() -> showAccountDeletedToast(baseActivity));
            AppManager.forceRefresh(baseActivity);
        }
    }

    private static void showAccountDeletedToast(BaseActivity activity) {
        Toast.makeText(activity, activity.getResources().getString(R.string.accountManagement_accountDeleted), Toast.LENGTH_LONG).show();
    }

    /**
     * Returning true lets the switch keep its new state. The request goes out before the in-memory
     * setting changes, so the profile matches the switch even when the request is skipped or fails
     * later.
     */
    private boolean onInfoAlertsPreferenceChanged(Preference preference, Object newValue) {
        // keep track of what the newValue is in Settings to send to api
        Boolean newVal = (Boolean) newValue;
        sendInfoAlertsSetting(newVal);
        AppManager.currentProfile.settings.allowInfoAlerts = newVal;
        return true;
    }

    private void sendInfoAlertsSetting(boolean newVal) {
        // With no profile or no access token the request is silently skipped.
        if (AppManager.currentProfile != null && AppManager.accessToken != null) {
            ApiRequest infoAlertsRequest = ApiEndpoints.updateAllowInfoAlerts(AppManager.currentProfile.id, newVal);
            // Replies and errors come back to this fragment's onComplete and onError; onError also
            // closes the activity's progress dialog.
            AppManager.getRequestManager().postAsyncWithListener(infoAlertsRequest, getActivity(), this);
        }
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        BaseActivity baseActivity = (BaseActivity) getActivity();
        Intent intent = null;

        // Only cases that set intent start an activity after the switch; the other cases act
        // inside their own branch, and "prefs_feedback" and unlisted keys do nothing.
        switch (preference.getKey()) {
            case "prefs_energy_settings":
                intent = new Intent(getActivity(), EnergyActivity.class);
                break;
            case "prefs_impact_units":
                intent = new Intent(getActivity(), ImpactStatsUnitsActivity.class);
                break;
            case "prefs_Terms":
                intent = new Intent(getActivity(), WebBrowserActivity.class);
                intent.putExtra("webBrowserUrl", getResources().getString(R.string.terms_url));
                break;
            case "prefs_acc_twitter":
                intent = new Intent(getActivity(), TwitterAccountActivity.class);
                break;
            case "prefs_about_privacy":
                intent = new Intent(getActivity(), WebBrowserActivity.class);
                intent.putExtra("webBrowserUrl", getResources().getString(R.string.privacy_url));
                break;
            case "goog":
                intent = new Intent(getActivity(), GoogleAccountActivity.class);
                break;
            case "prefs_about_legal":
                intent = new Intent(getActivity(), WebBrowserActivity.class);
                intent.putExtra("webBrowserUrl", getResources().getString(R.string.legal_url));
                break;
            case "prefs_about":
                intent = new Intent(getActivity(), WebBrowserActivity.class);
                intent.putExtra("webBrowserUrl", getString(R.string.about_url));
                break;
            case "prefs_push_notifs":
                // settings about notification preferences
                intent = new Intent(getActivity(), PushSettingsActivity.class);
                break;
            case "prefs_acc_facebook":
                intent = new Intent(getActivity(), FacebookAccountActivity.class);
                break;
            case "prefs_support":
                // launch zendesk views
                // The article-view configuration is passed to the help center, so articles opened
                // from it hide the contact-us button. The help center lists only the given
                // category's articles.
                HelpCenterActivity.builder()
                        .withArticlesForCategoryIds(115000073071L)
                        .show(this.getActivity(), ViewArticleActivity.builder().withContactUsButtonVisible(false).config());
                break;
            case "prefs_community":
                intent = new Intent(getActivity(), CommunityActivity.class);
                break;
            case "prefs_your_email":
                // let the user change their email
                DialogHelper.showEmailEditDialog(baseActivity, AppManager.currentProfile.username, null, null, this);
                break;
            case "prefs_log_out":
                // logging out
                DialogHelper.showLogoutDialog(baseActivity, mFacebookConnector);
                break;
            case "prefs_delete_account":
                // user would like to delete their account
                AccountDialogs.confirmDeleteOrganizations(baseActivity, this, AppManager.currentProfile.allOrganizations, mFacebookConnector);
                break;
            case "prefs_feedback":
                break;
            case "prefs_log_in":
                // Every queued request on the request manager is cancelled before the auth screen
                // opens.
                AppManager.getRequestManager().cancelAll();
                AppUtils.openAuthScreen(getActivity());
                break;
        }

        if (intent != null) {
            // Only web pages carry the URL extra, and for them the row's title becomes the browser
            // title. For example, a URL that begins with the default base URL has that part
            // replaced by the current one, while a URL without it is passed on unchanged.
            if (intent.hasExtra("webBrowserUrl")) {
                // The pages live on the API server, so they follow its base URL setting.
                intent.putExtra("webBrowserUrl", intent.getStringExtra("webBrowserUrl").replace(ApiRequest.DEFAULT_BASE_URL, ApiRequest.getBaseUrl()));
                intent.putExtra("webBrowserTitle", String.valueOf(preference.getTitle()));
            }
            startActivity(intent);
        }

        // Returning false leaves the click marked as unhandled, so the framework's default
        // handling for the row still runs.
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // show log in or account deletion options if logged in or out
        getPreferenceScreen().removePreference(mLogInPreference);
        getPreferenceScreen().removePreference(mDeleteAccountPreference);

        // Both rows were just removed, so each resume adds back exactly one: delete-account for a
        // credentialed profile, log-in when there is no profile or it is not credentialed.
        if (AppManager.currentProfile != null && AppManager.currentProfile.isCredentialed) {
            getPreferenceScreen().addPreference(mDeleteAccountPreference);
        } else {
            getPreferenceScreen().addPreference(mLogInPreference);
        }
    }
}
