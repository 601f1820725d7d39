/*
 * Lists the challenges the user has joined in pages of 25, with pull to refresh, endless scroll
 * and a retry view. Each answer is compared with ChallengeDataManager's cache before it overwrites
 * it: the cached goal summary for each id goes into previousGoals, and bindChallenge passes it to
 * a fresh goal view when canCompare allows. The loading flag lets only one request run at a time.
 * clearCurrentData and retrievedAll decide whether the next answer replaces or extends the rows,
 * and whether scrolling asks for more.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.compoundComponents.ChallengeGoalSummary;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GoalSummary;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengePicImageView;

import java.util.ArrayList;
import java.util.HashMap;

import adapters.AdapterUpdater;
import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;
import app.account.EndlessScrollListener;

/**
 * The user's challenges, a page at a time, each with its goals. Goals that changed since the
 * challenge was last loaded animate from their earlier values. A tap opens the challenge.
 */
public class ChallengeOverviewPage extends Page {
    /**
     * Also the threshold for the last page: an answer shorter than this ends endless loading.
     */
    private static final int PAGE_SIZE = 25;

    /**
     * The rows shown, in load order; this list is handed to adapter.setItems after each answer.
     */
    private final ArrayList<Challenge> challenges = new ArrayList<>();
    /**
     * Goals as they were before the last load, by challenge id.
     */
    private final HashMap<String, GoalSummary> previousGoals = new HashMap<>();
    private AdapterUpdater<Challenge, ChallengeHolder> adapter;
    private SwipeRefreshLayout refreshLayout;
    private EndlessScrollListener endlessScroll;
    private boolean loading;
    private boolean retrievedAll;
    /**
     * Starts true, so the first answer replaces whatever rows exist and the first request asks
     * from skip 0.
     */
    private boolean clearCurrentData = true;

    public ChallengeOverviewPage(Context context) {
        super(context);
        setUpViews();
    }

    @Override
    public void setUpViews() {
        inflate(getContext(), R.layout.challenge_overview_page, this);
        setLayouts(new int[]{R.id.swipe_refresh, R.id.progress_layout, R.id.no_network});

        ListView listView = findViewById(R.id.list_view);
        adapter = new AdapterUpdater<Challenge, ChallengeHolder>(getContext(), new ArrayList<>(), R.layout.challenge_overview_item) {
            @Override
            public ChallengeHolder createViewHolder(View view) {
                ChallengeHolder holder = new ChallengeHolder();
                holder.rootView = view;
                holder.icon = view.findViewById(R.id.rounded_challenge_icon);
                holder.nameText = view.findViewById(R.id.challenge_header_title);
                holder.statusText = view.findViewById(R.id.challenge_status_text);
                holder.goalContainer = view.findViewById(R.id.goal_summary_container);
                return holder;
            }

            @Override
            public void bindViewHolder(Challenge challenge, ChallengeHolder holder, int position) {
                bindChallenge(challenge, holder);
            }
        };
        listView.setAdapter(adapter);

        refreshLayout = findViewById(R.id.swipe_refresh);
        // A pull clears the loaded list, turns endless scroll back on and asks for the first page,
        // even when everything was already loaded.
        refreshLayout.setOnRefreshListener(() -> {
            resetData();
            setRetrievedAll(false);
            setClearCurrentData(true);
            loadData(true);
        });
        // Without an Activity context no scroll listener is set, and loadData itself returns at
        // once.
        if (getContext() instanceof Activity) {
            endlessScroll = new EndlessScrollListener((Activity) getContext(), refreshLayout, 5) {
                @Override
                public void onLoadMore() {
                    loadData(false);
                }
            };
            listView.setOnScrollListener(endlessScroll);
        }
        findViewById(R.id.no_network).setOnClickListener(v -> loadData(true));
        showView(R.id.progress_layout);
        setIsLayoutSetup(true);
    }

    private void bindChallenge(Challenge challenge, ChallengeHolder holder) {
        holder.nameText.setText(challenge.name);
        holder.statusText.setText(challenge.getDateStatus());
        holder.icon.loadImage(challenge.imageSizes, R.drawable.content_pic_challenge,
                AppUtils.dpToPx(62, getResources().getDisplayMetrics()));
        // The listener captures this bind's challenge, so a recycled row opens the challenge it
        // now shows.
        holder.rootView.setOnClickListener(v -> openChallenge(challenge));

        // A fresh summary per bind, so a reused row keeps nothing of another challenge's goals.
        holder.goalContainer.removeAllViews();
        if (challenge.goalsExists()) {
            ChallengeGoalSummary summary = new ChallengeGoalSummary(getContext());
            holder.goalContainer.addView(summary);
            // Null when the id was not cached before the load that brought it; canCompare then
            // rejects it.
            GoalSummary previous = previousGoals.get(challenge.id);
            summary.bindSummary(challenge.goalSummary, canCompare(challenge.goalSummary, previous) ? previous : null, challenge);
        }
    }

