package com.lanretro.joulebug.data;

import java.io.Serializable;

/**
 * A user's home: its address and the energy details used to estimate its use.
 */
public class Residences implements Serializable {
    public Address address = new Address();
    public EnergyParameters energyParameters = new EnergyParameters();

    public static class Address implements Serializable {
        public String zip = "";
    }

    public Residences() {
    }
}
