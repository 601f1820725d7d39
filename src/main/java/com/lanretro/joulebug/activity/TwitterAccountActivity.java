/*
 * Lets the user connect, reconnect or disconnect a Twitter account through TwitterConnector, with
 * a TwitterLoginButton created in code to carry the SDK login flow. Button clicks start
 * authenticate or logout on the connector, and the connector reports back through onComplete with
 * an action code. onComplete shows a status message, marks the profile as changed and refreshes
 * the buttons. The updating flag links a reconnect click to its later completion, so that
 * completion starts authentication again instead of reporting a deletion. refreshUi rechecks the
 * connector after every login result or completion and swaps which buttons are visible.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.TwitterConnector;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import ui.SocialStatusHelper;

import app.analytics.DialogHelper;

import app.account.AppManager;
import app.account.AppUtils;

public class TwitterAccountActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Built at field initialization with this activity; onComplete passes it the service name and
     * the outcome string to display.
     */
    private final SocialStatusHelper notifier = new SocialStatusHelper(this);
    private AlertDialog.Builder confirmDialog;
    // Set while reconnecting: after the logout completes, authentication starts again.
    private boolean updating;
    private TwitterConnector twitterConnector;
    private TwitterLoginButton loginButton;

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        loginButton.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.connect_twitter_button:
                twitterConnector.authenticate();
                break;
            // Disconnecting happens only after the user confirms; the dialog's Yes handler is what
            // calls logout.
            case R.id.delete_twitter_button:
                confirmDialog.show();
                break;
            case R.id.update_twitter_button:
                // The flag must be set before logout, because the logout completion reads it to
                // decide whether to authenticate again.
                updating = true;
                twitterConnector.logout();
                break;
        }
    }

    @Override
    public void onComplete(final int actionCode, final String result) {
        // Action code 0 shows "updated" when it ends a reconnect and "added" otherwise, then
        // clears the flag; action code 5 either restarts authentication mid-reconnect or reports
        // the account deleted. Any other code shows no status but still runs the steps below.
        switch (actionCode) {
            case 0:
                notifier.updateStatus(getString(R.string.twitter), getString(updating ? R.string.updated : R.string.added));
                updating = false;
                break;
            case 5:
                if (updating) {
                    twitterConnector.authenticate();
                } else {
                    notifier.updateStatus(getString(R.string.twitter), getString(R.string.deleted));
                }
                break;
        }
        // Every completion, whatever its code, marks the profile as changed in preferences before
        // the buttons are refreshed and the base class is notified.
        AppManager.getPreferences().edit().putBoolean("profile_changed", true).apply();
        refreshUi();
        super.onComplete(actionCode, result);
    }

    @Override
    public void onError(final int actionCode, final String response, final String errorMessage) {
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_settings_twitter, 0);

        // The login button is not placed in the layout; the connector is handed it below. Its
        // callback shows an error dialog on failure and refreshes the buttons in both cases.
        loginButton = new TwitterLoginButton(this);
        loginButton.setCallback(new Callback<TwitterSession>() {
            @Override
            public void failure(final TwitterException exception) {
                DialogHelper.showConfirmDialog(TwitterAccountActivity.this, getString(R.string.server_communication_error), getString(R.string.we_could_not_phone_home), "OK", null, null);
                refreshUi();
            }

            @Override
            public void success(final Result<TwitterSession> result) {
                refreshUi();
            }
        });

        twitterConnector = new TwitterConnector(this);
        twitterConnector.setLoginButton(loginButton);

        // Connect and update are null-checked before wiring, and their left compound drawable is
        // tinted with the light icon colour; the delete button is wired without a check.
        final Button connect = findViewById(R.id.connect_twitter_button);
        if (connect != null) {
            connect.setOnClickListener(this);
            connect.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(connect.getCompoundDrawables()[0], this, R.color.ic_light), null, null, null);
        }
        final Button update = findViewById(R.id.update_twitter_button);
        if (update != null) {
            update.setOnClickListener(this);
            update.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(update.getCompoundDrawables()[0], this, R.color.ic_light), null, null, null);
        }
        findViewById(R.id.delete_twitter_button).setOnClickListener(this);
        // The confirmation dialog is built once here and shown from onClick each time delete is
        // pressed.
        confirmDialog = new AlertDialog.Builder(this);
        confirmDialog.setTitle(getString(R.string.disconnect_account_confirmation));
        confirmDialog.setMessage(getString(R.string.are_you_sure_you_want_to_disconnect_twitter));
        confirmDialog.setPositiveButton(getString(R.string.dialog_yes), (dialog, which) -> onDisconnectConfirmed(dialog, which));
        confirmDialog.setNegativeButton(getString(R.string.dialog_no), (dialog, which) -> onDisconnectCancelled(dialog, which));

        refreshUi();
    }

    private void onDisconnectConfirmed(final DialogInterface dialog, final int id) {
        // Clearing the flag makes the resulting logout completion report a deletion rather than
        // start authentication again, even if a reconnect was pending.
        updating = false;
        twitterConnector.logout();
    }

    private static void onDisconnectCancelled(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    /**
     * With an open session, update and delete are shown and connect is hidden; otherwise the
     * reverse. An open session while the current profile's twitter flag is false calls
     * connectSocialService(0), and each refresh repeats that call while the flag stays false.
     */
    private void updateButtons() {
        if (twitterConnector.isOpened()) {
            findViewById(R.id.update_twitter_button).setVisibility(View.VISIBLE);
            findViewById(R.id.delete_twitter_button).setVisibility(View.VISIBLE);
            findViewById(R.id.connect_twitter_button).setVisibility(View.GONE);
            if (!AppManager.currentProfile.twitter) {
                twitterConnector.connectSocialService(0);
            }
        } else {
            findViewById(R.id.update_twitter_button).setVisibility(View.GONE);
            findViewById(R.id.delete_twitter_button).setVisibility(View.GONE);
            findViewById(R.id.connect_twitter_button).setVisibility(View.VISIBLE);
        }
    }

    void refreshUi() {
        // runOnUiThread runs the update immediately when called on the UI thread and posts it
        // otherwise, so the login callback and connector completions can call this from any
        // thread.
        runOnUiThread(() -> TwitterAccountActivity.this.updateButtons());
    }
}
