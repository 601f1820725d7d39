/*
 * Holds a home's energy details. A fresh instance has 0 for the numbers, false for laundry and
 * empty strings rather than null for the text fields.
 */
package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * The energy details of a home.
 */
public class EnergyParameters implements Serializable {
    public int homeSize;
    public int numOccupants;
    public int yearBuilt;
    public String spaceHeatingFuel = "";
    public String spaceHeatingSystem = "";
    public String waterHeatingFuel = "";
    public String windowType = "";
    public String acSystem = "";
    public boolean laundry;

    public EnergyParameters() {
    }
}
