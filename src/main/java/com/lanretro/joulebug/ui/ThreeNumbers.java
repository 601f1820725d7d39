/*
 * The constructor adds three fixed-size TextViews labelled 1 to 3, then marks the first one
 * active. setActiveNumber rebuilds every circle background and text colour on each call, so the
 * look depends only on the last index passed.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanretro.joulebug.pbj.carebug.R;

/**
 * The step indicator of a three-step flow: the numbers 1, 2 and 3 in circles, the current step
 * filled.
 */
public class ThreeNumbers extends LinearLayout {
    private static final int STEPS = 3;

    private final TextView[] numbers = new TextView[STEPS];
    private int activeNumber;

    public ThreeNumbers(Context context) {
        this(context, null);
    }

    public ThreeNumbers(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThreeNumbers(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        float density = getResources().getDisplayMetrics().density;
        // Each circle is 28 dp square with 6 dp on either side, so neighbouring circles are 12 dp
        // apart.
        int size = Math.round(28 * density);
        int margin = Math.round(6 * density);
        for (int i = 0; i < STEPS; i++) {
            TextView number = new TextView(context);
            number.setText(String.valueOf(i + 1));
            number.setGravity(Gravity.CENTER);
            number.setTypeface(Typeface.DEFAULT_BOLD);
            LayoutParams params = new LayoutParams(size, size);
            params.setMargins(margin, 0, margin, 0);
            addView(number, params);
            numbers[i] = number;
        }
        // A freshly created view shows step 1 as the current step.
        setActiveNumber(0);
    }

    /**
     * Marks the step at this 0-based index as the current one.
     */
    public void setActiveNumber(int index) {
        // Out-of-range indexes are clamped, not rejected: -1 shows step 1 and 5 shows step 3.
        activeNumber = Math.max(0, Math.min(STEPS - 1, index));
        int accent = ContextCompat.getColor(getContext(), R.color.accentColor);
        int inactive = ContextCompat.getColor(getContext(), R.color.ic_dark_inactive);
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < STEPS; i++) {
            boolean active = i == activeNumber;
            // A new drawable for each view on each call keeps the three TextViews from sharing one
            // mutable background.
            GradientDrawable circle = new GradientDrawable();
            circle.setShape(GradientDrawable.OVAL);
            circle.setStroke(Math.round(2 * density), active ? accent : inactive);
            // The active circle is filled with the accent colour and its number is white; the
            // others are outlined only, with numbers in the inactive colour.
            circle.setColor(active ? accent : Color.TRANSPARENT);
            numbers[i].setBackground(circle);
            numbers[i].setTextColor(active ? Color.WHITE : inactive);
        }
    }
}
