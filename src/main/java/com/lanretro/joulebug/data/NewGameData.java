package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The game content: pin categories with their pins.
 */
public class NewGameData implements Serializable {
    public ArrayList<CategoryData> categories = new ArrayList<>();
    public GameDataResponse response = new GameDataResponse();

    public static class GameDataResponse implements Serializable {
        public ArrayList<CategoryData> categories = new ArrayList<>();
    }

    public NewGameData() {
    }

    /**
     * Returns the first pin with this id in any category, or null.
     */
    public Pin getPinFromId(String pinId) {
        if (pinId == null || categories == null)
            return null;
        for (CategoryData category : categories) {
            if (category.pins == null)
                continue;
            for (Pin pin : category.pins) {
                if (pinId.equals(pin.id))
                    return pin;
            }
        }
        return null;
    }
}
