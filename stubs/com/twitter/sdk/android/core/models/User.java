// Stand-in for Twitter Kit's User model: the fields of a user object the app reads.
package com.twitter.sdk.android.core.models;

import com.google.gson.annotations.SerializedName;

public class User {

    @SerializedName("id")
    public final long id;

    @SerializedName("id_str")
    public final String idStr;

    @SerializedName("screen_name")
    public final String screenName;

    @SerializedName("name")
    public final String name;

    public User(long id, String idStr, String screenName, String name) {
        this.id = id;
        this.idStr = idStr;
        this.screenName = screenName;
        this.name = name;
    }
}
