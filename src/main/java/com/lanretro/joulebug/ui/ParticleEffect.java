/*
 * Builder collects the colour, emission duration and particle lifetime, and the private
 * constructor turns them into a ParticleView whose particles are all randomised once, up front.
 * start lays that view over the whole container and drives a single linear ValueAnimator whose
 * value is elapsed milliseconds, passing it to setTime, which triggers a redraw. onDraw works out
 * each particle's position and alpha from that time alone, holding no per-frame state. When the
 * animator ends it removes the view, so an effect is meant to be started once.
 */
package com.lanretro.joulebug.ui;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;

import java.util.Random;

/**
 * A burst of particles drawn in a container: they are emitted from the container's centre for
 * the duration, fly outwards, slow down and fade out over their lifetime, after which the effect
 * removes itself.
 */
public class ParticleEffect {
    /**
     * Each particle has one slot in ParticleView's arrays, and their births are spread evenly over
     * the duration.
     */
    private static final int PARTICLE_COUNT = 40;

    private final ViewGroup container;
    private final ParticleView view;
    private final long totalTime;

    private ParticleEffect(Builder builder) {
        container = builder.container;
        // A lifetime of 0 or less, the Builder default, falls back to the duration; for example, a
        // duration of 1000 with no lifetime gives a total of 2000 ms.
        long lifetime = builder.lifetime > 0 ? builder.lifetime : builder.duration;
        view = new ParticleView(builder.activity, builder.color, builder.duration, lifetime);
        // The last particle is born shortly before the duration ends and still needs its whole
        // lifetime, so the animation runs for duration plus lifetime.
        totalTime = builder.duration + lifetime;
    }

    public void start() {
        // Without a container, nothing is added and no animator runs.
        if (container == null) {
            return;
        }
        container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Because the range equals the duration and the interpolator is linear, each animated
        // value is the elapsed time in milliseconds.
        ValueAnimator animator = ValueAnimator.ofFloat(0f, totalTime);
        animator.setDuration(totalTime);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(animation -> view.setTime((Float) animation.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Removing the view when the animator ends leaves the container as it was before
                // start.
                container.removeView(view);
            }
        });
        animator.start();
    }

    public static class Builder {
        private final Activity activity;
        private final ViewGroup container;
        private int color = Color.WHITE;
        private int duration = 1000;
        private int lifetime;

        public Builder(Activity activity, ViewGroup container) {
            this.activity = activity;
            this.container = container;
        }

        public Builder setColor(int color) {
            this.color = color;
            return this;
        }

        /**
         * How long particles keep being emitted, in milliseconds.
         */
        public Builder setDuration(int duration) {
            this.duration = duration;
            return this;
        }

        /**
         * How long each particle lives, in milliseconds; by default the duration.
         */
        public Builder setLifetime(int lifetime) {
            this.lifetime = lifetime;
            return this;
        }

        public ParticleEffect build() {
            return new ParticleEffect(this);
        }
    }

    private static class ParticleView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final float[] birth = new float[PARTICLE_COUNT];
        private final float[] angle = new float[PARTICLE_COUNT];
        private final float[] speed = new float[PARTICLE_COUNT];
        private final float[] size = new float[PARTICLE_COUNT];
        private final long lifetime;
        private float time;

        ParticleView(Context context, int color, long duration, long lifetime) {
            super(context);
            this.lifetime = lifetime;
            paint.setColor(color);
            float density = context.getResources().getDisplayMetrics().density;
            Random random = new Random();
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                // Births are evenly spaced: with a duration of 1000, particle i is born at 25 * i
                // ms, and the last one at 975 ms.
                birth[i] = duration * i / (float) PARTICLE_COUNT;
                angle[i] = (float) (random.nextFloat() * 2 * Math.PI);
                // Pixels per millisecond at birth.
                speed[i] = (0.05f + random.nextFloat() * 0.15f) * density;
                // The radius is 1.5 to 4 dp, converted to pixels by density just as the speed is.
                size[i] = (1.5f + random.nextFloat() * 2.5f) * density;
            }
        }

        void setTime(float time) {
            this.time = time;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            int alpha = Color.alpha(paint.getColor());
            for (int i = 0; i < PARTICLE_COUNT; i++) {
                float age = time - birth[i];
                // Skips particles that are not yet born or are past their lifetime.
                if (age < 0 || age > lifetime) {
                    continue;
                }
                // life runs from 0 to 1 over the lifetime; for example, a speed of 0.1 px/ms at
                // age 500 of 1000 gives life 0.5 and a distance of 0.1 * 500 * 0.75 = 37.5 px.
                float life = age / lifetime;
                // Decelerates: the distance covered grows as age * (1 - life / 2).
                float distance = speed[i] * age * (1f - life / 2f);
                // Alpha falls linearly from the colour's own alpha to 0; at life 0.5, an opaque
                // colour is drawn at round(127.5) = 128.
                paint.setAlpha(Math.round(alpha * (1f - life)));
                canvas.drawCircle(cx + (float) Math.cos(angle[i]) * distance,
                        cy + (float) Math.sin(angle[i]) * distance, size[i], paint);
            }
            // Restores the colour's alpha, because the next frame reads it back from the paint at
            // the top of onDraw.
            paint.setAlpha(alpha);
        }
    }
}
