// Stand-in for AppAuth's AuthorizationException: an OAuth error returned to the app.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationException extends Exception {

    public static final String EXTRA_EXCEPTION = "net.openid.appauth.AuthorizationException";

    public final String error;
    public final String errorDescription;

    public AuthorizationException(String error, String errorDescription) {
        super(error + ": " + errorDescription);
        this.error = error;
        this.errorDescription = errorDescription;
    }

    /**
     * Null when the intent carries no exception.
     */
    public static AuthorizationException fromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_EXCEPTION);
        if (json == null) {
            return null;
        }
        try {
            JSONObject exception = new JSONObject(json);
            return new AuthorizationException(exception.optString("error", null),
                    exception.optString("errorDescription", null));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Intent contains malformed exception data", e);
        }
    }

    String toJsonString() throws JSONException {
        return new JSONObject().put("error", error).put("errorDescription", errorDescription).toString();
    }
}
