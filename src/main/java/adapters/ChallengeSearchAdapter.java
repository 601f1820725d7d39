/*
 * Backs a list of search results that mixes challenges and communities (Profile objects) under two
 * heading rows. Every change to the rows goes through insertDividers, which sorts challenges ahead
 * of communities and puts one heading before each group. getView picks a layout by row kind, and
 * the bind methods wire the row and join buttons to click handlers. Join and leave actions post
 * ApiRequests with this adapter as the ApiCallback, so onComplete and onError close the progress
 * dialog, update the rows and re-enable taps. The clickable flag, the pending activity field and
 * joinedStates are shared between the click handlers and these callbacks.
 */
package adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.ChallengeJoinTeamActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeSearchItem;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.SquareDensityImageView;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;
import app.analytics.PasswordErrorHandler;
import app.util.StringUtils;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ListIterator;

/*
   An adapter for challenge search results
 */
public class ChallengeSearchAdapter extends BaseAdapter implements ApiCallback {
    /**
     * Rows in display order, heading rows included; getCount, getItem and getView index straight
     * into this list.
     */
    private final ArrayList<ChallengeSearchItem> items = new ArrayList<>();
    /**
     * Created once in the constructor; insertDividers removes and re-adds these same instances on
     * every change, so they must not be replaced.
     */
    private final ChallengeSearchItem challengeDivider;
    private final ChallengeSearchItem communityDivider;
    /**
     * Activity of the pending request; each request path sets it before posting, onComplete and
     * onError read it, and onComplete clears it at the end.
     */
    private Activity activity;
    /**
     * Last progress dialog shown for a challenge request; the callbacks dismiss it when the
     * response or error arrives.
     */
    private ProgressDialog progressDialog;
    /**
     * Maps a challenge id to true once the challenge has been seen as joined. Entries are only
     * ever added, always as true, and their presence decides between the guidelines and invite
     * flows in onComplete.
     */
    private ArrayMap<String, Boolean> joinedStates = new ArrayMap<>();
    /**
     * One-tap guard: each click handler returns early while false and sets it false; callbacks and
     * dialog dismissals set it true again.
     */
    private boolean clickable = true;

    /**
     * dividers must hold at least two strings, the challenge heading first and the community
     * heading second; fewer throws ArrayIndexOutOfBoundsException. Null data gives an empty list,
     * and then no headings are added.
     */
    public ChallengeSearchAdapter(ArrayList<ChallengeSearchItem> data, String... dividers) {
        if (data != null) {
            items.addAll(data);
        }
        challengeDivider = new ChallengeSearchItem();
        challengeDivider.challenge = new Challenge();
        challengeDivider.challenge.name = dividers[0];
        // The content type "divider" is how every other method tells a heading row from a real
        // result.
        challengeDivider.challenge.contentType = "divider";
        communityDivider = new ChallengeSearchItem();
        communityDivider.community = new Profile();
        communityDivider.community.name = dividers[1];
        communityDivider.community.contentType = "divider";
        insertDividers();
    }

    /**
     * Orders every challenge row before every community row and treats any other pair as equal.
     * Collections.sort is stable, so [community A, challenge B, community C] becomes [challenge B,
     * community A, community C].
     */
    private static int compareItems(ChallengeSearchItem item1, ChallengeSearchItem item2) {
        if (item1.challenge != null && item2.community != null) {
            return -1;
        } else if (item1.community != null && item2.challenge != null) {
            return 1;
        }
        return 0;
    }

    /**
     * Replaces the first non-heading challenge row whose id equals c.id. With no match, no row
     * changes, but the list is still refreshed. c and each row's challenge id must be non-null.
     */
    public void updateChallenge(Challenge c) {
        ChallengeSearchItem item = null;
        for (ChallengeSearchItem csi : items) {
            if (csi.challenge != null && !csi.challenge.contentType.equals("divider")) {
                if (csi.challenge.id.equals(c.id)) {
                    item = csi;
                    break;
                }
            }
        }

        if (item != null) {
            item.challenge = c;
        }
        refresh();
    }

    private void refresh() {
        notifyDataSetChanged();
    }

    /**
     * A null list is ignored and the current rows stay. Otherwise the elements are copied into
     * this adapter's own list, so later changes to the passed list do not change the rows, though
     * the item objects are shared.
     */
    public void setItems(ArrayList<ChallengeSearchItem> items) {
        if (items == null) return;

        this.items.clear();
        this.items.addAll(items);

        insertDividers();

        notifyDataSetChanged();
    }

