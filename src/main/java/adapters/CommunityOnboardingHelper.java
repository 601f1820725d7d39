package adapters;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import api.ApiCallback;
import api.ApiEndpoints;

import app.account.AppManager;
import app.account.AppUtils;

import java.util.ArrayList;

/**
 * Holds the communities shown while choosing a community in onboarding: the suggested ones first,
 * then the available ones, and the results of a community search.
 */
public class CommunityOnboardingHelper implements ApiCallback {

    private final BaseActivity activity;
    private final ProfileListAdapter adapter;
    private ArrayList<Profile> suggested = new ArrayList<>();
    private ArrayList<Profile> available = new ArrayList<>();
    private final ArrayList<Profile> profiles = new ArrayList<>();
    private String searchQuery = "";
    private boolean uiReady;

    public CommunityOnboardingHelper(BaseActivity activity, ProfileListAdapter adapter) {
        this.activity = activity;
        this.adapter = adapter;
    }

    /** The suggested communities, listed first. */
    public void setSuggestedCommunities(ArrayList<Profile> communities) {
        suggested = communities;
    }

    public void setAvailableCommunities(ArrayList<Profile> communities) {
        available = communities;
    }

    /**
     * Builds the list from both replies: suggested first, then the available ones not suggested.
     */
    public void finishLoading() {
        profiles.clear();
        profiles.addAll(suggested);
        for (Profile community : available) {
            if (indexOf(community.id) < 0) {
                profiles.add(community);
            }
        }
    }

    private int indexOf(String id) {
        for (int i = 0; i < profiles.size(); i++) {
            if (profiles.get(i).id != null && profiles.get(i).id.equals(id)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A copy of the full list, since the adapter inserts its header rows into the list it gets.
     * The adapter's split between suggested and available rows is set back as well.
     */
    public ArrayList<Profile> getProfiles() {
        adapter.selectedPosition = suggested.size();
        return new ArrayList<>(profiles);
    }

    /**
     * Puts the server's copies of changed communities into the list; header rows are skipped.
     */
    public void applyProfiles(ArrayList<Profile> result) {
        for (Profile community : result) {
            int index = indexOf(community.id);
            if (index >= 0 && !"divider".equals(community.contentType)) {
                profiles.set(index, community);
            }
        }
    }

    public void setUiReady(boolean ready) {
        uiReady = ready;
    }

    /** True once the first list is shown. */
    public boolean isActive() {
        return uiReady;
    }

    public String getSearchQuery() {
        return searchQuery;
    }

    public void search(String query) {
        searchQuery = query;
        AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.searchCommunities(query), activity, this);
    }

    /**
     * Loads the suggested and available communities again; their replies go to the activity.
     */
    public void reload(String query) {
        searchQuery = query;
        uiReady = false;
        activity.showView(R.id.progress_layout);
        AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getSuggestedCommunities(false, ""), activity, activity);
        AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getAvailableCommunities(), activity, activity);
    }

    private void showResults(ArrayList<Profile> results) {
        if (results.isEmpty()) {
            activity.showView(R.id.no_search_results);
        } else {
            adapter.selectedPosition = -1;
            adapter.setProfiles(results);
            activity.showView(R.id.list_view);
        }
    }

    @Override
    public void onComplete(int requestId, String response) {
        if (requestId == 730) {
            Profile result = AppUtils.parseJson(Profile.class, response, false);
            ArrayList<Profile> results = new ArrayList<>();
            if (result != null && result.response != null && result.response.communities != null) {
                results.addAll(result.response.communities);
            }
            activity.runOnUiThread(() -> showResults(results));
        }
    }

    @Override
    public void onError(int requestId, String response, String message) {
        activity.runOnUiThread(() -> activity.showView(R.id.no_network));
        activity.onError(requestId, response, message);
    }
}
