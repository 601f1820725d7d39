package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * A YouTube video of a pin.
 */
public class PinYouTube implements Serializable {
    public String videoID;
    /** The community that added the video; its id is empty for everyone's videos. */
    public UserMicro community = new UserMicro();

    public PinYouTube() {
    }
}
