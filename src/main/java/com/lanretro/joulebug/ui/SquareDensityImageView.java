/*
 * Lets DensityImageView measure as usual, then replaces the result so the height equals the
 * measured width.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * A DensityImageView as high as it is wide.
 */
public class SquareDensityImageView extends DensityImageView {

    public SquareDensityImageView(Context context) {
        super(context);
    }

    public SquareDensityImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareDensityImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        // The height the parent offered is discarded, so the width must come from the layout; a
        // wrap_content width yields a square of whatever width was measured.
        setMeasuredDimension(width, width);
    }
}
