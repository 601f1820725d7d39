package com.lanretro.joulebug.pages;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.ksoichiro.android.observablescrollview.ObservableScrollViewCallbacks;
import com.github.ksoichiro.android.observablescrollview.Scrollable;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;

import java.util.ArrayList;

import api.ApiCallback;

/**
 * One page of a pager (or a section of a screen). A page inflates its views in setUpViews or
 * buildPage, loads its content in loadData and switches between its layouts (content,
 * progress, no network...) with showView. Request results reach the page and are then handed on
 * to the hosting activity.
 */
public class Page extends RelativeLayout implements ApiCallback {

    private static final ArrayList<Suggestion> recentSuggestions = new ArrayList<>();

    public Profile teamProfile;
    protected Challenge challenge;
    protected String pageID;
    protected String title;
    protected String userID;
    protected int pageIndex;
    protected boolean useCache;
    protected boolean refreshing;
    private int requestID;
    private int[] layouts;
    private boolean layoutSetup;
    /**
     * A page built in code fills its pager and scrolls on its own; one inflated from a layout
     * sits inside its parent's scrolling.
     */
    private final boolean usesScrollView;

    public Page(Context context) {
        this(context, null);
    }

    public Page(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public Page(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        usesScrollView = attrs == null;
    }

    /**
     * Suggestions already shown on pages during this run.
     */
    public static ArrayList<Suggestion> getRecentSuggestions() {
        return recentSuggestions;
    }

    /**
     * Inflates the page's views; pages override it.
     */
    public void setUpViews() {
    }

    /**
     * Builds the page's content views; pages override it.
     */
    public void buildPage() {
    }

    /**
     * Loads the page's content; forceRefresh skips cached data. Pages override it.
     */
    public void loadData(boolean forceRefresh) {
    }

    public void refresh() {
        loadData(true);
    }

    /**
     * Marks the page as needing fresh data (true) or not, and loads it accordingly.
     */
    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        loadData(refreshing);
    }

    // -- layouts

    public void setLayouts(int[] layouts) {
        this.layouts = layouts;
    }

    /**
     * Shows the layout with this id and hides the other registered layouts. An id that is not a
     * registered layout is only made visible.
     */
    public void showView(int viewId) {
        boolean registered = false;
        if (layouts != null) {
            for (int id : layouts) {
                if (id == viewId) {
                    registered = true;
                    break;
                }
            }
        }
        if (!registered) {
            View view = findViewById(viewId);
            if (view != null) {
                view.setVisibility(VISIBLE);
            }
            return;
        }
        for (int id : layouts) {
            View view = findViewById(id);
            if (view != null) {
                view.setVisibility(id == viewId ? VISIBLE : GONE);
            }
        }
    }

    /**
     * Shows this view and hides the other registered layouts.
     */
    public void showLayout(View layout) {
        if (layout == null) {
            return;
        }
        if (layouts != null) {
            for (int id : layouts) {
                View view = findViewById(id);
                if (view != null && view != layout) {
                    view.setVisibility(GONE);
                }
            }
        }
        layout.setVisibility(VISIBLE);
    }

    /**
     * Shows the overlay view with this id above the page's content.
     */
    public void showOverlay(int overlayId) {
        View overlay = findViewById(overlayId);
        if (overlay != null) {
            overlay.setVisibility(VISIBLE);
            overlay.bringToFront();
        }
    }

    public boolean isLayoutSetup() {
        return layoutSetup;
    }

    public void setIsLayoutSetup(boolean layoutSetup) {
        this.layoutSetup = layoutSetup;
    }

    public boolean usesScrollView() {
        return usesScrollView;
    }

    /**
     * Lets the activity's toolbar follow the scrolling of this view, or hands the scroll events
     * to the given callbacks instead.
     */
    public void setUpScrollView(Scrollable scrollable, BaseActivity activity, ObservableScrollViewCallbacks callbacks) {
        if (scrollable == null) {
            return;
        }
        if (callbacks != null) {
            scrollable.setScrollViewCallbacks(callbacks);
        } else if (activity != null) {
            activity.setScrollView(scrollable);
        }
    }

    // -- finders

    public View findView(int id) {
        return findViewById(id);
    }

    public TextView findTextView(int id) {
        return findViewById(id);
    }

    public Button findButton(int id) {
        return findViewById(id);
    }

    // -- properties

    public int getRequestID() {
        return requestID;
    }

    public void setRequestID(int requestID) {
        this.requestID = requestID;
    }

    public void setPageID(String pageID) {
        this.pageID = pageID;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setChallenge(Challenge challenge) {
        this.challenge = challenge;
    }

    public void setUseCache(boolean useCache) {
        this.useCache = useCache;
    }

    // -- API results, handed on to the hosting activity

    @Override
    public void onComplete(int id, String body) {
        if (getContext() instanceof ApiCallback) {
            ((ApiCallback) getContext()).onComplete(id, body);
        }
    }

    @Override
    public void onError(int id, String body, String message) {
        if (getContext() instanceof ApiCallback) {
            ((ApiCallback) getContext()).onError(id, body, message);
        }
    }
}
