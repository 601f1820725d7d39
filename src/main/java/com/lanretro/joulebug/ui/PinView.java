/*
 * The constructor builds two child DensityImageViews: the pin icon, inset by twice the ring width
 * so the ring stays clear of it, and a 20 dp sponsor badge pinned to the bottom end corner and
 * hidden until a caller shows it. Both are public, so callers load images into them directly.
 * setRingProgress reads the buzz count from AppManager.currentProfile and stores a fraction from 0
 * to 1, which onDraw turns into an accent arc over a full grey circle.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;

import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinRecord;
import com.lanretro.joulebug.pbj.carebug.R;

import app.account.AppManager;

/**
 * A pin's round icon inside a progress ring, with the pin sponsor's logo at its lower right.
 * The ring fills by one tenth for each time the user has buzzed the pin, so ten buzzes close it.
 */
public class PinView extends FrameLayout {
    private static final int RING_STEPS = 10;

    public final DensityImageView pinImage;
    public final DensityImageView sponsorView;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();
    private final float ringWidth;
    private float progress;

    public PinView(Context context) {
        this(context, null);
    }

    public PinView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PinView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The stroke is 3 dp; at density 2 that is 6 px, which gives the icon a 12 px inset.
        ringWidth = 3 * getResources().getDisplayMetrics().density;
        int inset = Math.round(ringWidth * 2);

        pinImage = new DensityImageView(context);
        pinImage.setScaleType(android.widget.ImageView.ScaleType.FIT_CENTER);
        LayoutParams imageParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        imageParams.setMargins(inset, inset, inset, inset);
        addView(pinImage, imageParams);

        sponsorView = new DensityImageView(context);
        sponsorView.setId(R.id.pin_sponsor_image);
        sponsorView.setVisibility(GONE);
        int sponsorSize = Math.round(20 * getResources().getDisplayMetrics().density);
        addView(sponsorView, new LayoutParams(sponsorSize, sponsorSize, Gravity.BOTTOM | Gravity.END));

        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(ringWidth);
        trackPaint.setColor(ContextCompat.getColor(context, R.color.gray_light));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(ringWidth);
        ringPaint.setStrokeCap(Paint.Cap.ROUND);
        ringPaint.setColor(ContextCompat.getColor(context, R.color.accentColor));
        // A ViewGroup skips onDraw by default; this turns it back on so the ring gets painted.
        setWillNotDraw(false);
    }

    /**
     * Fills the ring from the current user's record of this pin.
     */
    public void setRingProgress(Pin pin) {
        int count = 0;
        if (pin != null && AppManager.currentProfile != null && AppManager.currentProfile.pins != null) {
            PinRecord record = AppManager.currentProfile.pins.get(pin.id);
            if (record != null) {
                count = record.count;
            }
        }
        // A missing pin, profile or record leaves the count at 0 and the ring empty, and counts
        // above ten are capped: 4 buzzes give 0.4 and 15 give 1.0.
        progress = Math.min(count, RING_STEPS) / (float) RING_STEPS;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Children are drawn after onDraw, so the icon and badge sit on top of the ring.
        super.onDraw(canvas);
        float half = ringWidth / 2f;
        float side = Math.min(getWidth(), getHeight());
        // A view no wider than the stroke has no room for the ring, so nothing is drawn.
        if (side <= ringWidth) {
            return;
        }
        float left = (getWidth() - side) / 2f;
        float top = (getHeight() - side) / 2f;
        // The ring sits in the centred square of the smaller side, inset by half the stroke so the
        // stroke stays inside the view.
        ringBounds.set(left + half, top + half, left + side - half, top + side - half);
        canvas.drawOval(ringBounds, trackPaint);
        if (progress > 0) {
            // Starts at -90 degrees, which is 12 o'clock, and sweeps clockwise; a progress of 0.4
            // sweeps 144 degrees.
            canvas.drawArc(ringBounds, -90f, 360f * progress, false, ringPaint);
        }
    }
}
