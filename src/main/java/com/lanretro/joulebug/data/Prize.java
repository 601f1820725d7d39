package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * A prize of a challenge.
 */
public class Prize implements Serializable {
    public Prize() {
    }
}
