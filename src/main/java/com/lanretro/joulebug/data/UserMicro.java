package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * The smallest form of a user: id and name.
 */
public class UserMicro implements Serializable {
    public String id;
    public String name;

    public UserMicro() {
    }
}
