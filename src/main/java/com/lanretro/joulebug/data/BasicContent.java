package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Named game content with pictures (badges, medals, organizations).
 */
public class BasicContent implements Serializable {
    public String id;
    public String name;
    public String description;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();

    public BasicContent() {
    }
}