    /**
     * Lets a caller reset the one-tap guard from outside this adapter.
     */
    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    /**
     * Every row reports id 0, so ids cannot tell rows apart.
     */
    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled view is reused only when its root id matches what this row needs, so each
        // layout's root must carry the id checked here: list_item_divider, list_item_join or
        // challenge_search_item.
        ChallengeSearchItem item = items.get(position);
        // Covers a null convertView and a heading row meeting a non-heading view, or the reverse;
        // both cases inflate a fresh view and holder.
        if (item.challenge != null) {
            // item is a Challenge
            // inflate a challenge view if we don't have one already
            if (convertView == null
                    || (convertView.getId() == R.id.list_item_divider && !item.challenge.contentType.equals("divider"))
                    || (convertView.getId() != R.id.list_item_divider && item.challenge.contentType.equals("divider"))) {
                if (!item.challenge.contentType.equals("divider")) {
                    convertView = View.inflate(parent.getContext(), R.layout.challenge_search_item, null);
                    convertView.setTag(createChallengeHolder(convertView));
                } else {
                    convertView = View.inflate(parent.getContext(), R.layout.list_item_divider, null);
                    // Heading rows reuse the challenge holder, but its title lookup finds nothing
                    // in the divider layout, so title is repointed at account_name, the text the
                    // bind method sets.
                    ViewHolder holder = (ViewHolder) createChallengeHolder(convertView);
                    holder.title = convertView.findViewById(R.id.account_name);
                    convertView.setTag(holder);
                }
            } else if (convertView.getId() == R.id.list_item_join) {
                convertView = View.inflate(parent.getContext(), R.layout.challenge_search_item, null);
                convertView.setTag(createChallengeHolder(convertView));
            }

            // The parent's context must be an Activity, because the click handlers start screens
            // and dialogs from it.
            bindChallengeHolder(((ViewHolder) convertView.getTag()), item.challenge, ((Activity) parent.getContext()));
        } else if (item.community != null) {
            // item is a Profile
            // inflate a profile view if we don't have one already
            if (convertView == null
                    || (convertView.getId() == R.id.list_item_divider && !item.community.contentType.equals("divider"))
                    || (convertView.getId() != R.id.list_item_divider && item.community.contentType.equals("divider"))) {
                if (!item.community.contentType.equals("divider")) {
                    convertView = View.inflate(parent.getContext(), R.layout.list_item_join, null);
                    convertView.setTag(createProfileHolder(convertView));
                } else {
                    convertView = View.inflate(parent.getContext(), R.layout.list_item_divider, null);
                    ViewHolder holder = (ViewHolder) createProfileHolder(convertView);
                    holder.title = convertView.findViewById(R.id.account_name);
                    convertView.setTag(holder);
                }
            } else if (convertView.getId() == R.id.challenge_search_item) {
                convertView = View.inflate(parent.getContext(), R.layout.list_item_join, null);
                convertView.setTag(createProfileHolder(convertView));
            }

            bindProfileHolder((ViewHolder) convertView.getTag(), item.community, ((Activity) parent.getContext()));
        }

