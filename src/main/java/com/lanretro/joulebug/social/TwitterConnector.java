/*
 * Links a Twitter account to the app's API through the Twitter SDK's active session. isOpened
 * reloads that session into mSession on every call, and methods that read mSession call it first.
 * connectSocialService posts a connect request with code 0 when a session is open and otherwise
 * presses the login button; logout posts a disconnect with code 5. onComplete refreshes the user
 * for those codes, clears the session after a disconnect, closes the progress dialog and forwards
 * the reply to the activity. requestFollowers looks up the user's followers in the app by Twitter
 * id, and restoreLegacySession rebuilds a session from tokens kept in the "twitter-session"
 * preferences.
 */
package com.lanretro.joulebug.social;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Process;
import android.text.TextUtils;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;

import social.SocialConnector;

import com.lanretro.joulebug.pbj.carebug.R;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;
import com.twitter.sdk.android.core.models.User;
import com.twitter.sdk.android.core.services.AccountService;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public class TwitterConnector implements SocialConnector, ApiCallback {

    private static final String TYPE = "twitter";
    /**
     * Keys for the token and secret in the "twitter-session" preferences.
     */
    private static final String OAUTH_TOKEN = "oauth_token";
    private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
    private final Activity mActivity;
    private TwitterLoginButton mLoginButton;
    /**
     * Overwritten by every isOpened call and may be null.
     */
    private TwitterSession mSession;

    private ProgressDialog mShownDialog = null;

    public TwitterConnector(Activity activity) {
        mActivity = activity;
        // The activity must implement ApiCallback because onComplete forwards replies to it
        // through a cast; any other activity throws IllegalArgumentException here.
        if (!(activity instanceof ApiCallback)) {
            throw new IllegalArgumentException("TwitterConnector constructor: Activity must " +
                    "implement ResponseListener.");
        }
    }

    public void authenticate() {
        // Presses the button only when no session is open and a button was set through
        // setLoginButton; otherwise nothing happens.
        if (!isOpened() && mLoginButton != null) {
            mLoginButton.performClick();
        }
    }

    public void connectSocialService(int requestCode) {

        if (isOpened()) {
            // The dialog opened here is closed by onComplete or onError for code 0.
            mShownDialog = DialogHelper.showProgressDialog(
                    mActivity.getString(R.string.logging_in_to_twitter),
                    mActivity);
            ApiRequest request = ApiEndpoints.connectSocial(0,
                    this);
            AppManager.getRequestManager().postAsyncWithListener(request, mActivity, this);
        } else {
            authenticate();
        }
    }

    public String getStringType() {
        return TYPE;
    }

    @Override
    public String getType() {
        return "TwitterConnector";
    }

    @Override
    public String[] getAccessToken() {
        // The token comes first and the secret second; returns null, not an empty array, when no
        // session is open.
        return isOpened() ?
                new String[]{mSession.getAuthToken().token, mSession.getAuthToken().secret} : null;
    }

    /**
     * Get login button
     */
    public TwitterLoginButton getLoginButton() {
        return mLoginButton;
    }

    /**
     * Check if session is open
     */
    public boolean isOpened() {
        // As a side effect, stores the SDK's active session in mSession. The session counts as
        // open only if it has an auth token that has not expired.
        mSession = TwitterCore.getInstance().getSessionManager().getActiveSession();
        return mSession != null && mSession.getAuthToken() != null && !mSession.getAuthToken().isExpired();
    }

    /**
     * Unlink twitter from account
     */
    public void logout() {
        // The SDK session stays active until the server confirms the disconnect; onComplete clears
        // it for code 5.
        ApiRequest request = ApiEndpoints.disconnectSocial(5,
                TYPE);
        AppManager.getRequestManager().postAsyncWithListener(request, mActivity, this);
        mShownDialog = DialogHelper.showProgressDialog(
                mActivity.getString(R.string.logging_out_of_twitter),
                mActivity);
    }

    @Override
    public void onComplete(int requestCode, String response) {

        // Codes other than 0 and 5 skip the switch but still close the dialog and are forwarded.
        switch (requestCode) {
            case 0:
                AppUtils.updateUser(mActivity, response);
                break;
            case 5:
                TwitterCore.getInstance().getSessionManager().clearActiveSession();
                AppUtils.updateUser(mActivity, response);
                break;
        }
        DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
        ((ApiCallback) mActivity).onComplete(requestCode, response);
    }


    @Override
    public void onError(int requestCode, String response, String errorReason) {
        // Errors only close the dialog; the activity is not told.
        DialogHelper.dismissProgressDialog(mActivity, mShownDialog);
    }

    public void postMessage(String description, String title, Uri link) {
        //Not implemented
    }

    /**
     * Runs on a background thread. isOpened also sets the mSession used below. Follower ids go to
     * searchUsersByValues under "twitterId", and an empty list sends nothing. No cursor is passed.
     */
    public void requestFollowers() {

        new Thread(() -> {
            // The thread only checks the session and queues the call; the reply arrives in the
            // callback below.
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
            if (!isOpened()) {
                return;
            }

            MyTwitterApiClient twitterApiClient = new MyTwitterApiClient(mSession);

            CustomService service = twitterApiClient.getCustomService();
            // Asks followers/list for the signed-in user's id; with no cursor, only the first page
            // the API returns is used.
            Call<UserResult> call = service.show(mSession.getUserId());

            call.enqueue(new Callback<UserResult>() {

                @Override
                public void failure(TwitterException exception) {
                    exception.printStackTrace();
                    // Only failure closes the dialog; success leaves mShownDialog as it is.
                    DialogHelper.dismissProgressDialog(mActivity,
                            mShownDialog);
                }

                @Override
                public void success(Result<UserResult> result) {

                    // A missing result, body or user list sends nothing.
                    if (result != null && result.data != null && result.data.users != null) {

                        ArrayList<String> list = new ArrayList<String>();
                        for (User user : result.data.users) {
                            list.add(user.idStr);
                        }

                        if (!list.isEmpty()) {
                            ApiRequest request = ApiEndpoints
                                    .searchUsersByValues("twitterId", list);
                            AppManager.getRequestManager().postAsync(request, mActivity);
                        }
                    }
                }
            });
        }).start();
    }

    /**
     * Restores a session stored under the old preference keys
     */
    public void restoreLegacySession() {

        // Runs only when no session is open and the current profile has Twitter linked. An empty
        // stored token stops it, but the secret may be empty.
        if (!isOpened()
                && AppManager.currentProfile != null
                && AppManager.currentProfile.twitter) {

            SharedPreferences sharedPreferences = mActivity
                    .getSharedPreferences("twitter-session", 0);
            String oauthToken = sharedPreferences.getString(OAUTH_TOKEN, "");
            String oauthSecret = sharedPreferences.getString(OAUTH_TOKEN_SECRET, "");
            if (TextUtils.isEmpty(oauthToken)) {
                return;
            }

            // A temporary session with user id 0 and an empty name, used only to verify the stored
            // token.
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(oauthToken,
                            oauthSecret), 0L, "");
            AccountService accountService = new TwitterApiClient(session).getAccountService();
            // The three flags are include entities, skip status and include email; a verified
            // reply supplies the real user id and screen name.
            accountService.verifyCredentials(false, true, false)
                    .enqueue(new Callback<User>() {

                        @Override
                        public void success(Result<User> result) {

                            if (result != null && result.data != null) {
                                // The rebuilt session keeps the stored token and secret and
                                // becomes the SDK's active session, so later isOpened calls find
                                // it.
                                mSession = new TwitterSession(
                                        new TwitterAuthToken(oauthToken,
                                                oauthSecret),
                                        result.data.id, result.data.screenName);
                                TwitterCore.getInstance().getSessionManager().setActiveSession(mSession);
                            }
                        }

                        // A failed check sets no session and leaves everything as it was.
                        @Override
                        public void failure(TwitterException exception) {
                        }
                    });
        }
    }

    /**
     * Set login button
     */
    public void setLoginButton(TwitterLoginButton loginButton) {
        mLoginButton = loginButton;
    }

    /**
     * Retrofit interface for followers/list.json that sends the user id as the user_id query.
     */
    interface CustomService {

        @GET("/1.1/followers/list.json")
        Call<UserResult> show(@Query("user_id") long userId);
    }
}
