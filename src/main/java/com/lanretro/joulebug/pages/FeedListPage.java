package com.lanretro.joulebug.pages;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;

import adapters.FeedAdapter;
import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;
import app.account.EndlessScrollListener;
import app.util.StringUtils;

/**
 * A page listing feed rows 25 at a time: more are loaded as the list nears its end, and pulling
 * the list reloads it from the start. The request id says whose posts: 375 a community's, 37 a
 * team's, 376 a challenge's, any other a user's (the user id, else the page id), or the trending
 * feed of the whole nation when the page id is "trending_feed". Feeds of several people are asked
 * for grouped: a row is then one group of posts (a UserFeed) whose first post is shown and whose
 * others are its more stories; in a user's own feed each post is a row.
 */
public class FeedListPage extends Page {
    private static final int PAGE_SIZE = 25;

    private final BaseActivity activity;
    private final ArrayList<UserFeed> feeds = new ArrayList<>();
    private FeedAdapter adapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessScrollListener endlessScrollListener;
    private boolean shouldLoad;
    private boolean loaded;
    private boolean reloading;
    private boolean pageLoading;
    private boolean endReached;

    public FeedListPage(Context context, int pageIndex) {
        super(context);
        activity = (BaseActivity) context;
        setPageIndex(pageIndex);
        init();
    }

    /**
     * Builds the page's views once; later calls do nothing.
     */
    public void init() {
        if (isLayoutSetup()) {
            return;
        }
        View.inflate(getContext(), R.layout.feed_list_page, this);
        setLayouts(new int[]{R.id.swipe_refresh, R.id.no_feed, R.id.no_network, R.id.progress_layout});

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_one,
                R.color.swipe_refresh_two, R.color.swipe_refresh_three, R.color.swipe_refresh_four);
        swipeRefreshLayout.setOnRefreshListener(() -> loadData(true));
        findViewById(R.id.no_network).setOnClickListener(v -> loadData(true));

        endlessScrollListener = new EndlessScrollListener(activity, swipeRefreshLayout, 10) {
            @Override
            public void onLoadMore() {
                loadMore();
            }
        };
        adapter = new FeedAdapter(activity, feeds, pageIndex);
        ListView listView = findViewById(R.id.list_view);
        // An empty footer makes the list wrap its adapter from the start, as it does once the
        // loading footer has been shown, so the adapter is always reached the same way.
        listView.addFooterView(new View(getContext()), null, false);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(endlessScrollListener);

        showView(R.id.progress_layout);
        setIsLayoutSetup(true);
    }

    /**
     * A page that should load does so once it is on screen.
     */
    public void setShouldLoad(boolean shouldLoad) {
        this.shouldLoad = shouldLoad;
        if (shouldLoad && !loaded && isAttachedToWindow()) {
            loadData(false);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (shouldLoad && !loaded) {
            loadData(false);
        }
    }

    /**
     * Loads the first posts again; the shown posts stay until the answer arrives. While a page is
     * on its way, the first posts are asked for once it has answered.
     */
    @Override
    public void loadData(boolean forceRefresh) {
        loaded = true;
        reloading = true;
        endReached = false;
        if (!pageLoading) {
            request(0);
        }
    }

    private void loadMore() {
        if (!endReached && !reloading) {
            pageLoading = true;
            request(feeds.size());
        }
    }

    private void request(int skip) {
        String baseUrl = getBaseUrl();
        String group = baseUrl.startsWith("user/") ? null : "true";
        AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getFeed(baseUrl, getRequestID(),
                String.valueOf(PAGE_SIZE), String.valueOf(skip), null, null, group, null, null), activity, this);
    }

    private String getBaseUrl() {
        String target = StringUtils.hasText(userID) ? userID : pageID;
        switch (getRequestID()) {
            case 375:
                return "community/" + target + "/feed?access_token=";
            case 37:
                return "teams/" + target + "/feed?access_token=";
            case 376:
                return "challenges/" + target + "/feed?access_token=";
            default:
                if (!StringUtils.hasText(target) || "trending_feed".equals(target)) {
                    return "community/nation/feed?access_token=";
                }
                return "user/" + target + "/feed?access_token=";
        }
    }

    /**
     * Takes the group a screen opened from the row at position hands back: it replaces the row,
     * and a group left without posts removes it.
     */
    public void updateFeedItem(int position, UserFeed updated) {
        if (updated == null || updated.activities == null || position < 0 || position >= feeds.size()) {
            return;
        }
        if (updated.activities.isEmpty()) {
            feeds.remove(position);
        } else {
            feeds.set(position, updated);
        }
        adapter.refresh(true);
        if (feeds.isEmpty()) {
            showView(R.id.no_feed);
        }
    }

    @Override
    public void onComplete(int id, String body) {
        final FeedResponse response = AppUtils.parseJson(FeedResponse.class, body, false);
        activity.runOnUiThread(() -> showPosts(response));
        super.onComplete(id, body);
    }

    private void showPosts(FeedResponse response) {
        // A page that answers after a pull is dropped, and the first posts are asked for instead.
        if (pageLoading && reloading) {
            pageLoading = false;
            request(0);
            return;
        }
        pageLoading = false;
        swipeRefreshLayout.setRefreshing(false);
        endlessScrollListener.resetFooter();
        if (reloading) {
            feeds.clear();
            reloading = false;
        }
        ArrayList<UserFeed> rows = new ArrayList<>();
        if (response != null && response.response != null) {
            rows.addAll(response.response.userFeeds);
            // An ungrouped answer lists posts: each is a row of its own.
            for (BuzzData buzz : response.response.activities) {
                UserFeed row = new UserFeed();
                row.activities.add(buzz);
                rows.add(row);
            }
        }
        // A short page is the last one.
        if (rows.size() < PAGE_SIZE) {
            endReached = true;
        }
        feeds.addAll(rows);
        adapter.refresh(true);
        showView(feeds.isEmpty() ? R.id.no_feed : R.id.swipe_refresh);
    }

    @Override
    public void onError(int id, String body, String message) {
        activity.runOnUiThread(() -> {
            reloading = false;
            pageLoading = false;
            swipeRefreshLayout.setRefreshing(false);
            endlessScrollListener.resetFooter();
            if (feeds.isEmpty()) {
                showView(R.id.no_network);
            }
        });
        super.onError(id, body, message);
    }
}
