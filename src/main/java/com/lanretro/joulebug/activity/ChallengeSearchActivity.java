/*
 * Lists suggested challenges on open, then searches challenges and communities when the user
 * submits or types three non-blank characters. Each answer rebuilds its own list: challengeItems
 * for suggestions and challenge searches, communityItems for community searches. The adapter
 * always gets the challenges followed by the communities. query holds the latest text, and the two
 * sent markers hold what was last requested. An answer for older text triggers one more request
 * with the current text. Rows open other screens, whose results come back through onActivityResult
 * and go to the adapter.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeSearchItem;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import adapters.ChallengeSearchAdapter;
import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;
import ui.SearchResultsUpdater;

import java.util.ArrayList;

/**
 * Finds challenges and communities by name. Before a search it lists suggested challenges. Rows
 * join or leave a challenge or community, or open it.
 */
public class ChallengeSearchActivity extends BaseActivity {
    /**
     * Applies only while typing; a submit searches any non-blank text.
     */
    private static final int MIN_QUERY_LENGTH = 3;

    private ChallengeSearchAdapter adapter;
    private final ArrayList<ChallengeSearchItem> challengeItems = new ArrayList<>();
    private final ArrayList<ChallengeSearchItem> communityItems = new ArrayList<>();
    /**
     * The text to search for, and the text the last sent searches were for.
     */
    private String query = "";
    private String sentChallengeQuery;
    private String sentCommunityQuery;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_challenge_search, R.menu.activity_challenge_search_bar,
                getString(R.string.challenge_find));
        switchableViewIds = new int[]{R.id.list_view, R.id.no_search_results, R.id.progress_layout};

        adapter = new ChallengeSearchAdapter(new ArrayList<>(), getString(R.string.challenge_divider_challenges),
                getString(R.string.challenge_divider_communities));
        ListView listView = findViewById(R.id.list_view);
        listView.setAdapter(adapter);

        showView(R.id.progress_layout);
        // Suggestions fill only the challenge list; the community part stays empty until a
        // community search answers.
        AppManager.getRequestManager().getAsync(ApiEndpoints.getSuggestedChallenges(), this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuItem item = menu.findItem(R.id.challenge_search_actionbar_item);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search));
            // The search field starts expanded so the user can type at once.
            searchView.setIconified(false);
            searchView.setOnQueryTextListener(searchListener);
        }
        return true;
    }

    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String text) {
            search(text);
            AppUtils.hideKeyboard(ChallengeSearchActivity.this, findViewById(R.id.list_view));
            return true;
        }

        @Override
        public boolean onQueryTextChange(String text) {
            // For example, "ab" or "  ab " does nothing while "abc" searches.
            if (text != null && text.trim().length() >= MIN_QUERY_LENGTH) {
                search(text);
            }
            return true;
        }
    };

    /**
     * Searches challenges and communities. A search still running is followed by another one for
     * the newest text once it answers.
     */
    private void search(String text) {
        // query is updated before the empty check, so a blank submit still replaces the stored
        // text with "".
        query = text.trim();
        if (query.isEmpty()) {
            return;
        }
        showView(R.id.progress_layout);
        // Both markers take the same text, so the answers to this pair need no resend unless query
        // changes meanwhile.
        sentChallengeQuery = query;
        sentCommunityQuery = query;
        AppManager.getRequestManager().getAsync(ApiEndpoints.searchChallenges(query), this);
        AppManager.getRequestManager().getAsync(ApiEndpoints.searchCommunities(query), this);
    }

    @Override
    public synchronized void onComplete(int id, String body) {
        switch (id) {
            case 18778:
            case 17877:
                Challenge challenges = AppUtils.parseJson(Challenge.class, body, false);
                challengeItems.clear();
                if (challenges != null && challenges.response != null && challenges.response.challenges != null) {
                    for (Challenge challenge : challenges.response.challenges) {
                        ChallengeSearchItem item = new ChallengeSearchItem();
                        item.challenge = challenge;
                        challengeItems.add(item);
                    }
                }
                // For example, if "sol" was sent and query is now "solar", one more search for
                // "solar" is sent, and its answer rebuilds the list again. Answer 18778 never
                // resends.
                if (id == 17877 && !query.equals(sentChallengeQuery)) {
                    sentChallengeQuery = query;
                    AppManager.getRequestManager().getAsync(ApiEndpoints.searchChallenges(query), this);
                }
                break;
            case 730:
                Profile communities = AppUtils.parseJson(Profile.class, body, false);
                communityItems.clear();
                if (communities != null && communities.response != null && communities.response.communities != null) {
                    for (Profile community : communities.response.communities) {
                        ChallengeSearchItem item = new ChallengeSearchItem();
                        item.community = community;
                        communityItems.add(item);
                    }
                }
                // Same catch-up as for challenges: an answer for stale text sends one more
                // community search with the current query.
                if (!query.equals(sentCommunityQuery)) {
                    sentCommunityQuery = query;
                    AppManager.getRequestManager().getAsync(ApiEndpoints.searchCommunities(query), this);
                }
                break;
            default:
                // Unknown ids leave the shown results untouched.
                return;
        }
        // A fresh merged copy goes to the UI thread, so later clears of the item lists cannot
        // change what the adapter was given.
        ArrayList<ChallengeSearchItem> items = new ArrayList<>(challengeItems);
        items.addAll(communityItems);
        runOnUiThread(new SearchResultsUpdater(adapter, this, items));
    }

    @Override
    public void onError(int id, String body, String message) {
        // Any failed request empties the shown results.
        runOnUiThread(new SearchResultsUpdater(adapter, this, new ArrayList<>()));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results that carry no challenge extra, such as a plain back press, are ignored.
        Challenge challenge = data != null ? (Challenge) data.getSerializableExtra("challenge") : null;
        if (challenge == null) {
            return;
        }
        // 4000 joins the chosen team, 5000 leaves; 10 and 11 bring back a challenge whose team
        // was edited or created.
        switch (resultCode) {
            case 4000:
                // The team id may be null, as ChallengeJoinActivity returns, which joins the
                // challenge with no team.
                adapter.joinOrLeaveChallenge(true, data.getStringExtra("chosenTeamID"), this, challenge);
                break;
            case 5000:
                adapter.joinOrLeaveChallenge(false, null, this, challenge);
                break;
            case 10:
            case 11:
                adapter.updateChallenge(challenge);
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Row clicks are re-enabled every time the screen comes back to the foreground.
        adapter.setClickable(true);
    }
}
