package com.lanretro.joulebug.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.DecelerateInterpolator;

import androidx.appcompat.widget.AppCompatTextView;

import java.text.NumberFormat;

/**
 * A number that counts up (or down) from a start value to an end value when started.
 */
public class TickerView extends AppCompatTextView {
    private static final long DURATION_MS = 1000;

    private int startValue;
    private int endValue;
    private ValueAnimator animator;

    public TickerView(Context context) {
        super(context);
    }

    public TickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TickerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setStartValue(int startValue) {
        this.startValue = startValue;
        showValue(startValue);
    }

    public void setEndValue(int endValue) {
        this.endValue = endValue;
    }

    /**
     * Counts from the start value to the end value, replacing a count still running.
     */
    public void start() {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofInt(startValue, endValue);
        animator.setDuration(DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(animation -> showValue((Integer) animation.getAnimatedValue()));
        animator.start();
    }

    private void showValue(int value) {
        setText(NumberFormat.getIntegerInstance().format(value));
    }
}
