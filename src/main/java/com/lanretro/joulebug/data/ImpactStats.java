package com.lanretro.joulebug.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The impact (energy, water, money, ...) a profile, challenge or pin adds up to.
 */
public class ImpactStats implements Serializable {
    public ArrayList<ImpactStatType> impactStatTypes = new ArrayList<>();
    public String infoMessage;

    public ImpactStats() {
    }

    /**
     * Returns the stat of the given impact type, or null when there is none.
     */
    public ImpactStatType impactStatOfType(String impactType) {
        if (impactStatTypes != null) {
            for (ImpactStatType type : impactStatTypes) {
                if (type != null && type.impactType != null && type.impactType.equals(impactType))
                    return type;
            }
        }
        return null;
    }
}
