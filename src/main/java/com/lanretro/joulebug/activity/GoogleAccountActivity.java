/*
 * Connects and disconnects a Google account from a settings screen, with a boolean preference as
 * the only stored record of whether it is connected. onCreate builds and connects a
 * GoogleApiClient, then sets the button label from that preference. A click either posts the
 * disconnect request or starts the Google sign-in intent under request code 697. onActivityResult
 * stores the sign-in id token in AppManager.idToken and posts the connect request. onComplete then
 * updates the status, the preference and the label on the UI thread, while onError only dismisses
 * the progress dialog.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.lanretro.joulebug.pbj.carebug.R;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

import ui.SocialStatusHelper;
import app.analytics.DialogHelper;
import app.account.AppManager;
import app.account.AppUtils;
import api.ApiEndpoints;

/**
 * Settings screen for connecting and disconnecting the Google account. Connecting signs in with
 * Google for an id token and sends it with request 1213; disconnecting sends request 112.
 */
public class GoogleAccountActivity extends BaseActivity implements GoogleApiClient.OnConnectionFailedListener {

    /**
     * Preference key read by isConnected and written by setConnectedState; it defaults to false on
     * a fresh install.
     */
    private static final String PREF_GOOGLE_CONNECTED = "prefs_google_connected";
    private final SocialStatusHelper statusHelper = new SocialStatusHelper(this);
    private GoogleApiClient googleApiClient;
    private Button loginButton;

    private boolean isConnected() {
        return AppManager.getPreferences().getBoolean(PREF_GOOGLE_CONNECTED, false);
    }

    private void onLoginButtonClick(View v) {
        if (isConnected()) {
            progressDialog = DialogHelper.showProgressDialog(getString(R.string.disconnect_google), this);
            AppManager.getRequestManager().postAsync(ApiEndpoints.disconnectGoogle(AppManager.accessToken, AppManager.currentProfile.id), this);
        } else {
            // Code 697 must match the check in onActivityResult, or the sign-in result is ignored.
            startActivityForResult(Auth.GoogleSignInApi.getSignInIntent(googleApiClient), 697);
        }
    }

    /**
     * Writes the flag and the button label together so they cannot drift apart. It touches a view,
     * so callers run it on the UI thread.
     */
    private void setConnectedState(boolean connected) {
        AppManager.getPreferences().edit().putBoolean(PREF_GOOGLE_CONNECTED, connected).apply();
        loginButton.setText(connected ? R.string.disconnect_google : R.string.connect_google);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 697) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            // A cancelled or failed sign-in, or a result without an account, only shows a toast:
            // no request is sent and the stored state is unchanged.
            if (result != null && result.isSuccess() && result.getSignInAccount() != null) {
                // The token is kept globally before posting, since connectGoogle() is called here
                // with no arguments.
                AppManager.idToken = result.getSignInAccount().getIdToken();
                progressDialog = DialogHelper.showProgressDialog(getString(R.string.connect_google), this);
                AppManager.getRequestManager().postAsync(ApiEndpoints.connectGoogle(), this);
            } else {
                Toast.makeText(this, getString(R.string.problem_connecting_google), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onComplete(int requestCode, String response) {
        switch (requestCode) {
            case 1213:
                AppUtils.updateUser(this, response);
                runOnUiThread(() -> showResult(true, R.string.added));
                break;
            case 112:
                // Access is revoked only if the client is connected at that moment; either way the
                // stored id token is cleared and the state becomes disconnected.
                if (googleApiClient.isConnected()) {
                    Auth.GoogleSignInApi.revokeAccess(googleApiClient);
                }
                AppManager.idToken = null;
                runOnUiThread(() -> showResult(false, R.string.deleted));
                break;
        }
        // Runs after the switch for every completed request code, including codes the switch does
        // not handle.
        AppUtils.setProfileChanged(true);
        super.onComplete(requestCode, response);
    }

    private void showResult(boolean connected, int messageRes) {
        DialogHelper.dismissProgressDialog(this, progressDialog);
        statusHelper.updateStatus(getString(R.string.google), getString(messageRes));
        setConnectedState(connected);
    }

    @Override
    public void onError(int requestCode, String response, String errorMessage) {
        // On failure the preference and label keep their previous values, so the screen still
        // shows the state from before the attempt.
        runOnUiThread(() -> DialogHelper.dismissProgressDialog(this, progressDialog));
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this, getString(R.string.problem_connecting_google), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_settings_google, 0, getString(R.string.google));

        googleApiClient = new GoogleApiClient.Builder(this)
                .addOnConnectionFailedListener(this)
                .addApi(Auth.GOOGLE_SIGN_IN_API)
                .build();
        // Connecting here lets the disconnect path later find the client connected and revoke
        // access.
        googleApiClient.connect();

        loginButton = findViewById(R.id.google_login);
        loginButton.setOnClickListener(v -> onLoginButtonClick(v));
        setConnectedState(isConnected());
    }
}
