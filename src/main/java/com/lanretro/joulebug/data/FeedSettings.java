package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * Whether a community shows its activity feed section.
 */
public class FeedSettings implements Serializable {
    public boolean sectionEnabled;

    public FeedSettings() {
    }
}
