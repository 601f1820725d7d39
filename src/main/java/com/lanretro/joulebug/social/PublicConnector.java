package com.lanretro.joulebug.social;

import android.app.Activity;

import social.SocialConnector;

/**
 * The public feed as a share target. It needs no sign-in, so it holds no token.
 */
public class PublicConnector implements SocialConnector {

    private static final String TYPE = "public";
    private final Activity mActivity;

    public PublicConnector(Activity activity) {
        mActivity = activity;
    }

    public String getStringType() {
        return TYPE;
    }

    @Override
    public String getType() {
        return "PublicConnector";
    }

    @Override
    public String[] getAccessToken() {
        return new String[]{};
    }
}
