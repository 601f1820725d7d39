package com.lanretro.joulebug.data;

import com.google.gson.Gson;

import java.io.Serializable;

/**
 * A mention of a user in a message: the user and the characters of the message naming them.
 */
public class MessageTag implements Serializable {
    public String id;
    public String name;
    public int offset;
    public int length;

    public MessageTag() {
    }

    public MessageTag(String id, String name, int offset, int length) {
        this.id = id;
        this.name = name;
        this.offset = offset;
        this.length = length;
    }

    /**
     * The tag as a JSON object, the form the API takes.
     */
    @Override
    public String toString() {
        return new Gson().toJson(this);
    }
}
