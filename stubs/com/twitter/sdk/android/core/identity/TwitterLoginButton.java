// Stand-in for Twitter Kit's TwitterLoginButton: a click authorizes through the local OAuthActivity; the result makes the active session and calls the callback.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.Button;

import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;

public class TwitterLoginButton extends Button {

    static final int REQUEST_CODE = 140;

    private Callback<TwitterSession> callback;

    public TwitterLoginButton(Context context) {
        super(context);
        setText("Log in with Twitter");
        setOnClickListener(v -> authorize());
    }

    public void setCallback(Callback<TwitterSession> callback) {
        this.callback = callback;
    }

    /**
     * Must receive the host activity's results; only the authorization result is used.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CODE || callback == null) {
            return;
        }
        if (resultCode == Activity.RESULT_OK && data != null
                && data.getStringExtra(OAuthActivity.EXTRA_TOKEN) != null) {
            TwitterSession session = new TwitterSession(
                    new TwitterAuthToken(data.getStringExtra(OAuthActivity.EXTRA_TOKEN),
                            data.getStringExtra(OAuthActivity.EXTRA_TOKEN_SECRET)),
                    data.getLongExtra(OAuthActivity.EXTRA_USER_ID, 0L),
                    data.getStringExtra(OAuthActivity.EXTRA_SCREEN_NAME));
            TwitterCore.getInstance().getSessionManager().setActiveSession(session);
            callback.success(new Result<>(session, null));
        } else {
            callback.failure(new TwitterException("Authorize failed."));
        }
    }

    private void authorize() {
        if (callback == null) {
            throw new IllegalStateException("Callback must not be null, did you call setCallback?");
        }
        Context context = getContext();
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            context = ((ContextWrapper) context).getBaseContext();
        }
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            callback.failure(new TwitterException("Authorization failed, no running activity."));
            return;
        }
        Activity activity = (Activity) context;
        activity.startActivityForResult(new Intent(activity, OAuthActivity.class), REQUEST_CODE);
    }
}
