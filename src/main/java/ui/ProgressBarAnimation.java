package ui;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ProgressBar;

import java.util.Map;
import java.util.WeakHashMap;

import app.analytics.InterpolatorFactory;

public class ProgressBarAnimation extends Animation {
    // The widened max last set on each bar, so a later animation does not widen it again.
    private static final Map<ProgressBar, Integer> widenedMax = new WeakHashMap<>();
    private ProgressBar progressBar;
    private float from;
    private float  to;
    private float scale = 100;
    private boolean maxApplied = false;

    /**
     * Works in units a hundred times finer than the bar's own scale. For example, from 3 to 7 on a
     * max of 10 becomes progress 300 to 700 on a max of 1000.
     */
    public ProgressBarAnimation(ProgressBar progressBar, float from, float to) {
        super();
        this.progressBar = progressBar;
        this.from = from*scale;
        this.to = to*scale;
        setInterpolator(InterpolatorFactory.create());
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // The max is widened on the first frame, unless an earlier animation already widened this
        // max, so it matches the scaled from/to values without multiplying again.
        if(!maxApplied) {
            Integer widened = widenedMax.get(progressBar);
            if(widened == null || widened != progressBar.getMax()) {
                progressBar.setMax(progressBar.getMax()*(int)scale);
                widenedMax.put(progressBar, progressBar.getMax());
            }
            maxApplied = true;
        }
        super.applyTransformation(interpolatedTime, t);
        float value = from + (to - from) * interpolatedTime;
        progressBar.setProgress((int) value);
    }

}
