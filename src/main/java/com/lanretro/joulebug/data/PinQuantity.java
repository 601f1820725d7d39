package com.lanretro.joulebug.data;

import tech.units.indriya.AbstractUnit;

import java.io.Serializable;

import javax.measure.Unit;

public class PinQuantity implements Serializable {
    public String id;
    public ImpactUnit unit;
    public double increment;
    public double defaultValue;
    public double minValue;
    public double maxValue;

    /**
     * Null means "no unit": returned when the unit has no symbol or maps to AbstractUnit.ONE.
     */
    public Unit getForceTimeUnit(){
        if( unit.symbol == null || unit.getUnit() == AbstractUnit.ONE )
            return null;
        return unit.getUnit();
    }
}
