package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Organization theme offered when creating an organization. The themes reply is parsed into one
 * Theme whose response holds the list.
 */
public class Theme implements Nameable {
    public String id;
    public String name;
    public ThemeResponse response;

    @Override
    public String getName() {
        return name;
    }

    public static class ThemeResponse implements Serializable {
        public ArrayList<Theme> themes = new ArrayList<>();
    }
}
