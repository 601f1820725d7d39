/*
 * Lets a new user pick communities during onboarding: it fetches suggested and available
 * communities in parallel, lists them under a subtitle header, and returns result 1211 when the
 * user taps the continue button. Responses arrive through onComplete and onError, which build the
 * list only once both the 1311 and the 2952 flags are set, in whichever order they come. Typing in
 * the search view starts a delayed CommunitySearchTask, and each new keystroke replaces the
 * pending one. Clearing the text below two characters puts the loader's full profile list back.
 * The shared CommunityOnboardingHelper holds the profiles and the query, so every path that
 * redraws the list reads from it.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AppManager;
import app.account.AppUtils;

import adapters.CommunityOnboardingHelper;
import adapters.ListUpdateRunnable;
import adapters.ProfileListAdapter;

import api.ApiEndpoints;
import api.ApiRequest;

import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import com.github.ksoichiro.android.observablescrollview.Scrollable;

import java.util.ArrayList;

public class ChooseCommunityOnboarding extends BaseActivity implements View.OnClickListener {
    /**
     * Created in onCreate only when the list view exists; the search, response and error paths
     * then use it, mostly without a null check.
     */
    private CommunityOnboardingHelper communityLoader;
    public Button letsGoButton;
    /**
     * Set by the 1311 response or its error. The list is built only once this and suggestedLoaded
     * are both true.
     */
    private boolean communitiesLoaded;
    /**
     * Set only by a parsed 2952 response; onError leaves it alone.
     */
    private boolean suggestedLoaded;
    private SearchView searchView;
    /**
     * Holds the latest delayed search. An AsyncTask can execute only once, so a finished or
     * running task is replaced rather than reused.
     */
    private CommunitySearchTask searchTask;

    /**
     * Both steps are needed. cancel(true) interrupts the sleep, but doInBackground swallows the
     * InterruptedException and goes on. Only the stopSearch flag keeps it from calling search
     * afterwards.
     */
    private void cancelPendingSearch() {
        if (this.searchTask != null) {
            this.searchTask.stopSearch();
            this.searchTask.cancel(true);
        }
    }

    private void onLetsGoClicked(View view) {
        // The caller gets 1211 as the result code; nothing else is put in the result.
        setResult(1211);
        finish();
    }

    /**
     * Runs from onPrepareOptionsMenu, so the view is looked up, styled and given the listener each
     * time the menu is prepared. It also takes focus so the keyboard is ready for typing.
     */
    private void setupSearchView(Menu menu) {
        this.searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.challenge_search_actionbar_item));
        this.searchView.setQueryHint(getString(R.string.search));
        this.searchView.setOnQueryTextListener(this.queryListener);
        AppUtils.styleSearchView(this, this.searchView, false);
        this.searchView.setIconifiedByDefault(false);
        this.searchView.requestFocusFromTouch();
    }

    // Waits before searching so that a newer query can cancel this one while the user is still typing.
    private class CommunitySearchTask extends AsyncTask<String, String, String> {
        private final CommunityOnboardingHelper loader;
        /**
         * Read on the background thread after the sleep, so a stop that comes during the 1500 ms
         * wait still skips the search.
         */
        private boolean cancelled;

        public CommunitySearchTask(CommunityOnboardingHelper loader) {
            this.loader = loader;
        }

        public void stopSearch() {
            this.cancelled = true;
        }

        @Override
        protected String doInBackground(String... strings) {
            // A stop or cancel that comes after this sleep ends does not halt a search that is
            // already running.
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }
            if (!this.cancelled) {
                this.loader.search(strings[0]);
            }
            // There is no onPostExecute; the loader itself is left to show the search results.
            return null;
        }
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        public boolean onQueryTextChange(String newText) {
            // Two or more characters start a delayed search. For example, "ab" starts task A;
            // typing "abc" 500 ms later finds A running, stops it, and starts B, which searches
            // "abc" 1500 ms later.
            if (newText.length() >= 2) {
                if (ChooseCommunityOnboarding.this.searchTask == null) {
                    ChooseCommunityOnboarding.this.searchTask = new CommunitySearchTask(ChooseCommunityOnboarding.this.communityLoader);
                }
                // A task that has been executed is no longer PENDING. Calling execute on it again
                // would throw, so it is stopped and a fresh one is made.
                if (ChooseCommunityOnboarding.this.searchTask.getStatus() != AsyncTask.Status.PENDING) {
                    ChooseCommunityOnboarding.this.searchTask.stopSearch();
                    ChooseCommunityOnboarding.this.searchTask.cancel(true);
                    ChooseCommunityOnboarding.this.searchTask = new CommunitySearchTask(ChooseCommunityOnboarding.this.communityLoader);
                }
                ChooseCommunityOnboarding.this.showView(R.id.progress_layout);
                ChooseCommunityOnboarding.this.searchTask.execute(new String[]{newText});
            } else {
                // A query of zero or one character drops any pending search and shows the full,
                // unfiltered profile list again.
                ChooseCommunityOnboarding.this.cancelPendingSearch();
                ListView listView = ChooseCommunityOnboarding.this.findViewById(R.id.list_view);
                ChooseCommunityOnboarding.this.displayViewAndHideOthers(listView);
                if (listView != null) {
                    // addHeaderView in onCreate makes the ListView wrap the adapter, so the
                    // ProfileListAdapter has to be unwrapped from the HeaderViewListAdapter.
                    ProfileListAdapter adapter = (ProfileListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
                    ChooseCommunityOnboarding.this.runOnUiThread(new ListUpdateRunnable(adapter, ChooseCommunityOnboarding.this, ChooseCommunityOnboarding.this.communityLoader.getProfiles(), true, true));
                }
            }
            return true;
        }

        public boolean onQueryTextSubmit(String query) {
            ChooseCommunityOnboarding.this.searchView.clearFocus();
            // Submitting the query the loader already holds does nothing and returns false. This
            // also stops the no_network retry from repeating a search already done.
            if (query.equals(ChooseCommunityOnboarding.this.communityLoader.getSearchQuery())) {
                return false;
            }
            // An explicit submit replaces any delayed search and searches right away, with no 1500
            // ms wait.
            ChooseCommunityOnboarding.this.cancelPendingSearch();
            ChooseCommunityOnboarding.this.showView(R.id.progress_layout);
            if (!(ChooseCommunityOnboarding.this.communityLoader == null || !ChooseCommunityOnboarding.this.communityLoader.isActive())) {
                ChooseCommunityOnboarding.this.communityLoader.search(query);
            }
            return true;
        }
    };
    /**
     * Drops any pending delayed search and empties the query without submitting it.
     */
    public void clearSearch() {
        cancelPendingSearch();
        // The list can report back before the menu that holds the search view is made.
        if (this.searchView != null) this.searchView.setQuery("", false);
    }
    /**
     * Only the profiles of a join reach the loader; a membership count alone changes nothing.
     */
    public void applyCommunities(ArrayList<Profile> profiles, boolean joining, int membershipCount) {
        if (joining || membershipCount != 0) {
            if (joining) {
                this.communityLoader.applyProfiles(profiles);
            }
        }
    }

    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }

        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any state other than 0 (SCROLL_STATE_IDLE) means a drag or fling, so the keyboard is
            // hidden as soon as the list starts moving.
            if (scrollState != 0) {
                AppUtils.hideKeyboard(ChooseCommunityOnboarding.this, ChooseCommunityOnboarding.this.searchView);
            }
        }
    };

    /**
     * super is not called, so Back only hides the keyboard and never leaves the screen; the
     * continue button's finish() is the way out.
     */
    public void onBackPressed() {
        AppUtils.hideKeyboard(this, getCurrentFocus());
    }

    public void onClick(View v) {
        // The retry tap reloads with an empty query and then resubmits whatever is in the search
        // view. Through onQueryTextSubmit, that resubmit is skipped when the query matches the
        // loader's current one.
        if (v.getId() == R.id.no_network) {
            if (this.communityLoader != null) {
                this.communityLoader.reload("");
            }
            if (this.searchView != null) {
                this.queryListener.onQueryTextSubmit(this.searchView.getQuery().toString());
            }
        }
    }

    public void onComplete(int requestCode, String response) {
        switch (requestCode) {
            case 1311:
                // If parsing fails the flag stays false, so the list is not built from this
                // response. A parsed response with no communities still counts as loaded.
                Profile result = AppUtils.parseJson(Profile.class, response, false);
                if (result != null) {
                    if (!(result.response == null || result.response.communities == null)) {
                        this.communityLoader.setAvailableCommunities(result.response.communities);
                    }
                    this.communitiesLoaded = true;
                }
                break;
            case 2952:
                Profile suggested = AppUtils.parseJson(Profile.class, response, false);
                if (suggested != null) {
                    if (!(suggested.response == null || suggested.response.communities == null)) {
                        this.communityLoader.setSuggestedCommunities(suggested.response.communities);
                    }
                    ListView listView = findViewById(R.id.list_view);
                    if (listView != null && suggested.response != null && suggested.response.communities != null) {
                        ((ProfileListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter()).selectedPosition = suggested.response.communities.size();
                    }
                    this.suggestedLoaded = true;
                }
                break;
        }
        // Once both flags are set, this block runs again on every later onComplete, so any later
        // response also redraws the list from the loader.
        if (this.communitiesLoaded && this.suggestedLoaded) {
            // finishLoading is skipped only for request codes 383 and 382; any other code ends
            // loading before the redraw.
            if (!(requestCode == 383 || requestCode == 382)) {
                this.communityLoader.finishLoading();
            }
            ListView listView = findViewById(R.id.list_view);
            if (listView != null) {
                ProfileListAdapter profileListAdapter = (ProfileListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
                runOnUiThread(new ListUpdateRunnable(profileListAdapter, this, this.communityLoader.getProfiles(), true, true));
                this.communityLoader.setUiReady(true);
                // The onboarding button is refreshed only by the two initial load responses, not
                // by other codes that reach this block.
                if (requestCode == 2952 || requestCode == 1311) {
                    profileListAdapter.refreshOnboardingButton(false);
                }
            }
        }
    }

    @SuppressLint("MissingSuperCall")
    public void onCreate(Bundle savedInstanceState) {
        setHomeEnabled(true);
        super.setupActivity(savedInstanceState, false, R.layout.choose_challenge_onboarding, R.menu.choose_community_menu);
        // The adapter starts empty and the list is filled only after both load responses arrive.
        ProfileListAdapter adapter = new ProfileListAdapter(this, new ArrayList<Profile>(), true);
        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            listView.setAdapter(adapter);
            listView.setOnScrollListener(this.scrollListener);
            View header = View.inflate(this, R.layout.list_header_subtitle, null);
            ((TextView) header.findViewById(R.id.subtitle_text)).setText(R.string.choose_community_onboarding_header_text);
            listView.addHeaderView(header, null, false);
            setScrollView((Scrollable) listView);
            this.communityLoader = new CommunityOnboardingHelper(this, adapter);
        }
        View noNetwork = findViewById(R.id.no_network);
        if (noNetwork != null) {
            noNetwork.setOnClickListener(this);
        }
        // showView and displayViewAndHideOthers choose among these four views, so any view that
        // should be switched must be listed here.
        this.switchableViewIds = new int[]{R.id.progress_layout, R.id.no_search_results, R.id.list_view, R.id.no_network};
        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
        if (swipeLayout != null) {
            swipeLayout.setEnabled(false);
            swipeLayout.setVisibility(View.VISIBLE);
        }
        // The progress view stays up until a response or a search result replaces it.
        showView(R.id.progress_layout);
        this.letsGoButton = findViewById(R.id.lets_go_button);
        if (this.letsGoButton != null) {
            this.letsGoButton.setText(getString(R.string.select_community_to_continue));
            // The button starts disabled with a prompt text. Here nothing else enables it, so that
            // is left to the adapter, which gets refreshOnboardingButton.
            this.letsGoButton.setEnabled(false);
            this.letsGoButton.setOnClickListener(view -> ChooseCommunityOnboarding.this.onLetsGoClicked(view));
        }
        // Both requests are sent at once with this activity as listener, so their responses can
        // arrive in either order.
        ApiRequest request = ApiEndpoints.getSuggestedCommunities(false, "");
        AppManager.getRequestManager().getAsyncWithListener(request, this, this);
        request = ApiEndpoints.getAvailableCommunities();
        AppManager.getRequestManager().getAsyncWithListener(request, this, this);
    }

    public void onError(int requestCode, String response, String errorMessage) {
        // Only a failed 1311 request counts as loaded. When suggestions are already in, the list
        // is built from what the loader holds, without the onboarding-button refresh that
        // onComplete does.
        if (requestCode == 1311) {
            this.communitiesLoaded = true;
            if (this.suggestedLoaded) {
                this.communityLoader.finishLoading();
                ListView listView = findViewById(R.id.list_view);
                if (listView != null) {
                    ProfileListAdapter adapter = (ProfileListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
                    runOnUiThread(new ListUpdateRunnable(adapter, this, this.communityLoader.getProfiles(), true, true));
                    this.communityLoader.setUiReady(true);
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        setupSearchView(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            ProfileListAdapter adapter = (ProfileListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            if (adapter != null) {
                // Clicks are switched back on each time the screen comes to the front.
                adapter.setClickEnabled(true);
            }
        }
        super.onResume();
    }
}
