package com.lanretro.joulebug.data;

/**
 * A challenge medal and how many times the user earned it.
 */
public class Medal extends BasicContent {
    public int numberEarned;

    public Medal() {
    }
}
