package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A badge earned by buzzing its pins; also the envelope of the badge list.
 */
public class Badge extends BasicContent {
    public String contentURL;
    public String modalTitle;
    public String modalDescription;
    public String modalConfirmText;
    public String preRedemptionText;
    public String postRedemptionText;
    public ArrayList<Pin> pins = new ArrayList<>();
    public BadgeResponse response = new BadgeResponse();

    public static class BadgeResponse implements Serializable {
        public ArrayList<Badge> badges = new ArrayList<>();
    }

    public Badge() {
    }
}
