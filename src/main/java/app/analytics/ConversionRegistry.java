package app.analytics;

import app.dimension.UnitDimensions;
import app.measure.Entity;
import app.measure.Repository;
import app.quantity.EnergyQuantity;
import app.units.DerivedUnit;
import app.units.Prefixes;
import app.units.StandardUnits;
import app.units.SymbolUnit;
import app.unitsystem.BaseUnitSystem;
import app.unitsystem.MeasureUnit;

public class ConversionRegistry extends BaseUnitSystem {
    /**
     * This must stay above the unit fields. Static initializers run in textual order, and each
     * register call adds to this instance.
     */
    private final static ConversionRegistry instance = new ConversionRegistry();

    public static final Repository<EnergyQuantity> baseEnergyAmount = registerWithType(
            new DerivedUnit<EnergyQuantity>(
                    StandardUnits.POWER.times(StandardUnits.TIME)), EnergyQuantity.class);

    public static final Repository<EnergyQuantity> baseEnergyValue = register(
            Prefixes.prefixed(baseEnergyAmount));

    /**
     * Worked factor: 4184.0 / 1000.0 = 4.184 times ENERGY.
     */
    private static final Repository<EnergyQuantity> energyRate = register(
            StandardUnits.ENERGY.scale(4184.0)
            .divide(1000.0));

    public static final Repository<EnergyQuantity> energyRateValue = register(
            Prefixes.prefixed(energyRate));

    public static final Repository<MarkerKey> usdPrice = registerWithType(
            new SymbolUnit<MarkerKey>(
                    "USD", UnitDimensions.CURRENCY), MarkerKey.class);

    /**
     * Also indexes the unit by its Entity type, so the unit can be looked up by class. register()
     * does not.
     */
    private static <U extends MeasureUnit<?>> U registerWithType(U ico, Class<? extends Entity<?>> type) {
        instance.units.add(ico);
        instance.unitsByType.put(type, ico);
        return ico;
    }

    private static <U extends Repository<?>> U register(U entry) {
        instance.units.add(entry);
        return entry;
    }
}
