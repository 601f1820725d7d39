package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.lanretro.joulebug.data.ImageSize;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import java.util.ArrayList;

/**
 * A DensityImageView drawn with rounded corners and an optional border. A square view is drawn
 * as a circle; other shapes get small rounded corners unless a radius is given.
 */
public class RoundedImageView extends DensityImageView {
    private static final float DEFAULT_CORNER_DP = 8f;

    private final Path clipPath = new Path();
    private final RectF bounds = new RectF();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** Corner radius in pixels; negative means the default for the view's shape. */
    private float cornerRadius = -1f;

    public RoundedImageView(Context context) {
        super(context);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(0);
    }

    /**
     * Loads a pin icon: the size nearest sizePx, or the widest when sizePx is not positive.
     */
    public void loadPinImage(ArrayList<ImageSize> sizes, int placeholderRes, int sizePx) {
        loadImage(ImageSize.getPinDensityUrl(sizes, sizePx), placeholderRes);
    }

    /**
     * Sets the corners and border, then loads the size nearest widthPx into the target, which
     * sets the bitmap on this view.
     */
    public void loadRoundedTarget(Target target, ArrayList<ImageSize> sizes, int placeholderRes, int borderColorRes,
                                  int borderWidth, int radius, int widthPx) {
        setRounding(borderColorRes, borderWidth, radius);
        load(target, sizes, placeholderRes, widthPx);
    }

    /**
     * Fills the view with a colour, with the given corners and border.
     */
    public void setRoundedColor(int color, int borderColorRes, int borderWidth, int radius) {
        setRounding(borderColorRes, borderWidth, radius);
        GradientDrawable fill = new GradientDrawable();
        fill.setColor(color);
        fill.setCornerRadius(radius);
        setImageDrawable(fill);
    }

    /**
     * Shows a local image (e.g. a cropped photo), filling the view.
     */
    public void setRoundedImageUri(Uri uri) {
        if (uri == null) {
            setImageDrawable(null);
            return;
        }
        Picasso.get().load(uri).fit().centerCrop().into(this);
    }

    private void setRounding(int borderColorRes, int borderWidth, int radius) {
        cornerRadius = radius;
        borderPaint.setStrokeWidth(borderWidth);
        borderPaint.setColor(borderColorRes != 0 ? ContextCompat.getColor(getContext(), borderColorRes) : 0);
        invalidate();
    }

    private float currentRadius(float width, float height) {
        if (cornerRadius >= 0) {
            return cornerRadius;
        }
        if (width == height) {
            return width / 2f;
        }
        return DEFAULT_CORNER_DP * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth();
        float height = getHeight();
        if (width <= 0 || height <= 0) {
            super.onDraw(canvas);
            return;
        }
        float radius = currentRadius(width, height);
        bounds.set(0, 0, width, height);
        clipPath.reset();
        clipPath.addRoundRect(bounds, radius, radius, Path.Direction.CW);
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
        float stroke = borderPaint.getStrokeWidth();
        if (stroke > 0 && borderPaint.getColor() != 0) {
            bounds.inset(stroke / 2f, stroke / 2f);
            canvas.drawRoundRect(bounds, radius, radius, borderPaint);
        }
    }
}
