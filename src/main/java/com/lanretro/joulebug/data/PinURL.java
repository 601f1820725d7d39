package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A web link of a pin; the linkPage* fields cache the preview read from the page itself.
 */
public class PinURL implements Serializable {
    public String url;
    public String name;
    public String description;
    public String sponsorId;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    /** The community that added the link; its id is empty for everyone's links. */
    public UserMicro community = new UserMicro();
    public String linkPageTitle;
    public String linkPageDescription;
    public String linkPageImage;

    public PinURL() {
    }
}
