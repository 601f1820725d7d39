/*
 * Shows a one-time onboarding tip as a translucent activity that dims the screen, cuts a hole over
 * a target view and shows a description card with a close button. Callers use showOverlay, which
 * checks the tip's key in shared preferences, marks it seen, measures the view after layout and
 * starts this activity with the tip serialized under "settings_key". onCreate rebuilds the tip,
 * sizes and dims the window, draws the cut-out background and places the card. onResume fades the
 * overlay in after the tip's delay, and close, back or skip-all fade it out and finish. The static
 * displayMetrics is shared by showOverlay and the instance, and setOverlayFlags and skip-all write
 * the same keys that showOverlay checks.
 */
package com.lanretro.joulebug.activity;

import android.animation.Animator;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lanretro.joulebug.pbj.carebug.R;

import ui.OnboardingTip;

import app.util.StringUtils;

import app.account.AppUtils;

import app.account.AppManager;

public class OverlayActivity extends androidx.fragment.app.FragmentActivity implements View.OnClickListener {
    private FrameLayout overlayView;
    private static DisplayMetrics displayMetrics;
    private OnboardingTip settings;
    /**
     * Keys that the skip-all button sets to true at once; each is a preference flag that
     * showOverlay and other screens read to decide whether a tip was already seen.
     */
    public static final String[] onboardingKeys = {"onboarding_add_friends", "onboarding_pin", "onboarding_buzz_photo", "onboarding_buzz_pin", "onboarding_buzz_swipe", "onboarding_navdrawer", "onboarding_edit_profile", "isLeaderboardFirstLaunch", "isProfileFirstLaunch", "isActivityfeedFirstLaunch"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The root starts hidden and fully transparent so nothing flashes before onResume makes it
        // visible and fades it in.
        overlayView = new FrameLayout(this);
        overlayView.setVisibility(View.GONE);
        overlayView.setAlpha(0f);
        setContentView(overlayView);
        if (getIntent() != null && getIntent().getExtras() != null) {
            settings = (OnboardingTip) getIntent().getExtras().getSerializable("settings_key");
        }
        // A tip without bounds or shape cannot be drawn, so the activity closes at once instead of
        // showing an empty dimmed window.
        if (settings == null || settings.getBounds() == null || settings.getShape() == null) {
            finish();
            return;
        }
        if (TextUtils.isEmpty(settings.getShape())) {
            settings.setShape("rect");
        }
        // Read again for each overlay, so a rotated screen gives its current size.
        displayMetrics = getResources().getDisplayMetrics();
        // A positive width and height ratio shrinks the window to that fraction of the screen; for
        // example ratios 0.5 and 0.5 on a 1080x1920 screen give a 540x960 window.
        if (settings.getWidthRatio() > 0 && settings.getHeightRatio() > 0) {
            getWindow().setLayout((int) (displayMetrics.widthPixels * settings.getWidthRatio()), (int) (displayMetrics.heightPixels * settings.getHeightRatio()));
        }
        getWindow().setDimAmount(settings.getDimAmount());
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        if (settings.getWidthRatio() > 0 && settings.getHeightRatio() > 0) {
            // Keep the existing padding.
        } else {
            settings.setPadding(0, 0, 0, 0);
        }
        drawHole();
        addDescription();
    }

    // Dims the screen and clears the highlighted area out of the dimmed background.
    private void drawHole() {
        Bitmap backgroundCutout = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(backgroundCutout);
        // The whole bitmap is first filled with the tip's ARGB colour; the CLEAR paint below then
        // makes the highlighted shape fully transparent.
        canvas.drawARGB(settings.getAlpha(), settings.getRed(), settings.getGreen(), settings.getBlue());
        Paint paintUsingXRefMode = new Paint();
        paintUsingXRefMode.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paintUsingXRefMode.setAntiAlias(true);
        paintUsingXRefMode.setDither(true);
        RectF rect = settings.getBounds();
        // Negative insets grow the rectangle by the margin on every side: margin 12 turns bounds
        // (100,200,300,260) into (88,188,312,272).
        rect.inset(-settings.getMargin(), -settings.getMargin());
        // A shape other than these three strings leaves the background dimmed with no hole.
        switch (settings.getShape()) {
            case "oval":
                canvas.drawArc(rect, 0f, 360f, true, paintUsingXRefMode);
                break;
            case "rect":
                canvas.drawRect(rect, paintUsingXRefMode);
                break;
            case "round_rect":
                canvas.drawRoundRect(rect, settings.getRadiusX(), settings.getRadiusY(), paintUsingXRefMode);
                break;
        }
        BitmapDrawable background = new BitmapDrawable(getResources(), backgroundCutout);
        AppUtils.setViewBackground(overlayView, background);
    }

