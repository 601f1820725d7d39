/*
 * Shows either the followers or the following list of the profile passed in the intent. The
 * "follow_type" extra picks the list; it falls back to "following", and only a value equal to the
 * followers string shows followers. When the profile belongs to the signed-in user, onResume shows
 * the live lists from AppManager.currentProfile and closes the screen once the list is empty. The
 * add-friends menu item opens FindFriendsActivity.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import adapters.ProfileListAdapter;

import app.account.AppManager;

import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import java.util.ArrayList;

        public class FollowActivity extends BaseActivity {

            private String followType;
            private Profile profile;

            @Override
            public void onCreate(Bundle savedInstance) {
            super.setupActivity(savedInstance, true, R.layout.activity_list_view, R.menu.activity_friends);

            followType = getIntent().getStringExtra("follow_type");
            profile = (Profile) getIntent().getSerializableExtra("profile_key");

            if (followType == null || followType.isEmpty()) followType = getString(R.string.following);
            // Without a profile the activity finishes before any view setup; finishing inside
            // onCreate skips onResume, which reads profile.
            if (profile == null) { finish(); return; }

            setTitle(followType);
            ListView listView = findViewById(R.id.list_view);

            if (listView != null) {
            // A null list is replaced with an empty one so the adapter always gets a list.
            ProfileListAdapter adapter = followType.equals(getString(R.string.followers)) ?
            new ProfileListAdapter(this, profile.followers == null ? new ArrayList<>() : profile.followers, false) :
            new ProfileListAdapter(this, profile.following == null ? new ArrayList<>() : profile.following, false);
            listView.setAdapter(adapter);
            }

            SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
            if (swipeLayout != null) {
            swipeLayout.setEnabled(false);
            swipeLayout.setVisibility(View.VISIBLE);
            }

            // The data comes in the intent and no load is needed, so the progress view is hidden.
            if (findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
            }
            }

            @Override
            protected void onResume() {
            ListView listView = findViewById(R.id.list_view);
            if (listView != null) {
            ProfileListAdapter adapter;

            // onCreate normally sets the adapter already; no footer is added on this screen, so
            // getAdapter returns the ProfileListAdapter itself and the cast works.
            if (listView.getAdapter() == null) {
            adapter = followType.equals(getString(R.string.followers)) ?
            new ProfileListAdapter(this, profile.followers, false) :
            new ProfileListAdapter(this, profile.following, false);
            listView.setAdapter(adapter);
            } else {
            adapter = (ProfileListAdapter) listView.getAdapter();
            }

            adapter.setClickEnabled(true);

            // For the user's own profile, the live lists from AppManager.currentProfile are used,
            // so follows and unfollows made on other screens show here.
            if (profile.id.equals(AppManager.currentProfile.id)) {
            if (followType.equals(getString(R.string.followers))) {
            adapter.setProfiles(AppManager.currentProfile.followers);
            } else {
            adapter.setProfiles(AppManager.currentProfile.following);
            }

            // The screen closes when the list becomes empty, for example after the last followed
            // user is unfollowed.
            if (adapter.isEmpty()) finish();
            }
            }

            super.onResume();
            }

            @Override
            public boolean onOptionsItemSelected(MenuItem item) {
            // Only add_friends is handled here; every item is still passed to super.
            if (item.getItemId() == R.id.add_friends) {
            Intent findFriendIntent = new Intent(this, FindFriendsActivity.class);
            startActivity(findFriendIntent);
            }

            return super.onOptionsItemSelected(item);
            }
            }
