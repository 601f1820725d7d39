package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * A user's record for one piece of game content; see {@link PinRecord}, {@link BadgeRecord} and
 * {@link MedalRecord}.
 */
public class GameRecord implements Serializable {
    /** Times the content was earned. */
    public int count;

    public GameRecord() {
    }
}
