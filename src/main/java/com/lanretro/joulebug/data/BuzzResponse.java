package com.lanretro.joulebug.data;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * The answer to creating a buzz (the new post and the user's updated profile), plus what the
 * share screen keeps to post it.
 */
public class BuzzResponse extends Response {
    public transient String mPinID = "";
    public transient String mBuzzID;
    public transient String mMessage;
    public transient ArrayList<String> mConnectors = new ArrayList<>();
    public transient File mPostPhotoFile;
    public ArrayList<MessageTag> messageTags = new ArrayList<>();
    public BuzzResult response = new BuzzResult();

    public static class BuzzResult implements Serializable {
        public ArrayList<Profile> users = new ArrayList<>();
        public ArrayList<BuzzData> activities = new ArrayList<>();
    }

    public BuzzResponse() {
    }
}
