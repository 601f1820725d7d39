/*
 * Animates one view's scale, rotation and alpha, and its X and Y translation, with Rebound
 * springs. Each property has its own spring, and that spring's listener writes the value to the
 * view. A listener starts disabled and ignores updates until its set…SpringConfig call enables it,
 * so the config setters must run before start(). start() applies each spring's current value once,
 * makes the view visible, and posts repeatCount restarts on a Handler. Each restart drives every
 * enabled spring from 0 to 1 again.
 */
package ui;

import android.os.Handler;
import android.view.View;

import com.facebook.rebound.Spring;
import com.facebook.rebound.SpringConfig;
import com.facebook.rebound.SpringListener;
import com.facebook.rebound.SpringSystem;
import com.facebook.rebound.SpringUtil;

public class SpringViewAnimator {

    private final View view;
    /**
     * Number of restarts that start() schedules; zero or less schedules none.
     */
    private int repeatCount = 1;
    private final Handler handler = new Handler();
    private final SpringSystem springSystem = SpringSystem.create();

    /**
     * Rotation reached at spring value 1; the default of 720 is two full turns.
     */
    private float rotationDegrees = 720;
    private float translationXScale, translationYScale;
    private boolean reverse;

    /**
     * Gap between restarts: restart i runs after i*repeatDelay ms, so 3 repeats at 1000 run at 0,
     * 1000 and 2000 ms.
     */
    private int repeatDelay = 1000; // 1 sec

    private final ToggleableSpringListener scaleListener = new ToggleableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            // Disabled listeners ignore every update, including the direct calls made by start().
            if (!isEnabled()) {
                return;
            }

