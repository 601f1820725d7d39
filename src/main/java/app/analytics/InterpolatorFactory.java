package app.analytics;

import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Supplies the easing used by progress animations: fast at first, slowing to the end value.
 */
public class InterpolatorFactory {

    public static Interpolator create() {
        return new DecelerateInterpolator();
    }
}
