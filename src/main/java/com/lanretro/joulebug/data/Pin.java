package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * An everyday action users buzz, with its content (links, videos, bonuses, impact); also the
 * envelope of pin lists.
 */
public class Pin implements Serializable {
    public String id;
    public String name;
    /** HTML */
    public String description;
    public String contentURL;
    public String sponsorId;
    public String maxVisibilityLevel = "full";
    public String actionDefaultText;
    public String actionLeadingText;
    public String actionTrailingText;
    public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    public ImageSize headlinePhoto;
    public BuzzStatus eligibility;
    public ArrayList<ActionBonus> contentBonuses = new ArrayList<>();
    public ArrayList<PinURL> pinURLs = new ArrayList<>();
    public ArrayList<PinYouTube> pinYouTubes = new ArrayList<>();
    public ArrayList<JBLeader> pinLeaderboard = new ArrayList<>();
    public ImpactStats yearlyImpactStats;
    public ArrayList<PinQuantity> quantities = new ArrayList<>();
    public HashMap<String, Sponsor> sponsors = new HashMap<>();
    public PinResponse response = new PinResponse();

    /**
     * Whether the user may buzz this pin now, and the short reason when not.
     */
    public static class BuzzStatus implements Serializable {
        public boolean eligible = true;
        public String shortReason;
    }

    /**
     * Extra points a buzz of this pin earns.
     */
    public static class ActionBonus implements Serializable {
        public String name;
        public String description;
        public String themeColor;
        public float bonusValue;
        public ArrayList<ImageSize> backgroundImage;
    }

    public static class Sponsor implements Serializable {
        public String name;
        public String description;
        public ArrayList<ImageSize> imageSizes = new ArrayList<>();
    }

    public static class PinResponse implements Serializable {
        public ArrayList<Pin> pins = new ArrayList<>();
    }

    public Pin() {
    }

    /**
     * Pins are the same pin when their ids match.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj instanceof Pin && id != null)
            return id.equals(((Pin) obj).id);
        return super.equals(obj);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : super.hashCode();
    }
}
