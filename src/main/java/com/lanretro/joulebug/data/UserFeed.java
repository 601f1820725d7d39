package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of feed posts (a buzz and the stories grouped with it).
 */
public class UserFeed implements Serializable {
    public ArrayList<BuzzData> activities = new ArrayList<>();

    public UserFeed() {
    }
}
