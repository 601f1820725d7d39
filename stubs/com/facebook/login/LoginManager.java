// Stand-in for the Facebook Android SDK's LoginManager: logs in through the local FacebookActivity and hands its token to the registered callback.
package com.facebook.login;

import android.app.Activity;
import android.content.Intent;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.CallbackManagerImpl;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;

/**
 * Unlike the SDK, logging in never leaves the process: the local FacebookActivity answers with a
 * token, and logOut clears only the current token, not the current Profile that the SDK also
 * clears.
 */
public class LoginManager {

    private static LoginManager instance;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /**
     * The callback hears the outcome of the login screen once the activity passes its result to
     * callbackManager.onActivityResult.
     */
    public void registerCallback(CallbackManager callbackManager,
                                 final FacebookCallback<LoginResult> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(
                CallbackManagerImpl.LOGIN_REQUEST_CODE,
                (resultCode, data) -> onActivityResult(resultCode, data, callback));
    }

    /**
     * The SDK rejects publish permissions passed here with a FacebookException; this stub passes
     * any list through unchecked.
     */
    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        startLogin(activity, permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        startLogin(activity, permissions);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void startLogin(Activity activity, Collection<String> permissions) {
        Intent intent = new Intent(activity, FacebookActivity.class);
        intent.putStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS,
                new ArrayList<>(permissions));
        activity.startActivityForResult(intent, CallbackManagerImpl.LOGIN_REQUEST_CODE);
    }

    /**
     * A token in the result becomes the current one before the callback hears of it.
     */
    boolean onActivityResult(int resultCode, Intent data, FacebookCallback<LoginResult> callback) {
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return true;
        }
        String error = data.getStringExtra(FacebookActivity.EXTRA_ERROR);
        String token = data.getStringExtra(FacebookActivity.EXTRA_TOKEN);
        if (error != null || token == null) {
            callback.onError(new FacebookException(error != null ? error : "Login returned no token"));
            return true;
        }
        AccessToken accessToken = new AccessToken(token,
                data.getStringExtra(FacebookActivity.EXTRA_APPLICATION_ID),
                data.getStringExtra(FacebookActivity.EXTRA_USER_ID),
                data.getStringArrayListExtra(FacebookActivity.EXTRA_PERMISSIONS),
                new Date(data.getLongExtra(FacebookActivity.EXTRA_EXPIRES, 0L)));
        AccessToken.setCurrentAccessToken(accessToken);
        callback.onSuccess(new LoginResult(accessToken));
        return true;
    }
}
