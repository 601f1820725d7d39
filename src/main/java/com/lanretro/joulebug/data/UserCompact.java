package com.lanretro.joulebug.data;

import java.util.ArrayList;

import auth.AuthProvider;

/**
 * A user, team or community as listed: picture, scores and status.
 */
public class UserCompact extends UserMicro {
    public String contentType;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    public int buzzes;
    public int score;
    public int pinTotal;
    public int badgeTotal;
    public int medalTotal;
    public String headline;
    public String activeStatus;
    public String lastSeen;
    public boolean twitter;
    public boolean facebook;
    /** Name of the AuthProvider the user signed in with. */
    public String authProvider;

    public UserCompact() {
    }

    /**
     * True when the account signs in through an outside identity provider, which owns its email.
     */
    public boolean hasOAuth() {
        return authProvider != null && !authProvider.equals(AuthProvider.email.name())
                && !authProvider.equals(AuthProvider.anon.name());
    }
}
