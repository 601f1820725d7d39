/*
 * Shows the user's communities together with the suggested ones and reports whether location
 * services are on. The list merges manually joined memberships from AppManager.currentProfile with
 * the communities from the 2952 response, kept in joinedCommunities. Request codes 382 and 383
 * trigger a reload of both that list and the app data. A footer holds the location texts and a
 * settings button, and onResume refreshes both the footer and the list whenever the screen
 * returns.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.account.AppManager;
import app.account.AppUtils;

import app.analytics.LocationHelper;
import app.analytics.PasswordErrorHandler;

import adapters.ProfileListAdapter;

import api.ApiEndpoints;
import api.ApiRequest;

import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;
import java.util.Iterator;

public class CommunityActivity extends BaseActivity {
    /**
     * These are read from AppManager.appContext when the class is first loaded, so that context
     * must already be set by then.
     */
    public static final String AVAILABLE_COMMUNITIES = AppManager.appContext.getString(R.string.available_communities);
    public static final String YOUR_COMMUNITIES = AppManager.appContext.getString(R.string.your_communities);
    /**
     * Replaced as a whole by each parsed 2952 response and appended after the manually joined
     * memberships on every redraw.
     */
    private final ArrayList<Profile> joinedCommunities = new ArrayList<>();
    private Button locationButton;
    private TextView locationDisabledText;
    private TextView locationEnabledText;

    /**
     * No request is sent while AppManager.accessToken is null.
     */
    private void loadCommunities() {
        if (AppManager.accessToken != null) {
            ApiRequest request = ApiEndpoints.getSuggestedCommunities(true);
            AppManager.getRequestManager().getAsync(request, this);
        }
    }

    private void openLocationSettings(View view) {
        // This action string opens the system location settings screen; onResume updates the
        // footer on return.
        startActivity(new Intent("android.settings.LOCATION_SOURCE_SETTINGS"));
    }

    /**
     * Memberships with status "ManuallyJoined" come first, followed by every joined community,
     * with no duplicates removed. For example, 2 manual memberships and 3 fetched communities give
     * a 5-item list in that order.
     */
    private void updateCommunityList() {
        ArrayList<Profile> orgGroupsAndJoinedCommunities = new ArrayList<>();
        Profile currentProfile = AppManager.currentProfile;
        if (!(currentProfile == null || currentProfile.communityMemberships == null)) {
            Iterator it = currentProfile.communityMemberships.iterator();
            while (it.hasNext()) {
                Profile profile = (Profile) it.next();
                if (profile.membershipStatus.equals("ManuallyJoined")) {
                    orgGroupsAndJoinedCommunities.add(profile);
                }
            }
        }
        orgGroupsAndJoinedCommunities.addAll(this.joinedCommunities);
        ListView listView = findViewById(R.id.list_view);
        // No adapter is set when the profile had no memberships at creation. In that case the
        // merged list is built and then dropped.
        if (listView != null && listView.getAdapter() != null) {
            ProfileListAdapter adapter = (ProfileListAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
            if (adapter != null) {
                adapter.setProfiles(orgGroupsAndJoinedCommunities);
                adapter.setClickEnabled(true);
            }
        }
    }

    private void refreshCommunityListOnUiThread() {
        // The adapter change touches views, so it is posted to the UI thread; runOnUiThread runs
        // it at once when already there.
        runOnUiThread(() -> CommunityActivity.this.updateCommunityList());
    }

    /**
     * Exactly one of the two texts shows, and the button only when location is off.
     */
    public void updateLocationViews() {
        // The view fields are set in onCreate, so this must not run before it.
        if (LocationHelper.isLocationEnabled()) {
            this.locationButton.setVisibility(View.GONE);
            this.locationEnabledText.setVisibility(View.VISIBLE);
            this.locationDisabledText.setVisibility(View.GONE);
            return;
        }
        this.locationButton.setVisibility(View.VISIBLE);
        this.locationEnabledText.setVisibility(View.GONE);
        this.locationDisabledText.setVisibility(View.VISIBLE);
    }

    public void onComplete(int requestCode, String response) {
        // Codes 382 and 383 lead to fetching the communities again and refreshing the app data.
        if (requestCode == 382 || requestCode == 383) {
            loadCommunities();
            AppManager.refreshData(this);
        } else if (requestCode == 2952) {
            Profile profile = AppUtils.parseJson(Profile.class, response, false);
            // A failed parse keeps the previous list; the redraw still happens.
            if (!(profile == null || profile.response.communities == null)) {
                this.joinedCommunities.clear();
                this.joinedCommunities.addAll(profile.response.communities);
            }
            refreshCommunityListOnUiThread();
        }
        // Every response is also passed to the base activity, whichever branch ran.
        super.onComplete(requestCode, response);
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);
        View footer = View.inflate(this, R.layout.location_services_footer, null);
        this.locationEnabledText = footer.findViewById(R.id.location_services_enabled_text);
        this.locationDisabledText = footer.findViewById(R.id.location_services_disabled_text);
        this.locationButton = footer.findViewById(R.id.location_services_button);
        this.locationButton.setOnClickListener(view -> CommunityActivity.this.openLocationSettings(view));
        ListView listView = findViewById(R.id.list_view);
        if (listView != null) {
            // The footer is added before the adapter is set. The header's layout is inflated with
            // no fields read from it.
            listView.addFooterView(footer);
            listView.addHeaderView(View.inflate(this, R.layout.communities_header, null));
        }
        Profile currentProfile = AppManager.currentProfile;
        if (!(currentProfile == null || currentProfile.communityMemberships == null)) {
            ProfileListAdapter adapter = new ProfileListAdapter(this, currentProfile.communityMemberships, true, currentProfile.organization);
            // The available-communities label goes to the people header and the your-communities
            // label to the communities header.
            adapter.setPeopleHeaderName(AVAILABLE_COMMUNITIES);
            adapter.setCommunitiesHeaderName(YOUR_COMMUNITIES);
            if (listView != null) {
                listView.setAdapter(adapter);
            }
        }
        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
        if (swipeLayout != null) {
            swipeLayout.setEnabled(false);
            swipeLayout.setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
        loadCommunities();
    }

    public void onError(int requestCode, String response, String errorMessage) {
        // Only code 383 failures go to PasswordErrorHandler; other errors are ignored here.
        if (requestCode == 383) {
            PasswordErrorHandler.handleResponse(requestCode, response, this);
        }
    }

    public void onResume() {
        super.onResume();
        // Both refreshes run on each return, so a change made in location settings or to
        // memberships shows right away.
        updateLocationViews();
        refreshCommunityListOnUiThread();
    }
}
