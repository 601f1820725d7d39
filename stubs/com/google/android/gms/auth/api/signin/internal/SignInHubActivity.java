// Stand-in for Google Play services' SignInHubActivity (account chooser): signs in a local account and returns an ID token built from it.
package com.google.android.gms.auth.api.signin.internal;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Unlike the real Play services activity, no account chooser is shown: the account comes from this
 * stub's preferences, then the device's first Google account, then a fixed default email, and
 * sign-in always succeeds unless the JSON cannot be built.
 */
public class SignInHubActivity extends Activity {

    public static final String EXTRA_ID_TOKEN = "googleSignInAccount.idToken";
    public static final String EXTRA_STATUS = "googleSignInStatus";

    private static final String PREFS = "com.google.android.gms.signin.local";
    private static final String DEFAULT_EMAIL = "local.user@example.com";
    private static final long TOKEN_LIFETIME_S = 3600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String email = chooseAccount();
        String id = Long.toString(UUID.nameUUIDFromBytes(email.getBytes(StandardCharsets.UTF_8))
                .getMostSignificantBits() & Long.MAX_VALUE);
        String name = email.substring(0, email.indexOf('@'));
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject()
                    .put("iss", "accounts.google.com")
                    .put("aud", getPackageName())
                    .put("sub", id)
                    .put("email", email)
                    .put("email_verified", true)
                    .put("name", name)
                    .put("iat", now)
                    .put("exp", now + TOKEN_LIFETIME_S)
                    .put("jti", UUID.randomUUID().toString());
            // The header says alg none and the signature part is empty, so this ID token is
            // unsigned, whereas ID tokens issued by Google are signed.
            String idToken = encode(new JSONObject().put("alg", "none").put("typ", "JWT"))
                    + "." + encode(claims) + ".";
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("account", email).apply();

            Intent result = new Intent();
            result.putExtra(EXTRA_ID_TOKEN, idToken);
            result.putExtra(EXTRA_STATUS, 0);
            setResult(RESULT_OK, result);
        } catch (JSONException e) {
            setResult(RESULT_CANCELED, new Intent().putExtra(EXTRA_STATUS, 8));
        }
        finish();
    }

    /**
     * The account granted before, else the device's first Google account, else a local default.
     */
    private String chooseAccount() {
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        String granted = prefs.getString("account", null);
        if (granted != null) {
            return granted;
        }
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        return accounts.length > 0 && accounts[0].name.contains("@") ? accounts[0].name : DEFAULT_EMAIL;
    }

    public static void forgetAccount(Context context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove("account").apply();
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