        return convertView;
    }

    /*
       Use the listener to handle completion (network success) of an API Request
     */
    @Override
    public void onComplete(int requestCode, String response) {
        // Both flags start false for each response; hasJoinedChallenge is only set from
        // joinedStates in the challenge branch.
        boolean isJoining = false;
        boolean hasJoinedChallenge = false;
        // Taps are re-enabled before the response is parsed, so the row works again even when
        // parsing yields nothing.
        clickable = true;

        // The dialog is only dismissed when an activity was recorded for the request.
        if (progressDialog != null && activity != null) {
            DialogHelper.dismissProgressDialog(activity, progressDialog);
        }
        if (requestCode == 382 || requestCode == 383) {  // join or leave community
            Profile profile = AppUtils.parseJson(Profile.class, response, false);
            if (profile != null && profile.response.communities != null) {
                // Request code 383 marks a join and 382 a leave. The flag picks the direction
                // passed to updateCommunities.
                isJoining = requestCode == 383;
                AppUtils.updateCommunities(profile.response.communities, isJoining);
                // update search results
                ArrayMap<String, Profile> profileMap = new ArrayMap<>();
                // Collects the ids of the community rows now shown, skipping the community
                // heading.
                ArrayList<String> communityIds = new ArrayList<String>() {{
                    for (ChallengeSearchItem item : items) {
                        if (item.community != null) {
                            // not a divider
                            if (!item.community.contentType.equals("divider")) {
                                add(item.community.id);
                            }
                        }
                    }
                }};

                // Keeps only returned communities that are also on screen. With rows for
                // communities 7 and 9 and a response listing 9 and 12, only 9 goes into the map.
                for (Profile p : profile.response.communities) {
                    if (communityIds.contains(p.id)) {
                        profileMap.put(p.id, p);
                    }
                }
                // Each matching row takes the returned Profile object, so rebinding shows the
                // membership and eligibility from the response.
                if (!profileMap.isEmpty()) {
                    for (ChallengeSearchItem item : items) {
                        if (item.community != null) {
                            if (!item.community.contentType.equals("divider")) {
                                if (item.community.id != null) {
                                    if (profileMap.containsKey(item.community.id)) {
                                        item.community = profileMap.get(item.community.id);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 5000) {  // join or leave challenge
            // Only the first challenge in the response is used.
            Challenge c = AppUtils.parseJson(Challenge.class, response, false);
            if (c != null) {
                if (c.response.challenges != null) {
                    Challenge challenge = c.response.challenges.get(0);
                    ChallengeDataManager.updateChallengeData(response, isJoining);
                    // If the id is absent, it is recorded as true and hasJoinedChallenge stays
                    // false, so the guidelines flow runs. If it is present, the invite flow runs.
                    // bindChallengeHolder records challenges already joined when shown, so a
                    // challenge that was joined before the tap leads to the invite screen.
                    if (challenge.isUserInChallenge()) {
                        if (joinedStates.containsKey(challenge.id)) {
                            hasJoinedChallenge = joinedStates.get(challenge.id);
                        } else {
                            joinedStates.put(challenge.id, true);
                        }
                        // all done: if the user has just joined a challenge we put up a dialogue that displays the guidelines for that challenge
                        // if the user has joined an existing challenge we allow them to invite people to that challenge
                        if (!hasJoinedChallenge) {
                            // user has joined a new challenge
                            joinChallenge(activity, challenge);
                        } else {
                            // user has joined an existing challenge
                            inviteFriends(activity, challenge);
                        }
                    }

                    // update search results
                    for (ChallengeSearchItem item : items) {
                        // Only the first row with the matching id is replaced; heading rows are
                        // skipped because their challenge has no id to compare.
                        if (item.challenge != null && !item.challenge.contentType.equals("divider")) {
                            if (item.challenge.id.equals(challenge.id)) {
                                item.challenge = challenge;
                                break;
                            }
                        }
                    }
                }
            }
        }

        // Posted through runOnUiThread because list changes must be announced on the UI thread.
        if (activity != null) {
            activity.runOnUiThread(this::refresh);
        }
        // Cleared so the adapter does not keep the activity once the request is done; the next
        // request sets it again.
        activity = null;
    }

    @Override
    public void onError(int requestCode, String body, String message) {
        // Dialog handling needs the activity. Without one, only the tap guard below is restored.
        if (activity != null) {
            if (progressDialog != null) {
                DialogHelper.dismissProgressDialog(activity, progressDialog);
            }
            // The password error handling runs only for these request codes.
            if (requestCode == 5000 || requestCode == 383) {
                PasswordErrorHandler.handleResponse(requestCode, body, activity);
            }
        }
        // Taps come back whatever the error was, so a failed request never leaves the list
        // unresponsive.
        clickable = true;
    }

    private void openChallengeDetail(Activity activity, Challenge challenge, View v) {
        // After the detail screen starts, the guard stays false until setClickable(true) or a
        // request callback sets it true.
        if (!clickable) return;
        clickable = false;
        Intent intent = new Intent(activity, ChallengeDetailActivity.class);
        intent.putExtra("challenge", challenge);
        activity.startActivity(intent);
    }

    /**
     * joined is the membership captured when the row was bound. Team challenges always go to the
     * team picker, whether joined or not; other challenges join directly or ask before leaving.
     */
    private void onChallengeJoinClick(Challenge challenge, Activity activity, boolean joined, View v) {
        if (!clickable) return;
        clickable = false;
        if (challenge.isChallengeUnitTeam()) {
            startJoinTeam(activity, challenge);
        } else if (!joined) {
            joinOrLeaveChallenge(true, null, activity, challenge);
        } else {
            confirmLeaveChallenge(activity, challenge);
        }
    }

    private void openProfile(Activity activity, Profile account, View v) {
        if (!clickable) return;
        clickable = false;
        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("profile_key", account);
        activity.startActivity(intent);
    }

    /**
     * The guard is reset inside joinCommunity on each path except the password dialog, which
     * resets it on submit or cancel.
     */
    private void onCommunityJoinClick(Profile account, boolean joined, Activity activity, View v) {
        if (!clickable) return;
        clickable = false;
        joinCommunity(account, joined, activity);
    }

    /*
       Uses an activity result to handle joining a team
     */
    private void startJoinTeam(Activity activity, Challenge challenge) {
        Intent intent = new Intent(activity, ChallengeJoinTeamActivity.class);
        intent.putExtra("challenge", challenge);
        // The activity must be a BaseActivity; its deep link URI, if any, is passed on to the team
        // screen.
        BaseActivity currentActivity = ((BaseActivity) activity);

        if (currentActivity.getDeepLink() != null && currentActivity.getDeepLink().getUri() != null) {
            intent.setData(currentActivity.getDeepLink().getUri());
        }
        // join team needs an activity result
        this.activity = activity;
        // The result comes back to the activity's onActivityResult under request code 4000, not to
        // this adapter.
        activity.startActivityForResult(intent, 4000);
    }

    private void inviteFriends(Activity activity, Challenge challenge) {
        if (activity == null) return;

        // AppManager.currentProfile and its following and followers lists must be non-null here.
        if (!AppManager.currentProfile.following.isEmpty() || !AppManager.currentProfile.followers.isEmpty()) {
            // If you're following or have followers the invite screen is started so you can invite individuals
            Intent intent = new Intent(activity, InviteUsersActivity.class);
            intent.putExtra("challenge", challenge);
            activity.startActivity(intent);
        } else {
            // If you're not connected to any friends then the default share dialogue is displayed
            Intent shareIntent = challenge.getInviteFriendsIntent(activity);
            // With no share intent, nothing is shown.
            if (shareIntent != null) {
                activity.startActivity(shareIntent);
            }
        }
    }

    /**
     * Safe to call repeatedly because old headings are removed first. Empty input stays empty, and
     * a list with only communities gets only the community heading.
     */
    private void insertDividers() {
        // remove old dividers
        items.removeAll(Arrays.asList(challengeDivider, communityDivider));
        // sort the items according to type
        Collections.sort(items, ChallengeSearchAdapter::compareItems);
        // iterator for stepping through the list of items
        ListIterator<ChallengeSearchItem> li = items.listIterator();
        while (li.hasNext()) {
            ChallengeSearchItem item = li.next();
            // Heading rows count as neither kind, so they never trigger another insert.
            boolean isChallenge = item.challenge != null && !item.challenge.contentType.equals("divider");
            boolean isCommunity = item.community != null && !item.community.contentType.equals("divider");
            ChallengeSearchItem divider = null;
            // contains() makes each heading go in only once, before the first row of its group.
            if (isChallenge && !items.contains(challengeDivider)) {
                divider = challengeDivider;
            } else if (!isChallenge && isCommunity && !items.contains(communityDivider)) {
                divider = communityDivider;
            }
            if (divider != null) {
                // After next() the cursor sits past the current item, so stepping back once makes
                // add() insert before it; the following next() returns that same item again, now
                // with its heading present. [chA, chB, comC] becomes [heading, chA, chB, community
                // heading, comC].
                if (li.hasPrevious()) {
                    li.previous(); // start dividers before the items they describe
                }
                li.add(divider);
            }
        }
    }

    /*
       Populates the challenge item holder with appropriate data
       challenge cards can either be dividers or search results depending on the content type
     */
    private void bindChallengeHolder(ViewHolder holder, Challenge challenge, Activity activity) {
        // Heading rows only need their text; they get no click handler, icon or button.
        holder.title.setText(challenge.name);
        if (challenge.contentType.equals("divider")) {
            return;
        }
        holder.row.setOnClickListener(v -> openChallengeDetail(activity, challenge, v));

        // show challenge icon
        int size = AppUtils.dpToPx(62.0F, activity.getResources().getDisplayMetrics());
        // The icon is loaded at 62dp converted to pixels, with the default challenge picture as
        // the placeholder.
        holder.icon.loadImage(challenge.imageSizes, R.drawable.content_pic_challenge, size);

        boolean hasJoined = challenge.isUserInChallenge();

        // Records a challenge already joined when shown, so a later join response for it is
        // treated as an existing membership.
        if (hasJoined && !joinedStates.containsKey(challenge.id)) {
            joinedStates.put(challenge.id, true);
        }

        holder.joinButton.setActivated(hasJoined);
        // The button works only while the challenge is not finished and the user is eligible;
        // joinEligibility must be non-null.
        holder.joinButton.setEnabled(!challenge.isChallengeFinished() && challenge.joinEligibility.eligible);
        // The listener captures hasJoined at bind time, so the tap acts on the state shown then,
        // until the row is rebound.
        holder.joinButton.setOnClickListener(v -> onChallengeJoinClick(challenge, activity, hasJoined, v));
    }

    /*
       Populates the profile item holder with appropriate data
       profile cards can either be dividers or search results depending on the content type
     */
    private void bindProfileHolder(ViewHolder holder, Profile account, Activity activity) {
        // A null community leaves the recycled view as it was.
        if (account == null) return;
        holder.title.setText(account.name);
        if (account.contentType.equals("divider")) {
            return;
        }
        int size = AppUtils.dpToPx(62.0F, activity.getResources().getDisplayMetrics());
        // The avatar view is looked up again from the row when the holder has none.
        if (holder.avatar == null) {
            holder.avatar = holder.row.findViewById(R.id.profile_pic);
        }
        holder.avatar.loadImage(account.imageSizes, R.drawable.content_pic_profile, size);
        holder.row.setOnClickListener(v -> openProfile(activity, account, v));
        if (holder.joinButton != null) {
            // Only the status string "ManuallyJoined" counts as joined; currentProfile and the
            // returned status must be non-null.
            boolean hasJoined = AppManager.currentProfile.getCommunityMembershipStatus(account.id).equals("ManuallyJoined");
            // && binds tighter than ||, so the button is enabled when the action in its current
            // direction is allowed. For example, a joined community with
            // unjoinEligibility.eligible false gets a disabled button.
            if (hasJoined && account.unjoinEligibility.eligible
                    || !hasJoined && account.joinEligibility.eligible) {
                holder.joinButton.setEnabled(true);
            } else {
                holder.joinButton.setEnabled(false);
            }
            holder.joinButton.setActivated(hasJoined);
            holder.joinButton.setOnClickListener(v -> onCommunityJoinClick(account, hasJoined, activity, v));
        }
    }

    /*
       Prompts user before leaving a challenge
     */
    private void confirmLeaveChallenge(Activity activity, Challenge challenge) {
        DialogInterface.OnClickListener okListener = (dialog, which) -> leaveChallenge(activity, challenge, dialog, which);
        // Cancelling the leave prompt, by its button, back or a tap outside, closes it and re-enables taps.
        DialogInterface.OnClickListener cancelListener = (dialog, which) -> dismissLeaveDialog(dialog, which);
        AlertDialog dialog = DialogHelper.buildDialog(
                activity.getString(R.string.challenge_leave_title),
                activity.getString(R.string.challenge_leave_confirmation),
                activity.getString(R.string.ok),
                activity.getString(R.string.cancel),
                activity, okListener, cancelListener);
        // Back and tap-outside cancels reuse the cancel handler, passing BUTTON_NEGATIVE so that
        // all exits behave alike.
        dialog.setOnCancelListener(cancelled -> dismissLeaveDialog(cancelled, DialogInterface.BUTTON_NEGATIVE));
        dialog.show();
    }

    private void leaveChallenge(Activity activity, Challenge challenge, DialogInterface dialog, int which) {
        // Leaves without a team; the dialog and button arguments are not used.
        joinOrLeaveChallenge(false, null, activity, challenge);
    }

    private void dismissLeaveDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        clickable = true;
    }

    /**
     * Stores the activity first, so the callbacks can reach it on every path below.
     */
    private void joinCommunity(Profile account, boolean hasJoined, Activity activity) {
        if (account == null) return;
        this.activity = activity;
        if (!hasJoined) {
            // Password-protected communities wait for the dialog, and the guard stays false until
            // submit or cancel.
            if (account.joinEligibility.passwordRequired) {
                DialogInterface.OnClickListener okListener = (dialog, which) -> submitCommunityPassword(account, activity, dialog, which);
                DialogInterface.OnClickListener cancelListener = (dialog, which) -> dismissPasswordDialog(dialog, which);
                DialogHelper.showPasswordDialog(
                        activity,
                        activity.getString(R.string.enter_password),
                        activity.getString(R.string.please_enter_password_to_join_community),
                        this.activity.getString(R.string.submit),
                        okListener,
                        cancelListener
                );
            } else {
                // Taps are re-enabled before the join is posted, so the guard does not wait for
                // the response here.
                clickable = true;
                ApiRequest request = ApiEndpoints.joinCommunity(account.id, true, null, ((BaseActivity) activity).getDeepLink());
                AppManager.getRequestManager().postAsyncWithListener(request, activity, this);
            }
        } else {
            // Leaving a community posts straight away, with no confirmation dialog and no
            // password.
            ApiRequest request = ApiEndpoints.joinCommunity(account.id, false, null, ((BaseActivity) activity).getDeepLink());
            AppManager.getRequestManager().postAsyncWithListener(request, activity, this);
            clickable = true;
        }
    }

    /**
     * Shared by the community and challenge password dialogs.
     */
    private void dismissPasswordDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
        clickable = true;
    }

    private void submitCommunityPassword(Profile account, Activity activity, DialogInterface dialog, int which) {
        // The password stays empty when the dialog is not an AlertDialog or has no
        // dialog_edit_text field.
        String password = "";
        if (dialog instanceof AlertDialog) {
            AlertDialog d = (AlertDialog) dialog;
            EditText editText = d.findViewById(R.id.dialog_edit_text);
            if (editText != null) {
                password = editText.getText().toString();
            }
        }
        // Only a non-empty password closes the dialog and posts the join. Otherwise a toast is
        // shown and taps are re-enabled.
        if (StringUtils.isNotEmpty(password)) {
            dialog.dismiss();
            ApiRequest request = ApiEndpoints.joinCommunity(account.id, true, password, ((BaseActivity) activity).getDeepLink());
            AppManager.getRequestManager().postAsyncWithListener(request, activity, this);
        } else {
            DialogHelper.showToast(activity, activity.getString(R.string.password_empty));
            clickable = true;
        }
    }

    public void joinOrLeaveChallenge(boolean join, String team, Activity activity, Challenge challenge) {
        // Picks the joining or leaving progress text; the password path carries it on, so the same
        // text shows after submit.
        final String message = activity.getString(join ? R.string.joining_challenge : R.string.leaving_challenge);
        // A null challenge does nothing at all, and the tap guard is not reset.
        if (challenge != null) {
            this.activity = activity;
            // The user must have a profile marked credentialed; otherwise a login prompt is shown
            // and taps come back.
            if (AppManager.currentProfile != null && AppManager.currentProfile.isCredentialed) {
                // A password is asked for only when joining; leaving a protected challenge posts
                // directly.
                if (challenge.joinEligibility.passwordRequired && join) {
                    DialogInterface.OnClickListener okListener = (dialog, which) -> submitChallengePassword(activity, message, join, challenge, team, dialog, which);
                    DialogInterface.OnClickListener cancelListener = (dialog, which) -> dismissPasswordDialog(dialog, which);
                    DialogHelper.showPasswordDialog(
                            activity,
                            activity.getString(R.string.enter_password),
                            activity.getString(R.string.please_enter_password_to_join_challenge),
                            activity.getString(R.string.submit),
                            okListener,
                            cancelListener
                    );
                } else {
                    // The progress dialog is created on the UI thread and stored in progressDialog
                    // for the callbacks to dismiss.
                    activity.runOnUiThread(() -> showProgressDialog(message, activity));
                    ApiRequest request = ApiEndpoints.setChallengeMembership(join, challenge.id, team, null, ((BaseActivity) activity).getDeepLink());
                    AppManager.getRequestManager().postAsyncWithListener(request, activity, this);
                }
            } else {
                DialogHelper.buildLoginPromptDialog(((BaseActivity) activity), activity.getString(R.string.you_must_be_logged_in_challenge)).show();
                clickable = true;
            }
        }
    }

    private void showProgressDialog(String message, Activity activity) {
        progressDialog = DialogHelper.showProgressDialog(message, activity);
    }

    /**
     * Used by the password path. It does the same work as showProgressDialog and is called through
     * runOnUiThread in the same way.
     */
    private void showProgressDialogOnUi(String message, Activity activity) {
        progressDialog = DialogHelper.showProgressDialog(message, activity);
    }

    /*
       Reads the password from the dialog and joins the challenge if it is not empty
     */
    private void submitChallengePassword(Activity activity, String message, boolean join, Challenge challenge, String team, DialogInterface dialog, int which) {
        String password = "";
        // Checks for any Dialog, since only findViewById is needed to read the field.
        if (dialog instanceof Dialog) {
            Dialog d = (Dialog) dialog;
            EditText editText = d.findViewById(R.id.dialog_edit_text);
            if (editText != null) {
                password = editText.getText().toString();
            }
        }
        // An empty password posts nothing and re-enables taps. A non-empty one closes the dialog,
        // shows progress and posts the membership change with the password and team.
        if (StringUtils.isNotEmpty(password)) {
            dialog.dismiss();
            activity.runOnUiThread(() -> showProgressDialogOnUi(message, activity));
            ApiRequest request = ApiEndpoints.setChallengeMembership(join, challenge.id, team, password, ((BaseActivity) activity).getDeepLink());
            AppManager.getRequestManager().postAsyncWithListener(request, activity, this);
        } else {
            DialogHelper.showToast(activity, activity.getString(R.string.password_empty));
            clickable = true;
        }
    }

    /**
     * Returns Object, so getView casts to ViewHolder. Views missing from the inflated layout come
     * back null from findViewById.
     */
    public Object createChallengeHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.row = view;
        holder.title = view.findViewById(R.id.challenge_search_item_title);
        holder.icon = view.findViewById(R.id.rounded_challenge_icon);
        holder.joinButton = view.findViewById(R.id.challenge_search_join);
        return holder;
    }

    /**
     * Uses the community layout ids. In the divider layout only account_name is expected, so the
     * avatar and button may be null, which bindProfileHolder checks.
     */
    public Object createProfileHolder(View view) {
        ViewHolder holder = new ViewHolder();
        holder.row = view;
        holder.title = view.findViewById(R.id.account_name);
        holder.avatar = view.findViewById(R.id.profile_pic);
        holder.joinButton = view.findViewById(R.id.follow_toggle_button);
        return holder;
    }

    /*
       Shows the challenge guidelines or the invite screen after joining a challenge
     */
    public void joinChallenge(Activity activity, Challenge challenge) {
        // A null activity means no screen to show from, so nothing happens.
        if (activity == null) return;
        // for "CB", a team challenge that is not finished goes straight to the invite ui
        if ("CB".equals(AppManager.getUserId()) && challenge != null
                && challenge.isChallengeUnitTeam() && !challenge.isChallengeFinished())
            inviteFriends(activity, challenge);
        else
            activity.runOnUiThread(() -> showGuidelinesDialog(challenge, activity));
    }

    /*
       Shows an AlertDialog prompting the user to read the challenge guidelines
     */
    private void showGuidelinesDialog(Challenge challenge, Activity activity) {
        DialogInterface.OnClickListener okListener = null;
        // team challenges that are not finished go on to the invite screen once the dialog is closed
        if (challenge.isChallengeUnitTeam() && !challenge.isChallengeFinished()) {
            okListener = (dialog, which) -> dismissThenInvite(activity, challenge, dialog, which);
        }
        AlertDialog dialog = DialogHelper.buildDialog(
                activity.getString(R.string.challenge_guidelines),
                activity.getString(R.string.challenge_guidelines_info),
                activity.getString(R.string.agree),
                null,
                activity,
                okListener,
                okListener);
        dialog.show();
    }

    /*
       Dismisses the dialog and then invites friends
     */
    private void dismissThenInvite(Activity activity, Challenge challenge, DialogInterface dialog, int which) {
        dialog.dismiss();
        inviteFriends(activity, challenge);
    }

    /**
     * One holder type serves both row kinds; icon is only set for challenge rows and avatar only
     * for community rows, and the unused one stays null.
     */
    class ViewHolder {
        public View row;
        public TextView title;

        public ChallengePicImageView icon;
        public SquareDensityImageView avatar;
        public ImageButton joinButton;
    }
}
