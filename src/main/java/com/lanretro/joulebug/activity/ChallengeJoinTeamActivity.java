/*
 * Shows a challenge's teams in a searchable list sorted by name, and hands the user's choice back
 * to the calling screen as a result intent. onCreate reads the Challenge extra and builds the list
 * with a challenge header, an instructions header and a footer of action buttons; row taps and
 * follow-button presses both go through onTeamItemSelected. Each search change rebuilds
 * filteredTeams from allTeams, filters and sorts it, and scheduleRefresh pushes it into the
 * adapter on the UI thread. Joining or switching teams ends the screen with result 4000 and
 * leaving ends it with 5000. Creating a team may first need a password check, whose asynchronous
 * reply in onComplete opens CreateEditChallengeTeamActivity; results 10 and 11 from that screen
 * are passed back up.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeTeam;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;

import adapters.AdapterUpdater;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;
import app.analytics.PasswordErrorHandler;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;

public class ChallengeJoinTeamActivity extends BaseActivity implements View.OnClickListener {


    /* Storage */
    private Menu optionsMenu;
    /**
     * Stays 0 when there is no profile id or no challenge, because onCreate only sets it inside
     * that check.
     */
    private int menuResId;
    private Challenge challenge;
    /**
     * The challenge's own team list, which this class never changes; filteredTeams is the working
     * copy that search rebuilds and that the rows show after each refresh.
     */
    private ArrayList<ChallengeTeam> allTeams;
    private ArrayList<ChallengeTeam> filteredTeams;
    /**
     * Position of the user's team in the shown rows, or -1 when there is none. onTeamItemSelected
     * compares a tapped position against it, so tapping the team that is already selected does
     * nothing.
     */
    private int selectedTeamIndex = -1;
    /**
     * Last password the user entered for this challenge. startCreateTeam passes it on, and onError
     * clears it when the check fails.
     */
    private String password;

    @Override
    public void onResume() {
        super.onResume();
        // If there are items in the team list, re-sort and refresh it.
        if (filteredTeams != null && filteredTeams.size() > 0) {
            Collections.sort(filteredTeams, teamComparator);
            scheduleRefresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemID = item.getItemId();

        switch (itemID) {
            case R.id.leave_challenge_button:
                createLeaveDialog().show();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem item = menu.findItem(R.id.search_actionbar_item);
        SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(item);
        // The listener is attached each time the menu is prepared. The menu is kept so that
        // refreshTeamList can read the current query text.
        searchView.setOnQueryTextListener(searchListener);
        searchView.setQueryHint(getString(R.string.search));

        optionsMenu = menu;

        return super.onPrepareOptionsMenu(menu);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        challenge = (Challenge) getIntent().getSerializableExtra("challenge");

        //If the user is in this challenge, we should show the leave menu
        if (AppManager.currentProfile != null && AppManager.currentProfile.id != null && challenge != null) {
            if (challenge.isUserInChallenge()) {
                menuResId = R.menu.activity_team_list_leave;
            } else {
                menuResId = R.menu.activity_team_list_join;
            }
        }

        // Takes the menu id chosen above, which is 0 when the profile or challenge is missing. It
        // runs before the validity check below.
        super.setupActivity(savedInstanceState, true, R.layout.activity_challenge_join_team, menuResId);

        // Everything after this point relies on challenge, its teams, its id and the current
        // profile being non-null.
        if (challenge == null || challenge.teams == null || challenge.id == null
                || AppManager.currentProfile == null) {
            //Sanity check. The challenge must be a valid challenge.
            finish();
            return;
        }

        allTeams = challenge.teams;
        // filteredTeams is a separate list, so sorting and filtering it never reorder or shrink
        // challenge.teams.
        filteredTeams = new ArrayList<>(allTeams);

        // Sort the teams
        Collections.sort(filteredTeams, teamComparator);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.select_team);
        }

        //Register the main sections that we need to toggle for this activity.
        switchableViewIds = new int[]{R.id.progress_layout, R.id.no_search_results, R.id.list_view, R.id.no_network};

        ListView mList = findViewById(R.id.list_view);
        // Without the list view, the rest of setup is skipped, including the click, scroll and
        // focus listeners.
        if (mList == null) return;

        //The adapter class
        final AdapterUpdater adapter = new AdapterUpdater<ChallengeTeam, TeamViewHolder>(this, allTeams,
                R.layout.list_item_join) {

            @Override
            public TeamViewHolder createViewHolder(View view) {
                // Creates the view holder for a row; no population happens here.
                TeamViewHolder vh = new TeamViewHolder();
                vh.rootView = view;
                vh.nameText = view.findViewById(R.id.account_name);
                vh.picView = view.findViewById(R.id.profile_pic);
                vh.followButton = view.findViewById(R.id.follow_toggle_button);
                return vh;
            }

            @Override
            public void bindViewHolder(final ChallengeTeam team,
                                       final TeamViewHolder vh, final int position) {
                // Mark the user's own team and fill in the row with the current team's data
                if (team.isUserInTeam()) {
                    vh.followButton.setActivated(true);
                    // Binding the user's team records its row position, which is later compared
                    // with the tapped position in onTeamItemSelected.
                    selectedTeamIndex = position;
                } else {
                    vh.followButton.setActivated(false);
                }

                // 40 dp converted to pixels for the current display density, passed as the
                // requested image size.
                int sizeInPixels = AppUtils.dpToPx(40, getResources().getDisplayMetrics());

                vh.nameText.setText(team.name);

                if (team.isUserInTeam()) {
                    vh.rootView.setBackgroundResource(R.color.unread_notif);
                    vh.nameText.setTypeface(Typeface.DEFAULT_BOLD);
                } else {
                    vh.rootView.setBackgroundResource(R.color.bg_color);
                    vh.nameText.setTypeface(Typeface.DEFAULT);
                }

                // The community drawable is the fallback image for a team without one.
                vh.picView.loadImage(team.imageSizes, R.drawable.content_pic_community, sizeInPixels);

                // Forward button clicks to the list's item click listener
                vh.followButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        AdapterView.OnItemClickListener clickListener = mList.getOnItemClickListener();
                        if (clickListener != null) {
                            // Forwards the list position, header rows included like a row tap,
                            // and the button's view id as the row id. onTeamItemSelected only
                            // changes the selection when the id equals R.id.follow_toggle_button.
                            clickListener.onItemClick(mList, vh.followButton, position + mList.getHeaderViewsCount(), vh.followButton.getId());
                        }
                    }
                });
            }
        };


        SwipeRefreshLayout refreshLayout = findViewById(R.id.swipe_refresh);
        if (refreshLayout != null) {
            // Pull-to-refresh is turned off here, but the layout is still made visible because it
            // contains the list.
            refreshLayout.setEnabled(false);
            refreshLayout.setVisibility(View.VISIBLE);
        }

        if (this.findViewById(R.id.progress_layout) != null) {
            this.findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

        // The footer holds the leave and create-team buttons. The first header shows the
        // challenge's name and picture.
        View footerView = View.inflate(this, R.layout.buttons_challenge_team, null);
        View headerView = View.inflate(this, R.layout.challenge_description_header, null);
        if (headerView != null) {
            TextView title = headerView.findViewById(R.id.challenge_header_title);
            if (title != null) {
                title.setText(challenge.name);
            }

            ChallengePicImageView challengePic = headerView.findViewById(R.id.rounded_challenge_icon);
            if (challengePic != null) {
                // 62 dp converted to pixels, used as the size requested for the challenge picture.
                int originalScaledSize = AppUtils.dpToPx(62, this.getResources().getDisplayMetrics());
                challengePic.loadImage(challenge.imageSizes, R.drawable.content_pic_challenge, originalScaledSize);
            }
        }

        final boolean userInChallenge = challenge.isUserInChallenge();
        // Team creation is on only when teamCreation equals exactly "enabled"; null or any other
        // value leaves it off.
        final boolean allowTeamCreation = (challenge.teamCreation != null && challenge.teamCreation.equals("enabled"));


        // The challenge header is added as a selectable row, but the instructions header is not
        // selectable. Both count in getHeaderViewsCount, so the first team sits at list position
        // 2.
        mList.addHeaderView(headerView);
        View instructionsHeader = View.inflate(this, R.layout.list_header_default, null);
        mList.addHeaderView(instructionsHeader, null, false);
        TextView headerInstructions = instructionsHeader.findViewById(R.id.header_instructions_text);
        // Members get the join instructions; for non-members the text depends on whether team
        // creation is enabled.
        String headerInstructionsText = userInChallenge ?
                getString(R.string.join_team_instructions) :
                (allowTeamCreation ? getString(R.string.team_creation_enabled) :
                        getString(R.string.team_creation_disabled));
        headerInstructions.setText(headerInstructionsText);
        mList.addFooterView(footerView);
        // Setting the adapter after adding headers and a footer makes ListView wrap it in a
        // HeaderViewListAdapter. refreshTeamList relies on that wrapper when it casts.
        mList.setAdapter(adapter);

        // Members see only the leave button. Non-members with a profile id see both create-team
        // buttons, but only when team creation is enabled.
        if (userInChallenge) {
            Button leaveButton = footerView.findViewById(R.id.leave_challenge_button);
            leaveButton.setVisibility(View.VISIBLE);
            leaveButton.setOnClickListener(view -> onLeaveClicked(view));
        } else if (AppManager.currentProfile != null && AppManager.currentProfile.id != null) {

            if (challenge != null && challenge.teamCreation != null && challenge.teamCreation.equals("enabled")) {
                final Button createTeamButton = footerView.findViewById(R.id.create_team_button);
                createTeamButton.setVisibility(View.VISIBLE);
                createTeamButton.setOnClickListener(this);
                View createTeamHeaderButton = headerView.findViewById(R.id.create_team_button_header);
                createTeamHeaderButton.setVisibility(View.VISIBLE);
                createTeamHeaderButton.setOnClickListener(this);
            }
        }

        // Row positions count the two headers, which filteredTeams does not hold.
        mList.setOnItemClickListener((parent, view, position, id) -> onTeamItemSelected(mList, parent, view, position - mList.getHeaderViewsCount(), id));
        mList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int scrollState) {
                // Any change in scroll state hides the keyboard, so the search keyboard does not
                // cover the list.
                AppUtils.hideKeyboard(ChallengeJoinTeamActivity.this, absListView);
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            }
        });
        mList.setOnFocusChangeListener((view, hasFocus) -> onListFocusChanged(view, hasFocus));
    }

    private void onListFocusChanged(View view, boolean hasFocus) {
        AppUtils.hideKeyboard(this, view);
    }

    /**
     * The position arrives with the headers already subtracted: 0 is the first team, and a tap on
     * the challenge header gives -1. The challenge-wide eligibility check runs for every tap,
     * including header taps. When the reason is empty, the default message is stored on the
     * object, so later taps show the same text.
     */
    private void onTeamItemSelected(ListView listView, AdapterView<?> parent, View view, int position, long id) {
        if (challenge != null && !challenge.joinEligibility.eligible) {
            if (TextUtils.isEmpty(challenge.joinEligibility.detailedReason)) {
                challenge.joinEligibility.detailedReason = getString(R.string.challenge_joining_disabled_message);
            }
            DialogHelper.showConfirmDialog(this, getString(R.string.challenge_joining_disabled),
                    challenge.joinEligibility.detailedReason, getString(R.string.ok), null, null);
            return;
        }

        // The team's own eligibility is checked only for positions inside filteredTeams; a header
        // tap skips this step.
        if (filteredTeams != null && position >= 0 && position < filteredTeams.size()) {
            ChallengeTeam selectedTeam = filteredTeams.get(position);
            if (!selectedTeam.joinEligibility.eligible) {
                if (TextUtils.isEmpty(selectedTeam.joinEligibility.detailedReason)) {
                    selectedTeam.joinEligibility.detailedReason = getString(R.string.challenge_joining_disabled_message);
                }
                DialogHelper.showConfirmDialog(this, getString(R.string.challenge_joining_disabled),
                        selectedTeam.joinEligibility.detailedReason, getString(R.string.ok), null, null);
                return;
            }
        }

        // Only a tap whose id equals the follow button's view id, as the button's click handler
        // forwards, can change the selection, and only for a team other than the one already
        // selected.
        if (id == R.id.follow_toggle_button && selectedTeamIndex != position) {
            selectedTeamIndex = position;
            // For a forwarded press, view is the button itself, and View.findViewById returns the
            // view when its own id matches.
            ImageButton imageButton = view.findViewById(R.id.follow_toggle_button);
            imageButton.setActivated(true);

            // A member is asked to confirm before the switch, and the button is unmarked at once;
            // cancelling runs restoreSelectedTeam. A non-member returns straight away with result
            // 4000, the team id and the challenge.
            if (challenge.isUserInChallenge()) {
                //If the user is already in a challenge, we want to prompt before we change to a new team.
                createSwitchTeamDialog(filteredTeams.get(selectedTeamIndex)).show();
                imageButton.setActivated(false);
            } else {
                Intent intent = new Intent();
                intent.putExtra("chosenTeamID", filteredTeams.get(selectedTeamIndex).id);
                intent.putExtra("challenge", challenge);
                setResult(4000, intent);
                finish();
            }
            listView.invalidate();
        }
    }

    private AlertDialog createLeaveDialog() {
        return DialogHelper.buildDialog(getString(R.string.challenge_leave_title),
                getString(R.string.challenge_leave_confirmation), getString(R.string.ok),
                getString(R.string.cancel), this, (dialog, i) -> finishAfterLeave(dialog, i), null);
    }

    /**
     * The message is the confirmation text, a space, the team name and a question mark. For a team
     * named "Blue" it ends in " Blue?".
     */
    private AlertDialog createSwitchTeamDialog(final ChallengeTeam chosenTeam) {
        String msg = getString(R.string.challenge_switch_team_confirmation) + " " + chosenTeam.name + "?";
        return DialogHelper.buildDialog(getString(R.string.are_you_sure_title), msg,
                getString(R.string.challenge_switch_teams_title), getString(R.string.cancel), this,
                (dialog, which) -> finishWithSwitchedTeam(chosenTeam, dialog, which),
                (dialog, which) -> restoreSelectedTeam(dialog, which));
    }

    private void restoreSelectedTeam(DialogInterface dialog, int which) {
        // Resetting the index after a cancel lets the same team be tapped again, because
        // onTeamItemSelected set selectedTeamIndex to that position before the dialog opened.
        ChallengeTeam userTeam = challenge.getUserTeam();
        if (userTeam == null) {
            selectedTeamIndex = -1;
            return;
        }

        // Looks up the position in filteredTeams, the list the rows show. This gives -1 when the
        // user's team is not in the list.
        selectedTeamIndex = filteredTeams.indexOf(userTeam);
    }

    private void finishWithSwitchedTeam(ChallengeTeam team, DialogInterface dialog, int which) {
        Intent intent = new Intent();
        intent.putExtra("chosenTeamID", team.id);
        intent.putExtra("challenge", challenge);
        setResult(4000, intent);
        finish();
    }

    /**
     * Result 5000 carries only the challenge, which the caller needs for its id.
     */
    private void finishAfterLeave(DialogInterface dialog, int i) {
        Intent intent = new Intent();
        intent.putExtra("challenge", challenge);//Need the challenge object for the id
        setResult(5000, intent);
        finish();
    }

    /* This method is used to filter a raw list of team results based on a string. */
    private void filterTeams(String keyword) {
        // The blank check trims the keyword, but the length check does not. "ab" leaves every
        // team, while "  a" passes both checks and filters on "  a". Matching ignores case using
        // the default locale: "blu" keeps "Blue Team" and drops "Red Team".
        if (!keyword.trim().isEmpty() && keyword.length() > 2) {
            ArrayList<ChallengeTeam> toRemove = new ArrayList<>();

            for (ChallengeTeam team : filteredTeams) {
                if (!team.name.toLowerCase(Locale.getDefault()).contains(keyword.toLowerCase(Locale.getDefault()))) {
                    toRemove.add(team);
                }
            }

            // Teams are collected during the loop and removed afterwards, because removing from
            // filteredTeams while iterating over it would throw ConcurrentModificationException.
            filteredTeams.removeAll(toRemove);
        }
    }

    private static int compareTeamsByName(ChallengeTeam teamOne, ChallengeTeam teamTwo) {
        // Both names are lowercased before comparing, so "alpha" sorts before "Bravo".
        return teamOne.name.toLowerCase().compareTo(teamTwo.name.toLowerCase());
    }

    private Comparator<ChallengeTeam> teamComparator = (team1, team2) -> compareTeamsByName(team1, team2);

    /**
     * Pushes filteredTeams into the adapter, then shows either the list or the empty state. In the
     * empty state, the no-results text appears only for a query longer than two characters, and
     * the invite section appears only for a non-member when team creation is enabled.
     */
    private void refreshTeamList() {
        ListView mList = findViewById(R.id.list_view);
        if (mList == null) return;

        AdapterUpdater<ChallengeTeam, TeamViewHolder> teamAdapter =
                (AdapterUpdater<ChallengeTeam, TeamViewHolder>) ((HeaderViewListAdapter) mList.getAdapter()).getWrappedAdapter();
        if (teamAdapter == null) return;

        // The user's team may have moved or left the shown rows, so its position is looked up again.
        selectedTeamIndex = filteredTeams.indexOf(challenge.getUserTeam());
        teamAdapter.setItems(filteredTeams);
        // Counts teams only, because the wrapped adapter does not include the header and footer
        // rows.
        if (teamAdapter.getCount() != 0) {
            showView(R.id.list_view);
        } else {
            showView(R.id.no_search_results);
            View noSearchResults = findViewById(R.id.no_search_results_text);
            if (optionsMenu != null) {
                MenuItem item = optionsMenu.findItem(R.id.search_actionbar_item);
                SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
                // A two-character query such as "ab" that matches nothing shows the empty state
                // without its text, because filterTeams kept every team and only an empty team
                // list gets here.
                if (noSearchResults != null && searchView.getQuery().length() > 2) {
                    noSearchResults.setVisibility(View.VISIBLE);
                } else if (noSearchResults != null) {
                    noSearchResults.setVisibility(View.GONE);
                }
            }

            View shareInviteContainer = findViewById(R.id.no_search_results_share_invite);
            if (shareInviteContainer != null) {
                if (challenge != null && !challenge.isUserInChallenge() && "enabled".equals(challenge.teamCreation)) {
                    shareInviteContainer.setVisibility(View.VISIBLE);
                } else {
                    shareInviteContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    private final SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String query) {
            // Submitting is consumed and does nothing more, because filtering already happens as
            // the text changes.
            return true;
        }

        @Override
        public boolean onQueryTextChange(String newText) {
            // Queries of two or more characters rebuild the list from allTeams and filter it;
            // shorter ones restore the full sorted list. When allTeams is empty, a longer query
            // just clears filteredTeams, and no refresh is scheduled in either case.
            if (newText != null && newText.length() >= 2) {
                // You don't want the query to fail if the list is empty. If the list is empty, fail silently.
                filteredTeams.clear();
                if (allTeams.size() > 0) {
                    filteredTeams.addAll(allTeams);
                    // Filter and refresh the list
                    filterTeams(newText);
                    Collections.sort(filteredTeams, teamComparator);
                    scheduleRefresh();
                }
            } else if (allTeams.size() > 0) {
                filteredTeams.clear();
                filteredTeams.addAll(allTeams);
                Collections.sort(filteredTeams, teamComparator);
                scheduleRefresh();
            }
            return true;
        }
    };

    private void scheduleRefresh() {
        // runOnUiThread runs the refresh at once when called on the main thread, and posts it
        // otherwise.
        runOnUiThread(() -> refreshTeamList());
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes results from the create-team screen back up. Result 11 forwards the returned
        // challenge, or a null intent when none came back; result 10 forwards the data unchanged.
        // Any other result keeps this screen open.
        if (resultCode == 11) {
            Challenge returnedChallenge = (Challenge) data.getSerializableExtra("challenge");
            setResult(11, returnedChallenge != null ? new Intent().putExtra("challenge", returnedChallenge) : null);
            finish();
        } else if (resultCode == 10) {
            setResult(10, data);
            finish();
        }
    }

    private void startCreateTeam() {
        Intent intent = new Intent(this, CreateEditChallengeTeamActivity.class);
        intent.putExtra("challenge", challenge);
        // The password is forwarded only when one was entered and verified on the way here.
        if (StringUtils.isNotEmpty(password)) {
            intent.putExtra("password", password);
        }

        // The "community" deep link's URI, when there is one, becomes the intent's data.
        DeepLink deepLink = DeepLink.extractID(this, "community");
        if (deepLink != null && deepLink.getUri() != null) {
            intent.setData(deepLink.getUri());
        }
        // Request code 11 starts the screen whose result codes onActivityResult checks.
        startActivityForResult(intent, 11);
    }

    /* Handles clicks on the create team buttons. */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.create_team_button:
            case R.id.create_team_button_header:
                // Both create-team buttons apply the same challenge eligibility rule as row taps.
                // After that, they either ask for a password or open the create-team screen
                // directly.
                if (challenge != null && !challenge.joinEligibility.eligible) {
                    if (TextUtils.isEmpty(challenge.joinEligibility.detailedReason)) {
                        challenge.joinEligibility.detailedReason = getString(R.string.challenge_joining_disabled_message);
                    }
                    DialogHelper.showConfirmDialog(this, getString(R.string.challenge_joining_disabled),
                            challenge.joinEligibility.detailedReason, getString(R.string.ok), null, null);
                    break;
                }

                // When a password is required, the screen does not open here; onPasswordEntered
                // sends the check, and a successful reply in onComplete opens it.
                if (challenge != null && challenge.joinEligibility.passwordRequired) {
                    DialogInterface.OnClickListener onPasswordListener = (dialog, i) -> onPasswordEntered(dialog, i);
                    DialogHelper.showPasswordDialog(this, getString(R.string.enter_password),
                            getString(R.string.please_enter_password_to_join_challenge), getString(R.string.submit), onPasswordListener, null);
                    break;
                }

                startCreateTeam();
                break;
            default:
                // Unhandled click.
                break;
        }
    }

    private void onPasswordEntered(DialogInterface dialog, int i) {
        // Reads the entry from the dialog's edit field; if the dialog is not an AlertDialog or has
        // no such field, the entry counts as empty.
        String givenPassword = "";
        if (dialog instanceof AlertDialog) {
            AlertDialog alertDialog = (AlertDialog) dialog;
            EditText passwordField = alertDialog.findViewById(R.id.dialog_edit_text);
            if (passwordField != null) {
                givenPassword = passwordField.getText().toString();
            }
        }

        if (StringUtils.isNotEmpty(givenPassword)) {
            dialog.dismiss();
            // The password is stored before the request, so startCreateTeam can pass it on once
            // the check succeeds.
            password = givenPassword;
            ApiRequest request = ApiEndpoints.verifyChallengePassword(challenge.id, password);
            AppManager.getRequestManager().postAsync(request, this);
        } else {
            // An empty entry only shows a toast, and no request is sent.
            DialogHelper.showToast(this, getString(R.string.password_empty));
        }

    }

    private void onLeaveClicked(View v) {
        createLeaveDialog().show();
    }

    @Override
    public void onComplete(int requestId, String response) {
        switch (requestId) {
            // Response to the challenge password check
            case 5839:
                // runOnUiThread starts the new activity on the main thread, whichever thread
                // delivers the reply.
                runOnUiThread(this::startCreateTeam);
                break;
        }

        // Replies to every request id also reach the base class.
        super.onComplete(requestId, response);
    }

    @Override
    public void onError(int requestId, String response, String errorMessage) {
        switch (requestId) {
            case 5839:
                // Clearing the failed password keeps startCreateTeam from forwarding it later.
                password = "";
                PasswordErrorHandler.handleResponse(requestId, response, this);
                break;
        }
    }


    /**
     * Holds one row's views. createViewHolder creates it, and bindViewHolder fills it for
     * whichever team the row shows.
     */
    class TeamViewHolder {
        public View rootView;
        public TextView nameText;
        public DensityImageView picView;
        public ImageButton followButton;
    }
}
