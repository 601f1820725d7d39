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
     * This must stay above the unit fields. Static initializers run in textual order, and each
     * register call adds to this instance.
     */
    private final static ConversionRegistry instance = new ConversionRegistry();

    public static final Unit<Energy> baseEnergyAmount = registerWithType(
            new ProductUnit<Energy>(
                    Units.WATT.multiply(Units.HOUR)), Energy.class);

    public static final Unit<Energy> baseEnergyValue = register(
            MetricPrefix.KILO(baseEnergyAmount));

    /**
     * Worked factor: 4184.0 / 1000.0 = 4.184 times JOULE.
     */
    private static final Unit<Energy> energyRate = register(
            Units.JOULE.multiply(4184.0)
            .divide(1000.0));

    public static final Unit<Energy> energyRateValue = register(
            MetricPrefix.KILO(energyRate));

    public static final Unit<MarkerKey> usdPrice = registerWithType(
            new BaseUnit<MarkerKey>(
                    "USD", UnitDimensions.CURRENCY), MarkerKey.class);

    /**
     * Also indexes the unit by its Quantity type, so the unit can be looked up by class. register()
     * does not.
     */
    private static <U extends Unit<?>> U registerWithType(U ico, Class<? extends Quantity<?>> type) {
        instance.units.add(ico);
        instance.quantityToUnit.put(type, ico);
        return ico;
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
