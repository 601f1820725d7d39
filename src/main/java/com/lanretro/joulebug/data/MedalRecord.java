package com.lanretro.joulebug.data;

/**
 * Holds a record for a medal
 */
public class MedalRecord extends GameRecord {
    public Medal content;
}
