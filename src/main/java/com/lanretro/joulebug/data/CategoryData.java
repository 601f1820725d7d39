package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A pin category (a tab of the pin screen).
 */
public class CategoryData implements Serializable {
    public String id;
    public String name;
    public ArrayList<Pin> pins = new ArrayList<>();

    public CategoryData() {
    }
}
