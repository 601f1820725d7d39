// Stand-in for MSAL's PublicClientApplication: interactive sign-in through the local AuthenticationActivity, with its accounts kept in MSAL's credential cache preferences.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.microsoft.identity.client.exception.MsalServiceException;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

public class PublicClientApplication {

    static final int INTERACTIVE_REQUEST_CODE = 1001;
    private static final String CACHE = "com.microsoft.identity.client.account_credential_cache";

    private final Context context;
    private final String clientId;
    private AuthenticationCallback pendingCallback;

    /**
     * Reads client_id from the JSON configuration in the given raw resource.
     */
    public PublicClientApplication(Context context, int configFileResourceId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String id = null;
        try (InputStream in = context.getResources().openRawResource(configFileResourceId);
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            String config = scanner.hasNext() ? scanner.next().trim() : "";
            if (!config.isEmpty()) {
                id = new JSONObject(config).optString("client_id", null);
            }
        } catch (Exception e) {
            throw new IllegalArgumentException("Unreadable MSAL configuration: " + e.getMessage(), e);
        }
        // A configuration with no client_id falls back to the package name here, whereas MSAL
        // requires a client_id in its configuration.
        clientId = id != null && !id.isEmpty() ? id : context.getPackageName();
    }

    /**
     * Starts interactive sign-in; the host activity passes the result to
     * handleInteractiveRequestRedirect, which calls back.
     */
    public void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback) {
        // Only one callback is kept, so a second acquireToken before the redirect replaces the
        // first, and the first is never called back.
        pendingCallback = callback;
        Intent intent = new Intent(activity, AuthenticationActivity.class);
        intent.putExtra(AuthenticationActivity.EXTRA_CLIENT_ID, clientId);
        intent.putExtra(AuthenticationActivity.EXTRA_SCOPES, scopes);
        activity.startActivityForResult(intent, INTERACTIVE_REQUEST_CODE);
    }

    public void handleInteractiveRequestRedirect(int requestCode, int resultCode, Intent data) {
        AuthenticationCallback callback = pendingCallback;
        if (requestCode != INTERACTIVE_REQUEST_CODE || callback == null) {
            return;
        }
        pendingCallback = null;
        if (resultCode != Activity.RESULT_OK || data == null) {
            callback.onCancel();
            return;
        }
        String error = data.getStringExtra(AuthenticationActivity.EXTRA_ERROR);
        if (error != null) {
            callback.onError(new MsalServiceException(error,
                    data.getStringExtra(AuthenticationActivity.EXTRA_ERROR_DESCRIPTION)));
            return;
        }
        final String username = data.getStringExtra(AuthenticationActivity.EXTRA_USERNAME);
        final String accountId = data.getStringExtra(AuthenticationActivity.EXTRA_ACCOUNT_ID);
        final String idToken = data.getStringExtra(AuthenticationActivity.EXTRA_ID_TOKEN);
        try {
            // Only account_id and client_id are stored per username, as plain JSON; no access,
            // refresh or ID tokens are cached, unlike MSAL's credential cache.
            getCache().edit().putString(username, new JSONObject().put("account_id", accountId)
                    .put("client_id", clientId).toString()).apply();
        } catch (JSONException e) {
            callback.onError(new MsalServiceException("invalid_response", e.getMessage()));
            return;
        }
        final IAccount account = () -> username;
        callback.onSuccess(new IAuthenticationResult() {
            @Override
            public IAccount getAccount() {
                return account;
            }

            @Override
            public String getIdToken() {
                return idToken;
            }

            @Override
            public String getAccountId() {
                return accountId;
            }
        });
    }

    /**
     * Drops the account from the credential cache; false when it was not there.
     */
    public boolean removeAccount(IAccount account) {
        SharedPreferences cache = getCache();
        if (account == null || !cache.contains(account.getUsername())) {
            return false;
        }
        cache.edit().remove(account.getUsername()).apply();
        return true;
    }

    private SharedPreferences getCache() {
        return context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
    }
}
