package ui;

import android.graphics.RectF;

import java.io.Serializable;

/**
 * One onboarding tip, handed to OverlayActivity (extra "settings_key"): the text, the shape
 * ("rect", "round_rect" or "oval") of the hole cut around the view it points at and that hole's
 * bounds, the dimmed colour around it and the window's size as a share of the screen. The
 * bounds are kept as floats, since RectF is not Serializable. The key is the preference that
 * marks the tip as seen.
 */
public class OnboardingTip implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String key;
    private String shape;
    private final String text;
    private final float radius;
    private boolean hasBounds;
    private float left;
    private float top;
    private float right;
    private float bottom;
    private float margin = 8f;
    private float widthRatio = 1f;
    private float heightRatio = 1f;
    private float dimAmount = 0f;
    private int alpha = 200;
    private int red;
    private int green;
    private int blue;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;
    private int paddingBottom;
    private int delay;
    private int placement;

    /**
     * radius is the corner radius of a "round_rect" hole.
     */
    public OnboardingTip(String key, String shape, float radius, String text) {
        this.key = key;
        this.shape = shape;
        this.radius = radius;
        this.text = text;
    }

    public String getKey() {
        return key;
    }

    public String getShape() {
        return shape;
    }

    public void setShape(String shape) {
        this.shape = shape;
    }

    public String getText() {
        return text;
    }

    /**
     * A new RectF of the hole, or null until setBounds is called.
     */
    public RectF getBounds() {
        return hasBounds ? new RectF(left, top, right, bottom) : null;
    }

    public void setBounds(float left, float top, float right, float bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
        hasBounds = true;
    }

    public float getMargin() {
        return margin;
    }

    public float getRadiusX() {
        return radius;
    }

    public float getRadiusY() {
        return radius;
    }

    public int getAlpha() {
        return alpha;
    }

    public int getRed() {
        return red;
    }

    public int getGreen() {
        return green;
    }

    public int getBlue() {
        return blue;
    }

    public float getDimAmount() {
        return dimAmount;
    }

    public float getWidthRatio() {
        return widthRatio;
    }

    public float getHeightRatio() {
        return heightRatio;
    }

    public void setRatios(float widthRatio, float heightRatio) {
        this.widthRatio = widthRatio;
        this.heightRatio = heightRatio;
    }

    public void setPadding(int left, int top, int right, int bottom) {
        paddingLeft = left;
        paddingTop = top;
        paddingRight = right;
        paddingBottom = bottom;
    }

    /**
     * Milliseconds to wait before the tip is shown.
     */
    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    /**
     * Where the description sits relative to the hole, as Gravity flags.
     */
    public void setPlacement(int placement) {
        this.placement = placement;
    }
}
