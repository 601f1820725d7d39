/*
 * Lists app users found through the user's Facebook friends or Twitter followers, leaving out
 * users they already follow. onCreate requests the current user, and that request's completion or
 * error picks the source from the "social_type" extra. On the Facebook path, a background thread
 * reads the Graph friend list and posts the friend ids to a user search. The code-729 response
 * fills both friends and allFriends. Text typed in the search field rebuilds friends from
 * allFriends and keeps only names that contain the text. The Twitter path is handed to
 * TwitterConnector.requestFollowers.
 */
package com.lanretro.joulebug.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AppManager;
import app.account.AppUtils;

import adapters.ProfileListAdapter;

import com.lanretro.joulebug.data.FacebookFriends;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.InviteFriendsIntent;
import com.lanretro.joulebug.social.TwitterConnector;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;

import java.util.ArrayList;
import java.util.Locale;

public class FindViaSocialActivity extends BaseActivity implements View.OnClickListener {

    private View noResultsView;
    /**
     * Defaults to empty, so without the extra both equals checks fail and the no-results view is
     * shown.
     */
    private String socialType = "";
    private TwitterConnector twitterConnector;
    private SearchView searchView;

    private final ArrayList<Profile> friends = new ArrayList<>();
    private final ArrayList<Profile> allFriends = new ArrayList<>();
    private final AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (scrollState != SCROLL_STATE_IDLE) AppUtils.hideKeyboard(FindViaSocialActivity.this, searchView);
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstance) {
        super.setupActivity(savedInstance, true, R.layout.activity_list_view, R.menu.activity_friend_search);

        if (getIntent() != null && getIntent().hasExtra("social_type")) {
            socialType = getIntent().getStringExtra("social_type");
        }

        noResultsView = findViewById(R.id.no_search_results);
        noResultsView.findViewById(R.id.share_invite_button).setOnClickListener(this);
        noResultsView.findViewById(R.id.no_search_results_share_invite).setVisibility(View.VISIBLE);

        View inviteFooterView = View.inflate(this, R.layout.button_share_invite, null);
        inviteFooterView.findViewById(R.id.share_invite_button).setOnClickListener(this);

        // There is no no_network entry here, so this screen has no offline view to switch to.
        switchableViewIds = new int[]{R.id.list_view, R.id.progress_layout, R.id.no_search_results};

        new FacebookConnector(this);
        twitterConnector = new TwitterConnector(this);

        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            // The adapter is given friends, which filtering and results change in place.
            ProfileListAdapter adapter = new ProfileListAdapter(this, friends, false);
            listView.addFooterView(inviteFooterView);
            listView.setAdapter(adapter);
            listView.setOnScrollListener(scrollListener);
        }

        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
        if (swipeLayout != null) {
            swipeLayout.setEnabled(false);
            swipeLayout.setVisibility(View.VISIBLE);
        }

        // The source is loaded only after this current-user request returns code 151, whether it
        // succeeds or fails, so the follow list used for filtering is in place first.
        ApiRequest request = ApiEndpoints.getUser(null);
        AppManager.getRequestManager().getAsync(request, this);
    }

    @Override
    protected void onResume() {

        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            HeaderViewListAdapter wrapperAdapter = (HeaderViewListAdapter) listView.getAdapter();
            ProfileListAdapter adapter = (ProfileListAdapter) wrapperAdapter.getWrappedAdapter();

            if (adapter != null) {
                adapter.notifyDataSetChanged();
                adapter.setClickEnabled(true);
            }
        }

        super.onResume();
    }

    /**
     * Network callbacks may arrive off the UI thread, so the view updates are posted to it.
     */
    private void refreshOnUiThread() {
        runOnUiThread(this::updateForSocialType);
    }

    private void updateForSocialType() {
        // The extra is compared with localized string resources, so the caller must send exactly
        // those strings.
        if (socialType.equals(getString(R.string.facebook))) {
            startFacebookLoad();
            setTitle(getString(R.string.find_via_facebook));
        } else if (socialType.equals(getString(R.string.twitter))) {
            twitterConnector.requestFollowers();
            setTitle(getString(R.string.find_via_twitter));
        } else {
            displayViewAndHideOthers(noResultsView);
        }
    }

    private void refreshListOnUiThread() {
        runOnUiThread(this::updateListView);
    }

    private void updateListView() {
        ListView listView = findViewById(R.id.list_view);

        if (listView != null) {
            HeaderViewListAdapter headerAdapter = (HeaderViewListAdapter) listView.getAdapter();
            ProfileListAdapter adapter = (ProfileListAdapter) headerAdapter.getWrappedAdapter();

            if (adapter != null) {
                adapter.setProfiles(friends);
                // A count of zero shows the no-results panel instead of the list.
                if (adapter.getCount() != 0) {
                    displayViewAndHideOthers(listView);
                } else {
                    displayViewAndHideOthers(noResultsView);
                    View noResultsText = findViewById(R.id.no_search_results_text);
                    // The "no results" text appears only for queries longer than two characters,
                    // the same threshold that filterFriends uses.
                    if (noResultsText != null && searchView.getQuery().length() > 2) {
                        noResultsText.setVisibility(View.VISIBLE);
                    } else if (noResultsText != null) {
                        noResultsText.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    private void loadFacebookFriends() {

        //Blocks until the Graph request finishes, so this runs on a background thread
        AccessToken facebookToken = AccessToken.getCurrentAccessToken();
        // If the token is missing or expired, nothing is requested and the view is left as it was.
        if (facebookToken != null && !facebookToken.isExpired()) {
            GraphRequest request = new GraphRequest(facebookToken, "/me/friends");
            handleFacebookFriends(request.executeAndWait());
        }
    }

    private void handleFacebookFriends(GraphResponse friendsResponse) {

        // A failed or empty Graph response returns without changing the view.
        if (friendsResponse == null || friendsResponse.getJSONObject() == null) return;

        FacebookFriends friendJson = AppUtils.parseJson(FacebookFriends.class, friendsResponse.getJSONObject().toString(), false);
        if (friendJson != null && !friendJson.data.isEmpty()) {
            ArrayList<String> facebookIds = new ArrayList<>();
            for (FacebookFriends.FacebookFriend friend : friendJson.data) {
                facebookIds.add(friend.id);
            }

            //Look up the app's users matching these Facebook ids
            ApiRequest request = ApiEndpoints.searchUsersByValues("facebookId", facebookIds);
            AppManager.getRequestManager().postAsync(request, this);
        } else {
            // This runs on the worker thread started by startFacebookLoad, so the view change is
            // posted to the UI thread.
            runOnUiThread(() -> displayViewAndHideOthers(noResultsView));
        }
    }

    public void startFacebookLoad() {
        new Thread(this::loadFacebookFriends).start();
    }

    private void filterFriends(String filter) {
        // Blank input or text of two characters or fewer leaves the full list; "joh" keeps names
        // containing "joh", compared in lower case using the default locale.
        if (!filter.trim().isEmpty() && filter.length() > 2) {
            ArrayList<Profile> tempFriends = new ArrayList<>();
            for (Profile friend : friends) {
                if (!friend.name.toLowerCase(Locale.getDefault()).contains(filter.toLowerCase(Locale.getDefault()))) {
                    tempFriends.add(friend);
                }
            }

            // Non-matching friends are first collected and then removed together, so friends is
            // not changed while it is being iterated.
            friends.removeAll(tempFriends);
        }
    }

    private final SearchView.OnQueryTextListener queryListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Returning false lets the SearchView handle the submit in its default way; filtering
            // already happens as the text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Rebuilding from allFriends on each change means deleting characters brings back
            // friends that an earlier, longer filter removed.
            friends.clear();
            friends.addAll(allFriends);
            filterFriends(newText);
            refreshListOnUiThread();

            return false;
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.share_invite_button:
                InviteFriendsIntent intent = new InviteFriendsIntent(this);
                intent.setEmailContents(getString(R.string.jb_share_email_subject).replace("APP_NAME", getString(R.string.app_name)), getString(R.string.jb_share_email_body).replace("APP_NAME", getString(R.string.app_name)).replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
                intent.setSmsContents(getString(R.string.jb_share_sms_body).replace("APP_NAME", getString(R.string.app_name)).replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
                startActivity(intent.getFinalIntent());
                break;
            default:
                break;
        }
    }

    @Override
    public void onError(int code, String data, String message) {
        // A failed current-user request still goes on to load the social source.
        if (code == 151) {
            refreshOnUiThread();
        }

        super.onError(code, data, message);
    }

    @Override
    public void onComplete(int code, String json) {
        if (code == 151) { //Get current user complete
            AppUtils.updateUser(this, json);
            refreshOnUiThread();
        } else if (code == 729) { //Get people for social ids
            Profile result = AppUtils.parseJson(Profile.class, json, false);
            // An empty result refreshes to the no-results view; the early return keeps
            // super.onComplete from running twice.
            if (result == null || result.response.users.isEmpty()) {
                refreshListOnUiThread();

                super.onComplete(code, json);
                return;
            }

            friends.clear();
            friends.addAll(result.response.users);
            //Remove friends who we are already following
            ArrayList<UserMicro> followedProfiles = new ArrayList<>();
            for (UserMicro user : friends) {
                if (AppManager.currentProfile.isFollowingUser(user.id)) {
                    followedProfiles.add(user);
                }
            }

            // Already-followed users are removed before allFriends is filled, so they stay hidden
            // whatever filter is typed.
            friends.removeAll(followedProfiles);
            allFriends.addAll(friends);

            refreshListOnUiThread();
        }

        super.onComplete(code, json);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem searchItem = menu.findItem(R.id.search_actionbar_item);
        // Re-assigned on every menu preparation; the listener and hint are attached each time.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);

        searchView.setOnQueryTextListener(queryListener);
        searchView.setQueryHint(getString(R.string.search));
        return super.onPrepareOptionsMenu(menu);
    }
}
