// Stand-in for AppAuth's AuthorizationResponse: the authorization code and state returned to the app.
package net.openid.appauth;

import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

public class AuthorizationResponse {

    public static final String EXTRA_RESPONSE = "net.openid.appauth.AuthorizationResponse";

    public final String authorizationCode;
    public final String state;
    public final String scope;

    AuthorizationResponse(String authorizationCode, String state, String scope) {
        this.authorizationCode = authorizationCode;
        this.state = state;
        this.scope = scope;
    }

    /**
     * Null when the intent carries no response.
     */
    public static AuthorizationResponse fromIntent(Intent data) {
        String json = data == null ? null : data.getStringExtra(EXTRA_RESPONSE);
        if (json == null) {
            return null;
        }
        try {
            JSONObject response = new JSONObject(json);
            return new AuthorizationResponse(response.optString("code", null),
                    response.optString("state", null), response.optString("scope", null));
        } catch (JSONException e) {
            throw new IllegalArgumentException("Intent contains malformed auth response", e);
        }
    }

    String toJsonString() throws JSONException {
        return new JSONObject().put("code", authorizationCode).put("state", state)
                .put("scope", scope).toString();
    }
}
