package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.JBLeader;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.pbj.carebug.R;

import java.io.Serializable;
import java.util.ArrayList;

import adapters.LeaderboardAdapter;
import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;
import app.account.EndlessScrollListener;

/**
 * A leaderboard: the request id picks whose scores it ranks (105 everyone, 200 the people the user
 * follows, 300 and up a community, 301 a team, 504 a challenge) and pageID names the community,
 * team or challenge. Rows load a page at a time as the list scrolls; pulling down reloads.
 */
public class LeaderboardListPage extends Page {
    private static final int PAGE_SIZE = 25;

    /**
     * How far back scores count, in seconds.
     */
    public int secondsBeforeNow = 60 * 60 * 24 * 30;
    protected String challengeUnit;
    protected int pageSize = PAGE_SIZE;
    protected LeaderboardAdapter adapter;
    private final ArrayList<JBLeader> leaders = new ArrayList<>();
    private ListView listView;
    private SwipeRefreshLayout refreshLayout;
    private EndlessScrollListener endlessScroll;
    private TextView subtitleText;
    private boolean loading;
    private boolean retrievedAll;
    private int requestedSkip;

    public LeaderboardListPage(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Builds the page's views once.
     */
    public void init() {
        if (isLayoutSetup()) {
            return;
        }
        inflate(getContext(), R.layout.leaderboard_list_page, this);
        setLayouts(new int[]{R.id.swipe_refresh, R.id.progress_layout, R.id.no_network, R.id.challenge_private_overlay});

        listView = findViewById(R.id.list_view);
        View header = inflate(getContext(), R.layout.leaderboard_header, null);
        subtitleText = header.findViewById(R.id.leaderboard_subtitle);
        // The header goes in before the adapter, so the list wraps the adapter in a
        // HeaderViewListAdapter.
        listView.addHeaderView(header, null, false);
        adapter = createAdapter();
        listView.setAdapter(adapter);

        refreshLayout = findViewById(R.id.swipe_refresh);
        refreshLayout.setOnRefreshListener(() -> loadData(true));
        if (getContext() instanceof Activity) {
            endlessScroll = new EndlessScrollListener((Activity) getContext(), refreshLayout, 5) {
                @Override
                public void onLoadMore() {
                    if (!retrievedAll) {
                        requestLeaders(leaders.size());
                    }
                }
            };
            listView.setOnScrollListener(endlessScroll);
        }
        findViewById(R.id.no_network).setOnClickListener(v -> loadData(true));
        showView(R.id.progress_layout);
        setIsLayoutSetup(true);
    }

    protected LeaderboardAdapter createAdapter() {
        return new LeaderboardAdapter(getContext(), () -> loadData(true));
    }

    public void setSubtitle(String subtitle) {
        subtitleText.setText(subtitle);
        subtitleText.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
    }

    /**
     * Loads the leaderboard when true.
     */
    public void setShouldLoad(boolean shouldLoad) {
        if (shouldLoad) {
            loadData(false);
        }
    }

    /**
     * Reloads the leaderboard of the people the user follows, who may have changed.
     */
    public void refreshFollowing() {
        loadData(true);
    }

    /**
     * Loads the first page. Without forceRefresh a page already loaded or loading is kept. A page
     * showing the private overlay loads nothing.
     */
    @Override
    public void loadData(boolean forceRefresh) {
        if (findViewById(R.id.challenge_private_overlay).getVisibility() == VISIBLE) {
            return;
        }
        if (loading || (!forceRefresh && !leaders.isEmpty())) {
            return;
        }
        retrievedAll = false;
        if (endlessScroll != null) {
            endlessScroll.setEndlessEnabled(true);
        }
        requestLeaders(0);
    }

    /**
     * Asks for the rows from skip on, unless a request is still running.
     */
    private void requestLeaders(int skip) {
        if (loading || !(getContext() instanceof Activity)) {
            return;
        }
        loading = true;
        requestedSkip = skip;
        DeepLink deepLink = getContext() instanceof BaseActivity ? ((BaseActivity) getContext()).getDeepLink() : null;
        AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getLeaderboard(getRequestID(), null, String.valueOf(skip),
                String.valueOf(pageSize), "true", pageID, deepLink, secondsBeforeNow, challengeUnit), (Activity) getContext(), this);
    }

    @Override
    public void onComplete(int id, String body) {
        if (id != getRequestID()) {
            return;
        }
        LeaderboardResponse parsed = AppUtils.parseJson(LeaderboardResponse.class, body, false);
        ArrayList<JBLeader> page = parsed != null && parsed.response != null && parsed.response.leaderboard != null
                ? parsed.response.leaderboard : new ArrayList<>();
        ((Activity) getContext()).runOnUiThread(() -> showLeaders(page, requestedSkip));
    }

    /**
     * A page that starts at 0 replaces the rows; later pages are added below them.
     */
    private void showLeaders(ArrayList<JBLeader> page, int skip) {
        if (skip == 0) {
            leaders.clear();
        }
        leaders.addAll(page);
        retrievedAll = page.size() < pageSize;
        adapter.setItems(leaders);
        loading = false;
        refreshLayout.setRefreshing(false);
        if (endlessScroll != null) {
            endlessScroll.resetFooter();
            endlessScroll.setEndlessEnabled(!retrievedAll);
        }
        if (findViewById(R.id.challenge_private_overlay).getVisibility() != VISIBLE) {
            showView(R.id.swipe_refresh);
        }
    }

    @Override
    public void onError(int id, String body, String message) {
        ((Activity) getContext()).runOnUiThread(() -> {
            loading = false;
            refreshLayout.setRefreshing(false);
            if (leaders.isEmpty() && findViewById(R.id.challenge_private_overlay).getVisibility() != VISIBLE) {
                showView(R.id.no_network);
            }
        });
    }

    /**
     * A leaderboard answer: its rows, best first.
     */
    public static class LeaderboardResponse extends Response {
        public Leaders response;

        public static class Leaders implements Serializable {
            public ArrayList<JBLeader> leaderboard;
        }
    }
}
