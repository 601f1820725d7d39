// Stand-in for MSAL's IAuthenticationResult: the tokens of a completed sign-in and the account they belong to.
package com.microsoft.identity.client;

public interface IAuthenticationResult {

    IAccount getAccount();

    String getIdToken();

    /**
     * The object id of the signed-in account.
     */
    String getAccountId();
}
