/*
 * Runs a people search from the action-bar search field and shows the matches in a list with an
 * invite footer. Typed text of three or more characters starts a SearchTask, which waits 1.5
 * seconds and then asks ProfileSearchLoader to search; the loader fills the profiles list that the
 * list adapter also reads. Only one of the list, progress, no-results and no-network views is
 * shown at a time, switched through displayViewAndHideOthers over switchableViewIds. Follow and
 * unfollow responses update AppManager.currentProfile.following and the matching button in
 * followButtons. A "404" error shows the no-network view, and tapping it resubmits the current
 * query.
 */
package com.lanretro.joulebug.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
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
import app.account.ProfileSearchLoader;
import app.analytics.PasswordErrorHandler;
import app.util.StringUtils;

import adapters.ProfileListAdapter;

import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.InviteFriendsIntent;

import java.util.ArrayList;
import java.util.HashMap;

public class FindViaSearchActivity extends BaseActivity implements View.OnClickListener {

    private ProfileSearchLoader peopleSearcher;
    private SearchView searchView;
    private SearchTask searchTask;
    private TextView resultsHeaderText;
    private View noNetworkView;
    private View inviteFooterView;
    private View noResultsView;
    private View progressLayout;
    private View searchingView;

    private final HashMap<String, Button> followButtons = new HashMap<>();
    private final ArrayList<Profile> profiles = new ArrayList<>();
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            // Any non-idle state, a touch scroll or a fling, hides the keyboard so it does not
            // cover the results.
            if (scrollState != SCROLL_STATE_IDLE) AppUtils.hideKeyboard(FindViaSearchActivity.this, searchView);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        // The layout and menu passed here are what the findViewById calls below read from, so this
        // must come first.
        super.setupActivity(savedInstance, true, R.layout.activity_list_view, R.menu.activity_friend_search);
        setTitle(getString(R.string.user_search_title));

        // The footer is inflated without a parent; its invite button and the one in the no-results
        // panel share this activity's onClick.
        inviteFooterView = View.inflate(this, R.layout.button_share_invite, null);
        inviteFooterView.findViewById(R.id.share_invite_button).setOnClickListener(this);

        noResultsView = findViewById(R.id.no_search_results);
        noResultsView.findViewById(R.id.share_invite_button).setOnClickListener(this);
        // searchingView and resultsHeaderText sit inside the no-results panel and are swapped: the
        // header prompts for a query, and searchingView shows while a search is pending.
        searchingView = noResultsView.findViewById(R.id.no_search_results_share_invite);
        resultsHeaderText = noResultsView.findViewById(R.id.no_search_results_header);
        resultsHeaderText.setText(R.string.search_for_people);
        resultsHeaderText.setVisibility(View.VISIBLE);

        noNetworkView = findViewById(R.id.no_network);
        noNetworkView.setOnClickListener(this);
        progressLayout = findViewById(R.id.progress_layout);

        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
        if (swipeLayout != null) {
            swipeLayout.setEnabled(false);
            swipeLayout.setVisibility(View.VISIBLE);
        }

