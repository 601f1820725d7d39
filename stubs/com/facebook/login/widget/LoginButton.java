// Stand-in for the Facebook Android SDK's LoginButton: a click logs in with the set permissions, or logs out when a token is open.
package com.facebook.login.widget;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.widget.Button;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Unlike the SDK's button, which asks the user to confirm a log-out and follows token changes,
 * this one logs out at once and updates its text only when built or clicked.
 */
public class LoginButton extends Button {

    private List<String> readPermissions = Collections.emptyList();
    private List<String> publishPermissions = Collections.emptyList();

    public LoginButton(Context context) {
        super(context);
        setOnClickListener(v -> onLoginClick());
        updateText();
    }

    /**
     * A login asks for read or publish permissions, not both.
     */
    public void setReadPermissions(String... permissions) {
        if (!publishPermissions.isEmpty()) {
            throw new UnsupportedOperationException(
                    "Cannot call setReadPermissions after setPublishPermissions has been called.");
        }
        readPermissions = Arrays.asList(permissions);
    }

    public void setPublishPermissions(String... permissions) {
        if (!readPermissions.isEmpty()) {
            throw new UnsupportedOperationException(
                    "Cannot call setPublishPermissions after setReadPermissions has been called.");
        }
        publishPermissions = Arrays.asList(permissions);
    }

    private void onLoginClick() {
        LoginManager loginManager = LoginManager.getInstance();
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token != null && !token.isExpired()) {
            loginManager.logOut();
        } else if (!publishPermissions.isEmpty()) {
            loginManager.logInWithPublishPermissions(getActivity(), publishPermissions);
        } else {
            loginManager.logInWithReadPermissions(getActivity(), readPermissions);
        }
        // A login's token arrives later through the activity result, so the text still reads Log
        // in here.
        updateText();
    }

    private void updateText() {
        AccessToken token = AccessToken.getCurrentAccessToken();
        setText(token != null && !token.isExpired() ? "Log out" : "Log in with Facebook");
    }

    private Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity)) {
            throw new IllegalStateException("LoginButton needs an Activity context to log in");
        }
        return (Activity) context;
    }
}
