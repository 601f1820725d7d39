package com.lanretro.joulebug.data;

import java.util.ArrayList;

/**
 * The Graph API list of the user's Facebook friends who use the app.
 */
public class FacebookFriends {
    public ArrayList<FacebookFriend> data = new ArrayList<>();

    public static class FacebookFriend {
        public String id;
        public String name;
    }
}
