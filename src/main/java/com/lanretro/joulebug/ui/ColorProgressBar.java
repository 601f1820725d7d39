/*
 * Tints a standard ProgressBar with the accent colour when it is built; the two shorter
 * constructors chain into the three-argument one, so every construction path applies the tint.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import androidx.core.content.ContextCompat;

import com.lanretro.joulebug.pbj.carebug.R;

/**
 * A progress spinner in the app's accent colour.
 */
public class ColorProgressBar extends ProgressBar {

    public ColorProgressBar(Context context) {
        this(context, null);
    }

    public ColorProgressBar(Context context, AttributeSet attrs) {
        // Passing the platform's progressBarStyle keeps the default spinner look when the layout
        // names no style.
        this(context, attrs, android.R.attr.progressBarStyle);
    }

    public ColorProgressBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        ColorStateList accent = ColorStateList.valueOf(ContextCompat.getColor(context, R.color.accentColor));
        // Both tints get the same colour, so indeterminate spinners and determinate bars match.
        setIndeterminateTintList(accent);
        setProgressTintList(accent);
    }
}
