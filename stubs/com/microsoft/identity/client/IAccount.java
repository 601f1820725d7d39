// Stand-in for MSAL's IAccount: a signed-in account, known by its user name.
package com.microsoft.identity.client;

public interface IAccount {

    String getUsername();
}
