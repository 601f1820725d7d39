// Stand-in for MSAL's MsalUiRequiredException: a token can only be had through interactive sign-in.
package com.microsoft.identity.client.exception;

public class MsalUiRequiredException extends MsalException {

    public MsalUiRequiredException(String errorCode, String message) {
        super(errorCode, message);
    }
}
