package app.data;

import javax.measure.Quantity;
import javax.measure.Unit;

/**
 * Looks up the unit typed by the same self-bounded quantity class.
 */
public interface ModelProvider {
    <Q extends Quantity<Q>> Unit<Q> getRepository(Class<Q> entityType);
}
