/*
 * Defines a small system of units for energy and money on top of the Indriya units library. Each
 * static unit field is built and added to one shared instance while the class initializes.
 * Watt-hour and US dollar are also indexed by their quantity class; the kilo units and calorie are
 * only added to the unit set.
 */
package app.analytics;

import app.dimension.UnitDimensions;
import javax.measure.MetricPrefix;
import javax.measure.Quantity;
import javax.measure.Unit;
import javax.measure.quantity.Energy;
import tech.units.indriya.AbstractSystemOfUnits;
import tech.units.indriya.unit.BaseUnit;
import tech.units.indriya.unit.ProductUnit;
import tech.units.indriya.unit.Units;

public class ConversionRegistry extends AbstractSystemOfUnits {
    /**
     * Must stay above the unit fields: static fields initialize in textual order, and every
     * register call writes into this instance, which would still be null if it came later.
     */
    private final static ConversionRegistry instance = new ConversionRegistry();

    public static final Unit<Energy> wattHour = registerWithType(
            new ProductUnit<Energy>(
                    Units.WATT.multiply(Units.HOUR)), Energy.class);

    /**
     * One kilowatt-hour is 1000 watt-hours, which is 3,600,000 joules, since a watt-hour is 3600
     * joules.
     */
    public static final Unit<Energy> kilowattHour = register(
            MetricPrefix.KILO(wattHour));

    /**
     * Worked factor: 4184.0 / 1000.0 = 4.184 times JOULE.
     */
    private static final Unit<Energy> calorie = register(
            Units.JOULE.multiply(4184.0)
            .divide(1000.0));

    /**
     * Worked value: 1000 × 4.184 J = 4184 joules per kilocalorie.
     */
    public static final Unit<Energy> kilocalorie = register(
            MetricPrefix.KILO(calorie));

    /**
     * A base unit with the currency dimension, so it cannot be converted to any of the energy
     * units above.
     */
    public static final Unit<Money> usDollar = registerWithType(
            new BaseUnit<Money>(
                    "USD", UnitDimensions.CURRENCY), Money.class);

    /**
     * Also indexes the unit by its Quantity type, so the unit can be looked up by class. register()
     * does not.
     */
    private static <U extends Unit<?>> U registerWithType(U unit, Class<? extends Quantity<?>> type) {
        instance.units.add(unit);
        instance.quantityToUnit.put(type, unit);
        return unit;
    }

    private static <U extends Unit<?>> U register(U entry) {
        instance.units.add(entry);
        return entry;
    }

    @Override
    public String getName() {
        return "ConversionRegistry";
    }
}
