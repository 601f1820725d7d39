package com.lanretro.joulebug.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;

/**
 * A ScrollView that drives the activity's toolbar while it is the selected one: at the top the
 * toolbar's background is clear and the fading views (its title, a status bar stand-in) are
 * hidden; scrolling down over the fade distance makes them opaque.
 */
public class ToolbarScrollView extends ScrollView {
    private static final float FADE_DISTANCE_DP = 200f;

    private final ArrayList<View> fadingViews = new ArrayList<>();
    private Toolbar toolbar;
    private boolean selected;

    public ToolbarScrollView(Context context) {
        super(context);
    }

    public ToolbarScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ToolbarScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setToolbar(Toolbar toolbar) {
        this.toolbar = toolbar;
    }

    /**
     * Only the selected scroll view (the page shown) changes the toolbar.
     */
    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    public void addFadingView(View view) {
        if (view != null && !fadingViews.contains(view)) {
            fadingViews.add(view);
        }
    }

    /**
     * Applies the current scroll position to the toolbar and the fading views.
     */
    public void refreshToolbar() {
        if (!selected) {
            return;
        }
        float distance = FADE_DISTANCE_DP * getResources().getDisplayMetrics().density;
        float opacity = Math.max(0f, Math.min(1f, getScrollY() / distance));
        if (toolbar != null && toolbar.getBackground() != null) {
            Drawable background = toolbar.getBackground().mutate();
            background.setAlpha(Math.round(255 * opacity));
        }
        for (View view : fadingViews) {
            view.setAlpha(opacity);
        }
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        refreshToolbar();
    }
}
