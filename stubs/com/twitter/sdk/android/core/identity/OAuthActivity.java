// Stand-in for Twitter Kit's OAuthActivity (authorization web flow): authorizes the local user and returns a new token and secret.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.twitter.sdk.android.core.TwitterAuthToken;
import com.twitter.sdk.android.core.TwitterSession;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OAuthActivity extends Activity {

    static final String EXTRA_TOKEN = "tk";
    static final String EXTRA_TOKEN_SECRET = "ts";
    static final String EXTRA_USER_ID = "user_id";
    static final String EXTRA_SCREEN_NAME = "screen_name";

    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Sessions authorized in this process by token; the local Twitter API accepts only these tokens.
     */
    public static final Map<String, TwitterSession> issuedSessions = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences prefs = getSharedPreferences("com.twitter.local", MODE_PRIVATE);
        long userId = prefs.getLong("user_id", 0L);
        if (userId == 0L) {
            userId = 1L + (RANDOM.nextLong() & Long.MAX_VALUE) % 999999999999L;
            prefs.edit().putLong("user_id", userId).apply();
        }
        String screenName = "user" + userId;
        String token = userId + "-" + randomString(20);
        String secret = randomString(32);
        issuedSessions.put(token, new TwitterSession(new TwitterAuthToken(token, secret), userId, screenName));

        Intent result = new Intent();
        result.putExtra(EXTRA_TOKEN, token);
        result.putExtra(EXTRA_TOKEN_SECRET, secret);
        result.putExtra(EXTRA_USER_ID, userId);
        result.putExtra(EXTRA_SCREEN_NAME, screenName);
        setResult(RESULT_OK, result);
        finish();
    }

    private static String randomString(int bytes) {
        byte[] data = new byte[bytes];
        RANDOM.nextBytes(data);
        return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
