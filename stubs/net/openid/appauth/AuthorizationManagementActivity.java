// Stand-in for AppAuth's AuthorizationManagementActivity (browser authorization flow): the local authorization page checks the request and grants the local user a code that starts with the user's id.
package net.openid.appauth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;

public class AuthorizationManagementActivity extends Activity {

    static final String EXTRA_CLIENT_ID = "net.openid.appauth.client_id";
    static final String EXTRA_RESPONSE_TYPE = "net.openid.appauth.response_type";
    static final String EXTRA_REDIRECT_URI = "net.openid.appauth.redirect_uri";
    static final String EXTRA_AUTHORIZATION_ENDPOINT = "net.openid.appauth.authorization_endpoint";
    static final String EXTRA_SCOPE = "net.openid.appauth.scope";
    static final String EXTRA_STATE = "net.openid.appauth.state";
    private static final String LOCAL_USER_ID = "local.user";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent request = getIntent();
        Intent result = new Intent();
        try {
            AuthorizationException error = null;
            if (TextUtils.isEmpty(request.getStringExtra(EXTRA_AUTHORIZATION_ENDPOINT))) {
                error = new AuthorizationException("invalid_request", "No authorization endpoint");
            } else if (TextUtils.isEmpty(request.getStringExtra(EXTRA_CLIENT_ID))) {
                error = new AuthorizationException("invalid_request", "client_id is missing");
            } else if (TextUtils.isEmpty(request.getStringExtra(EXTRA_REDIRECT_URI))) {
                error = new AuthorizationException("invalid_request", "redirect_uri is missing");
            } else if (!"code".equals(request.getStringExtra(EXTRA_RESPONSE_TYPE))) {
                error = new AuthorizationException("unsupported_response_type",
                        "Only the code response type is supported");
            }
            if (error != null) {
                result.putExtra(AuthorizationException.EXTRA_EXCEPTION, error.toJsonString());
                setResult(RESULT_CANCELED, result);
            } else {
                AuthorizationResponse response = new AuthorizationResponse(
                        LOCAL_USER_ID + "-" + AuthorizationRequest.randomToken(), request.getStringExtra(EXTRA_STATE),
                        request.getStringExtra(EXTRA_SCOPE));
                result.putExtra(AuthorizationResponse.EXTRA_RESPONSE, response.toJsonString());
                setResult(RESULT_OK, result);
            }
        } catch (JSONException e) {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
