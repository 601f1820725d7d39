package app.dimension;

import javax.measure.Dimension;

import tech.units.indriya.unit.UnitDimension;

/**
 * Dimensions the unit library lacks.
 */
public final class UnitDimensions {
    /** Money, the dimension of the currency units. */
    public static final Dimension CURRENCY = UnitDimension.parse('$');

    private UnitDimensions() {
    }
}
