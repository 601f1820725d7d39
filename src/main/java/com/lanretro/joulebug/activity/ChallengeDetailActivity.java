/*
 * Shows one challenge as a tabbed pager and reloads it by ID from a deep link, an intent extra or
 * a passed challenge object. onCreate works out the challenge ID, sends the load request and
 * installs the pager adapter. onComplete stores the parsed challenge, then refreshPager runs
 * populatePages on the UI thread to push it into each live page and its status header. The tab set
 * comes from canUserJoin: a single Info tab for an eligible non-member, otherwise the full title
 * array. Joining and leaving go through joinOrLeaveChallenge, which may ask for a password or a
 * login first; onComplete and onError share the progress dialog it opens.
 */
package com.lanretro.joulebug.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.JoinEligibility;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pages.ChallengeFeedListPage;
import com.lanretro.joulebug.pages.ChallengeInfoPage;
import com.lanretro.joulebug.pages.ChallengeLeaderboardListPage;
import com.lanretro.joulebug.pages.FeedListPage;
import com.lanretro.joulebug.pages.ImpactPage;
import com.lanretro.joulebug.pages.LeaderboardListPage;
import com.lanretro.joulebug.pages.Page;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;
import com.google.android.material.tabs.TabLayout;

import ui.TabLayoutHelper;

import app.analytics.DialogHelper;
import app.analytics.PasswordErrorHandler;

import api.ApiEndpoints;
import api.ApiRequest;

import java.util.Arrays;

import app.account.AppManager;
import app.account.AppUtils;

import adapters.ChallengeLeaderboardAdapter;
import adapters.FeedAdapter;

import config.AppConstants;

import app.util.StringUtils;

