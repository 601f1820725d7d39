/*
 * Runs a profile search as two parallel requests, one for users and one for communities, with both
 * answered by this object through ApiCallback. search clears the loaded flags and, when an adapter
 * exists, starts a fresh list. onComplete merges each response, and only after both have arrived
 * does it push the list to the adapter on the UI thread and mark the search complete. onError
 * marks the search complete and hands the error to the activity.
 */
package app.account;

import android.app.Activity;
import android.view.View;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;

import adapters.ProfileListAdapter;

import java.util.ArrayList;

public class ProfileSearchLoader implements ApiCallback {

    private final ProfileListAdapter adapter;
    private final BaseActivity activity;
    private ArrayList<Profile> profiles = new ArrayList<>();
    /**
     * True when no search is running; false from search until both responses arrive or an error
     * comes in.
     */
    private boolean complete = true;
    private String searchQuery = "";
    private boolean usersLoaded;
    private boolean communitiesLoaded;

    public ProfileSearchLoader(Activity activity, ProfileListAdapter adapter, ArrayList<Profile> toStart) {
        this.adapter = adapter;
        // The activity must be a BaseActivity or this cast throws; onError forwards errors to it.
        this.activity = (BaseActivity) activity;
        // Starts from the caller's list. Each search then fills a new list, so the list the adapter
        // shows is never changed off the UI thread.
        profiles = toStart;
    }

    /**
     * Both branches hide the progress layout; an empty adapter shows the no-results view in place
     * of the list.
     */
    private void updateViews() {
        if (adapter == null) return;
        adapter.setProfiles(profiles);

        final View noSearchResults = activity.findViewById(R.id.no_search_results);
        if (adapter.getCount() == 0) {
            View noSearchResultsText = noSearchResults.findViewById(R.id.no_search_results_text);
            if (noSearchResultsText != null) {
                noSearchResultsText.setVisibility(View.VISIBLE);
            }
            noSearchResults.setVisibility(View.VISIBLE);
            activity.findViewById(R.id.list_view).setVisibility(View.GONE);
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        } else {
            noSearchResults.setVisibility(View.GONE);
            activity.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
            activity.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
    }

    private void notifyAdapterChanged() {
        adapter.notifyDataSetChanged();
    }

    /**
     * A null list adds nothing, but duplicates are still removed.
     */
    public void addProfiles(ArrayList<Profile> more) {
        if (more != null) {
            profiles.addAll(more);
        }
        removeDuplicates();
    }

    /**
     * Keeps the first profile for each id and removes later ones; j-- stays on the slot that a
     * removal shifted into. Example: ids a, b, a become a, b. The nested loops run in quadratic
     * time.
     */
    public void removeDuplicates() {
        for (int i = 0; i < profiles.size(); i++) {
            boolean isDuplicate = false;
            for (int j = 0; j < profiles.size(); j++) {
                if (profiles.get(i).id.equals(profiles.get(j).id) && !isDuplicate) {
                    isDuplicate = true;
                } else if (profiles.get(i).id.equals(profiles.get(j).id) && isDuplicate) {
                    profiles.remove(j--);
                }
            }
        }
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public boolean isComplete() {
        return complete;
    }

    public void search(String query) {
        searchQuery = query;
        complete = false;
        if (adapter != null) {
            // Without an adapter the old list is kept, so new results are added to the starting
            // list.
            profiles = new ArrayList<>();
            activity.runOnUiThread(this::notifyAdapterChanged);
        }
        this.usersLoaded = false;
        this.communitiesLoaded = false;
        ApiRequest userSearchRequest = ApiEndpoints.searchUsers(query);
        ApiRequest communitySearchRequest = ApiEndpoints.searchCommunities(query);
        AppManager.getRequestManager().getAsyncWithListener(userSearchRequest, activity, this);
        AppManager.getRequestManager().getAsyncWithListener(communitySearchRequest, activity, this);
    }

    public void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    @Override
    public void onComplete(int requestId, String result) {
        switch (requestId) {
            case 729:
                final Profile response = AppUtils.parseJson(Profile.class, result, false);
                usersLoaded = true;
                if(response != null) {
                    if (activity != null) {
                        addProfiles(response.response.users);
                    }
                }
                break;
            // Each community is put at index 0, so communities end up ahead of users and in
            // reverse response order: A, B gives B, A. These additions are not passed through
            // removeDuplicates.
            case 730:
                final Profile communityResponse = AppUtils.parseJson(Profile.class, result, false);
                this.communitiesLoaded = true;
                if (communityResponse != null) {
                    for (Profile community : communityResponse.response.communities) {
                        profiles.add(0, community);
                    }
                }
        }
        // complete is set only when both responses are in and an activity exists to post the
        // update.
        if (communitiesLoaded && usersLoaded) {
            if (activity != null) {
                activity.runOnUiThread(this::updateViews);
                complete = true;
            }
        }
    }

    @Override
    public void onError(int requestId, String body, String message) {
        this.complete = true;
        activity.onError(requestId, body, message);
    }
}
