// Stand-in for MSAL's AuthenticationActivity (sign-in page): signs in the local account and returns an ID token built from it.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

public class AuthenticationActivity extends Activity {

    static final String EXTRA_CLIENT_ID = "com.microsoft.identity.client.client_id";
    static final String EXTRA_SCOPES = "com.microsoft.identity.client.scopes";
    static final String EXTRA_USERNAME = "com.microsoft.identity.client.username";
    static final String EXTRA_ACCOUNT_ID = "com.microsoft.identity.client.account_id";
    static final String EXTRA_ID_TOKEN = "com.microsoft.identity.client.id_token";
    static final String EXTRA_ERROR = "com.microsoft.identity.client.error";
    static final String EXTRA_ERROR_DESCRIPTION = "com.microsoft.identity.client.error_description";

    /**
     * No sign-in page is shown: every successful request signs in this one fixed username, whereas
     * the real activity lets the user sign in through Microsoft's web page.
     */
    private static final String LOCAL_USERNAME = "local.user@example.com";
    private static final long TOKEN_LIFETIME_S = 3600;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent result = new Intent();
        String clientId = getIntent().getStringExtra(EXTRA_CLIENT_ID);
        String[] scopes = getIntent().getStringArrayExtra(EXTRA_SCOPES);
        if (clientId == null || scopes == null || scopes.length == 0) {
            result.putExtra(EXTRA_ERROR, "invalid_request");
            result.putExtra(EXTRA_ERROR_DESCRIPTION, "client_id and scopes are required");
            setResult(RESULT_OK, result);
            finish();
            return;
        }
        String domain = LOCAL_USERNAME.substring(LOCAL_USERNAME.indexOf('@') + 1);
        // The object id and tenant id are name-based UUIDs of the fixed username and its domain,
        // not ids assigned by the directory.
        String accountId = UUID.nameUUIDFromBytes(LOCAL_USERNAME.getBytes(StandardCharsets.UTF_8)).toString();
        String tenantId = UUID.nameUUIDFromBytes(domain.getBytes(StandardCharsets.UTF_8)).toString();
        try {
            long now = System.currentTimeMillis() / 1000;
            JSONObject claims = new JSONObject()
                    .put("aud", clientId)
                    .put("iss", "urn:local:msal:" + tenantId)
                    .put("oid", accountId)
                    .put("sub", accountId)
                    .put("tid", tenantId)
                    .put("preferred_username", LOCAL_USERNAME)
                    .put("name", LOCAL_USERNAME.substring(0, LOCAL_USERNAME.indexOf('@')))
                    .put("scp", new JSONArray(Arrays.asList(scopes)))
                    .put("iat", now)
                    .put("exp", now + TOKEN_LIFETIME_S)
                    .put("nonce", UUID.randomUUID().toString());
            // The header says alg none and the signature part is empty, so this token is unsigned,
            // unlike tokens from the Microsoft identity platform.
            result.putExtra(EXTRA_ID_TOKEN, encode(new JSONObject().put("alg", "none").put("typ", "JWT"))
                    + "." + encode(claims) + ".");
            result.putExtra(EXTRA_USERNAME, LOCAL_USERNAME);
            result.putExtra(EXTRA_ACCOUNT_ID, accountId);
        } catch (JSONException e) {
            result.putExtra(EXTRA_ERROR, "invalid_response");
            result.putExtra(EXTRA_ERROR_DESCRIPTION, e.getMessage());
        }
        setResult(RESULT_OK, result);
        finish();
    }

    private static String encode(JSONObject json) {
        return Base64.encodeToString(json.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }
}
