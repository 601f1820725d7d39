package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One feed row: a group of posts, the first shown in the row and the others its more stories.
 */
public class UserFeed implements Serializable {
    public ArrayList<BuzzData> activities = new ArrayList<>();

    public UserFeed() {
    }
}
