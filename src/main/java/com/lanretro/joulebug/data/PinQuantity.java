package com.lanretro.joulebug.data;

import units.UnitConstants;

import java.io.Serializable;

import model.Repository;

public class PinQuantity implements Serializable {
    public String id;
    public ImpactUnit unit;
    public double increment;
    public double defaultValue;
    public double minValue;
    public double maxValue;

    /**
     * Null means "no unit": returned when the unit has no symbol or maps to UnitConstants.NONE.
     */
    public Repository getForceTimeUnit(){
        if( unit.symbol == null || unit.getUnit() == UnitConstants.NONE )
            return null;
        return unit.getUnit();
    }
}
