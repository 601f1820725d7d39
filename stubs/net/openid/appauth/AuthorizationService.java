// Stand-in for AppAuth's AuthorizationService: builds the intent of the local authorization page for a request.
package net.openid.appauth;

import android.content.Context;
import android.content.Intent;

public class AuthorizationService {

    private final Context context;

    public AuthorizationService(Context context) {
        this.context = context;
    }

    public Intent getAuthorizationRequestIntent(AuthorizationRequest request) {
        Intent intent = new Intent(context, AuthorizationManagementActivity.class);
        intent.putExtra(AuthorizationManagementActivity.EXTRA_CLIENT_ID, request.clientId);
        intent.putExtra(AuthorizationManagementActivity.EXTRA_RESPONSE_TYPE, request.responseType);
        intent.putExtra(AuthorizationManagementActivity.EXTRA_REDIRECT_URI,
                request.redirectUri != null ? request.redirectUri.toString() : null);
        intent.putExtra(AuthorizationManagementActivity.EXTRA_AUTHORIZATION_ENDPOINT,
                request.configuration.authorizationEndpoint != null
                        ? request.configuration.authorizationEndpoint.toString() : null);
        intent.putExtra(AuthorizationManagementActivity.EXTRA_SCOPE, request.scope);
        intent.putExtra(AuthorizationManagementActivity.EXTRA_STATE, request.state);
        return intent;
    }
}
