/*
 * Marks money as its own quantity type, so currency units such as the US dollar stay typed.
 */
package app.analytics;

public interface Money extends javax.measure.Quantity<Money> { }
