/*
 * Feeds a ListView with user and community profiles, divider rows and follow or join toggle
 * buttons. The adapter also receives the results of the requests it sends. The constructor copies
 * the list and inserts header Profiles, marked by id "INVALIDFLAG" and contentType "divider", in
 * places that depend on the host activity's type. Clicks pass through the clickEnabled flag:
 * opening a profile or pressing follow or join clears it, and onComplete, onError, a cancelled
 * password dialog or an empty password set it again. onComplete parses the response, updates
 * AppManager.currentProfile, replaces the matching rows, refreshes on the UI thread and then
 * forwards the result to the activity.
 */
package adapters;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ChooseCommunityOnboarding;
import com.lanretro.joulebug.activity.CommunityActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;
import app.util.StringUtils;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;

import java.util.ArrayList;

/**
 * The adapter passes itself as the listener for every follow and join request, so the results come
 * back to onComplete and onError.
 */
public class ProfileListAdapter extends BaseAdapter implements ApiCallback {

    private final BaseActivity activity;
    private ArrayList<Profile> profiles;
    /**
     * Cleared by a click so that a second tap can't send another request before the first
     * finishes. The callbacks and setClickEnabled set it again.
     */
    private boolean clickEnabled = true;
    /**
     * This is an index into the list before any headers are added. When it is 0 or less, including
     * the initial -1, onboarding adds no headers.
     */
    public int selectedPosition = -1;
    private Profile communitiesHeader;
    private Profile peopleHeader;
    private Profile suggestedHeader;
    private Profile availableHeader;
    private Profile currentUser;
    /**
     * When false, addSectionHeaders never inserts any header rows.
     */
    private final boolean showMatches;


    public ProfileListAdapter(BaseActivity activity, ArrayList<Profile> profiles, boolean showMatches) {
        super();

        this.activity = activity;
        this.showMatches = showMatches;
        // Headers carry both markers. getView and bindProfileRow treat either one as a divider
        // row.
        communitiesHeader = new Profile("INVALIDFLAG", "Matching Communities");
        communitiesHeader.contentType = "divider";
        peopleHeader = new Profile("INVALIDFLAG", "Matching People");
        peopleHeader.contentType = "divider";

        suggestedHeader = new Profile("INVALIDFLAG", activity.getString(R.string.default_suggested_community_heading));
        suggestedHeader.contentType = "divider";

        availableHeader = new Profile("INVALIDFLAG", activity.getString(R.string.default_available_community_heading));
        availableHeader.contentType = "divider";

        currentUser = null;

        // A null argument becomes an empty list, so the clone below has something to copy.
        if (profiles == null) {
            profiles = new ArrayList<>();
        }

        // The shallow copy keeps inserted headers out of the caller's list. If cloning fails, the
        // error is logged and recorded and profiles stays null; addSectionHeaders then returns
        // early.
        try {
            this.profiles = (ArrayList<Profile>) profiles.clone();
        } catch (Exception e) {
            Log.e(this.activity.getLocalClassName(), "Error creating follow list adapter: " + e.getMessage());
            AppManager.recordException(e);
        }
        addSectionHeaders();
    }

    // The row of the community matching currentUser gets a highlighted background
    public ProfileListAdapter(BaseActivity activity, ArrayList<Profile> profiles, boolean showMatches, Profile currentUser) {
        // currentUser is set after the headers are placed, which is fine because header placement
        // never reads it.
        this(activity, profiles, showMatches);
        this.currentUser = currentUser;
    }