        // Includes no_network, so displayViewAndHideOthers can switch to the offline view as well.
        switchableViewIds = new int[]{R.id.list_view, R.id.progress_layout, R.id.no_search_results, R.id.no_network};
        displayViewAndHideOthers(noResultsView);

        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            // The adapter and the loader hold the same profiles list, so results the loader adds
            // appear through the adapter.
            ProfileListAdapter adapter = new ProfileListAdapter(this, profiles, true);
            listView.addFooterView(inviteFooterView);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(scrollListener);
            // peopleSearcher exists only if the list view was found; the query listener uses it
            // without checking.
            peopleSearcher = new ProfileSearchLoader(this, adapter, profiles);
        }
    }

    @Override
    protected void onResume() {
        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            // addFooterView makes the ListView wrap the adapter in a HeaderViewListAdapter, so the
            // real adapter has to be unwrapped.
            HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) listView.getAdapter();
            ProfileListAdapter adapter = (ProfileListAdapter) wrapperAdapter.getWrappedAdapter();

            if (adapter != null) {
                // Redraws the rows in case follow state changed on another screen, and allows row
                // clicks again.
                adapter.notifyDataSetChanged();
                adapter.setClickEnabled(true);
            }
        }

        super.onResume();
    }

    /**
     * cancel(true) only interrupts the sleep in doInBackground, which catches the interrupt and
     * carries on, so the cancelled flag is what actually stops the search.
     */
    private void cancelPendingSearch() {
        if (searchTask != null) {
            searchTask.setCancelled(true);
            searchTask.cancel(true);
        }
    }

    private void showNoNetworkView() {
        displayViewAndHideOthers(noNetworkView);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The search view is looked up again on every menu preparation, so searchView stays null
        // until the menu has been prepared once.
        setupSearchView(menu);
        return super.onPrepareOptionsMenu(menu);
    }

    private void setupSearchView(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.search_actionbar_item);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setQueryHint(getString(R.string.search));
        searchView.setOnQueryTextListener(queryListener);
        AppUtils.styleSearchView(this, searchView, false);
        searchView.setIconifiedByDefault(false);
        // Shows the field already expanded and focused, so the user can type at once.
        searchView.requestFocusFromTouch();
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextChange(String query) {
            // Text equal to the loader's current query is not a new search, and returning false
            // leaves the event unhandled.
            if (query.equals(peopleSearcher.getSearchQuery())) return false;

            // With three or more characters, a delayed search starts; "ab" only resets the panel,
            // and "abc" queues a search.
            if (query.length() >= 3) {
                if (searchTask == null) searchTask = new SearchTask(peopleSearcher);

                // An AsyncTask can execute only once, so a task past PENDING is flagged and
                // replaced; typing "abc" then "abcd" within 1.5 s searches only "abcd".
                if (searchTask.getStatus() != AsyncTask.Status.PENDING) {
                    searchTask.setCancelled(true);
                    searchTask.cancel(true);
                    searchTask = new SearchTask(peopleSearcher);
                }

                displayViewAndHideOthers(progressLayout);
                searchTask.execute(query);
                resultsHeaderText.setVisibility(View.GONE);
                searchingView.setVisibility(View.VISIBLE);
            } else {
                cancelPendingSearch();
                displayViewAndHideOthers(noResultsView);
                // Hides the no-results text, because no search has run for a query this short.
                View noResultsText = findViewById(R.id.no_search_results_text);
                if (noResultsText != null) noResultsText.setVisibility(View.GONE);

                resultsHeaderText.setVisibility(View.VISIBLE);
                searchingView.setVisibility(View.GONE);
            }

            return true;
        }

        @Override
        public boolean onQueryTextSubmit(String query) {
            // Clearing focus hides the keyboard after the user submits.
            searchView.clearFocus();
            if (query.equals(peopleSearcher.getSearchQuery())) return false;
            // Submitting skips the delay: the pending task is dropped and the search runs now, but
            // only if the loader reports its last search complete; otherwise only the progress
            // view is shown.
            cancelPendingSearch();
            displayViewAndHideOthers(progressLayout);
            if (peopleSearcher != null && peopleSearcher.isComplete()) peopleSearcher.search(query);

            return true;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_invite_button:
                InviteFriendsIntent intent = new InviteFriendsIntent(this);
                // The subject gets the app name and the body gets the download URL, filled into
                // the placeholder tokens of the string resources.
                intent.setEmailContents(getString(R.string.jb_share_email_subject).replace("APP_NAME", getString(R.string.app_name)), getString(R.string.jb_share_email_body).replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
                intent.setSmsContents(getString(R.string.jb_share_sms_body).replace("APP_NAME", getString(R.string.app_name)).replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
                startActivity(intent.getFinalIntent());
                break;
            case R.id.no_network:
                // Clearing the stored query stops the equality check in onQueryTextSubmit from
                // skipping a retry of the same text.
                if (peopleSearcher != null) peopleSearcher.setSearchQuery("");
                if (searchView != null) queryListener.onQueryTextSubmit(searchView.getQuery().toString());
                break;
            default:
                break;
        }
    }

    //Waits briefly before searching so that fast typing does not start a search per keystroke
    private class SearchTask extends AsyncTask<String, String, String> {
        private final ProfileSearchLoader searcher;
        /**
         * Set from the UI thread and read on the worker after the sleep.
         */
        private boolean cancelled;

        public SearchTask(ProfileSearchLoader searcher) {
            this.searcher = searcher;
            cancelled = false;
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // A 1500 ms pause; each keystroke replaces the task, so only a query left
                // unchanged this long gets searched.
                Thread.sleep(1500);
            } catch (InterruptedException e) {
            }

            // A cancel(true) ends the sleep early and execution still reaches here, so this flag
            // decides whether the search runs.
            if (!cancelled) {
                // The search starts from the worker thread with only the first argument.
                searcher.search(params[0]);
            }

            return null;
        }

        public void setCancelled(boolean cancelled) {
            this.cancelled = cancelled;
        }
    }

    @Override
    public void onComplete(int code, String json) {
        // For codes 208 and 209 the JSON carries a user in response.users, and only the first one
        // is used; 208 adds that user to the following list unless already there, and 209 removes
        // them.
        if (code == 208 || code == 209) {
            Profile result = AppUtils.parseJson(Profile.class, json, false);
            if (result == null || result.response.users.isEmpty()) return;

            Profile resultFriend = result.response.users.get(0);
            if (code == 208 && !AppManager.currentProfile.isFollowingUser(resultFriend.id)) {
                AppManager.currentProfile.following.add(resultFriend);
            } else if (code == 209 && AppManager.currentProfile.isFollowingUser(resultFriend.id)) {
                // The index loop removes only the first entry with a matching id, then breaks, so
                // the list is not changed while it is being iterated.
                for (int i = 0; i < AppManager.currentProfile.following.size(); i++) {
                    if (AppManager.currentProfile.following.get(i).id.equals(resultFriend.id)) {
                        AppManager.currentProfile.following.remove(i);
                        break;
                    }
                }
            }

            // Only a button registered for this user id is updated: it is marked activated if the
            // user is now followed and made clickable again.
            Button followButton = followButtons.get(resultFriend.id);
            if (followButton != null) {
                followButton.setActivated(AppManager.currentProfile.isFollowingUser(resultFriend.id));
                followButton.setClickable(true);
            }
        }

        // super runs for every code, including the two handled above.
        super.onComplete(code, json);
    }

    @Override
    public void onError(int code, String data, String message) {
        // Code 383 goes to PasswordErrorHandler. A message containing "404" switches to the
        // no-network view on the UI thread, and any other error is dropped here without calling
        // super.
        if (code == 383) {
            PasswordErrorHandler.handleResponse(code, data, this);
        } else if (StringUtils.isNotEmpty(message) && message.contains("404")) {
            runOnUiThread(this::showNoNetworkView);
        }
    }
}
