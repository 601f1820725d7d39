package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * Anything listed by its display name in the onboarding pickers.
 */
public interface Nameable extends Serializable {
    String getName();
}
