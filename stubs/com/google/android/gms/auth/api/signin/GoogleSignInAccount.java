// Stand-in for Google Play services' GoogleSignInAccount: the signed-in local account, carried by the ID token issued for it.
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {

    private final String idToken;

    public GoogleSignInAccount(String idToken) {
        this.idToken = idToken;
    }

    /**
     * A JWT whose claims name the account (sub, email, name).
     */
    public String getIdToken() {
        return idToken;
    }
}
