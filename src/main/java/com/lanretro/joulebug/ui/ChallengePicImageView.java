/*
 * Adds no behaviour of its own: all three constructors hand their arguments unchanged to
 * DensityImageView, so size choice, loading and placeholders all come from that class.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The picture of a challenge, loaded like any DensityImageView.
 */
public class ChallengePicImageView extends DensityImageView {

    public ChallengePicImageView(Context context) {
        super(context);
    }

    public ChallengePicImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChallengePicImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