            float mappedValue = mapSpringValue(spring.getCurrentValue());
            view.setScaleX(mappedValue);
            view.setScaleY(mappedValue);
        }
    };
    private final ToggleableSpringListener rotationListener = new ToggleableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }

            float mappedValue = mapSpringValue(spring.getCurrentValue());
            // At spring value 0.5 with the default of 720 degrees, the view is turned by 360
            // degrees.
            view.setRotation(mappedValue * rotationDegrees);
        }
    };
    private final ToggleableSpringListener alphaListener = new ToggleableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }

            // The view is forced visible on each update so that a fade-in starting from GONE can
            // be seen.
            if(view.getVisibility() != View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
            float mappedValue = mapSpringValue(spring.getCurrentValue());
            view.setAlpha(mappedValue);
        }
        @Override
        public void onSpringAtRest(Spring spring) {
            super.onSpringAtRest(spring);
            // The default endVisibility of -1 matches none of these branches, so the visibility is
            // left as it is at rest.
            if(endVisibility == View.GONE) {
                view.setVisibility(View.GONE);
            } else  if(endVisibility == View.INVISIBLE) {
                view.setVisibility(View.INVISIBLE);
            } else  if(endVisibility == View.VISIBLE) {
                view.setVisibility(View.VISIBLE);
            }
        }
    };
    private final ToggleableSpringListener translationXListener = new ToggleableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }

            float mappedValue = mapSpringValue(spring.getCurrentValue());
            view.setTranslationX(mappedValue * translationXScale);
        }
    };
    private final ToggleableSpringListener translationYListener = new ToggleableSpringListener() {
        @Override
        public void onSpringUpdate(Spring spring) {
            if (!isEnabled()) {
                return;
            }

            float mappedValue = mapSpringValue(spring.getCurrentValue());
            view.setTranslationY(mappedValue * translationYScale);
        }
    };

    /**
     * These initializers refer to the listener fields declared above them; Java forbids a forward
     * reference here, so the order must stay.
     */
    private final Spring scaleSpring = springSystem.createSpring().addListener(scaleListener);
    private final Spring rotationSpring = springSystem.createSpring().addListener(rotationListener);
    private final Spring alphaSpring = springSystem.createSpring().addListener(alphaListener);
    private final Spring translationXSpring = springSystem.createSpring().addListener(translationXListener);
    private final Spring translationYSpring = springSystem.createSpring().addListener(translationYListener);
    private int endVisibility = -1;

    public SpringViewAnimator(View view, int repeatCount, int repeatDelay) {
        this.view = view;
        this.repeatCount = repeatCount;
        this.repeatDelay = repeatDelay;
    }

    /**
     * Each enabled spring restarts from 0, so every repeat runs the full motion again.
     */
    private void startSprings() {
        if (scaleListener.isEnabled()) {
            scaleSpring.setCurrentValue(0).setEndValue(1);
        }
        if (rotationListener.isEnabled()) {
            rotationSpring.setCurrentValue(0).setEndValue(1);
        }
        if (alphaListener.isEnabled()) {
            alphaSpring.setCurrentValue(0).setEndValue(1);
        }
        if (translationXListener.isEnabled()) {
            translationXSpring.setCurrentValue(0).setEndValue(1);
        }
        if (translationYListener.isEnabled()) {
            translationYSpring.setCurrentValue(0).setEndValue(1);
        }
    }

    private float mapSpringValue(double springValue) {
        float mappedValue = (float) SpringUtil.mapValueFromRangeToRange(
                springValue, 0, 1, 0, 1);
        // Reverse flips the motion: a spring at 0.3 gives 0.7, so the property runs from 1 down to
        // 0.
        if (reverse) {
            mappedValue = 1 - mappedValue;
        }
        // Spring overshoot below 0, or above 1 when reversed, is clamped to 0. Values above 1 pass
        // through, so scale can briefly exceed 1.
        return Math.max(mappedValue, 0);
    }

    public SpringViewAnimator setAlphaSpringConfig(SpringConfig config) {
        // A null config falls back to Rebound's default config. Enabling the listener is what lets
        // startSprings animate alpha.
        config = config == null ? SpringConfig.defaultConfig : config;
        alphaListener.setEnabled(true);
        alphaSpring.setSpringConfig(config);
        return this;
    }

    public SpringViewAnimator setRotationSpringConfig(SpringConfig config, float rotationDegrees) {
        config = config == null ? SpringConfig.defaultConfig : config;
        this.rotationDegrees = rotationDegrees;
        rotationListener.setEnabled(true);
        rotationSpring.setSpringConfig(config);
        return this;
    }


    public SpringViewAnimator setScaleSpringConfig(SpringConfig config) {
        config = config == null ? SpringConfig.defaultConfig : config;
        scaleListener.setEnabled(true);
        scaleSpring.setSpringConfig(config);
        return this;
    }

    public void start() {
        // These direct calls push each enabled property to the value mapped from its spring's
        // current value before the first restart runs.
        scaleListener.onSpringUpdate(scaleSpring);
        rotationListener.onSpringUpdate(rotationSpring);
        alphaListener.onSpringUpdate(alphaSpring);
        translationXListener.onSpringUpdate(translationXSpring);
        translationYListener.onSpringUpdate(translationYSpring);
        if(view.getVisibility() == View.GONE || view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        for (int i = 0; i < repeatCount; i ++) {
            // Even the first restart, with a delay of 0, is queued on the Handler rather than run
            // at once.
            handler.postDelayed(() -> {
                startSprings();
            }, repeatDelay * i);
        }
    }

    public SpringViewAnimator setReverse(boolean reverse) {
        this.reverse = reverse;
        return this;
    }

    /**
     * Holds the on/off flag shared by the five property listeners, and leaves the other
     * SpringListener callbacks empty so each listener overrides only what it needs.
     */
    private abstract class ToggleableSpringListener implements SpringListener {

        private boolean enabled;
        public boolean isEnabled() {
            return enabled;
        }

        public void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        @Override
        public void onSpringEndStateChange(Spring spring) {
        }

        @Override
        public void onSpringActivate(Spring spring) {

        }

        @Override
        public void onSpringAtRest(Spring spring) {

        }
    }

    /**
     * Expected to be View.GONE, INVISIBLE or VISIBLE. The alpha listener applies it when its
     * spring comes to rest, and any other value leaves the visibility unchanged.
     */
    public SpringViewAnimator setEndVisibility(int visibility) {
        this.endVisibility = visibility;
        return this;
    }
}
