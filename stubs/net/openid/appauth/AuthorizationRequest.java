// Stand-in for AppAuth's AuthorizationRequest: an OAuth 2.0 authorization request with its state and optional PKCE verifier.
package net.openid.appauth;

import android.net.Uri;
import android.util.Base64;

import java.security.SecureRandom;

public class AuthorizationRequest {

    private static final SecureRandom RANDOM = new SecureRandom();

    public final AuthorizationServiceConfiguration configuration;
    public final String clientId;
    public final String responseType;
    public final Uri redirectUri;
    public final String scope;
    public final String state;
    public final String codeVerifier;

    private AuthorizationRequest(Builder builder) {
        configuration = builder.configuration;
        clientId = builder.clientId;
        responseType = builder.responseType;
        redirectUri = builder.redirectUri;
        scope = builder.scope;
        state = builder.state;
        codeVerifier = builder.codeVerifier;
    }

    static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    public static final class Builder {

        private final AuthorizationServiceConfiguration configuration;
        private final String clientId;
        private final String responseType;
        private final Uri redirectUri;
        private String scope;
        private final String state = randomToken();
        private String codeVerifier = randomToken();

        public Builder(AuthorizationServiceConfiguration configuration, String clientId,
                       String responseType, Uri redirectUri) {
            this.configuration = configuration;
            this.clientId = clientId;
            this.responseType = responseType;
            this.redirectUri = redirectUri;
        }

        public Builder setScope(String scope) {
            this.scope = scope;
            return this;
        }

        /**
         * Null sends the request without PKCE.
         */
        public Builder setCodeVerifier(String codeVerifier) {
            this.codeVerifier = codeVerifier;
            return this;
        }

        public AuthorizationRequest build() {
            return new AuthorizationRequest(this);
        }
    }
}
