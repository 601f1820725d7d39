package app.analytics;

/**
 * ConversionRegistry uses this as the type key for the USD currency unit.
 */
public interface MarkerKey extends javax.measure.Quantity<MarkerKey> { }
