package com.lanretro.joulebug.data;

import app.account.AppManager;

/**
 * Holds a record for a pin
 * Related classes: {@link GameRecord}
 */
public class PinRecord extends GameRecord {

    /**
     * Deserialized data into pin
     */
    private Pin content; //<Pin>

    /**
     * Prefers the app-wide pin with this id and falls back to the deserialized copy when none is
     * found.
     */
    public Pin getPin(){
        Pin singlePin = AppManager.findPinById(content.id);
        return (singlePin != null) ? singlePin : content;
    }
}
