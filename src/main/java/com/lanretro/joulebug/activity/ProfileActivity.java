/*
 * Shows a player, team or community profile as tabs in a view pager, filled from intent extras,
 * deep links or the current user's profile. parseIntent runs first and sets the profile, the
 * challenge, isOwnProfile, and the tab titles, page types and screen name that match the content
 * type. setupViews attaches ProfilePagerAdapter, which builds one page per pageTypes entry from
 * those shared fields. loadProfile sends an async request, and onComplete swaps in the returned
 * profile and rebuilds every page through postRefresh. onActivityResult handles cropped pictures,
 * edited feed items, team edits and challenge joins, and a challenge response with id 5000 stores
 * the challenge and reloads the profile.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import adapters.FeedAdapter;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeTeam;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pages.ChallengeLeaderboardListPage;
import com.lanretro.joulebug.pages.FeedListPage;
import com.lanretro.joulebug.pages.LeaderboardListPage;
import com.lanretro.joulebug.pages.Page;
import com.lanretro.joulebug.pages.StatsPage;
import com.lanretro.joulebug.pages.TrophyCasePage;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.utils.cropimage.ImagePicker;
import config.AppConstants;
import app.analytics.DialogHelper;
import app.analytics.PasswordErrorHandler;
import ui.TabLayoutHelper;
import app.util.StringUtils;

public class ProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Tab titles chosen by content type. Their length is the adapter's page count, so while this
     * stays null the pager shows zero tabs.
     */
    private String[] pageTitles;
    /**
     * Page codes per tab position, read by instantiateItem: 0 stats, 1 trophy case, 2 feed, 3
     * leaderboard. For example, Team {3, 2, 0} gives leaderboard, then feed, then stats.
     */
    private int[] pageTypes;
    /**
     * The profile on screen. Pages read it when they are built, and each successful profile
     * response replaces it with the first user, community or team returned.
     */
    private Profile profile;
    private Challenge challenge;
    /**
     * The user's own team in the challenge, taken from challenge.getUserTeam(). The team edit and
     * recruit menu items depend on it.
     */
    private ChallengeTeam challengeTeam;
    /**
     * Member count from the latest team response. It is read only when a team leaderboard page is
     * built, so a new count shows after reloadPages rebuilds the pages.
     */
    private int membersCount;
    /**
     * Progress dialog shown while a challenge join request is pending. onComplete and onError
     * dismiss it before doing anything else.
     */
    private ProgressDialog progressDialog = null;
    /**
     * True only when the profile id matches the current user's id. It controls stats editing, the
     * settings and report menu items, and the profile swap in onResume. It stays false when
     * parseIntent's null checks fail.
     */
    private boolean isOwnProfile;

	@Override
	@SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // This must run before setupActivity and setupViews. It sets isRootActivity, which
        // setupActivity receives negated, and it sets pageTitles, which the pager adapter's count depends on.
        parseIntent();
		super.setupActivity(savedInstanceState, !isRootActivity, R.layout.activity_view_pager_lite,
				R.menu.activity_profile, getString(R.string.profile_activity));
		setupViews();
        // The pages built in setupViews first show the profile from the intent. They are rebuilt
        // once this request's response reaches onComplete.
        loadProfile();
        if (StringUtils.hasText(profile.name))
            setTitle(profile.name);
	}

	/**
	 * For an unfinished team-unit challenge, the same invite listener fills both listener slots,
	 * so either button leads to showInviteFriends. In every other case both are null and the
	 * dialog only closes.
	 */
	private void showChallengeGuidelines() {
        DialogInterface.OnClickListener listener = null;
        if (challenge.isChallengeUnitTeam() && !challenge.isChallengeFinished()){
            listener = this::showInviteFriends;
        }
        Dialog dialog = DialogHelper.buildDialog(getString(R.string.challenge_guidelines),
                getString(R.string.challenge_guidelines_info),
                getString(R.string.agree), null, this, listener, listener);
        dialog.show();
	}

    /**
     * Chooses the flag request from screenName: a user flag for player profiles, and a team flag
     * scoped to the challenge id for team profiles. onPrepareOptionsMenu removes this item from
     * community profiles and from the user's own player profile.
     */
    private void showReportDialog() {
        String title = getString(R.string.report_inappropriate_title);
        String message = getString(R.string.report_inappropriate_profile_message);
        String reportButtonText = getString(R.string.report_item);
        String cancelButtonText = getString(R.string.cancel);
        ApiRequest reportRequest = null;

        if (screenName.equals("PlayerProfile")) {
            // player report
            reportRequest = ApiEndpoints.flagUser(profile.id);
        } else if (screenName.equals("TeamProfile")) {
            // team report
            reportRequest = ApiEndpoints.flagTeam(challenge.id, profile.id);
        }

        // reportRequest is assigned more than once, so the lambda can't capture it directly. This
        // effectively final copy lets the lambda use it.
        ApiRequest finalReportRequest = reportRequest;
        Dialog dialog = DialogHelper.buildDialog(title, message, reportButtonText, cancelButtonText, this,
                (reportDialog, which) -> sendReport(finalReportRequest, reportDialog, which), null);
        dialog.show();
    }
	
	/**
	 * Sources are checked in order: extras (root flag, profile, challenge), then a challenge deep
	 * link Uri, and only if there was no such link, a "community" deep link. The current user's
	 * profile is the last fallback.
	 */
	private void parseIntent() {
        Intent intent = getIntent();
        DeepLink deepLink = null;
        Bundle bundle = intent.getExtras();
        if (bundle != null) {
            isRootActivity = bundle.getBoolean("root_activity", false);
            profile = (Profile) bundle.getSerializable("profile_key");
            challenge = (Challenge) bundle.getSerializable("challenge");
        }

        Uri data = null;
        if (bundle != null) {
            data = bundle.getParcelable("CHALLENGE_DEEP_LINK");
        }
        if (data != null) {
            deepLink = new DeepLink(data, "challenge", this);
            handleDeepLink(deepLink);
        }
        if (deepLink == null) {
            DeepLink link = DeepLink.extractID(this, "community");
            if (link != null) {
                String id = link.getId();
                if (StringUtils.hasText(id)) {
                    // A community link with an id builds a placeholder community profile, but only
                    // when the extras gave none. loadProfile later replaces it with the server's
                    // data.
                    handleDeepLink(link);
                    if (profile == null)
                        profile = new Profile(id, "Community", -1);
                }
            }
        }

        if (profile == null)
            profile = AppManager.currentProfile;

        // All five values must be non-null before titles, page types, screenName and crash keys
        // are set. Otherwise pageTitles stays null and the pager is empty.
        if (profile != null && profile.id != null && profile.contentType != null && AppManager.currentProfile != null && AppManager.currentProfile.id != null) {
            isOwnProfile = profile.id.equals(AppManager.currentProfile.id);
            challengeTeam = challenge != null ? challenge.getUserTeam() : null;
            AppManager.setCrashKey("current_profile", profile.id);
            if (challengeTeam != null)
                AppManager.setCrashKey("current_challenge_team_profile", challengeTeam.id);
            if (challenge != null)
                AppManager.setCrashKey("current_challenge_profile", challenge.id);
            String contentType = profile.contentType;
            Resources resources = getResources();
            // Content type is compared ignoring case, so "team" and "TEAM" both take the team
            // branch.
            if (contentType.equalsIgnoreCase("Community")) {
                setTitle(getString(R.string.community_profile));
                pageTitles = resources.getStringArray(R.array.community_profile_pages);
                pageTypes = new int[]{0, 3, 2};
                screenName = "CommunityProfile";
            } else if (contentType.equalsIgnoreCase("Team")) {
                setTitle(getString(R.string.team_profile));
                pageTitles = resources.getStringArray(R.array.team_profile_pages);
                pageTypes = new int[]{3, 2, 0};
                screenName = "TeamProfile";
            } else {
                // Both player branches use the same page types {0, 1, 2}. Only the title array
                // differs, for the user's own profile opened as the root screen.
                if (isOwnProfile && isRootActivity) {
                    pageTitles = resources.getStringArray(R.array.profile_pages_cb_igg);
                    pageTypes = new int[]{0, 1, 2};
                    screenName = "PlayerProfile";
                } else {
                    pageTitles = resources.getStringArray(R.array.player_profile_pages);
                    pageTypes = new int[]{0, 1, 2};
                    screenName = "PlayerProfile";
                }
            }
        }
	}

    /**
     * updateViews touches views, so it is posted to the UI thread. onComplete and onResume call
     * this.
     */
    private void postRefresh(boolean forceReload) {
        runOnUiThread(() -> updateViews(forceReload));
    }

    /**
     * The dialog and button arguments are unused; they only match the click listener's signature.
     * The server's reply comes back through this activity's onComplete.
     */
    private void sendReport(ApiRequest reportRequest, DialogInterface dialog, int which) {
        AppManager.getRequestManager().postAsync(reportRequest, this);
    }

    /**
     * With forceReload, reloadPages destroys and rebuilds every page so it binds the current
     * profile. Without it, notifyDataSetChanged keeps the existing page views. The toolbar and
     * tabs are refreshed in both cases.
     */
    private void updateViews(boolean forceReload) {
        if (StringUtils.hasText(profile.name))
            setTitle(profile.name);
        showView(R.id.view_pager);

        ViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager != null) {
            ProfilePagerAdapter adapter = (ProfilePagerAdapter) viewPager.getAdapter();
            if (adapter != null) {
                if (forceReload)
                    adapter.reloadPages();
                else
                    adapter.notifyDataSetChanged();
            }
        }
        refreshToolbar();
        TabLayoutHelper.styleTabs(tabLayout, this);
    }

    /**
     * The password is read from the dialog's edit text. If it is empty, only a toast is shown and
     * the dialog is not dismissed, so the user can retry. Otherwise the join request is posted
     * with the team id chosen in the result intent.
     */
    private void submitPassword(String message, Intent data, DialogInterface dialog, int id) {
        String password = "";
        if (dialog instanceof Dialog) {
            EditText passwordEditText = ((Dialog) dialog).findViewById(R.id.dialog_edit_text);
            if (passwordEditText != null)
                password = passwordEditText.getText().toString();
        }
        if (StringUtils.hasText(password)) {
            dialog.dismiss();
            showView(R.id.view_pager);
            progressDialog = DialogHelper.showProgressDialog(message, this);
            ApiRequest request = ApiEndpoints.setChallengeMembership(true, challenge.id, data.getStringExtra("chosenTeamID"),
                    password, getDeepLink());
            AppManager.getRequestManager().postAsync(request, this);
        } else {
            DialogHelper.showToast(this, getString(R.string.password_empty));
        }

    }

    private void showReportResponse() {
        String message = getString(R.string.report_inappropriate_response);
        // The string holds an APP_NAME placeholder, which is replaced with the app's name before
        // the toast is shown.
        message = message.replace("APP_NAME", getString(R.string.app_name));
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * A user who follows nobody and has no followers gets the challenge's own invite intent, if it
     * returns one. Everyone else goes to InviteUsersActivity with the challenge attached.
     */
    private void showInviteFriends(DialogInterface dialog, int which) {
        dialog.dismiss();
        if (AppManager.currentProfile.following.isEmpty() && AppManager.currentProfile.followers.isEmpty()) {
            Intent inviteIntent = challenge.getInviteFriendsIntent(this);
            if (inviteIntent != null)
                startActivity(inviteIntent);
        } else {
            Intent intent = new Intent(this, InviteUsersActivity.class);
            intent.putExtra("challenge", challenge);
            startActivity(intent);
        }
    }

    /**
     * Static helper so that onResume's runOnUiThread lambda can refresh a stats page it has
     * captured.
     */
    private static void refreshStatsPage(StatsPage statsPage) {
        statsPage.refresh();
    }

    /**
     * Community and team profiles are loaded with the deep link and a true flag, and any other
     * content type as a user. Responses arrive in onComplete. When profile is null, nothing is
     * sent.
     */
    public void loadProfile() {
        if (profile != null) {
            ApiRequest request;
            if (profile.contentType.equalsIgnoreCase("Community")) {
                request = ApiEndpoints.getCommunity(profile.id, getDeepLink(), true);
            } else if (profile.contentType.equalsIgnoreCase("Team")) {
                request = ApiEndpoints.getTeam(profile.id, getDeepLink(), true);
            } else {
                request = ApiEndpoints.getUser(profile.id);
            }
            AppManager.getRequestManager().getAsync(request, this);
        }
    }

    @Override
    public void onMembershipChanged() {
        loadProfile();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A picked image gets a 1080 max size before the picker handles the result.
        if (ImagePicker.REQUEST_PICK_IMAGE == requestCode && (data != null))
            data.putExtra("max_size", 1080);
        // handleResult runs for every request code. A non-null cropped uri takes priority over all
        // the request-code branches below.
        imagePicker.handleResult(requestCode, resultCode, data);
        if (imagePicker.getCroppedUri() != null) {
            ViewPager viewPager = findViewById(R.id.view_pager);
            // Pages are tagged with their page type in instantiateItem, so tag 0 finds the stats
            // page whatever its tab position.
            if (viewPager != null && viewPager.findViewWithTag(0) != null && viewPager.findViewWithTag(0) instanceof StatsPage)
                ((StatsPage) viewPager.findViewWithTag(0)).setProfilePicture(imagePicker.getCroppedUri());
        } else if (requestCode == 15) {
            if (data == null || data.getExtras() == null)
                return;
            Bundle bundle = data.getExtras();
            int selectedPosition = bundle.getInt("position");
            UserFeed userFeed = (UserFeed) bundle.getSerializable("updated_user_feed");
            if (userFeed != null) {
                ViewPager viewPager = findViewById(R.id.view_pager);
                if (viewPager != null && viewPager.findViewWithTag(2) != null && viewPager.findViewWithTag(2) instanceof FeedListPage) {
                    FeedListPage feedListPage = viewPager.findViewWithTag(2);
                    feedListPage.updateFeedItem(selectedPosition, userFeed);
                    ListView listView = feedListPage.findViewById(R.id.list_view);
                    if (listView != null) {
                        HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                        if (adapter != null) {
                            FeedAdapter feedAdapter = (FeedAdapter) adapter.getWrappedAdapter();
                            if (feedAdapter != null)
                                feedAdapter.setNeedsRefresh(true);
                        }
                    }
                }
            }
        } else if (requestCode == 10) {
            if (resultCode == 10 || resultCode == 11) {
                if (data != null) {
                    Challenge received = (Challenge) data.getSerializableExtra("challenge");
                    if (received != null) {
                        challenge = received;
                        challengeTeam = challenge.getUserTeam();
                    }
                }
            }
            setResult(10, new Intent().putExtra("challenge", challenge));
            loadProfile();
        } else if (requestCode == 4000 && data != null) {
            String message = getString(R.string.joining_challenge);
            if (data.hasExtra("chosenTeamID")) {
                if (challenge != null) {
                    if (AppManager.currentProfile != null && AppManager.currentProfile.isCredentialed) {
                        if (challenge.joinEligibility.passwordRequired) {
                            DialogInterface.OnClickListener positiveListener = (dialog, whichButton) -> submitPassword(message, data, dialog, whichButton);
                            DialogHelper.showPasswordDialog(this,
                                    getString(R.string.enter_password),
                                    getString(R.string.please_enter_password_to_join_challenge),
                                    getString(R.string.submit), positiveListener, null);
                        } else {
                            showView(R.id.view_pager);
                            progressDialog = DialogHelper.showProgressDialog(message, this);
                            ApiRequest request = ApiEndpoints.setChallengeMembership(true, challenge.id, data.getStringExtra("chosenTeamID"),
                                    null, getDeepLink());
                            AppManager.getRequestManager().postAsync(request, this);
                        }
                    } else {
                        Dialog dialog = DialogHelper.buildLoginPromptDialog(this, getString(R.string.you_must_be_logged_in_challenge));
                        dialog.show();
                    }
                }
            } else if (challenge != null) {
                if (AppManager.currentProfile != null && AppManager.currentProfile.isCredentialed) {
                    progressDialog = DialogHelper.showProgressDialog(message, this);
                    ApiRequest request = ApiEndpoints.setChallengeMembership(true, challenge.id, null, null, getDeepLink());
                    AppManager.getRequestManager().postAsync(request, this);
                } else {
                    Dialog dialog = DialogHelper.buildLoginPromptDialog(this, getString(R.string.you_must_be_logged_in_challenge));
                    dialog.show();
                }
            }

        }
        // Reached after every branch except the early return for code 15 with no extras.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View view) {
        // Tapping the no-network view retries the load and switches to the progress layout until a
        // response arrives.
        if (view.getId() == R.id.no_network) {
            loadProfile();
            showView(R.id.progress_layout);
        }
    }

    @Override
    public void onComplete(int requestID, String result) {
        // Every request id first dismisses any pending join progress dialog.
        DialogHelper.dismissProgressDialog(this, progressDialog);

        switch (requestID) {
            case 20:
            case 21:
                // show report confirmation
                runOnUiThread(this::showReportResponse);
                super.onComplete(requestID, result);
                break;
            case 151:
            case 152:
            case 12498:
                // This local shadows the field; this.profile below is the field. The parsed
                // wrapper is searched in order: users, then communities, then teams. Only a team
                // response updates membersCount.
                Profile profile = AppUtils.parseJson(Profile.class, result, false);
                if (profile != null) {
                    if (profile.response.users != null && !profile.response.users.isEmpty())
                        this.profile = profile.response.users.get(0);
                    else if (profile.response.communities != null && !profile.response.communities.isEmpty())
                        this.profile = profile.response.communities.get(0);
                    else if (profile.response.teams != null && !profile.response.teams.isEmpty()) {
                        this.profile = profile.response.teams.get(0);
                        membersCount = this.profile.membersCount;
                    } else {
                        // A response with no user, community or team hands off to the base class
                        // and returns without refreshing the pages.
                        super.onComplete(requestID, result);
                        return;
                    }
                    // Only the signed-in user's own profile response is passed to
                    // AppUtils.updateUser.
                    if (isOwnProfile)
                        AppUtils.updateUser(this, result);
                    postRefresh(true);
                }
                super.onComplete(requestID, result);
                break;
            case 5000:
                Challenge response = AppUtils.parseJson(Challenge.class, result, false);
                // The join state is captured before the challenge is replaced, so that a newly
                // joined challenge can be told apart from one the user was already in.
                if (response != null && !response.response.challenges.isEmpty()) {
                    // save old state
                    boolean wasInChallenge = challenge != null ? challenge.isUserInChallenge() : false;
                    // parse down and save
                    challenge = response.response.challenges.get(0);
                    ChallengeDataManager.updateChallengeData(result, false);
                    if (challenge.isUserInChallenge()) {
                        // if we weren't in the challenge before, CB users go to invites, others see the guidelines.
                        if (!wasInChallenge) {
                            // CB user
                            if ("CB".equals(AppManager.getUserId())) {
                                if (challenge != null && challenge.isChallengeUnitTeam() && !challenge.isChallengeFinished()) {
                                    if (AppManager.currentProfile.following.isEmpty() && AppManager.currentProfile.followers.isEmpty()) {
                                        Intent inviteIntent = challenge.getInviteFriendsIntent(this);
                                        if (inviteIntent != null)
                                            startActivity(inviteIntent);
                                    } else {
                                        Intent intent = new Intent(this, InviteUsersActivity.class);
                                        intent.putExtra("challenge", challenge);
                                        startActivity(intent);
                                    }
                                }
                            } else {
                                runOnUiThread(this::showChallengeGuidelines);

                            }
                        } else {
                            // A user who was already in the challenge goes straight to the invite
                            // flow, with no team-unit or finished check.
                            if (AppManager.currentProfile.following.isEmpty() && AppManager.currentProfile.followers.isEmpty()) {
                                Intent inviteIntent = challenge.getInviteFriendsIntent(this);
                                if (inviteIntent != null)
                                    startActivity(inviteIntent);
                            } else {
                                Intent intent = new Intent(this, InviteUsersActivity.class);
                                intent.putExtra("challenge", challenge);
                                startActivity(intent);
                            }
                        }
                    }
                    // The challenge id is saved to preferences and the challenge is stored in
                    // AppManager, whether or not the user is in it. The profile is then reloaded.
                    AppManager.getPreferences().edit().putString(AppConstants.PREF_CHALLENGE_ID, challenge.id).apply();
                    AppManager.setChallenge(challenge);
                    loadProfile();
                }
                super.onComplete(requestID, result);
                break;
            default:
                super.onComplete(requestID, result);
                break;
        }
    }

    @Override
    public void onError(int requestID, String result, String message) {
        // 383 and 5000 are routed to the password error handler. A failed 151 request, the stats page
        // load, closes the screen. Other request ids get no handling here.
        DialogHelper.dismissProgressDialog(this, progressDialog);
        if (requestID == 383 || requestID == 5000) {
            PasswordErrorHandler.handleResponse(requestID, result, this);
        }
        else if (requestID == 151) {
            finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.challenge_team_join_edit:
                // Only the team's captain can open the team editor. Its result returns as request
                // code 10. This case breaks rather than returning true, so the base class's result
                // is returned.
                if (challenge != null && challengeTeam != null && AppManager.currentProfile != null && AppManager.currentProfile.id != null && challengeTeam.isUserCaptain(AppManager.currentProfile.id)) {
                    Intent intent = new Intent(this, CreateEditChallengeTeamActivity.class);
                    intent.putExtra("challenge", challenge);
                    intent.putExtra("currentTeam", challengeTeam);
                    startActivityForResult(intent, 10);
                }
                break;
            case R.id.challenge_team_recruit_button:
                if (challenge != null) {
                    challenge.startRecruitFriendsActivity(this);
                }
                return true;
            case R.id.report_inappropriate:
                showReportDialog();
                return true;
            case R.id.settings_button:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateRecruitMenu(menu);
        updateTeamEditMenu(menu);
        menu.removeItem(R.id.user_name);
        menu.removeItem(R.id.profile_picture);
        menu.removeItem(R.id.profile_headline);
        // Settings stays only on the user's own profile opened as the root screen.
        if (!isOwnProfile || !isRootActivity)
            menu.removeItem(R.id.settings_button);
        // && binds tighter than ||. For example, a "PlayerProfile" screen with isOwnProfile false
        // keeps the report item, while "CommunityProfile" always loses it.
        if (TextUtils.equals(screenName, "PlayerProfile") && isOwnProfile || TextUtils.equals(screenName, "CommunityProfile"))
            menu.removeItem(R.id.report_inappropriate);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        ViewPager viewPager = findViewById(R.id.view_pager);
        // On the user's own profile, the latest current profile is shown. A full page rebuild
        // happens only when the "profile_changed" preference is set, and reloadPages clears that
        // preference.
        if (isOwnProfile && AppManager.currentProfile != null) {
            profile = AppManager.currentProfile;
            postRefresh(AppManager.getPreferences().getBoolean("profile_changed", false));
            if (AppManager.selectedPage > -1) {
                AppUtils.restorePagerIndex(viewPager, AppManager.selectedPage);
            }
        }
        if (viewPager != null) {
            // Looks at pager children by index, up to the adapter's page count. The loop stops at
            // the first feed page with a FeedAdapter. Stats pages are refreshed only when viewing
            // someone else's profile.
            for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
                Page currentPage = (Page) viewPager.getChildAt(i);
                if (currentPage instanceof FeedListPage) {
                    FeedListPage feedListPage = (FeedListPage) currentPage;
                    ListView listView = feedListPage.findViewById(R.id.list_view);
                    if (listView != null) {
                        HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView.getAdapter();
                        if (adapter != null) {
                            FeedAdapter feedAdapter = (FeedAdapter) adapter.getWrappedAdapter();
                            if (feedAdapter != null) {
                                feedAdapter.setNeedsRefresh(true);
                                feedAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                }
                else if (currentPage instanceof StatsPage) {
                    if (!isOwnProfile) {
                        StatsPage statsPage = (StatsPage) currentPage;
                        if (statsPage != null)
                            runOnUiThread(() -> refreshStatsPage(statsPage));
                    }
                }
            }
        }
        AppUtils.trackScreen(this, "profile");
    }

    // Sub-classes
    private class ProfilePagerAdapter extends PagerAdapter {
        // if this is true, things will refresh even if the page is too
        // far to the left to technically need it.
        private boolean needsRefresh;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageTitles != null ? pageTitles.length : 0;
        }

        @Override
        public int getItemPosition(Object object) {
            // Answering POSITION_NONE makes the ViewPager destroy and re-instantiate every page.
            // That happens only during reloadPages' notifyDataSetChanged call.
            return needsRefresh ? POSITION_NONE : super.getItemPosition(object);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Any position outside the titles array gets an empty title instead of an index error.
            if (position >= 0 && position < pageTitles.length) {
                return pageTitles[position];
            }
            return "";
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Page currentPage;
            // A position with no entry in pageTypes keeps -1 and gets a plain Page in the default
            // case.
            int pageType = -1;
            if ((-1 < position) && (position < pageTypes.length)) {
                pageType = pageTypes[position];
            }
            String contentType = profile.contentType;
            switch (pageType) {
                case 0:
                    currentPage = new StatsPage(ProfileActivity.this, null);
                    // Request id 151 ties this page's load to onComplete's profile case, and to
                    // onError, which closes the screen when it fails.
                    currentPage.setRequestID(151);
                    if (isOwnProfile)
                        ((StatsPage) currentPage).enableEditing();
                    if (contentType.equals("Team")) {
                        currentPage.setChallenge(challenge);
                        currentPage.teamProfile = profile;
                    }
                    ((StatsPage) currentPage).bindProfile(profile, (isOwnProfile && isRootActivity));
                    break;
                case 1:
                    // Trophy Case
                    currentPage = new TrophyCasePage(ProfileActivity.this, null);
                    ((TrophyCasePage) currentPage).setContent(profile);
                    break;
                case 2:
                    currentPage = new FeedListPage(ProfileActivity.this, position);
                    // The feed request id depends on content type: 375 for community, 37 for team
                    // (which also gets the challenge), and 600 otherwise.
                    if (contentType.equalsIgnoreCase("Community"))
                        currentPage.setRequestID(375);
                    else if (contentType.equalsIgnoreCase("Team")) {
                        currentPage.setRequestID(37);
                        ((FeedListPage) currentPage).setChallenge(challenge);
                    }
                    else
                        currentPage.setRequestID(600);
                    ((FeedListPage) currentPage).setUserID(profile.id);
                    currentPage.setPageID("profile_feed_history");
                    // Any visibility level other than "full" shows the private overlay instead of
                    // loading the feed.
                    if (profile != null && !profile.maxVisibilityLevel.equals("full"))
                        ((FeedListPage) currentPage).showOverlay(R.id.overlay_private);
                    else
                        ((FeedListPage) currentPage).setShouldLoad(true);
                    break;
                case 3:
                    // Team profiles get a challenge leaderboard sized with membersCount. Others
                    // get a leaderboard whose time window and subtitle come from the profile's
                    // leaderboard settings.
                    if (contentType.equalsIgnoreCase("Team")) {
                        currentPage = new ChallengeLeaderboardListPage(ProfileActivity.this, null,
                                challenge, "Team", membersCount);
                        currentPage.setRequestID(301);
                    } else {
                        currentPage = new LeaderboardListPage(ProfileActivity.this, null);
                        currentPage.setRequestID(300);
                        ((LeaderboardListPage) currentPage).secondsBeforeNow = profile.leaderboardSettings.secondsBeforeNow;
                        ((LeaderboardListPage) currentPage).setSubtitle(AppUtils.getLeaderboardSubtitle(profile.leaderboardSettings));
                    }
                    currentPage.setPageID(profile.id);
                    if (profile != null && !profile.maxVisibilityLevel.equals("full"))
                        ((LeaderboardListPage) currentPage).showOverlay(R.id.overlay_private);
                    else
                        ((LeaderboardListPage) currentPage).setShouldLoad(true);
                    break;
                default:
                    currentPage = new Page(ProfileActivity.this);
                    break;
            }
            // The tag is the page type, not the position. onActivityResult relies on this to find
            // the stats (0) and feed (2) pages.
            currentPage.setTag(pageType);
            container.addView(currentPage);
            return currentPage;
        }

        /**
         * The flag is true only while notifyDataSetChanged runs, because the ViewPager calls
         * getItemPosition within that call. Resetting it afterwards keeps later plain
         * notifications from rebuilding pages. The "profile_changed" preference is cleared so
         * onResume won't rebuild again.
         */
        public void reloadPages() {
            needsRefresh = true;
            notifyDataSetChanged();
            needsRefresh = false;
            AppManager.getPreferences().edit().putBoolean("profile_changed", false).apply();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    /**
     * Keeps the edit item only on the profile of the user's own team, in an unfinished challenge,
     * when the user is its captain. Every other case falls through to removal.
     */
    private void updateTeamEditMenu(Menu menu) {
        if (TextUtils.equals(screenName, "TeamProfile") && challenge != null && !challenge.isChallengeFinished()) {
            if (challengeTeam != null && challengeTeam.id.equals(profile.id))
                if (challengeTeam.isUserCaptain(AppManager.currentProfile.id))
                    return;
        }
        menu.removeItem(R.id.challenge_team_join_edit);
    }

    /**
     * Keeps the recruit item, tinted, only on a team profile in a challenge the user is eligible
     * to join and whose team they belong to. Otherwise the item is removed.
     */
    private void updateRecruitMenu(Menu menu) {
        if (TextUtils.equals(screenName, "TeamProfile") && challenge != null && challenge.joinEligibility.eligible) {
            if (challengeTeam != null && challengeTeam.isUserInTeam()) {
                MenuItem item = menu.findItem(R.id.challenge_team_recruit_button);
                if (item != null)
                    item.setIcon(AppUtils.tintDrawable(item.getIcon(), this, R.color.ic_light));
                return;
            }
        }
        menu.removeItem(R.id.challenge_team_recruit_button);
    }

    private void setupViews() {
        View progressLayout = findViewById(R.id.progress_layout);
        View noNetwork = findViewById(R.id.no_network);
        // These are the views that showView switches between. Someone else's profile starts on the
        // progress layout until its data arrives.
        switchableViewIds = new int[]{R.id.view_pager, R.id.progress_layout, R.id.no_network};
        noNetwork.setOnClickListener(this);
        if (!isOwnProfile)
            displayViewAndHideOthers(progressLayout);
        ViewPager viewPager = findViewById(R.id.view_pager);
        if (viewPager != null) {
            viewPager.setAdapter(new ProfilePagerAdapter());
            // The selected tab is tracked under "ProfileIndex", and the tab layout is linked to
            // the pager so the adapter's titles become the tabs.
            AppUtils.trackPagerIndex(viewPager, "ProfileIndex");
            tabLayout.setupWithViewPager(viewPager);
        }
        TabLayoutHelper.styleTabs(tabLayout, this);
    }
}
