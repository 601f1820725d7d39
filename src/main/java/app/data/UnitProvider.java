package app.data;

import javax.measure.Quantity;
import javax.measure.Unit;

/**
 * Looks up the unit typed by the same self-bounded quantity class.
 */
public interface UnitProvider {
    <Q extends Quantity<Q>> Unit<Q> getUnit(Class<Q> quantityType);
}
