package app.analytics;

/**
 * Told when a pin's details have been parsed and may be shown. The argument names what finished
 * loading, e.g. "pin_finished".
 */
public interface PinLoadCallback {
    void onPinLoaded(String overviewType);
}