public class ChallengeDetailActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Null until a challenge extra arrives or a load response is parsed, and each response
	 * replaces it whole; most methods here check it for null first.
	 */
	public Challenge challenge;
	/**
	 * A snapshot of joinEligibility.eligible taken in onCreate and on each parsed response;
	 * onInviteClicked reads this, not canUserJoin, so being a member does not block invites.
	 */
	private boolean canJoin;
	/**
	 * Tab titles by position; a page's tag is its index here, and populatePages compares this
	 * array's length to decide whether every page must be rebuilt.
	 */
	private String[] pageTitles;
	private String challengeId;
	/**
	 * Holds the previous challenge's prize selection type across a reload so a response that lacks
	 * one keeps it.
	 */
	private String savedPrizeSelectionType;
	/**
	 * Set by both membership-posting paths and dismissed at the start of onComplete and onError.
	 */
	private ProgressDialog progressDialog = null;

	public boolean canUserJoin() {
		// True only for a loaded challenge the user has not joined and is eligible for; reads
		// joinEligibility without a null check.
		return challenge != null && !challenge.isUserInChallenge() && challenge.joinEligibility.eligible;
	}

	/**
	 * Confirm leaving the challenge
	 */

	private void showLeaveDialog() {
		DialogInterface.OnClickListener listener = (dialog, id) -> onLeaveConfirmed(dialog, id);

		DialogHelper.buildDialog(
				getResources().getString(R.string.challenge_leave_title),
				getResources().getString(R.string.challenge_leave_confirmation),
				getResources().getString(R.string.ok),
				getResources().getString(R.string.cancel),
				this, listener, null).show();
	}

	private void showJoinIneligibleDialog() {

		JoinEligibility joinEligibility = this.challenge.joinEligibility;

		// Each text falls back to a string resource on its own when the eligibility object is
		// missing or that reason is empty.
		DialogHelper.showConfirmDialog(this,
				joinEligibility != null && !TextUtils.isEmpty(joinEligibility.shortReason) ?
						joinEligibility.shortReason : getString(R.string.challenge_joining_disabled),
				joinEligibility != null && !TextUtils.isEmpty(joinEligibility.detailedReason) ?
						joinEligibility.detailedReason : getString(R.string.challenge_joining_disabled_message),
				getString(R.string.ok),
				null,
				null
		);

	}

	private void hideViewOnUiThread(final int viewId) {
		// Non-positive IDs are dropped before anything is queued on the UI thread.
		if ((viewId > 0)) {
			runOnUiThread(() -> ChallengeDetailActivity.this.hideView(viewId));
		}
	}

	private void onInviteClicked() {
		// An ineligible user sees the reason dialog; an eligible user on a finished challenge gets
		// no response at all.
		if (!canJoin) {
			showJoinIneligibleDialog();
		} else if (!this.challenge.isChallengeFinished()){
			inviteUsers();
		}
	}

	// Handle entered password challenge signup
	private void onPasswordEntered(String progressText, boolean isJoin, String userTeamID,
	                               DialogInterface dialog, int which) {
		// Starts empty, so a dialog with no edit text field counts as a blank entry.
		String password = "";
		if (dialog instanceof Dialog) {
			EditText field = ((Dialog) dialog).findViewById(R.id.dialog_edit_text);
			if (field != null) {
				password = field.getText().toString();
			}
		}

		// The dialog is dismissed only when text is present; a blank entry shows a toast, and no
		// request is sent.
		if (StringUtils.hasText(password)) {
			dialog.dismiss();
			showView(R.id.view_pager);
			progressDialog = DialogHelper.showProgressDialog(progressText, ChallengeDetailActivity.this);
			// The same membership request as the no-password path in joinOrLeaveChallenge, with
			// the entered password added.
			ApiRequest request = ApiEndpoints.setChallengeMembership(isJoin,challenge.id,userTeamID,password,getDeepLink());
			AppManager.getRequestManager().postAsync(request, ChallengeDetailActivity.this);
		} else {
			DialogHelper.showToast(this, getString(R.string.password_empty));
		}
	}

	private void onLeaveConfirmed(DialogInterface dialog, int id) {
		// Leaving never carries a team ID.
		joinOrLeaveChallenge(false, null);
	}

	private void onGuidelinesAgreed(DialogInterface dialog, int id) {
		dialog.dismiss();
		inviteUsers();
	}

	private void showGuidelines() {
		// Stays null unless the challenge is a team-unit one that has not finished, so for other
		// challenges agreeing only closes the dialog and no invite opens.
		DialogInterface.OnClickListener agreeListener = null;

		if (challenge.isChallengeUnitTeam() && !challenge.isChallengeFinished()) {
			agreeListener = (dialog, id) -> onGuidelinesAgreed(dialog, id);
		}

		DialogHelper.buildDialog(getString(R.string.challenge_guidelines),
				getString(R.string.challenge_guidelines_info),
				getString(R.string.agree),
				null,
				ChallengeDetailActivity.this,
				agreeListener,
				agreeListener).show();
	}

	// -- Hide a specific view
	private void hideView(final int viewId) {
		View view = findViewById(viewId);
		if (view != null) {
			view.setVisibility(View.GONE);
		}
	}

	// Populate the action bar title w/ challenge name
	private void updateActionBarTitle() {
		actionBar.setTitle(challenge.name);
	}

	// -- Update tab pages once challenge data exists.
	private void populatePages(ViewPager viewPager) {

		// Tab count before this rebuild, and 0 on the first run.
		int previousPagesSize = pageTitles != null ? pageTitles.length : 0;

		// See if user is a member of challenge
		if (canUserJoin()) {
			pageTitles = new String[] { getResources().getString(R.string.info_capitolized) };
		} else {
			pageTitles = getResources()
					.getStringArray(R.array.challenge_detail_pages);
		}

		// For example, a joinable non-member has 1 tab; after joining, the full array has a
		// different length, so refreshAll forces every page to be recreated and the tabs are bound
		// and styled again. With an equal count the existing pages stay and only get new content.
		if (previousPagesSize != pageTitles.length) {
			((ChallengeDetailPagerAdapter) viewPager.getAdapter()).refreshAll();
			tabLayout.setupWithViewPager(viewPager);
			TabLayoutHelper.styleTabs(tabLayout, (Activity) viewPager.getContext());
		}

		for (int i = 0, l = pageTitles.length; i < l; i++) {
			// Pages are tagged with their position when created; positions with no live page
			// return null and are skipped, and they pick up the challenge when the adapter creates
			// them.
			Page targetPage = viewPager.findViewWithTag(i);
			if (null != targetPage) {
				String title = pageTitles[i];
				if (title.equalsIgnoreCase(getString(R.string.leaderboard_capitolized))) {
					if (targetPage instanceof ChallengeLeaderboardListPage) {
						((ChallengeLeaderboardListPage) targetPage).setChallengeData(challenge);
						targetPage.setChallenge(challenge);
					}
				} else if (title.equalsIgnoreCase(getString(R.string.history_capitolized))) {
					if (targetPage instanceof ChallengeFeedListPage) {
						targetPage.setChallenge(challenge);
						// Only a fully visible challenge starts the history feed refreshing.
						if (challenge.maxVisibilityLevel.equals("full")) {
							targetPage.setRefreshing(true);
						}
					}
				} else if (title.equalsIgnoreCase(getString(R.string.impact_capitolized))) {
					if (targetPage instanceof ImpactPage) {
						((ImpactPage) targetPage).setContent(challenge);
					}
				} else if (title.equalsIgnoreCase(getString(R.string.info_capitolized))) {
					if (targetPage instanceof ChallengeInfoPage) {
						((ChallengeInfoPage) targetPage).setContent(challenge);
					}
				}
				// Runs for every live page, whatever its title, so each status header matches the
				// new challenge.
				updateStatusHeader(targetPage);
			}
		}
	}

	// Start Join Team for Team Challenges
	private void startJoinTeam() {
		Intent joinTeamIntent = new Intent(this, ChallengeJoinTeamActivity.class);
		// The deep link URI is passed on when there is one, so the team screen sees the same link.
		joinTeamIntent.putExtra("challenge",challenge);
		if(getDeepLink() != null && getDeepLink().getUri() != null) {
			joinTeamIntent.setData(getDeepLink().getUri());
		}
		// onActivityResult branches on the result code, not this request code, so the team
		// screen's result code picks the path taken.
		startActivityForResult(joinTeamIntent,4000);
	}

	// Invite Users
	private void inviteUsers() {
		// A user who follows no one and has no followers gets the challenge's share intent; anyone
		// else gets the in-app user picker.
		if (AppManager.currentProfile.following.isEmpty() && AppManager.currentProfile.followers.isEmpty()) {
			Intent shareIntent = challenge.getInviteFriendsIntent(this);
			if (shareIntent != null) {
				startActivity(shareIntent);
			}
		} else {
			Intent inviteIntent = new Intent(this, InviteUsersActivity.class);
			inviteIntent.putExtra("challenge", challenge);
			startActivity(inviteIntent);
		}
	}

	// Refresh the pager based on challenge data
	private void refreshPager() {
		ViewPager viewPager = findViewById(R.id.view_pager);
		if (null == viewPager) {
			return;
		}

		if (challenge != null) {
			// The view switch is queued only when a challenge exists; populatePages is always
			// queued after it, so both run in that order.
			runOnUiThread(() -> displayViewAndHideOthers(viewPager));
		}

		runOnUiThread(() -> populatePages(viewPager));
	}

	private void updateStatusHeader(Page targetPage) {
		if (targetPage == null) return;

		ChallengeStatusHeader header = targetPage.findViewById(R.id.challenge_status_header);
		if (header != null && challenge != null) {
			header.setChallenge(challenge);
			String id = AppManager.currentProfile.id;
			boolean userIsInChallenge = challenge.isUserInChallenge();
			boolean challengeFinished = challenge.isChallengeFinished();
			boolean canUserJoin = canUserJoin();

			// Reset all header items before showing the relevant one
			header.setItemVisible(1, false);
			header.setItemVisible(2, false);
			header.setItemVisible(4, false);
			header.setItemVisible(3, false);

			// Finished: a member on the leaderboard with prizes awarded or a "points" selection
			// gets item 3 and stops, and other leaderboard pages get item 4. Ongoing: a member
			// sees item 2 only on the Info page, an eligible non-member sees item 1, and anyone
			// else sees item 4.
			if (challengeFinished) {
				if (userIsInChallenge && targetPage instanceof ChallengeLeaderboardListPage) {
					if (challenge.prizeSelectionType != null && (challenge.prizesAwarded || challenge.prizeSelectionType.equalsIgnoreCase("points"))) {
						header.setItemVisible(3, true);
						return;
					}
				}
				if (targetPage instanceof ChallengeLeaderboardListPage)
					header.setItemVisible(4, true);
			} else if (userIsInChallenge) {
				if (targetPage instanceof ChallengeInfoPage) {
					header.setItemVisible(2, true);
				}
			} else if (canUserJoin) {
				header.setItemVisible(1, true);
			} else {
				header.setItemVisible(4, true);
			}
		}
	}

	// Join or leave a challenge
	public void joinOrLeaveChallenge(boolean isJoin, String userTeamID) {
		// Chosen before branching because the password listener captures it for later use.
		String progressText = getString(isJoin ? R.string.joining_challenge : R.string.leaving_challenge);

		if (challenge != null) {
			// A missing or uncredentialed profile gets a login prompt and no request is sent.
			if (AppManager.currentProfile != null && AppManager.currentProfile.isCredentialed) {
				// A password is only asked for when joining; leaving never prompts.
				if (challenge.joinEligibility.passwordRequired && isJoin) {
					DialogInterface.OnClickListener passwordOKButton = (dialog, id) -> onPasswordEntered(progressText, isJoin, userTeamID, dialog, id);

					DialogHelper.showPasswordDialog(this,
							getString(R.string.enter_password),
							getString(R.string.please_enter_password_to_join_challenge),
							getString(R.string.submit),
							passwordOKButton,
							null);
				} else {
					// Shows the pager so the progress dialog sits over it while the post runs.
					showView(R.id.view_pager);
					progressDialog = DialogHelper.showProgressDialog(progressText, ChallengeDetailActivity.this);
					ApiRequest request = ApiEndpoints.setChallengeMembership(isJoin,challenge.id,userTeamID,null,getDeepLink());
					AppManager.getRequestManager().postAsync(request, ChallengeDetailActivity.this);
				}
			} else {
				DialogHelper.buildLoginPromptDialog(this, getString(R.string.you_must_be_logged_in_challenge)).show();
			}
		}
	}

	// Handle display of guidelines or invite screen depending on user state and challenge type
	public void handleGuidelinesOrInvite() {
		// A user ID of "CB" skips the guidelines and goes straight to invites, but only for an
		// unfinished team-unit challenge; every other user sees the guidelines on the UI thread.
		if ("CB".equals(AppManager.getUserId())) {
			if (challenge != null) {
				if (challenge.isChallengeUnitTeam() && !challenge.isChallengeFinished()) {
					inviteUsers();
				}
			}
		} else {
			runOnUiThread(ChallengeDetailActivity.this::showGuidelines);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		switch (resultCode) {
			case 4000:
			case 5000:
				// A returned team ID joins with that team; a result without one leaves the
				// challenge. The intent is read here without a null check.
				if (intent.hasExtra("chosenTeamID")) {
					String userTeamID = intent.getStringExtra("chosenTeamID");
					joinOrLeaveChallenge(true, userTeamID);
				} else {
					joinOrLeaveChallenge(false, null);
				}
				// Refreshes at once with the current data; the later membership response refreshes
				// the pager again.
				refreshPager();
				break;
			case 11:
				if (intent != null) {
					// Adopts the returned challenge and then runs the guidelines or invite step; a
					// missing extra keeps the current one.
					Challenge nextChallenge = (Challenge) intent.getSerializableExtra("challenge");
					if (nextChallenge != null) {
						challenge = nextChallenge;
						handleGuidelinesOrInvite();
					}
				}
				refreshPager();
				break;
			case 10:
				if (intent != null) {
					Challenge nextChallenge = (Challenge) intent.getSerializableExtra("challenge");
					if (nextChallenge != null) {
						challenge = nextChallenge;
					}
				}
				ViewPager pager = findViewById(R.id.view_pager);
				// Finds the leaderboard page by its title's index; in the single-Info-tab set
				// indexOf gives -1, no page has that tag, and nothing is refreshed.
				Page targetPage = pager.findViewWithTag(
						Arrays.asList(pageTitles).indexOf(getString(R.string.leaderboard_capitolized)));
				if (targetPage != null) {
					targetPage.setChallenge(challenge);
					targetPage.setRefreshing(true);
				}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.challenge_join_button:
				// On team-unit challenges both the join and the member buttons open the team
				// picker instead of joining directly or showing the leave dialog.
				if (challenge.isChallengeUnitTeam()) {
					startJoinTeam();
					break;
				}
				joinOrLeaveChallenge(true, null);
				break;
			case R.id.challenge_member_button:
				if (challenge.isChallengeUnitTeam()) {
					startJoinTeam();
					break;
				}
				showLeaveDialog();
				break;
			case R.id.challenge_invite_button:
				onInviteClicked();
				break;
			case R.id.spinner_info:
				showJoinIneligibleDialog();
				break;
			case R.id.prize_button:
				challenge.displayPrizeMilestone(this);
				break;
			case R.id.pins:
				startActivity(new Intent(this, ChallengePinDetailActivity.class).putExtra("challenge", challenge));
				break;
			case R.id.no_network:
				// Retry from the no-network view shows the spinner and requests the challenge
				// again.
				showView(R.id.progress_layout);
				loadChallenge(challengeId);
				break;
		}
    }

	@Override
	public void onComplete(int requestId, String response) {
		// Dismissed for every request ID, including ones the switch below ignores.
		DialogHelper.dismissProgressDialog(ChallengeDetailActivity.this, progressDialog);
		switch (requestId) {
			case 5000:
			case 502:
				Challenge responseChallenge = (Challenge) AppUtils
						.parseJson(Challenge.class, response, false);
				// A body that cannot be parsed, or an empty challenge list, is dropped silently,
				// and the spinner stays up.
				if (null == responseChallenge || responseChallenge.response.challenges.isEmpty()) {
					return;
				} else {
					hideViewOnUiThread(R.id.progress_layout);

					// Membership is read before the challenge is replaced so a first join can be
					// told apart from an existing membership.
					boolean wasUserInChallenge = false;
					if (challenge != null) {
						wasUserInChallenge = challenge.isUserInChallenge();
						savedPrizeSelectionType = challenge.prizeSelectionType;
					}
					// Only the first challenge in the response is used.
					this.challenge = responseChallenge.response.challenges.get(0);
					// A response without a prizeSelectionType keeps the one held before this
					// reload.
					if (this.challenge.prizeSelectionType == null) {
						this.challenge.prizeSelectionType = savedPrizeSelectionType;
					}

					//save a copy of the challenge data
					ChallengeDataManager.updateChallengeData(response,false);
					canJoin = challenge.joinEligibility.eligible;
					if (null != actionBar) {
						runOnUiThread(ChallengeDetailActivity.this::updateActionBarTitle);
					}
					// After response 5000 with the user now a member, a new member gets the
					// guidelines or invite step and an existing member goes straight to invites.
					if (requestId == 5000 && challenge.isUserInChallenge()) {
						if (!wasUserInChallenge) {
							handleGuidelinesOrInvite();
						} else {
							inviteUsers();
						}
					}
					refreshPager();
				}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.setupActivity(savedInstanceState, true, R.layout.activity_view_pager_lite, R.menu.activity_friends);
		final Intent intent = getIntent();

		// A deep link takes priority: its ID is used and the intent's challenge extra is never
		// read, so the challenge stays null until the response arrives.
		DeepLink deepLink = DeepLink.extractID(this,"challenge");

		//check deep linking first
		if(deepLink != null){
			challengeId = deepLink.getId();

		} else {
			challenge = (Challenge) intent.getSerializableExtra("challenge");
			if (null == challenge) {
				challengeId = intent.getStringExtra("challengeID");
			} else {
				challengeId = challenge.id;
				// Stash canJoin
				canJoin = challenge.joinEligibility.eligible;
			}
		}

		AppManager.setCrashKey("current_challenge",challengeId);

		// see if we are deep linked to a section
		String targetSection = intent.getStringExtra("target_section");
		// Must run before loadChallenge, which reads getDeepLink to build the request.
		setDeepLink(deepLink);

        loadChallenge(challengeId);

		// Set action bar title
		if (challenge != null && actionBar != null) {
			actionBar.setTitle(challenge.name);
		}

		findViewById(R.id.no_network).setOnClickListener(this);

		switchableViewIds = new int[] {
				R.id.view_pager,
				R.id.progress_layout,
				R.id.no_network
		};

		// See if user is a member of challenge
		if (canUserJoin()) {
			// Uses the same rule as populatePages so the first adapter count matches the later
			// rebuild check.
			pageTitles = new String[] { getResources().getString(R.string.info_capitolized) };
		} else {
			pageTitles = getResources()
					.getStringArray(R.array.challenge_detail_pages);
		}

		ViewPager viewPager = findViewById(R.id.view_pager);
		if (viewPager != null) {
			viewPager.setAdapter(new ChallengeDetailPagerAdapter(targetSection));
			AppUtils.storePagerIndex(viewPager, "ChallengeDetailIndex", challengeId);

			tabLayout.setupWithViewPager(viewPager);
			// Tab 3 is selected only when its text is the Info title; with the one-tab set
			// getTabAt returns null and no tab is selected.
			if (targetSection != null && targetSection.equals("section_rules")) {
				TabLayout.Tab tab = tabLayout.getTabAt(3);
				if (tab != null && tab.getText().equals(getResources().getString(R.string.info_capitolized))) {
					tab.select();
				}
			}
		}

		// Customise the TabLayout style
		TabLayoutHelper.styleTabs(tabLayout, this);

		// If we already have challenge info display now
		if (challenge != null) {
			// With a challenge from the intent the pager shows at once; otherwise the spinner
			// waits for the response.
			displayViewAndHideOthers(viewPager);
		} else {
			showView(R.id.progress_layout);
		}
	}

	@Override
	public void onError(int requestId, String response, String errorMessage) {
		DialogHelper.dismissProgressDialog(ChallengeDetailActivity.this, progressDialog);

		// Errors for request 5000 go to the password error handler; for other requests a
		// compact-visibility challenge stops here and a 502 failure shows the no-network view.
		if (requestId == 5000){
			PasswordErrorHandler.handleResponse(requestId, response, this);
		}
		else {
			// challenge instance with compact visibility are not available for display, short circuit
			if (null != challenge && challenge.maxVisibilityLevel.equals("compact")) {
				return;
			}

			if (requestId == 502) {
				runOnUiThread(() -> showView(R.id.no_network));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.add_friends) {
			onInviteClicked();
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onResume() {

    	super.onResume();

    	// See if we need to reload the challenge
		SharedPreferences sp = AppManager.getPreferences();
		// A stored challenge ID that matches this challenge swaps in the challenge held by
		// AppManager, then clears both that and the preference so the swap happens only once.
		if (sp != null && sp.contains(AppConstants.PREF_CHALLENGE_ID) && challenge != null) {
			if (challenge.id.equals(sp.getString(AppConstants.PREF_CHALLENGE_ID,""))) {
				// Update active challenge in current and refresh the pager
				challenge = AppManager.getChallenge();
				AppManager.setChallenge(null);
				refreshPager();

				sp.edit().remove(AppConstants.PREF_CHALLENGE_ID).apply();
			}
		}

		ViewPager viewPager = findViewById(R.id.view_pager);
		androidx.collection.ArrayMap<String,Integer> cacheInstance = AppManager.getCountCache();
		// Restores the saved tab index for this challenge ID; a missing value or a negative one is
		// ignored.
		if (null != cacheInstance && null != challenge && null != challenge.id) {
			Integer pageIndex = cacheInstance.get(challenge.id);
			if (pageIndex != null && pageIndex > -1) {
				AppUtils.restorePagerIndex(viewPager, pageIndex);
			}
		}

		if (viewPager != null) {
			if (viewPager.getAdapter() != null) {
				// The leaderboard page is found by its title index; when there is no live page for
				// that title, no leaderboard refresh happens.
				Object targetPage = viewPager.findViewWithTag(Arrays.asList(pageTitles).indexOf(getString(R.string.leaderboard_capitolized)));
				if (targetPage != null && (targetPage instanceof LeaderboardListPage)) {
					ChallengeLeaderboardAdapter adapter;
					ListView listView = ((LeaderboardListPage) targetPage).findViewById(R.id.list_view);
					if (listView != null) {
						// The list adapter is wrapped by a HeaderViewListAdapter, so the
						// leaderboard adapter is unwrapped before it is refreshed.
						adapter = (ChallengeLeaderboardAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
						if (adapter != null) {
							adapter.refresh(true);
							adapter.notifyDataSetChanged();
						}
					}
					ChallengeStatusHeader header = ((LeaderboardListPage) targetPage).findViewById(R.id.challenge_status_header);

					if (header != null) {
						header.setClickable(true);
					}
				}

				// The same lookup for the history feed, whose adapter is only marked as needing a
				// refresh.
				targetPage = viewPager.findViewWithTag(Arrays.asList(pageTitles).indexOf(getString(R.string.history_capitolized)));
				if (targetPage != null && (targetPage instanceof FeedListPage)) {
					final ListView listView = ((FeedListPage) targetPage).findViewById(R.id.list_view);
					if (listView != null) {
						FeedAdapter adapter = (FeedAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
						if (adapter != null) {
							adapter.setNeedsRefresh(true);
							adapter.notifyDataSetChanged();
						}
					}

				}
			}
		}

		// The tracked screen name includes the challenge ID.
		AppUtils.trackScreen(this, "challenge." + challengeId);
	}

	// -------------------------------------
    // -- ASYNC FETCHING RELATED ACTIVITIES
    // -------------------------------------

    protected void loadChallenge(String id) {
		// A null or empty ID sends no request, so the spinner shown by onCreate stays up.
		if (TextUtils.isEmpty(id)) {
			return;
		}

		ApiRequest request = ApiEndpoints.getChallenge(id, getDeepLink());
		AppManager.getRequestManager().getAsync(request, this);
    }

	private class ChallengeDetailPagerAdapter extends PagerAdapter {
		/**
		 * The target section from onCreate is given to the first Info page created, then cleared
		 * so later rebuilds open normally.
		 */
		private String pendingInfo;
		/**
		 * True only while refreshAll runs.
		 */
		private boolean forceReload;

		private ChallengeDetailPagerAdapter(String target) {
			pendingInfo = target;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Reads the activity's current pageTitles on every call, so rebuilt titles take effect
			// as soon as pages are recreated.
			String pageTitle = pageTitles[position];
			Page page;

			if (pageTitle.equalsIgnoreCase(getString(R.string.leaderboard_capitolized))) {
				ChallengeLeaderboardListPage leaderboardPage = new ChallengeLeaderboardListPage(ChallengeDetailActivity.this, null, challenge);
				leaderboardPage.setRequestID(504);
				leaderboardPage.setPageID(challengeId);
				leaderboardPage.setChallengeData(challenge);
				page = leaderboardPage;
			} else if (pageTitle.equalsIgnoreCase(getString(R.string.history_capitolized))) {
				page = new ChallengeFeedListPage(ChallengeDetailActivity.this, position);
				page.setRequestID(376);
				page.setUserID(challengeId);
				page.setPageID(challengeId);
			} else if (pageTitle.equalsIgnoreCase(getString(R.string.impact_capitolized))) {
				ImpactPage impactPage = new ImpactPage(ChallengeDetailActivity.this, null);
				impactPage.setUseCache(true);
				impactPage.setupLayout(ChallengeDetailActivity.this);
				impactPage.setContent(challenge);
				// The challenge's pin count opens the pins that count in it.
				impactPage.findViewById(R.id.pins).setOnClickListener(ChallengeDetailActivity.this);
				page = impactPage;
			} else if (pageTitle.equalsIgnoreCase(getString(R.string.info_capitolized))) {
				ChallengeInfoPage infoPage = new ChallengeInfoPage(ChallengeDetailActivity.this, pendingInfo);
				infoPage.setUseCache(true);
				infoPage.setupLayout(ChallengeDetailActivity.this);
				if (challenge != null) {
					infoPage.setContent(challenge);
				}
				pendingInfo = null;
				page = infoPage;
			} else {
				page = new Page(ChallengeDetailActivity.this);
			}

			page.setChallenge(challenge);
			// A challenge that is not fully visible gets the private overlay on every page except
			// Info, and the feed page also gets its own overlay; otherwise the page's refreshing
			// state is turned off.
			if (challenge != null && !(challenge.maxVisibilityLevel.equals("full"))
					&& !(page instanceof ChallengeInfoPage)) {
				TextView unavailableNotice = page.findViewById(R.id.private_overlay_text);
				unavailableNotice.setText(R.string.private_challenge_overlay);
				page.showView(R.id.challenge_private_overlay);
				if (page instanceof FeedListPage) {
					((FeedListPage) page).showOverlay(R.id.overlay_private);
				}
			} else {
				page.setRefreshing(false);
			}
			page.setPageIndex(position);
			// The position tag is what the activity's findViewWithTag lookups depend on.
			page.setTag(position);

			// Sets the header as soon as the page exists, before it is added to the pager.
			updateStatusHeader(page);

			container.addView(page);

			return page;
		}

		@Override
		public int getCount() {
			return pageTitles.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return pageTitles[position];
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			if (forceReload) {
				// Returning POSITION_NONE makes ViewPager destroy and recreate every page during
				// notifyDataSetChanged.
				return POSITION_NONE;
			} else {
				return super.getItemPosition(object);
			}
		}

		public void refreshAll() {
			forceReload = true;
			notifyDataSetChanged();
			// Cleared right away so later data changes keep the existing pages.
			forceReload = false;
		}
	}
}