    /**
     * Earlier goals are animated from only when a value changed and they have levels wherever the
     * current ones do.
     */
    private static boolean canCompare(GoalSummary current, GoalSummary previous) {
        // E.g. an earlier user value of 3 and a current one of 5 can be compared. If all three
        // values are equal, or the current challenge goal has levels and the earlier one has none,
        // null is passed instead.
        return previous != null
                && (current.challenge.currentValue != previous.challenge.currentValue
                || current.user.currentValue != previous.user.currentValue || current.team.currentValue != previous.team.currentValue)
                && (!current.challenge.levelsExist() || previous.challenge.levelsExist())
                && (!current.user.levelsExist() || previous.user.levelsExist())
                && (!current.team.levelsExist() || previous.team.levelsExist());
    }

    private void openChallenge(Challenge challenge) {
        Intent intent = new Intent(getContext(), ChallengeDetailActivity.class);
        intent.putExtra("challenge", challenge);
        getContext().startActivity(intent);
    }

    /**
     * Drops the loaded challenges, so the next load starts from the first page. The rows stay on
     * screen until that answer arrives.
     */
    public void resetData() {
        challenges.clear();
    }

    public void setRetrievedAll(boolean retrievedAll) {
        this.retrievedAll = retrievedAll;
        if (endlessScroll != null) {
            // Turns loading on scroll off once everything is in, and back on when a refresh resets
            // it.
            endlessScroll.setEndlessEnabled(!retrievedAll);
        }
    }

    /**
     * When true the next answer replaces the rows instead of adding to them.
     */
    public void setClearCurrentData(boolean clearCurrentData) {
        this.clearCurrentData = clearCurrentData;
    }

    /**
     * Loads the next page of challenges, or the first one again after resetData. Without
     * forceRefresh nothing is loaded once every challenge is shown.
     */
    @Override
    public void loadData(boolean forceRefresh) {
        // A call made while a request is still out is ignored, so the same pages are never asked
        // for twice at once.
        if (loading || !(getContext() instanceof Activity) || (retrievedAll && !forceRefresh)) {
            return;
        }
        loading = true;
        // E.g. with 25 rows loaded and no clear pending, skip is 25 and the second page is asked
        // for; after a refresh it is 0.
        int skip = clearCurrentData ? 0 : challenges.size();
        AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getChallenges(skip, PAGE_SIZE, "joined"), (Activity) getContext(), this);
    }

    @Override
    public void onComplete(int id, String body) {
        // Only the answer with id 501, the challenge list, is handled.
        if (id != 501) {
            return;
        }
        // A failed parse gives an empty page, which shows the empty message and ends endless
        // loading.
        Challenge parsed = AppUtils.parseJson(Challenge.class, body, false);
        ArrayList<Challenge> page = parsed != null && parsed.response != null && parsed.response.challenges != null
                ? parsed.response.challenges : new ArrayList<>();
        // The goals held before this answer are kept to animate from.
        for (Challenge challenge : page) {
            // Read before updateChallengeData below, which replaces the cached challenge with this
            // answer's, so this order matters.
            Challenge cached = ChallengeDataManager.getChallenge(challenge.id);
            previousGoals.put(challenge.id, cached != null ? cached.goalSummary : null);
        }
        // false merges this page into the cache by id instead of replacing the whole cached list.
        ChallengeDataManager.updateChallengeData(body, false);
        ((Activity) getContext()).runOnUiThread(() -> showChallenges(page));
    }

    private void showChallenges(ArrayList<Challenge> page) {
        // clearCurrentData is reset here, not when the request is sent, so after a failed refresh
        // the next answer still replaces the rows.
        if (clearCurrentData) {
            challenges.clear();
        }
        clearCurrentData = false;
        challenges.addAll(page);
        adapter.setItems(challenges);
        loading = false;
        // E.g. a page of 25 keeps endless scroll on; 24 or fewer marks everything as loaded.
        setRetrievedAll(page.size() < PAGE_SIZE);
        refreshLayout.setRefreshing(false);
        if (endlessScroll != null) {
            endlessScroll.resetFooter();
        }
        // The empty message depends on all rows, not just this page, so a short later page leaves
        // it hidden.
        findViewById(R.id.no_challenges).setVisibility(challenges.isEmpty() ? VISIBLE : GONE);
        showView(R.id.swipe_refresh);
    }

    @Override
    public void onError(int id, String body, String message) {
        ((Activity) getContext()).runOnUiThread(() -> {
            loading = false;
            refreshLayout.setRefreshing(false);
            // When rows are on screen, a failure keeps them and shows no retry view; a pull can
            // try again.
            if (challenges.isEmpty()) {
                showView(R.id.no_network);
            }
        });
    }

    /**
     * Views looked up once per row view by createViewHolder and reused on every bind.
     */
    static class ChallengeHolder {
        View rootView;
        ChallengePicImageView icon;
        TextView nameText;
        TextView statusText;
        FrameLayout goalContainer;
    }
}
