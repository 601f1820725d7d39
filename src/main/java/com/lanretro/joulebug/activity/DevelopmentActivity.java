/*
 * Developer screen with buttons that show diagnostics and reset local app state: user id, device,
 * location and free memory, plus social credentials, cache, onboarding flags, stored suggestions,
 * a forced crash, a server error test and Google sign-in. onCreate builds the GoogleApiClient
 * before setupButtons wires the listeners and fills the info text views. onClick sends network
 * requests asynchronously with this activity as callback. onComplete and onError move to the UI
 * thread and switch on the numeric request code in handleResponse or handleRequestFinished, which
 * update buttons and dismiss the inherited progress dialog.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lanretro.joulebug.pages.Page;
import com.lanretro.joulebug.pbj.carebug.R;
import com.facebook.rebound.SpringConfig;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.twitter.sdk.android.core.TwitterCore;

import ui.SpringViewAnimator;

import app.analytics.DialogHelper;
import app.analytics.LocationHelper;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import config.AppConstants;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class DevelopmentActivity extends BaseActivity implements View.OnClickListener, GoogleApiClient
        .OnConnectionFailedListener {

    /**
     * Built once when the class loads, as brand/product/device, and appended to the device stats
     * text.
     */
    private static final String deviceInfo = Build.BRAND + "/" + Build.PRODUCT + "/" + Build.DEVICE;
    /**
     * Created in onCreate; used to get the sign-in intent and to revoke access on disconnect.
     */
    private GoogleApiClient googleApiClient;

    private void setupButtons() {
        updateMemoryInfo();

        Button errorButton = findButton(R.id.test_server_error_button);
        if (errorButton != null)
            errorButton.setOnClickListener(this);

        // These lookups have no null checks, so each id must exist in activity_development or
        // setup throws a NullPointerException.
        findViewById(R.id.user_id).setOnClickListener(this);
        findViewById(R.id.clear_credentials_button).setOnClickListener(this);
        findViewById(R.id.clear_cache_button).setOnClickListener(this);
        findViewById(R.id.reset_notifications_button).setOnClickListener(this);
        findViewById(R.id.reset_suggestions_button).setOnClickListener(this);
        findViewById(R.id.capture_memory_remaining).setOnClickListener(this);
        findViewById(R.id.launch_challenge_onboarding).setOnClickListener(this);

        // The Google button is hidden as soon as it is found, so its connect and disconnect branch
        // in onClick runs only if something else makes it visible.
        Button googleButton = findViewById(R.id.google_test_button);
        if (googleButton != null)
            googleButton.setVisibility(View.GONE);

        // Calling equals on the literal avoids a null check. A null user id therefore gets a
        // working logout button, and only the id "CB" hides it.
        if (!"CB".equals(AppManager.getUserId())) {
            findButton(R.id.log_out_button).setOnClickListener(this);
        } else {
            findButton(R.id.log_out_button).setVisibility(View.GONE);
        }

        findButton(R.id.crash_button).setOnClickListener(this);

        if (AppManager.currentProfile != null && StringUtils.isNotEmpty(AppManager.currentProfile.id)) {
            String userIdText = AppManager.currentProfile.id;
            findTextView(R.id.user_id).append(userIdText);
        }
        findTextView(R.id.device_stats).append(deviceInfo);
        findTextView(R.id.crash_text).append(AppConstants.crashReportingEnabled ? "Enabled" : "Disabled");

        // animateResetNotificationsButton returns false, so the long press is not consumed and
        // Android also performs the normal click on release. A long press therefore animates the
        // button and also resets the notifications.
        findViewById(R.id.reset_notifications_button).setOnLongClickListener(view -> animateResetNotificationsButton
                (view));

        Location location = LocationHelper.getLastLocation();

        if (location != null) {
            String locationString = location.toString();
            findTextView(R.id.user_location).append(locationString);
        }
    }

    private boolean animateResetNotificationsButton(final View view) {
        // The rotation spring turns the button through 720 degrees, two full turns, while the
        // scale spring runs with its own tension and friction.
        new SpringViewAnimator(findViewById(R.id.reset_notifications_button), 1, 0)
                .setRotationSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(50, 7), 720f)
                .setScaleSpringConfig(SpringConfig.fromOrigamiTensionAndFriction(60, 8))
                .start();
        return false;
    }

    private void handleResponse(final int requestCode, final String result) {
        Button button;

        // The codes match those of the requests posted from this screen: 699 and 112 follow
        // connecting and disconnecting Google, 645 restarts the app, and 204 ends the error test.
        switch (requestCode) {
            case 699:
                AppUtils.showMessage(this, result);
                DialogHelper.dismissProgressDialog(this, progressDialog);
                button = findViewById(R.id.google_test_button);
                if (button != null)
                    button.setText(getString(R.string.disconnect_google));
                break;
            case 112:
                // Access is revoked only on a connected client. The local token and stored
                // preference are cleared either way.
                if (googleApiClient.isConnected())
                    Auth.GoogleSignInApi.revokeAccess(googleApiClient);

                AppManager.accessToken = "";
                // Putting a null string into SharedPreferences removes the "google_token" key.
                AppManager.getPreferences().edit().putString("google_token", null).apply();
                AppUtils.showMessage(this, result);
                DialogHelper.dismissProgressDialog(this, progressDialog);

                button = findViewById(R.id.google_test_button);
                if (button != null)
                    button.setText(getString(R.string.connect_google));
                break;
            case 645:
                // Pending requests are cancelled before the session is ended and the app
                // restarted, so no callback lands on the old session.
                AppManager.getRequestManager().cancelAll();
                AppUtils.finishSession(this, null);
                AppUtils.restartApp(this, null);
                break;
            case 204:
                button = findButton(R.id.test_server_error_button);
                if (button != null)
                    button.setEnabled(true);
                break;
            default:
                break;
        }
    }

    private void handleRequestFinished(final int requestType) {
        // On failure the error test button is re-enabled here, just as handleResponse does on
        // success.
        if (requestType == 204) {
            Button button = findButton(R.id.test_server_error_button);
            if (button != null)
                button.setEnabled(true);
        }

        if (progressDialog != null) {
            DialogHelper.dismissProgressDialog(this, progressDialog);
        }
    }

    private void setMemoryText(final String memoryText) {
        TextView memoryTextView = findTextView(R.id.current_memory_textview);
        if (memoryTextView != null)
            memoryTextView.setText(memoryText);
    }

    private void updateMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();

        ActivityManager activityManager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);

        // Dividing by 1048576 (1024 × 1024) converts bytes to MB with integer division, so
        // 1,610,612,736 bytes available shows as "1536 MB free".
        final String freeMemory = getString(R.string.memory) + (memoryInfo.availMem / 1048576L) + " MB free";

        // runOnUiThread runs the update at once when already on the UI thread, as it is from
        // setupButtons and onClick.
        runOnUiThread(() -> setMemoryText(freeMemory));
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Only the sign-in request code 697 started in onClick is handled. super is not called, so
        // other request codes are ignored here.
        switch (requestCode) {
            case 697:
                GoogleSignInResult signInResult = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
                handleGoogleSignInResult(signInResult, this);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(final View v) {
        ApiRequest request;
        ClipboardManager clipboard;
        switch (v.getId()) {
            case R.id.clear_credentials_button:
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                DialogHelper.showToast(this, "Reset social credentials");
                break;
            case R.id.clear_cache_button:
                AppManager.clearCacheForApp();
                DialogHelper.showToast(this, "Cleared cache");
                break;
            case R.id.crash_button:
                // The crash is deliberate; the throw ends the switch, so no break follows.
                throw new RuntimeException("This is a crash");
            case R.id.google_test_button:
                Button button = (Button) v;

                // The button's current text decides between connect and disconnect.
                // handleResponse swaps that text after each request.
                if (button.getText().equals(getString(R.string.connect_google))) {
                    Intent googleIntent = Auth.GoogleSignInApi.getSignInIntent(googleApiClient);
                    startActivityForResult(googleIntent, 697);
                } else {
                    progressDialog = DialogHelper.showProgressDialog("Disconnecting Google", this);
                    // This reads AppManager.currentProfile.id without a null check, so a profile
                    // must be loaded before disconnecting.
                    request = ApiEndpoints.disconnectGoogle(AppManager.accessToken, AppManager
                            .currentProfile.id);
                    AppManager.getRequestManager().postAsync(request, this);
                }
                break;
            case R.id.log_out_button:
                DialogHelper.showLogoutDialog(this, null);
                break;
            case R.id.launch_challenge_onboarding:
                startActivityForResult(new Intent(this, ChooseCommunityOnboarding.class), 1211);
                break;
            case R.id.reset_notifications_button:
                SharedPreferences.Editor editor = AppManager.getPreferences().edit();
                // Setting every onboarding key to false lets each onboarding overlay show again.
                for (String onboardingKey : OverlayActivity.onboardingKeys)
                    editor.putBoolean(onboardingKey, false);
                editor.apply();

                DialogHelper.showToast(this, "Reset notifications");
                break;
            case R.id.reset_suggestions_button:
                List<String> suggestionKeys = new ArrayList<>();

                // Get keys that have suggestions in their path
                Set<String> allPrefsKeys = AppManager.getPreferences().getAll().keySet();
                // Any key containing one of the suggestion paths is collected. A key matching two
                // paths is added twice, and removing it twice is harmless.
                for (String prefsKey : allPrefsKeys) {
                    for (String pathString : AppConstants.suggestionPaths) {
                        if (prefsKey.contains(pathString)) {
                            suggestionKeys.add(prefsKey);
                        }
                    }
                }

                // Remove keys from prefs
                SharedPreferences.Editor prefsEditor = AppManager.getPreferences().edit();
                // Keys are collected first and removed through one editor, so the map from getAll
                // is not changed while it is being walked.
                for (String suggestionKey : suggestionKeys) {
                    prefsEditor.remove(suggestionKey);
                }
                prefsEditor.apply();

                // Clear suggestions already in cache
                if (!Page.getRecentSuggestions().isEmpty()) {
                    Page.getRecentSuggestions().clear();
                }

                DialogHelper.showToast(this, "Reset suggestions");
                break;
            case R.id.capture_memory_remaining:
                updateMemoryInfo();
                break;
            case R.id.test_server_error_button:
                request = ApiEndpoints.triggerErrorTest();
                // The button stays disabled until onComplete or onError re-enables it.
                AppManager.getRequestManager().getAsync(request, this);
                // Disabling the button after posting blocks repeat taps until a response arrives.
                Button errorButton = findButton(R.id.test_server_error_button);
                if (errorButton != null)
                    errorButton.setEnabled(false);
                break;
            case R.id.user_id:
                // Both branches read AppManager.currentProfile.id, so nothing is copied while no
                // profile is loaded.
                if (AppManager.currentProfile == null)
                    break;
                // Before API 11 (Honeycomb) only the older text clipboard exists; later versions
                // use a ClipData holding the same plain-text id.
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB) {
                    clipboard = (android.text.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(AppManager.currentProfile.id);
                } else {
                    ClipData clipData = ClipData.newPlainText("Copied Text", AppManager.currentProfile.id);
                    android.content.ClipboardManager clipboardManager = (android.content.ClipboardManager)
                            getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setPrimaryClip(clipData);
                }
                DialogHelper.showToast(this, "Copied User ID");
                break;
            default:
                break;
        }
    }

    @Override
    public void onComplete(final int requestCode, final String result) {
        // Whatever thread delivers the response, handleResponse runs on the UI thread, where it
        // touches views and dialogs.
        runOnUiThread(() -> handleResponse(requestCode, result));
    }

    @Override
    public void onConnectionFailed(final ConnectionResult connectionResult) {
        Toast.makeText(this, getString(R.string.problem_connecting_google), Toast.LENGTH_LONG).show();
    }

    /**
     * The lint check for a missing super.onCreate call is silenced because this method calls
     * setupActivity instead.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_development, 0, "DevelopmentActivity");
        googleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        setupButtons();
    }

    @Override
    public void onError(final int requestCode, final String result, final String errorMessage) {
        // Errors go to handleRequestFinished, which only re-enables the error test button and
        // dismisses the dialog.
        runOnUiThread(() -> handleRequestFinished(requestCode));
    }
}
