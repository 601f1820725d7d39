package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Country offered on the onboarding country screen. The countries reply is parsed into one Country
 * whose response holds the list.
 */
public class Country implements Nameable {
    public String id;
    public String name;
    public ArrayList<ImageSize> imageSizes;
    public CountryResponse response;

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return getName();
    }

    public static class CountryResponse implements Serializable {
        public ArrayList<Country> countries = new ArrayList<>();
    }
}
