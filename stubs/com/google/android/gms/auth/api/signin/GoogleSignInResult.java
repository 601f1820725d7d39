// Stand-in for Google Play services' GoogleSignInResult: the signed-in account, or the failure status.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInResult {

    public static final int SUCCESS = 0;

    private final GoogleSignInAccount account;
    private final int statusCode;

    public GoogleSignInResult(GoogleSignInAccount account, int statusCode) {
        this.account = account;
        this.statusCode = statusCode;
    }

    public boolean isSuccess() {
        return account != null && statusCode == SUCCESS;
    }

    public GoogleSignInAccount getSignInAccount() {
        return account;
    }
}
