/*
 * Links and unlinks the account's Facebook login. The login button either logs out of an open
 * session and sends a disconnect request (code 6), or triggers the connector's Facebook login
 * button; the update button logs out and enters the login path again. Request results come back
 * through onComplete and onError by request code, updating the status line, the progress dialog
 * and the logged-in controls. onResume sets those controls from the app login and the connector's
 * session.
 */
package com.lanretro.joulebug.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.TwitterConnector;

import ui.SocialStatusHelper;
import app.analytics.DialogHelper;
import app.account.AppManager;
import app.account.AppUtils;
import config.AppConstants;
import app.util.StringUtils;
import api.ApiEndpoints;
import api.ApiRequest;

public class FacebookAccountActivity extends BaseActivity {

    /**
     * Replaced by a new instance on each login click; onActivityResult and the request callbacks
     * use whichever instance is current.
     */
    private FacebookConnector connector;
    private final SocialStatusHelper statusHelper = new SocialStatusHelper(this);
    private ProgressDialog progressDialog = null;
    private Button loginButton;
    private View updateContainer;

    private void onLoginButtonClick(View v) {
        // If already logged in, log out of Facebook and call the API to disconnect
        connector = new FacebookConnector(this);
        TwitterConnector twitterConnector = new TwitterConnector(this);
        twitterConnector.restoreLegacySession();
        // The progress dialog opened in this branch is closed by onComplete or onError when
        // request 6 returns.
        if (connector.isOpened()) {
            connector.logout();
            progressDialog = DialogHelper.showProgressDialog(getString(R.string.logging_out_of_facebook), this);
            ApiRequest request = ApiEndpoints.disconnectSocial(6, "facebook");
            AppManager.getRequestManager().deleteAsync(request, this, this);
        } else {
            connector.setupFacebookLoginButton(0,
                    AppConstants.READ_PERMISSIONS, null).performClick();
        }
    }

    /**
     * Uses the connector from onCreate or from the last login click. performClick runs
     * onLoginButtonClick, which starts a login when its new connector reports no open session.
     */
    private void onUpdateButtonClick(View v) {
        // Log out of Facebook, then start the login flow again
        connector.logout();
        loginButton.performClick();
    }

    /**
     * VISIBLE means logged in: the update control shows and the button offers logout; any other
     * value hides the update control and offers login.
     */
    private void setLoggedInState(int visibility) {
        updateContainer.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            loginButton.setText(R.string.log_out);
        } else {
            loginButton.setText(R.string.log_in_with_facebook);
        }
    }

    /**
     * Shared by the success cases: the status line is updated first, then the optional message and
     * dialog, and the button state last, on the UI thread.
     */
    private void showAccountResult(String result, String message, int state,
                                   boolean clearProgress) {
        statusHelper.updateStatus(getString(R.string.facebook), message);
        // A blank result shows no message, as for request 18777.
        if (StringUtils.hasText(result)) {
            AppUtils.showMessage(this, result);
        }

        if (clearProgress) {
            DialogHelper.dismissProgressDialog(this, progressDialog);
        }

        runOnUiThread(() -> setLoggedInState(state));
    }

    /**
     * Passes activity results to the current connector so the login started from the button can
     * receive its outcome.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        connector.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onComplete(int requestCode, String response) {
        // Set for every request code before the switch, including codes no case handles.
        AppManager.getPreferences().edit().putBoolean("profile_changed", true).apply();

        switch (requestCode) {
            case 3:
                showAccountResult(response, getString(R.string.added), View.VISIBLE, true);
                AppUtils.setProfileChanged(true);
                break;
            case 2314:
                showAccountResult(response, getString(R.string.updated), View.VISIBLE, true);
                AppUtils.setProfileChanged(true);
                break;
            // No progress dialog is dismissed for this code; the connector gets the response and
            // the user is fetched again.
            case 18777:
                showAccountResult("", getString(R.string.added), View.VISIBLE, false);
                if (connector != null) {
                    connector.postLoginWithFacebook(response);
                }
                AppUtils.setProfileChanged(true);
                AppManager.getRequestManager().getAsync(ApiEndpoints.getUser(null), this);
                break;
            case 151:
                DialogHelper.dismissProgressDialog(this, progressDialog);
                AppUtils.showMessage(this, response);
                break;
            // After a successful disconnect the update control is hidden, the button offers login,
            // and the connector logs out.
            case 6:
                showAccountResult(response, getString(R.string.deleted), View.GONE, true);
                if (connector != null) {
                    connector.logout();
                }
        }
        super.onComplete(requestCode, response);
    }

    /**
     * The connector is created here so onResume can read its session before any click.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_settings_facebook, 0);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.facebook));
        }

        connector = new FacebookConnector(this);
        loginButton = findViewById(R.id.facebook_login);
        loginButton.setOnClickListener(v -> onLoginButtonClick(v));
        updateContainer = findViewById(R.id.update_facebook_button);
        updateContainer.setOnClickListener(v -> onUpdateButtonClick(v));
    }

    @Override
    public void onError(int requestCode, String response, String errorMessage) {
        switch (requestCode) {
            // Only login and update errors go to the connector. A failed disconnect closes its
            // progress dialog and shows the Facebook session, already closed, as logged out.
            // Other failures are ignored.
            case 3:
            case 18777:
            case 2314:
                if (connector != null) {
                    connector.handleResponseError(errorMessage, requestCode, response);
                }
                break;
            case 6:
                DialogHelper.dismissProgressDialog(this, progressDialog);
                runOnUiThread(() -> setLoggedInState(View.GONE));
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The connector made in onCreate tells whether a Facebook session is open.
        if (AppUtils.isLoggedIn() && connector != null && connector.isOpened()) {
            updateContainer.setVisibility(View.VISIBLE);
            loginButton.setText(R.string.log_out);
        } else {
            updateContainer.setVisibility(View.GONE);
            loginButton.setText(R.string.log_in_with_facebook);
        }
    }
}