    /**
     * Inflates the description card, wires its close button to onClick and places the card either
     * near the hole or centred, depending on the window ratios.
     */
    private void addDescription() {
        View overlayDescriptionLayout = View.inflate(this, R.layout.overlay_description_container, null);
        Button closeButton = overlayDescriptionLayout.findViewById(R.id.overlay_description_button);
        closeButton.setOnClickListener(this);
        TextView descriptionText = overlayDescriptionLayout.findViewById(R.id.overlay_description_text);
        if (StringUtils.isNotEmpty(settings.getText())) {
            descriptionText.setText(settings.getText());
        }
        // With a full-screen window the card goes on the side with more room: on a 1920 px screen
        // with bounds top 1500 and bottom 1600, the 1500 px above beats the 320 px below, so the
        // card is shifted to 750 minus the margin.
        if (settings.getWidthRatio() == 1.0f && settings.getHeightRatio() == 1.0f) {
            if (settings.getBounds().top > displayMetrics.heightPixels - settings.getBounds().bottom) {
                overlayDescriptionLayout.setTranslationY(settings.getBounds().top / 2.0f - settings.getMargin());
            } else {
                overlayDescriptionLayout.setTranslationY(settings.getBounds().bottom + settings.getMargin());
            }
        } else if (settings.getWidthRatio() == 0.0f && settings.getHeightRatio() == 0.0f) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            lp.setMargins((int) settings.getMargin(), 0, (int) settings.getMargin(), 0);
            overlayDescriptionLayout.setLayoutParams(lp);
            overlayDescriptionLayout.setBackgroundColor(getResources().getColor(R.color.translucent_black_overlay));
        }
        overlayView.addView(overlayDescriptionLayout);
        // Only the tip keyed "onboarding_pin" offers the skip-all button.
        if (StringUtils.isNotEmpty(settings.getKey()) && settings.getKey().equals("onboarding_pin")) {
            Button skipAllButton = overlayDescriptionLayout.findViewById(R.id.overlay_skip_all_button);
            skipAllButton.setOnClickListener(this);
            skipAllButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Entry point for callers; does nothing when the activity or tip is missing or the tip's key
     * is already true in preferences.
     */
    public static void showOverlay(Activity activity, View view, final OnboardingTip settings) {
        final SharedPreferences prefs = AppManager.getPreferences();
        if (activity == null || settings == null || prefs.getBoolean(settings.getKey(), false)) {
            return;
        }
        displayMetrics = activity.getResources().getDisplayMetrics();
        final Intent overlayIntent = new Intent(activity, OverlayActivity.class);
        // Without a target view there is nothing to measure, so the tip is marked seen and
        // launched straight away with zero ratios, which addDescription treats as a centred card.
        if (view == null) {
            if (StringUtils.isNotEmpty(settings.getKey())) {
                prefs.edit().putBoolean(settings.getKey(), true).apply();
            }
            settings.setRatios(0f, 0f);
            overlayIntent.putExtra("settings_key", settings);
            activity.startActivity(overlayIntent);
            activity.overridePendingTransition(0, 0);
            return;
        }
        // Position and size are only valid after layout, so the launch waits for the view's next
        // global layout pass.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener can fire on several layout passes; checking the flag again stops a
                // second launch once the key has been written.
                if (prefs.getBoolean(settings.getKey(), false)) {
                    return;
                }
                if (StringUtils.isNotEmpty(settings.getKey())) {
                    prefs.edit().putBoolean(settings.getKey(), true).apply();
                }
                int[] loc = new int[2];
                view.getLocationInWindow(loc);
                // Subtracting the status bar height converts window coordinates into the
                // coordinate space the overlay draws its hole in.
                loc[1] -= AppUtils.getStatusBarHeight(activity);
                RectF viewRect = new RectF(loc[0], loc[1], loc[0] + view.getWidth(), loc[1] + view.getHeight());
                // Views lying at the screen edges are not highlighted.
                if ((viewRect.left <= 20 && viewRect.right <= 20) || (viewRect.left >= displayMetrics.widthPixels - 20 && viewRect.right >= displayMetrics.widthPixels - 20)) {
                    return;
                }
                if ((viewRect.top <= 20 && viewRect.bottom <= 20) || (viewRect.top >= displayMetrics.heightPixels - 20 && viewRect.bottom >= displayMetrics.heightPixels - 20)) {
                    return;
                }
                settings.setBounds(viewRect.left, viewRect.top, viewRect.right, viewRect.bottom);
                overlayIntent.putExtra("settings_key", settings);
                // The listener is removed before starting the activity so later layout passes do
                // not measure the view again; older platforms only offer the differently named
                // removal method.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                    view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                } else {
                    view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
                // Passing 0 for both animations makes the overlay appear without a window
                // transition, leaving the alpha fade as the only animation.
                activity.startActivity(overlayIntent);
                activity.overridePendingTransition(0, 0);
            }
        });
    }

    /**
     * Writes the same boolean to every given key in one apply; true suppresses those tips in
     * showOverlay and false lets them show again.
     */
    public static void setOverlayFlags(boolean state, String... flagKeys) {
        SharedPreferences.Editor edit = AppManager.getPreferences().edit();
        for (String flag : flagKeys) {
            edit.putBoolean(flag, state);
        }
        edit.apply();
    }

    @Override
    public void onBackPressed() {
        // Back fades the overlay out and only finishes when the animation ends, instead of closing
        // at once.
        fade(false, true);
    }

    /**
     * 550 ms alpha animation; a fade-in waits for the tip's delay first. setListener replaces the
     * previous listener, so only the latest fade decides whether to finish.
     */
    private void fade(boolean in, final boolean finish) {
        if (overlayView == null) {
            return;
        }
        overlayView.animate().setStartDelay(in && settings != null ? settings.getDelay() : 0).setDuration(550).alpha(in ? 1.0f : 0.0f).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                if (finish) {
                    finish();
                }
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.overlay_description_button) {
            fade(false, true);
        } else if (id == R.id.overlay_skip_all_button) {
            fade(false, true);
            final SharedPreferences.Editor edit = AppManager.getPreferences().edit();
            for (String flag : onboardingKeys) {
                edit.putBoolean(flag, true);
            }
            edit.apply();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (overlayView != null) {
            overlayView.setVisibility(View.VISIBLE);
        }
        fade(true, false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (overlayView != null) {
            overlayView.setVisibility(View.GONE);
        }
        fade(false, false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clearing the reference makes any later fade call return early.
        if (overlayView != null) {
            overlayView = null;
        }
    }
}
