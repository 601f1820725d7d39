package animations;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

/**
 * Widens a TextView from one share of its parent's width to another, e.g. from 0 to 0.25 makes
 * it grow to a quarter of the parent. Shares are kept between 0 and 1.
 */
public class TextScaleAnimation extends Animation {
    private final TextView textView;
    private final float from;
    private final float to;

    public TextScaleAnimation(TextView textView, float from, float to) {
        this.textView = textView;
        this.from = clamp(from);
        this.to = clamp(to);
    }

    private static float clamp(float share) {
        if (Float.isNaN(share)) {
            return 0f;
        }
        return Math.max(0f, Math.min(1f, share));
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        View parent = (View) textView.getParent();
        if (parent == null) {
            return;
        }
        int available = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
        ViewGroup.LayoutParams params = textView.getLayoutParams();
        params.width = Math.round(available * (from + (to - from) * interpolatedTime));
        textView.setLayoutParams(params);
    }
}
