/*
 * Lists the signed-in user's following and followers so that people can be picked for an invite to
 * a challenge or a community. Each non-empty group is preceded by a header row whose id contains
 * "INVALIDFLAG". onCreate builds the users list, the list header and footer, the row adapter and
 * the cancel dialog. Row taps and invite-button taps both reach onUserRowClicked, which toggles
 * ids in selectedUserIds and enables the menu items. The send menu item posts one invite request
 * through the community or challenge endpoint and shows a progress dialog. A successful response
 * code shows a toast and closes the screen.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeTeam;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import adapters.AdapterUpdater;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;

import java.util.ArrayList;

public class InviteUsersActivity extends BaseActivity {
	
	/**
	 * Caches one row's views; createViewHolder fills it and bindViewHolder reuses it.
	 */
	static class UserViewHolder {
		
		public View profileView;
		
		public TextView userName;
		
		public DensityImageView profilePic;
		
		public ImageButton inviteButton;
		
		public LinearLayout followHeader;
		
		public TextView accountName;
		
	}
	
	/*
	 * Ids of the selected users
	 */
	private final ArrayList<String> selectedUserIds = new ArrayList<String>();
	
	/**
	 * Row taps never change the selection of ids in this list.
	 */
	private final ArrayList<String> excludedUserIds = new ArrayList<String>();
	
	/*
	 * List of users to present
	 */
	private final ArrayList<Profile> users = new ArrayList<Profile>();
	
	/*
	 * Challenge to invite users
	 */
	private Challenge challenge;
	
	/*
	 * Community to invite users
	 */
	private Profile profile;
	
	/*
	 * Progress dialog of the invite request
	 */
	private ProgressDialog progressDialog = null;
	
	/**
	 * The header is added as not selectable, and it counts in getHeaderViewsCount, which the row
	 * index math depends on. A team below its minimum gets the minimum-team text, for example 2
	 * members against a minimum of 3. Otherwise a positive recruitment bonus gets the recruit
	 * text, and in any other case the instructions are left unchanged.
	 */
	private void setupHeader(ListView listView) {
		final View view = View.inflate(this, R.layout.list_header_default, null);
		if (listView != null) {
			listView.addHeaderView(view, null, false);
		}
		final TextView instructionsText = view.findViewById(R.id.header_instructions_text);
		if (challenge != null) {
			if (challenge.isChallengeUnitTeam() && challenge.isUserInChallenge()) {
				setTitle(getString(R.string.recruit_teammates));
			} else {
				setTitle(getString(R.string.invite_to_challenge));
			}
			final ChallengeTeam team = challenge.getUserTeam();
			if (team != null && team.membersCount < challenge.minimumTeamSize) {
				instructionsText.setText(getString(R.string.challenge_invite_instructions_minimum_team).replace("CHALLENGE_NAME" , challenge.name).replace("MIN_TEAM_SIZE", String.valueOf(challenge.minimumTeamSize)));	
			} else if (team != null && challenge.recruitmentBonus > 0) {
				instructionsText.setText(getString(R.string.challenge_invite_instructions_recruit).replace("RECRUIT_BONUS", String.valueOf(challenge.recruitmentBonus)));
			}
		} else if (profile != null) {
			setTitle(getString(R.string.invite_to_community));
			instructionsText.setText(getString(R.string.community_invite_instructions));
		} 
	}
	
	/*
	 * Send invites to the selected users
	 */
	private void sendInvites() {
		// With nothing selected, only a prompt dialog is shown and no request is made.
		if (selectedUserIds.isEmpty()) {
			DialogHelper.showConfirmDialog(this, getString(R.string.select_users), getString(R.string.please_choose_users_to_invite), "", null, null);
			return;
		}
		ApiRequest request = null;
		// A community profile takes precedence over a challenge when both are present. A missing
		// team id or invite code is sent as an empty string.
		if (profile != null) {
			request = ApiEndpoints.inviteToCommunity(selectedUserIds, profile.id);
		} else if (challenge != null) {
			final String teamId = challenge.joinedTeam != null ? challenge.joinedTeam.id : "";
			final String inviteCode = challenge.inviteCode != null ? challenge.inviteCode : "";
			request = ApiEndpoints.inviteToChallenge(selectedUserIds, challenge.id, teamId, inviteCode);
		}
		if (request != null) {
			AppManager.getRequestManager().postAsync(request, this);
			progressDialog = DialogHelper.showProgressDialog(getString(R.string.loading), this);
		}
	}
	
	/*
	 * Callback for successful invites
	 * 
	 * @MainThread
	 */
	private void onInvitesSent() {
		// The count is placed in front of the message, so 3 selected users show "3" followed by
		// the invitation-sent string.
		Toast.makeText(this, selectedUserIds.size() + this.getString(R.string.invitation_sent), Toast.LENGTH_LONG).show();
		finish();
	}
	
	/*
	 * Invite more friends through the challenge or the community
	 */
	private void onInviteFriendsClicked(View view) {
		// The challenge's intent is tried before the community's; with neither, nothing starts.
		Intent launchIntent = null;
		if (challenge != null) {
			launchIntent = challenge.getInviteFriendsIntent(this);
		} else if (profile != null) {
			launchIntent = profile.getInviteFriendsIntent(this);
		}
		if (launchIntent != null) {
			startActivity(launchIntent);
		}
	}
	
	/**
	 * The number of header views is subtracted from the list position, so with one header,
	 * position 1 is users[0]. A footer position gives an index equal to users.size() and is
	 * ignored, as are group header rows.
	 */
	private void onUserRowClicked(AdapterView parent, View view, int position, final long id) {
		// Only user rows toggle a selection. List positions count the header row first.
		final int index = position - ((ListView) parent).getHeaderViewsCount();
		if (index >= 0 && index < users.size() && !users.get(index).id.contains("INVALIDFLAG")) {
			final Profile user = users.get(index);
			final ImageButton inviteButton = view.findViewById(R.id.invite_user_button);
			if (!excludedUserIds.contains(user.id)) {
				if (selectedUserIds.contains(user.id)) {
					selectedUserIds.remove(user.id);
					inviteButton.setActivated(false);
				} else {
					selectedUserIds.add(user.id);
					inviteButton.setActivated(true);
				}
			}
			// The menu items are enabled only while at least one user is selected.
			if (selectedUserIds.isEmpty()) {
				setMenuItemsEnabled(false);
			} else {
				setMenuItemsEnabled(true);
			}
		}
	}
	
	/*
	 * Send the invites from the cancel dialog
	 * 
	 * @MainThread
	 */
	private void onCancelConfirmed(DialogInterface dialog, int which) {
		dialog.dismiss();
		this.sendInvites();
	}
	
	/*
	 * Close the screen without sending invites
	 * 
	 * @MainThread
	 */
	private void onCancelDismissed(DialogInterface dialog, int which) {
		dialog.dismiss();
		finish();
	}
	
	private void showCancelDialog() {
		// The positive button sends the invites and the negative one closes the screen without
		// sending. The built dialog is kept in pendingDialog.
		final DialogInterface.OnClickListener positiveListener = (dialog, which) -> onCancelConfirmed(dialog, which);
        final DialogInterface.OnClickListener negativeListener = (dialog, which) -> onCancelDismissed(dialog, which);
        this.pendingDialog = DialogHelper.buildDialog(getString(R.string.invite_cancel_title), getString(R.string.invite_cancel_message), getString(R.string.send), getString(R.string.cancel), this, positiveListener, negativeListener);
	}
	
	@Override
	@SuppressLint("MissingSuperCall")
	protected void onCreate(Bundle bundle) {
		super.setupActivity(bundle, true, R.layout.activity_list_view, R.menu.activity_invite_users);
		setTitle(getString(R.string.recruit));
		AppUtils.configureActivity(this);
		challenge = (Challenge)getIntent().getSerializableExtra("challenge");
		profile = (Profile)getIntent().getSerializableExtra("profile_key");
		// Needs a challenge or community, a signed-in profile, an access token and at least one
		// follow list.
		if ((challenge == null && profile == null) || AppManager.currentProfile == null || AppManager.accessToken == null || (AppManager.currentProfile.following == null && AppManager.currentProfile.followers == null)) {
			finish();
			return;
		}
		// A flag row goes in front of each non-empty list, so 2 followed and 1 follower give 5
		// entries.
		if (AppManager.currentProfile.following != null && !AppManager.currentProfile.following.isEmpty()) {
			final Profile followingFlag = new Profile("INVALIDFLAG", getString(R.string.following));
			users.add(followingFlag);
			users.addAll(AppManager.currentProfile.following);
		}
		if (AppManager.currentProfile.followers != null && !AppManager.currentProfile.followers.isEmpty()) {
			final Profile followersFlag = new Profile("INVALIDFLAG", getString(R.string.followers));
			users.add(followersFlag);
			users.addAll(AppManager.currentProfile.followers);
		}
		
		final ListView listView = findViewById(R.id.list_view);
    	
        // Rows with a flag id show the group label in followHeader instead of a profile. Every
        // bind resets the button to enabled and not activated.
        final AdapterUpdater adapter = new AdapterUpdater<Profile, UserViewHolder>(this, users, R.layout.list_item_invite) {
			
			@Override
			public UserViewHolder createViewHolder(View view) {
				final UserViewHolder holder = new UserViewHolder();
				holder.userName = view.findViewById(R.id.user_name);
				holder.userName.setText(getString(R.string.joulebug_user).replace("APP_NAME", getString(R.string.app_name)));
				holder.profileView = view.findViewById(R.id.profile_view);
				holder.profilePic = holder.profileView.findViewById(R.id.profile_pic);
				holder.inviteButton = view.findViewById(R.id.invite_user_button);
				holder.followHeader = view.findViewById(R.id.follow_header);
				holder.accountName = view.findViewById(R.id.account_name);
				return holder;
			}

			@Override
			public void bindViewHolder(Profile item, UserViewHolder holder, int position) {
				holder.inviteButton.setEnabled(true);
				holder.inviteButton.setActivated(false);
				holder.userName.setText(item.name);
				// Header rows hide the invite button and profile, and show their own name as the
				// label.
				final boolean isUser = !item.id.contains("INVALIDFLAG");
				holder.inviteButton.setVisibility(isUser ? View.VISIBLE : View.GONE);
				holder.profileView.setVisibility(isUser ? View.VISIBLE : View.GONE);
				holder.userName.setVisibility(isUser ? View.VISIBLE : View.GONE);
				holder.userName.setVisibility(isUser ? View.VISIBLE : View.GONE);
				holder.followHeader.setVisibility(isUser ? View.GONE : View.VISIBLE);
				if (isUser) {
					holder.profilePic.loadImage(item.imageSizes, R.drawable.content_pic_profile, AppUtils.dpToPx(40.0F, InviteUsersActivity.this.getResources().getDisplayMetrics()));
				} else {
					holder.accountName.setText(item.name);
				}
				// The invite button forwards to the list's item click listener with the position
				// shifted by the header count, so tapping the button toggles the user in the same
				// way as tapping the row.
				holder.inviteButton.setOnClickListener(v -> {
	                final AdapterView.OnItemClickListener listener = listView.getOnItemClickListener();
	                if (listener != null) {
	                	listener.onItemClick(listView, holder.inviteButton, position + listView.getHeaderViewsCount(), holder.inviteButton.getId());
	                }
				});
			}
		};
		
		// The list is built from data already in memory, so pull-to-refresh is disabled and the
		// progress view is hidden.
		final SwipeRefreshLayout layout = findViewById(R.id.swipe_refresh);
		if (layout != null) {
			layout.setEnabled(false);
			layout.setVisibility(View.VISIBLE);
		}
		if (findViewById(R.id.progress_layout) != null) {
			findViewById(R.id.progress_layout).setVisibility(View.GONE);
		}
		// The header and footer are added before setAdapter.
		setupHeader(listView);
		final View footer = View.inflate(this, R.layout.button_challenge_invite, null);
		listView.addFooterView(footer);
		listView.setAdapter(adapter);
		showCancelDialog();
		footer.findViewById(R.id.challenge_invite_more_friends).setOnClickListener(view -> onInviteFriendsClicked(view));
		listView.setOnItemClickListener((parent, view, position, id) -> onUserRowClicked(parent, view, position, id));
	}
	
	@Override
	public void onComplete(int requestResponseCode, String result) {
		// The progress dialog is dismissed for every response. Only the success code closes the
		// screen, and it does so on the UI thread.
		DialogHelper.dismissProgressDialog(this, progressDialog);
		switch (requestResponseCode) {
			case 5200:
				this.runOnUiThread(() -> onInvitesSent());
                break;
			default:
                break;
		}
		super.onComplete(requestResponseCode, result);
	}
	
	@Override
	public void onError(int requestErrorCode, String response, String message) {
		// The error is not shown. The selection is kept, so the user can send again.
		DialogHelper.dismissProgressDialog(this, progressDialog);
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The send item triggers the request, and the item is still passed on to super.
        if (item.getItemId() == R.id.send_invites_finalize_button) {
        	sendInvites();
        }
        return super.onOptionsItemSelected(item);
    }
}
