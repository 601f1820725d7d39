// Stand-in for the Facebook Android SDK's FacebookActivity (login dialog): grants the requested permissions to the local user and returns a new token that starts with the user's id.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FacebookActivity extends Activity {

    public static final String EXTRA_PERMISSIONS = "com.facebook.permissions";
    public static final String EXTRA_TOKEN = "com.facebook.token";
    public static final String EXTRA_APPLICATION_ID = "com.facebook.application_id";
    public static final String EXTRA_USER_ID = "com.facebook.user_id";
    public static final String EXTRA_EXPIRES = "com.facebook.expires";
    public static final String EXTRA_ERROR = "com.facebook.error";

    private static final long TOKEN_LIFETIME_MS = 60L * 24 * 60 * 60 * 1000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * Tokens issued in this process, with the user each belongs to; Graph requests accept only these.
     */
    static final Map<String, String> issuedTokens = new ConcurrentHashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrayList<String> permissions = getIntent().getStringArrayListExtra(EXTRA_PERMISSIONS);
        String userId = getLocalUserId();
        byte[] secret = new byte[32];
        RANDOM.nextBytes(secret);
        String token = userId + "-EAA" + Base64.encodeToString(secret, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        issuedTokens.put(token, userId);

        Intent result = new Intent();
        result.putExtra(EXTRA_TOKEN, token);
        result.putExtra(EXTRA_APPLICATION_ID, getApplicationId());
        result.putExtra(EXTRA_USER_ID, userId);
        result.putStringArrayListExtra(EXTRA_PERMISSIONS,
                permissions != null ? permissions : new ArrayList<String>());
        result.putExtra(EXTRA_EXPIRES, System.currentTimeMillis() + TOKEN_LIFETIME_MS);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * The local user's id is drawn once and kept in this stand-in's preferences.
     */
    private String getLocalUserId() {
        SharedPreferences prefs = getSharedPreferences("com.facebook.local", MODE_PRIVATE);
        String userId = prefs.getString("user_id", null);
        if (userId == null) {
            userId = String.valueOf(100000000000000L + (RANDOM.nextLong() & Long.MAX_VALUE) % 900000000000000L);
            prefs.edit().putString("user_id", userId).apply();
        }
        return userId;
    }

    /**
     * The app id from the manifest's com.facebook.sdk.ApplicationId meta-data, else the package name.
     */
    private String getApplicationId() {
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA);
            if (info.metaData != null && info.metaData.get("com.facebook.sdk.ApplicationId") != null) {
                return String.valueOf(info.metaData.get("com.facebook.sdk.ApplicationId"));
            }
        } catch (PackageManager.NameNotFoundException e) {
            // falls back to the package name
        }
        return getPackageName();
    }
}
