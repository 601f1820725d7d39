/*
 * Links Facebook login to the app's API. onActivityResult hands each result to the SDK's
 * CallbackManager, which reports to onSuccess or onError here. A successful Facebook login then
 * runs connectSocialService(3), which either links Facebook to the signed-in account or logs in
 * with the Facebook token. API replies return through onComplete and onError. An error code 2
 * opens DuplicateLoginActivity, and the account chosen there retries the login with that id.
 * mShownDialog is the progress dialog shared by these steps: it is opened in onActivityResult and
 * closed when a step finishes or fails.
 */
package com.lanretro.joulebug.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import auth.AuthProvider;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;
import app.util.StringUtils;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;

import social.SocialConnector;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.DuplicateLoginActivity;
import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.pbj.carebug.R;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.Arrays;

/**
 * Links Facebook login to the app's API. Request codes used here: 3 connects the account, 18777
 * logs in, 1000 returns the account chosen in DuplicateLoginActivity, and 64206 is the Facebook
 * login result.
 */
public class FacebookConnector implements SocialConnector, ApiCallback,
        FacebookCallback<LoginResult> {

    /**
     * Sent as the "context" extra to DuplicateLoginActivity.
     */
    private static final String TYPE = "facebook";
    private final LoginManager mLoginManager;
    /**
     * Reassigned on each showProgressDialog call. Dismiss calls pass whatever it holds, including
     * null before any dialog has been shown.
     */
    public ProgressDialog mShownDialog = null;
    private final BaseActivity mActivity;
    private final CallbackManager mCallbackManager;

    public FacebookConnector(BaseActivity activity) {

        mActivity = activity;
        mLoginManager = LoginManager.getInstance();
        mCallbackManager = CallbackManager.Factory.create();
        //all callback come here
        addCallback(this);
    }

    public void addCallback(FacebookCallback<LoginResult> callback) {

        if (callback != null) {
            mLoginManager.registerCallback(mCallbackManager, callback);
        }
    }

    public void authenticate() {
    }

    /**
     * Needs an unexpired current token. If an app access token is already stored, the connect
     * request carries the caller's code and replies to this connector; otherwise the method logs
     * in with the Facebook token.
     */
    public void connectSocialService(int requestCode) {

        //check if session is already open
        if (isOpened()) {

            //already signed in to the app: connect facebook to the account
            if (StringUtils.isNotEmpty(AppManager.accessToken)) {
                ApiRequest request = ApiEndpoints.connectSocial(requestCode, this);
                AppManager.getRequestManager().postAsyncWithListener(request, mActivity, this);
            } else {
                //sign in with facebook
                ApiRequest request = ApiEndpoints.loginWithSocialProvider(AuthProvider.facebook, getAccessToken()[0], null, null);
                AppManager.getRequestManager().postAsync(request, mActivity);
            }
        } else {
            //if not open close the dialog since the callback will never be called
            DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
        }
    }

    @Override
    public String[] getAccessToken() {

        // Returns a one-element array holding the current token, or an empty array when there is
        // none, so callers must check before reading index 0.
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null) {
            return new String[]{token.getToken()};
        }
        return new String[]{};
    }

    public CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    public String getStringType() {
        return "facebook";
    }

    @Override
    public String getType() {
        return "FacebookConnector";
    }

    /**
     * Parses the error body as a Response. For code 2, the same body is read again as a Profile
     * carrying the duplicate users and handed to DuplicateLoginActivity, whose reply returns as
     * request code 1000; if that parse yields null, nothing further happens. Any other code, or a
     * body without meta, closes the dialog and logs out of Facebook.
     */
    public void handleResponseError(String errorReason, int requestCode, String responseString) {

        Response response = AppUtils.parseJson(Response.class, responseString, true);

        if (response != null && response.meta != null) {

            // the facebook account matches more than one user
            if (response.meta.errorCode == 2) {
                Profile surrogate = AppUtils.parseJson(Profile.class, responseString, true);
                if (surrogate != null) {
                    Intent intent = new Intent(mActivity, DuplicateLoginActivity.class);
                    intent.putExtra("duplicateUsers", surrogate);
                    intent.putExtra("context", TYPE);
                    mActivity.startActivityForResult(intent, 1000);
                }
            } else {
                DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
                logout();
            }
        } else {
            DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
            logout();
        }

    }

    public boolean hasPermission(String permission) {

        AccessToken token = AccessToken.getCurrentAccessToken();
        // True only for an unexpired current token that has been granted this permission.
        return token != null && !token.isExpired()
                && token.getPermissions().contains(permission);
    }

    public boolean isOpened() {

        AccessToken token = AccessToken.getCurrentAccessToken();
        return token != null && !token.isExpired();
    }

    /**
     * Clears the SDK login and the app's Facebook flag, but leaves AppManager.accessToken and the
     * stored preferences untouched.
     */
    public void logout() {
        AppManager.logWithTag(mActivity.getLocalClassName(), "Logging out of Facebook session.");
        mLoginManager.logOut();
        AppUtils.setFacebookLoggedIn(false);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // The SDK sees every result first. For its own login result it calls onSuccess or onError
        // here before the switch runs, so the new token is already current when case 64206 checks
        // isOpened.
        mCallbackManager.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // account chosen in DuplicateLoginActivity
            case 1000:
                // Shown before preAccountDeduplication, which closes it again if no account id
                // came back.
                mShownDialog = DialogHelper.showProgressDialog(
                        mActivity.getString(R.string.logging_in_to_facebook),
                        mActivity);
                preAccountDeduplication(requestCode, resultCode, data);
                break;

            // facebook login
            case 64206:
                // A cancelled or failed login closes the dialog, shows an error dialog and clears
                // the app's Facebook flag.
                if (resultCode == Activity.RESULT_OK) {

                    mShownDialog = DialogHelper.showProgressDialog(
                            mActivity.getString(R.string.logging_in_to_facebook),
                            mActivity);
                    // Code 3 is the connect code, and onComplete refreshes the user when it
                    // succeeds.
                    connectSocialService(3);
                } else {

                    DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
                    DialogHelper.showConfirmDialog(mActivity, "",
                            mActivity.getString(R.string.problem_connecting_facebook),
                            mActivity.getString(R.string.ok), null, null);
                    AppUtils.setFacebookLoggedIn(false);
                }
                break;
            default:
        }
    }

    /**
     * Code 18777 stores the login. Code 3 refreshes the user and closes the dialog. Every code is
     * then passed on to the activity.
     */
    @Override
    public void onComplete(int requestCode, String responseString) {

        if (requestCode == 18777) {
            postLoginWithFacebook(responseString);
        } else {

            if (requestCode == 3) {
                AppUtils.updateUser(mActivity, responseString);
                if (mShownDialog != null) {
                    DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
                }
            }
        }

        // Runs after the local handling, so for 18777 the new token is already stored when the
        // activity sees the reply.
        mActivity.onComplete(requestCode, responseString);
    }

    /**
     * The dialog always closes. Only codes 3, 2314 and 18777 reach error handling; the rest are
     * otherwise ignored.
     */
    @Override
    public void onError(int requestCode, String responseString, String errorReason) {

        DialogHelper.dismissProgressDialog(mActivity, mShownDialog);

        if (requestCode == 3
                || requestCode == 2314
                || requestCode == 18777) {
            handleResponseError(errorReason, requestCode, responseString);
        }
    }

    @Override
    public void onCancel() {
    }

    /**
     * Replaces any residual token with the new access token in preferences and in AppManager,
     * marks Facebook as logged in and saves the parsed login to user.json. The last-refresh time
     * is set to 0 before refreshData runs. The body must parse as an Authentication, because its
     * access_token is read directly.
     */
    public void postLoginWithFacebook(String responseString) {

        Authentication authentication = AppUtils.parseJson(Authentication.class, responseString, true);
        SharedPreferences sharedPreferences = AppManager.getPreferences();
        // Each edit() is applied on its own rather than batched into one commit.
        sharedPreferences.edit().remove("prefs_residual_access_token").apply();
        sharedPreferences.edit().putString("access_token", authentication.access_token).apply();
        AppManager.accessToken = authentication.access_token;
        AppUtils.setFacebookLoggedIn(true);
        AppUtils.writeToFile(authentication.toString(), "user.json");
        sharedPreferences.edit().putLong("prefs_last_data_refresh", 0).apply();
        AppManager.refreshData(mActivity);
        DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
    }

    public void postMessage(String description, String title, Uri uri) {
    }

    /**
     * With a "chosenLoginID" extra, this repeats the Facebook login for that account, routes the
     * reply to this connector and returns true. A missing intent or extra logs out, closes the
     * dialog and returns false.
     */
    public boolean preAccountDeduplication(int requestCode, int resultCode, Intent data) {

        String chosenID = ((data != null)
                ? data.getStringExtra("chosenLoginID") : null);
        if (chosenID != null) {

            ApiRequest request = ApiEndpoints.loginWithSocialProvider(AuthProvider.facebook, getAccessToken()[0], null, chosenID);
            AppManager.getRequestManager().postAsyncWithListener(request, mActivity, this);
            return true;
        }
        logout();
        DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
        return false;
    }

    /**
     * Does nothing unless it gets an activity, at least one permission and an unexpired current
     * token; otherwise the request is dropped with no feedback.
     */
    public void requestPublishPermissions(Activity fragmentActivity, String... permissionsList) {

        if (fragmentActivity != null && permissionsList != null && permissionsList.length != 0) {

            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null && !token.isExpired()) {
                mLoginManager.logInWithPublishPermissions(fragmentActivity,
                        Arrays.asList(permissionsList));
            }
        }
    }

    //Read permission requests
    public void requestReadPermissions(Activity fragmentActivity, String... permissionsList) {

        // Uses the same checks as the publish request: a missing activity, an empty permission
        // list or no unexpired token means nothing is requested.
        if (fragmentActivity != null && permissionsList != null && permissionsList.length != 0) {

            AccessToken token = AccessToken.getCurrentAccessToken();
            if (token != null && !token.isExpired()) {
                mLoginManager.logInWithReadPermissions(fragmentActivity,
                        Arrays.asList(permissionsList));
            }
        }
    }

    /**
     * An id of 0, or an id not found in the activity, gives a new LoginButton that is not attached
     * to any layout. Publish permissions are set before read permissions; an exception from either
     * is recorded and the button is still returned.
     */
    public LoginButton setupFacebookLoginButton(int id, String[] readPermissions, String[] publishPermissions) {

        LoginButton fbLoginButton;
        if (id == 0) {
            fbLoginButton = new LoginButton(mActivity);
        } else {
            fbLoginButton = mActivity.findViewById(id);
        }

        if (fbLoginButton == null) {
            fbLoginButton = new LoginButton(mActivity);
        }

        try {
            if (publishPermissions != null) {
                fbLoginButton.setPublishPermissions(publishPermissions);
            }
            if (readPermissions != null) {
                fbLoginButton.setReadPermissions(readPermissions);
            }
        } catch (Exception e) {
            AppManager.recordException(e);
        }

        return fbLoginButton;
    }

    //FacebookCallback
    @Override
    public void onSuccess(LoginResult loginResult) {

        // Only an unexpired token is made current.
        AccessToken token = loginResult.getAccessToken();
        if (token != null && !token.isExpired()) {
            AccessToken.setCurrentAccessToken(token);
        }
    }

    @Override
    public void onError(FacebookException e) {

        // Shows the SDK's own error message in a confirm dialog.
        DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
        DialogHelper.showConfirmDialog(mActivity, "", e.getMessage(),
                mActivity.getString(R.string.ok), null, null);
    }

}
