package com.lanretro.joulebug.social;

import com.twitter.sdk.android.core.models.User;

import java.util.List;

/**
 * One page of the Twitter followers list.
 */
public class UserResult {
    public List<User> users;
}