    /**
     * Returns early when the list already contains either match header, so repeated calls add no
     * duplicate match headers.
     */
    private void addSectionHeaders() {
        if (!showMatches || profiles == null || profiles.contains(communitiesHeader) || profiles.contains(peopleHeader))
            return;

        // Each for-each loop breaks right after its add. Continuing to iterate after changing the
        // list would throw ConcurrentModificationException.
        if (activity instanceof CommunityActivity) {
            for (Profile p : profiles) {
                if (p.membershipStatus.equals("ManuallyJoined")) {
                    profiles.add(0, communitiesHeader);
                    break;
                }
            }

            // For example, [joined A, joined B, unjoined community C] becomes [communitiesHeader,
            // A, B, peopleHeader, C]. The earlier header can't match here, because its contentType
            // is "divider" and the check stops there before membershipStatus is read.
            for (Profile p : profiles) {
                if (p.contentType.equals("Community") && !p.membershipStatus.equals("ManuallyJoined")) {
                    profiles.add(profiles.indexOf(p), peopleHeader);
                    break;
                }
            }
        } else if (activity instanceof ChooseCommunityOnboarding) {
            // For example, selectedPosition 2: the suggested header goes to index 0 and pushes
            // each row down one place. The available header then goes to index 3, just above the
            // row that was at index 2.
            if (profiles != null && profiles.size() > 0 && selectedPosition > 0) {
                profiles.add(0, suggestedHeader);
                profiles.add(selectedPosition + 1, availableHeader);
            } else if (profiles == null || profiles.size() < 1) {
                Button btn = ((ChooseCommunityOnboarding) activity).letsGoButton;
                if (btn != null) {
                    btn.setEnabled(true);
                    btn.setText(R.string.lets_go);
                }
            }
        } else {
            // The match is case-insensitive. The community header goes before the first community,
            // and the people header before the first user. Each loop breaks after inserting, for
            // the same reason as above.
            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i).contentType.equalsIgnoreCase("Community")) {
                    profiles.add(i, communitiesHeader);
                    break;
                }
            }

            for (int i = 0; i < profiles.size(); i++) {
                if (profiles.get(i).contentType.equalsIgnoreCase("User")) {
                    profiles.add(i, peopleHeader);
                    break;
                }
            }
        }
    }

    /**
     * A manually joined community sends joinCommunity with false. Otherwise it sends true, after
     * first asking for a password when one is required. The result arrives in onComplete or
     * onError, which set clickEnabled again.
     */
    private void joinCommunity(final Profile community, final boolean isManuallyJoined) {
        if (community == null) return;

        if (isManuallyJoined) {
            ApiRequest request = ApiEndpoints.joinCommunity(community.id, false, null, activity.getDeepLink());
            AppManager.getRequestManager().postAsyncWithListener(request, activity, this);
        } else {
            if (community.joinEligibility.passwordRequired) {
                DialogInterface.OnClickListener ok = (dialog, which) -> onPasswordEntered(community, dialog, which),
                        cancel = (dialog, which) -> onPasswordCancelled(dialog, which);

                DialogHelper.showPasswordDialog(activity, activity.getString(R.string.enter_password),
                        activity.getString(R.string.please_enter_password_to_join_community),
                        activity.getString(R.string.submit), ok, cancel);
            } else {
                ApiRequest request = ApiEndpoints.joinCommunity(community.id, true, null, activity.getDeepLink());
                AppManager.getRequestManager().postAsyncWithListener(request, activity, this);
            }
        }
    }

    /**
     * If the dialog isn't an AlertDialog or has no dialog_edit_text, the password stays empty and
     * takes the empty branch.
     */
    private void onPasswordEntered(final Profile community, final DialogInterface dialog, int which) {
        String password = "";

        if (dialog instanceof AlertDialog) {
            AlertDialog d = (AlertDialog) dialog;
            EditText editText = d.findViewById(R.id.dialog_edit_text);
            if (editText != null) {
                password = editText.getText().toString();
            }
        }

        // An empty entry only shows a toast, sends nothing and re-enables clicks.
        if (StringUtils.isNotEmpty(password)) {
            dialog.dismiss();

            ApiRequest request = ApiEndpoints.joinCommunity(community.id, true, password, activity.getDeepLink());
            AppManager.getRequestManager().postAsyncWithListener(request, activity, this);
        } else {
            DialogHelper.showToast(activity, activity.getString(R.string.password_empty));
            notifyDataSetChanged();
            clickEnabled = true;
        }

    }

    /**
     * Nothing is sent, so clicks are enabled again here because no callback will do it.
     */
    private void onPasswordCancelled(DialogInterface dialog, int which) {
        dialog.dismiss();
        notifyDataSetChanged();
        clickEnabled = true;
    }

    /**
     * In onboarding, setProfiles rebuilds the header rows around the updated list. Other screens
     * only redraw.
     */
    private void refreshAfterUpdate() {
        if (activity instanceof ChooseCommunityOnboarding) {
            setProfiles(profiles);
        } else {
            notifyDataSetChanged();
        }
    }

    private void refreshListUi() {
        notifyDataSetChanged();
    }

    /**
     * Requires that activity is a ChooseCommunityOnboarding; refreshOnboardingButton checks this
     * before posting it. The button is enabled only when exactly one permanent community
     * membership exists. With zero or two or more, it asks the user to select a community.
     */
    private void updateOnboardingUi(boolean joining) {
        Button btn = ((ChooseCommunityOnboarding) activity).letsGoButton;
        if (btn != null) {

            int count = AppManager.currentProfile.getPermanentCommunityMemberships(false).size();

            if (count == 1) {
                btn.setEnabled(true);
                btn.setText(R.string.lets_go);
            } else {
                btn.setEnabled(false);
                btn.setText(R.string.select_community_to_continue);
            }
        }
        ((ChooseCommunityOnboarding) activity).clearSearch();

        ((ChooseCommunityOnboarding) activity).applyCommunities(profiles, joining,
                AppManager.currentProfile.communityMemberships.size());
    }

    /**
     * Clicks stay disabled after the profile opens, until a callback or setClickEnabled(true)
     * clears the flag.
     */
    private void openProfile(Profile profile, View view) {
        if (!clickEnabled) return;
        clickEnabled = false;

        Intent intent = new Intent(activity, ProfileActivity.class);
        intent.putExtra("profile_key", profile);

        activity.startActivity(intent);
    }

    private void onFollowClicked(boolean isCommunity, Profile profile, boolean isManuallyJoined, boolean followable,
                                 ProfileViewHolder holder, View view) {

        if (!clickEnabled) return;

        clickEnabled = false;

        if (isCommunity) {
            joinCommunity(profile, isManuallyJoined);
        } else {
            // The button and the local following list are updated before the response arrives.
            // When followable is false, nothing is sent, but clicks stay disabled and the
            // button becomes unclickable.
            if (followable && AppManager.currentProfile.isFollowingUser(profile.id)) {
                ApiRequest request = ApiEndpoints.setFollowing(false, profile.id);
                AppManager.getRequestManager().postAsyncWithListener(request, activity, ProfileListAdapter.this);

                holder.followButton.setActivated(false);
                AppManager.currentProfile.unFollow(profile.id);
            } else if (followable) {
                ApiRequest request = ApiEndpoints.setFollowing(true, profile.id);
                AppManager.getRequestManager().postAsyncWithListener(request, activity, ProfileListAdapter.this);

                holder.followButton.setActivated(true);
                AppManager.currentProfile.follow(profile);
            }
        }

        // Rebinding the row calls setOnClickListener, which makes the button clickable again. A
        // refresh after the response therefore restores it.
        holder.followButton.setClickable(false);
    }

    private void bindProfileClick(View view, Profile profile) {
        view.setOnClickListener(clicked -> openProfile(profile, clicked));
    }

    /**
     * Header rows get only their name. The checks below need profileView, which divider rows don't
     * have.
     */
    private void bindProfileRow(final ProfileViewHolder holder, final Profile profile) {
        if (profile == null) return;

        holder.nameView.setText(profile.name);
        boolean isHeader = profile.id.equals("INVALIDFLAG") ||
                profile.contentType.equals("divider");

        if (isHeader) return;

        final boolean isCommunity = profile.contentType.equalsIgnoreCase("Community");
        boolean isManuallyJoined = AppManager.currentProfile.getCommunityMembershipStatus(profile.id).equals("ManuallyJoined");

        // The highlight is set on the parent of profileView.
        if (isCommunity && currentUser != null && profile.id.equals(currentUser.id)) {
            View view = (View) holder.profileView.getParent();
            if (view != null) {
                view.setBackgroundColor(ContextCompat.getColor(activity, R.color.gray_disabled_light));
            }
        } else if (holder.profileView.getParent() != null) {
            // Any other row, recycled or new, has no highlight.
            ((View) holder.profileView.getParent()).setBackground(null);
        }

        holder.profilePic.setVisibility(View.VISIBLE);

        if (!(activity instanceof ChooseCommunityOnboarding)) {
            bindProfileClick(holder.profilePic, profile);
            bindProfileClick(holder.nameView, profile);
        }

        // A community's button is disabled when the user isn't eligible for the action it would
        // perform: joining if not manually joined, leaving if already joined.
        if (isCommunity && ((!isManuallyJoined && !profile.joinEligibility.eligible) ||
                (isManuallyJoined && !profile.unjoinEligibility.eligible))) {
            holder.followButton.setEnabled(false);
        } else {
            holder.followButton.setEnabled(true);
        }

        // Images are requested at 40dp converted to pixels for the current display density.
        int desiredPixelSize = AppUtils.dpToPx(40, activity.getResources().getDisplayMetrics());

        if (isCommunity) {
            holder.followButton.setActivated(isManuallyJoined);
            holder.profilePic.loadImage(profile.imageSizes, R.drawable.content_pic_community, desiredPixelSize);
        } else {
            boolean isFollowing = AppManager.currentProfile.isFollowingUser(profile.id);
            holder.followButton.setActivated(isFollowing);
            holder.profilePic.loadImage(profile.imageSizes, R.drawable.content_pic_profile, desiredPixelSize);
        }

        // The signed-in user's own row shows no follow button.
        if (profile.id.equals(AppManager.currentProfile.id)) {
            holder.followButton.setVisibility(View.GONE);
        } else {
            holder.followButton.setVisibility(View.VISIBLE);
        }

        // Only "Active" or "Suspended" users count as followable. A null status does not.
        boolean followable = ((profile.activeStatus != null) &&
                (profile.activeStatus.equals("Active") || profile.activeStatus.equals("Suspended")));

        // This overrides the enable above, so a non-followable user's button is always disabled.
        // Community rows are never disabled by this check.
        if ((!isCommunity) && (!followable)) {
            holder.followButton.setEnabled(false);
        }

        holder.followButton.setOnClickListener(view -> onFollowClicked(isCommunity, profile, isManuallyJoined,
                followable, holder, view));
    }

    @Override
    public int getCount() {
        return profiles.size();
    }

    @Override
    public Object getItem(int position) {
        if (profiles != null && position >= 0 && position < profiles.size())
            return profiles.get(position);

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    /**
     * A row view is reused only when convertView has the layout id matching the row type. Header
     * rows are always inflated fresh. A divider view's id matches neither profile layout, so it is
     * never reused for a profile row.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ProfileViewHolder holder;
        View view = null;
        Profile profile = (Profile) getItem(position);
        boolean isCommunity = profile != null && profile.contentType.equalsIgnoreCase("Community");

        if (convertView == null ||
                ((profile != null) && (profile.id.equals("INVALIDFLAG"))) ||
                ((!isCommunity) && (convertView.getId() != R.id.list_item_friends_follow)) ||
                ((isCommunity) && (convertView.getId() != R.id.list_item_join))) {

            if (profile != null && (profile.id.equals("INVALIDFLAG") || profile.contentType.equals("divider"))) {
                view = View.inflate(activity, R.layout.list_item_divider, null);
            } else if (isCommunity) {
                view = View.inflate(activity, R.layout.list_item_join, null);
            } else {
                view = View.inflate(activity, R.layout.list_item_friends_follow, null);
            }

            holder = new ProfileViewHolder();
            holder.followButton = view.findViewById(R.id.follow_toggle_button);

            // The divider layout gets only a name view. profileView and profilePic stay null for
            // it.
            if (view.getId() == R.id.list_item_divider) {
                holder.nameView = view.findViewById(R.id.account_name);
            } else {
                holder.nameView = view.findViewById(R.id.account_name);
                holder.profileView = view.findViewById(R.id.profile_view);
                holder.profilePic = holder.profileView.findViewById(R.id.profile_pic);
            }

            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ProfileViewHolder) view.getTag();
        }

        bindProfileRow(holder, profile);

        return view;
    }

    /**
     * Codes 208 and 209 are handled as follow and unfollow results, 383 and 382 as join and unjoin
     * results. Any other code skips straight to the refresh and the forwarding.
     */
    @Override
    public void onComplete(int apiCode, String json) {
        clickEnabled = true;
        boolean wasFollowing = (apiCode == 208);
        boolean wasUnfollowing = (apiCode == 209);
        boolean wasJoining = (apiCode == 383);
        boolean wasUnjoining = (apiCode == 382);
    
        if (wasJoining || wasUnjoining) {
            Profile profile = AppUtils.parseJson(Profile.class, json, false);
            boolean changed = false;

            // Each returned community that is in the list replaces its row, so the row shows the
            // new membership data.
            if (profile != null && profile.response.communities != null) {
                AppUtils.updateCommunities(profile.response.communities, wasJoining);

                for (Profile community : profile.response.communities) {
                    if (profiles.contains(community)) {
                        profiles.set(profiles.indexOf(community), community);
                        changed = true;
                    }
                }
            }

            // Passes whether any row was replaced.
            refreshOnboardingButton(changed);
        } else if (wasFollowing || wasUnfollowing) {
            Profile profile = AppUtils.parseJson(Profile.class, json, false);

            // An unparsable response or an empty user list returns here, with no refresh and no
            // forwarding to the activity. clickEnabled has already been set back to true.
            if (profile == null || profile.response.users.isEmpty()) return;

            Profile following = profile.response.users.get(0);

            // onFollowClicked has already changed the local following list. These checks keep the
            // server's answer from adding a duplicate or removing an entry twice.
            if (wasFollowing && !AppManager.currentProfile.isFollowingUser(following.id)) {
                AppManager.currentProfile.following.add(following);
            } else if (wasUnfollowing && AppManager.currentProfile.isFollowingUser(following.id)) {
                for (int i = 0; i < AppManager.currentProfile.following.size(); i++) {
                    UserMicro user = AppManager.currentProfile.following.get(i);

                    if (user.id.equals(following.id)) {
                        AppManager.currentProfile.following.remove(i);
                        break;
                    }
                }
            }

            // Replaces the row with the user object from the response, if that user is in the
            // list.
            int index = profiles.indexOf(following);
            if (index >= 0 && index < profiles.size()) {
                profiles.set(index, following);
            }
        }

        // The refresh goes through runOnUiThread so the adapter change runs on the UI thread. The
        // activity then receives the same result.
        activity.runOnUiThread(this::refreshAfterUpdate);
        activity.onComplete(apiCode, json);
    }

    @Override
    public void onError(int apiCode, String body, String message) {
        clickEnabled = true;
        // Redraws every row from the local state, which onFollowClicked may already have changed.
        activity.runOnUiThread(this::refreshListUi);
        activity.onError(apiCode, body, message);
    }

    /**
     * Unlike the constructor, this keeps the given list object itself, not a copy. It removes the
     * two match headers before adding headers again. A null list is ignored.
     */
    public void setProfiles(ArrayList<Profile> profiles) {
        if (profiles == null) return;

        this.profiles = profiles;
        this.profiles.remove(communitiesHeader);
        this.profiles.remove(peopleHeader);

        addSectionHeaders();
        notifyDataSetChanged();
    }

    /**
     * Does nothing outside onboarding. There, the button update runs on the UI thread.
     */
    public void refreshOnboardingButton(boolean joining) {
        if (activity instanceof ChooseCommunityOnboarding) {
            activity.runOnUiThread(() -> updateOnboardingUi(joining));
        }
    }

    public void setClickEnabled(boolean enabled) {
        clickEnabled = enabled;
    }

    class ProfileViewHolder {
        public View profileView;
        public DensityImageView profilePic;
        public TextView nameView;
        public ImageButton followButton;
    }

    public void setCommunitiesHeaderName(String customTitle) {
        // A null or empty title is ignored. The new name shows once the list is drawn again.
        if (!StringUtils.isNotEmpty(customTitle)) return;

        communitiesHeader.name = customTitle;
    }

    public void setPeopleHeaderName(String customTitle) {
        if (!StringUtils.isNotEmpty(customTitle)) return;

        peopleHeader.name = customTitle;
    }

}
