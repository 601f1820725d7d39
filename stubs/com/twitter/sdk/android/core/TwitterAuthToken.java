// Stand-in for Twitter Kit's TwitterAuthToken: an OAuth 1.0a token and secret.
package com.twitter.sdk.android.core;

public class TwitterAuthToken {

    public final String token;
    public final String secret;

    public TwitterAuthToken(String token, String secret) {
        this.token = token;
        this.secret = secret;
    }

    /**
     * OAuth 1.0a tokens carry no expiry; they stay valid until revoked.
     */
    public boolean isExpired() {
        return false;
    }
}
