// Stand-in for Google Play services' GoogleSignInApi: signs in through the local SignInHubActivity and reads its result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        if (client == null) {
            throw new NullPointerException("GoogleApiClient must not be null");
        }
        return new Intent(client.getContext(), SignInHubActivity.class);
    }

    /**
     * A result without an account (cancelled or failed sign-in) is unsuccessful.
     */
    public GoogleSignInResult getSignInResultFromIntent(Intent data) {
        if (data == null || data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN) == null) {
            int status = data == null ? Activity.RESULT_CANCELED
                    : data.getIntExtra(SignInHubActivity.EXTRA_STATUS, Activity.RESULT_CANCELED);
            return new GoogleSignInResult(null, status);
        }
        return new GoogleSignInResult(
                new GoogleSignInAccount(data.getStringExtra(SignInHubActivity.EXTRA_ID_TOKEN)),
                GoogleSignInResult.SUCCESS);
    }

    /**
     * Forgets the app's grant, so the next sign-in picks an account afresh.
     */
    public void revokeAccess(GoogleApiClient client) {
        SignInHubActivity.forgetAccount(client.getContext());
    }
}
