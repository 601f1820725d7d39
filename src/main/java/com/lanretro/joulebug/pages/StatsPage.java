/*
 * Shows the stats page of a user, community or team profile and lets the viewer follow, join,
 * leave, hide or invite, or edit their own name, headline and picture. loadData shows the progress
 * layout and fetches the profile with this page as listener. onComplete and onError move to the UI
 * thread and branch on the request code in handleProfileResponse or handleRequestError. A fetched
 * profile goes through bindProfile, which fills the views, picks the button set through
 * updateContentLayout and turns editing on or off. Buttons change before the server answers, and
 * the response or error handlers set them from the result or restore them.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FollowActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.squareup.picasso.Picasso;

import ui.OnboardingTip;

import app.analytics.DialogHelper;
import app.analytics.PasswordErrorHandler;

import api.ApiEndpoints;
import api.ApiRequest;

import androidx.core.content.res.ResourcesCompat;

import java.io.FileNotFoundException;

import app.util.StringUtils;

import app.account.AppManager;
import app.account.AppUtils;

/**
 * Page that shows the stats of a user, community or team profile
 */
public class StatsPage extends Page implements View.OnClickListener
{
	/**
	 * Static, so it is shared by every StatsPage. setProfilePicture stores the picked image here,
	 * and the next bindProfile that has image sizes uses it once as the Picasso placeholder and
	 * then sets it back to null.
	 */
	private static Uri    pendingImageUri = null;
	private ImpactPage    impactPage;
	private Button        followingButton;
	private Button        followersButton;
	private Button        followButton;
	private Button        inviteButton;
	private Button        membershipButton;
	private Button        hideButton;
	private TextView      userNameView;
	private TextView      headlineView;
	private LinearLayout  profilePicContainer;
	private DensityImageView       profilePicView;
	private RelativeLayout profileViewLayout;
	private View          progressLayout;
	private View   noNetworkView;
	private View   statsLayout;
	private View   privacyContainer;
	private View   privateOverlay;
	private View   basicInfoLayout;
	private View   suggestionView;
	/**
	 * Join and leave progress dialog. While it is showing, onMembershipClick ignores clicks; the
	 * membership response or error handler dismisses it.
	 */
	private ProgressDialog progressDialog        = null;
	/**
	 * Set once the leave dialog is shown, so onMembershipClick returns early; cleared by either
	 * leave button.
	 */
	private boolean        leaveInProgress       = false;
	private boolean        joinInProgress   = false;
	/**
	 * Null until bindProfile runs. loadData treats null as "fetch getUser(null)", and the content
	 * type picks the request otherwise.
	 */
	private Profile profile;
	private String  followingLabel;
	private String  followLabel;
	/**
	 * Copied from profile.id in bindProfile and used for every follow check and follow request.
	 */
	private String  profileId;
	/**
	 * Guards the picture, name and headline editors so a second click does not open another one
	 * while the first is active.
	 */
	private boolean actionInProgress;

	/**
	 * Evaluated once when the class loads, so AppManager.appContext must already be set by then.
	 * hasCompletedProfile compares the shown name against this text to tell whether a real name
	 * was entered.
	 */
	private static final String userNamePlaceholder = AppManager.appContext.getString(R.string.joulebug_user_plain).replace("APP_NAME", AppManager.appContext.getString(R.string.app_name));

	public StatsPage(BaseActivity context, AttributeSet attrs)
	{
		// The layout is inflated here, so the view fields are ready before any bind or load call.
		super(context, attrs);
		setUpViews();
	}

	/**
	 * Updates the membership button
	 *
	 */
	private void updateMembershipButton()
	{
		boolean isMember;

		// Membership is read from the logged-in user's own community list, not from the viewed
		// profile, and only "ManuallyJoined" counts as a member.
		isMember = AppManager.currentProfile.getCommunityMembershipStatus(profile.id).equals("ManuallyJoined");
		// The hide button is offered only for an "AutoJoined" membership that is also
		// hide-eligible.
		boolean memberExemption = profile.hideEligibility.eligible && profile.membershipStatus.equals("AutoJoined");
		membershipButton.setActivated(isMember);
		// Starts enabled exactly when joining is allowed; a member who may not unjoin is disabled
		// again below.
		membershipButton.setEnabled(profile.joinEligibility.eligible);
		inviteButton.setVisibility(profile.joinEligibility.eligible ? View.VISIBLE : View.GONE);
		hideButton.setVisibility(memberExemption ? View.VISIBLE : View.GONE);
		// Text choice: a member sees the member label. A non-member who cannot join sees the
		// server's short reason when one is given. Anyone else sees the join label. For example,
		// an ineligible non-member with an empty reason still gets the join text on a disabled
		// button.
		if(isMember)
		{
			membershipButton.setText(getResources().getString(R.string.member));
			if(!profile.unjoinEligibility.eligible)
				membershipButton.setEnabled(false);
		}
		else if(!profile.joinEligibility.eligible && StringUtils.isNotEmpty(profile.joinEligibility.shortReason)) {
			membershipButton.setText(profile.joinEligibility.shortReason);
		}
		else
		{
			membershipButton.setText(getResources().getString(R.string.join_community));
		}
	}

	/**
	 * Updates the layout for the profile's content type
	 */
	private void updateContentLayout()
	{
		String      contentType;
		View        followButtonsContainer;
		View        communityButtonsContainer;
		Resources   resources = getResources();

		// Nothing is known about the layout before bindProfile sets a profile.
		if(profile == null)
			return;
		contentType = profile.contentType;
		followButtonsContainer = findViewById(R.id.follow_buttons_container);
		communityButtonsContainer = findViewById(R.id.community_buttons_container);

		// Communities get the membership buttons, teams get no action buttons, and any other
		// content type is treated as a user with follow controls.
		if(contentType.equalsIgnoreCase("Community"))
		{
			updateMembershipButton();
			followButton.setVisibility(View.GONE);
			communityButtonsContainer.setVisibility(View.VISIBLE);
			followButtonsContainer.setVisibility(View.GONE);
			// Each branch resets the picture to a default drawable; bindProfile may then load the
			// real image over it.
			profilePicView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.content_pic_community, null));
		}
		else if(profile.contentType.equalsIgnoreCase("Team"))
		{
			followButton.setVisibility(View.GONE);
			communityButtonsContainer.setVisibility(View.GONE);
			followButtonsContainer.setVisibility(View.GONE);
			profilePicView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.content_pic_community, null));
		}
		else
		{
			// On one's own profile there is nothing to follow, so the button is hidden.
			if(profileId != null && AppManager.currentProfile.id.equals(profileId))
				followButton.setVisibility(View.GONE);
			else
			{
				boolean state;

				followButton.setVisibility(View.VISIBLE);
				state = AppManager.currentProfile.isFollowingUser(profileId);
				followButton.setActivated(state);
				// The text follows the activated state just set, so both always agree.
				followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			}
			communityButtonsContainer.setVisibility(View.GONE);
			followButtonsContainer.setVisibility(View.VISIBLE);
			profilePicView.setImageDrawable(ResourcesCompat.getDrawable(resources, R.drawable.content_pic_profile, null));
		}
	}

	/**
	 * Sets the impact page visibiity based on the visibility level parameter
	 *
	 * @param visibilityLevel visibility level of the profile
	 */
	private void applyVisibilityLevel(String visibilityLevel)
	{
		// Only the exact value "compact" hides the stats behind the private overlay; any other
		// value shows them. The argument must not be null because equals is called on it.
		if(visibilityLevel.equals("compact")) {
			privacyContainer.setVisibility(GONE);
			impactPage.setVisibility(GONE);
			privateOverlay.setVisibility(VISIBLE);
		} else {
			privacyContainer.setVisibility(VISIBLE);
			impactPage.setVisibility(VISIBLE);
			privateOverlay.setVisibility(GONE);
		}
	}

	/**
	 * Shows the best suggestion for the user's own profile stats
	 */
	private void showSuggestion()
	{
		// Called only from bindProfile for the logged-in user's own profile. An eligible
		// suggestion fills the shared suggestion cell; otherwise the cell is hidden.
		Suggestion suggestion = Suggestion.getBestSuggestion("ProfileStats", profile);
		if(suggestion != null && suggestion.isEligible())
		{
			suggestionView.setVisibility(View.VISIBLE);
			final TextView title = suggestionView.findViewById(R.id.suggestion_title);
			title.setText(suggestion.getTitleText());
			final TextView bodyText = suggestionView.findViewById(R.id.suggestion_body_text);
			bodyText.setText(suggestion.getBodyText());
			final Button actionButton = suggestionView.findViewById(R.id.suggestion_action_button);
			actionButton.setText(suggestion.getButtonText());
			// The lambdas capture this suggestion, so later clicks act on the suggestion that was
			// shown.
			actionButton.setOnClickListener(v -> onSuggestionAction(suggestion, v));
			final View dismissButton = suggestionView.findViewById(R.id.suggestion_dismiss_button);
			dismissButton.setOnClickListener(v -> dismissSuggestion(suggestion, v));
		}
		else
		{
			suggestionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true as soon as any one sign of a filled-in profile is found: a name other than the
	 * placeholder, at least one image size, or a linked twitter or facebook account. enableEditing
	 * shows the edit-profile tip only when this is false.
	 */
	private boolean hasCompletedProfile()
	{
		if(userNameView != null && !userNameView.getText().toString().equals(userNamePlaceholder)) {
			return true;
		} else if(AppManager.currentProfile != null && !AppManager.currentProfile.imageSizes.isEmpty()) {
			return true;
		} else if(AppManager.currentProfile.twitter || AppManager.currentProfile.facebook) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Action for suggestion action button
	 *
	 * @param suggestion the suggestion
	 * @param view the action button vieww
	 */
	private void onSuggestionAction(Suggestion suggestion, View view)
	{
		// A keep-in-sync suggestion starts its own intent; any other type opens the name dialog
		// directly.
		if(suggestion.getType().equals("SuggestionKeepInSync")) {
			Intent intent = suggestion.getIntent();
			getContext().startActivity(intent);
		} else {
			showUserNameDialog();
		}
		// The cell is hidden whichever action ran.
		suggestionView.setVisibility(View.GONE);
	}

	/**
	 * Dismisses the suggestion
	 *
	 * @param suggestion the suggestion
	 * @param view the dismiss button view
	 */
	private void dismissSuggestion(Suggestion suggestion, View view)
	{
		// The suggestion is marked read before the cell is hidden.
		suggestion.markRead();
		suggestionView.setVisibility(View.GONE);
	}

	/**
	 * Dismisses the team suggestion
	 *
	 * @param suggestion the suggestion
	 * @param view the dismiss button view
	 */
	private void dismissTeamSuggestion(Suggestion suggestion, View view)
	{
		// Wired to the dismiss button by showTeamSuggestion.
		suggestion.markRead();
		suggestionView.setVisibility(View.GONE);
	}

	/**
	 * Click handler for the profile picture
	 */
	private void onProfilePicClick(View view)
	{
		// The flag is cleared as soon as changeProfilePicture returns, so it only blocks re-entry
		// during that call.
		if(!actionInProgress)
		{
			actionInProgress = true;
			((BaseActivity)getContext()).changeProfilePicture();
			actionInProgress = false;
		}
	}

	/**
	 * Click handler for the user name
	 */
	private void onUserNameClick(View view)
	{
		if(!actionInProgress)
		{
			// Stays set while the dialog is open. onUserNameSaved on valid input, onUserNameCancelled
			// or closing the dialog with back or a tap outside clears it.
			actionInProgress = true;
			showUserNameDialog();
		}
	}

	/**
	 * Click handler for the user headline
	 */
	private void onHeadlineClick(View view)
	{
		if(!actionInProgress)
		{
			// Cleared by onHeadlineSaved on valid input, by onHeadlineCancelled or by closing the
			// dialog with back or a tap outside.
			actionInProgress = true;
			showHeadlineDialog();
		}
	}

	/**
	 * Handles hide button confirm click
	 */
	private void onHideConfirmed(Profile profile, DialogInterface dialog, int which)
	{
		ApiRequest  request;

		// The reply to the hide request comes back through onComplete or onError, since this page
		// is the listener.
		dialog.dismiss();
		request = ApiEndpoints.hideCommunity(profile.id);
		AppManager.getRequestManager().postAsyncWithListener(request, (Activity)getContext(), this);
	}

	/**
	 * Leave click confirm handler
	 */
	private void onLeaveConfirmed(Profile profile, DialogInterface dialog, int which)
	{
		ApiRequest  request;

		dialog.dismiss();
		// Leaves only when logged in and the button still shows membership. A second confirm after
		// the state has changed does nothing.
		if(AppManager.accessToken != null && membershipButton.isActivated())
		{
			// The button shows non-member before the server answers. If the request fails,
			// handleRequestError rebuilds it from the profile. The button stays disabled from
			// onMembershipClick until the membership response enables it.
			membershipButton.setActivated(false);
			membershipButton.setText(getResources().getString(R.string.join_community));
			// The false flag with a null password asks the server to leave rather than join.
			request = ApiEndpoints.joinCommunity(profile.id, false, null, ((BaseActivity)getContext()).getDeepLink());
			AppManager.getRequestManager().postAsyncWithListener(request, (Activity)getContext(), this);
			progressDialog = DialogHelper.showProgressDialog(getResources().getString(R.string.leaving_community), (Activity)getContext());
			leaveInProgress = false;
		}
	}

	/**
	 * Leave cancel click handler
	 *
	 * @param dialog the dialog
	 * @param which the button that was clicked
	 */
	private void onLeaveCancelled(DialogInterface dialog, int which)
	{
		dialog.dismiss();
		// Undoes the disable that onMembershipClick applied when the leave dialog opened.
		membershipButton.setEnabled(true);
		leaveInProgress = false;
	}

	/**
	 * The click handler for the password entered when input is required to join a community
	 *
	 * @param dialog the dialog
	 * @param which the button that was clicked
	 */
	private void onJoinPasswordEntered(Profile profile, DialogInterface dialog, int which)
	{
		EditText    editText;
		String      passwordText = "";
		ProgressDialog progress;
		ApiRequest  request;

		// The password is read only when the dialog is an AlertDialog containing the edit text;
		// otherwise it stays empty and takes the toast branch below.
		if (dialog instanceof AlertDialog && (editText = ((AlertDialog) dialog).findViewById(R.id.dialog_edit_text)) != null)
			passwordText = editText.getText().toString();
		// An empty password only shows a toast. No request is sent, and since the dialog closes
		// anyway joinInProgress is cleared.
		if(StringUtils.isNotEmpty(passwordText))
		{
			dialog.dismiss();

			// The button is disabled and shown as joined before the reply arrives; the response
			// handler enables it again, and the error handler resets the state.
			membershipButton.setEnabled(false);
			membershipButton.setActivated(true);
			request = ApiEndpoints.joinCommunity(profile.id, true, passwordText, ((BaseActivity)getContext()).getDeepLink());
			AppManager.getRequestManager().postAsyncWithListener(request, (Activity)getContext(), this);
			membershipButton.setText(getResources().getString(R.string.member));
			progress = DialogHelper.showProgressDialog(getResources().getString(R.string.joining_community), (Activity)getContext());
			progressDialog = progress;
			joinInProgress = false;
		}
		else
		{
			DialogHelper.showToast(getContext(), getResources().getString(R.string.password_empty));
			joinInProgress = false;
		}
	}
	
	/**
	 * Handles request results from the server
	 */
	private void handleProfileResponse(int requestCode, String response)
	{
		// The page's own load request. The first user is used if present, otherwise the first
		// community, otherwise the first team. Only a user whose id matches the logged-in profile
		// is bound with editing enabled.
		if (requestCode == getRequestID())
		{
			Profile localProfile = AppUtils.parseJson(Profile.class, response, false);
			if(localProfile != null && localProfile.response != null)
			{
				if(localProfile.response.users != null && (!localProfile.response.users.isEmpty()))
				{
					localProfile = localProfile.response.users.get(0);
					bindProfile(localProfile, localProfile.id.equals(AppManager.currentProfile.id));
				}
				else if (localProfile.response.communities != null && (!localProfile.response.communities.isEmpty()))
				{
					bindProfile(localProfile.response.communities.get(0), false);
				}
				else if (localProfile.response.teams != null && (!localProfile.response.teams.isEmpty()))
				{
					bindProfile(localProfile.response.teams.get(0), false);
				}
			}
		}
		else if (requestCode == 208)
		{
			// The returned user decides the final button state. The button shows following only if
			// the server reports that the current user follows them, and only then is the user
			// added to the local following list, whatever was shown before.
			Profile localProfile = AppUtils.parseJson(Profile.class, response, false);
			if(localProfile != null && (!localProfile.response.users.isEmpty()))
			{
				localProfile = localProfile.response.users.get(0);
			}
			if (localProfile != null && localProfile.isFollowedByUser(AppManager.currentProfile))
			{
				AppManager.logWithTag(((Activity) getContext()).getLocalClassName(),
					AppManager.currentProfile.name + getResources().getString(R.string.successfully_followed) + localProfile.name);
				AppManager.currentProfile.following.add(localProfile);
				followButton.setActivated(true);
			}
			else
			{
				followButton.setActivated(false);
			}
			followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			// Enables again the three buttons that onClick made unclickable when the follow
			// request was sent.
			followButton.setClickable(true);
			followingButton.setClickable(true);
			followersButton.setClickable(true);
			if(localProfile != null)
				bindProfile(localProfile, false);
		}
		else if (requestCode == 209)
		{
			Profile localProfile = AppUtils.parseJson(Profile.class, response, false);

			if(localProfile != null && (!localProfile.response.users.isEmpty()))
			{
				localProfile = localProfile.response.users.get(0);
			}
			// The reverse of the branch above: the local unfollow and the not-following state
			// apply only when the server no longer lists the current user as a follower.
			if(localProfile != null && !localProfile.isFollowedByUser(AppManager.currentProfile))
			{
				AppManager.currentProfile.unFollow(localProfile.id);
				AppManager.logWithTag(((Activity) getContext()).getLocalClassName(),
						AppManager.currentProfile.name + getResources().getString(R.string.successfully_unfollowed) + localProfile.name);
				followButton.setActivated(false);

			}
			else
			{
				followButton.setActivated(true);
			}
			followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			followingButton.setClickable(true);
			followersButton.setClickable(true);
			followButton.setClickable(true);
			if(localProfile != null)
				bindProfile(localProfile, false);
		}
		else if(requestCode == 382 || requestCode == 383 || requestCode == 384)
		{
			Profile localProfile = AppUtils.parseJson(Profile.class, response, false);
			if(localProfile != null && localProfile.response.communities != null)
				AppUtils.updateCommunities(localProfile.response.communities, requestCode == 383);
			if(requestCode == 384)
				((Activity)getContext()).finish();
			if(getContext() instanceof ProfileActivity)
				((ProfileActivity)getContext()).onMembershipChanged();
			// Enables again the membership button that the join or leave path disabled, and closes
			// its progress dialog.
			membershipButton.setEnabled(true);
			DialogHelper.dismissProgressDialog((Activity)getContext(), progressDialog);
		}
	}

	/**
	 * Handles request errors
	 */
	private void handleRequestError(int requestCode , String response)
	{
		// Always runs first so any optimistic membership change is rolled back to what the profile
		// says, and the join or leave progress dialog is closed.
		updateMembershipButton();
		DialogHelper.dismissProgressDialog((Activity)getContext(), progressDialog);
		// Follow errors only need the buttons made clickable again; the optimistic follow text is
		// left as it was.
		if((requestCode == 208) || (requestCode == 209))
		{
			followButton.setClickable(true);
			followingButton.setClickable(true);
			followersButton.setClickable(true);
		}
		
		else if((requestCode == 383))
		{
			// Password-related failures go to the shared handler, which receives the raw response.
			PasswordErrorHandler.handleResponse(requestCode, response, (Activity)getContext());
		}
	}

	/**
	 * Click for the set headline button
	 *
	 * @param headlineEditText EdifText the headline is entered in
	 * @param dialog the headline dialog
	 */
	private void onHeadlineSaved(EditText headlineEditText, Dialog dialog, View view)
	{
		String  headline = headlineEditText.getText().toString();
		// Whitespace-only input fails the second check, so it shows an error and the dialog stays
		// open. For example "  Hi  " is accepted and saved as "Hi".
		if (StringUtils.isNotEmpty(headline) && StringUtils.isNotEmpty(headline.trim()))
		{
			headline = headline.trim();
			headlineView.setText(headline);
			// The new headline is shown at once, and the update is posted without a listener, so
			// no response handling here changes the view.
			AppManager.getRequestManager().postAsync(ApiEndpoints.updateHeadline(headline), (Activity)getContext());
			dialog.dismiss();
			actionInProgress = false;
		}
		else
		{
			headlineEditText.setError(getResources().getString(R.string.empty_error));
		}
	}

	/**
	 * Click handler for the headline cancel button
	 *
	 * @param dialog the headline dialog
	 */
	private void onHeadlineCancelled(Dialog dialog, View view)
	{
		dialog.dismiss();
		// Clears the flag set in onHeadlineClick.
		actionInProgress = false;
	}

	/**
	 * Click handler for the user name save button
	 *
	 * @param dialog the user name dialog
	 */
	private void onUserNameSaved(EditText usernameEditText, Dialog dialog, View view)
	{
		String  username = usernameEditText.getText().toString();
		// The same checks as the headline save: blank or whitespace-only names keep the dialog
		// open with an error, and valid names are trimmed, shown at once and posted without a
		// listener.
		if (StringUtils.isNotEmpty(username) && StringUtils.isNotEmpty(username.trim()))
		{
			username = username.trim();
			userNameView.setText(username);
			AppManager.getRequestManager().postAsync(ApiEndpoints.updateName(username), (Activity)getContext());
			dialog.dismiss();
			actionInProgress = false;
		}
		else
		{
			usernameEditText.setError(getResources().getString(R.string.empty_error));
		}
	}

	/**
	 * Click handler for the user name cancel button
	 *
	 * @param dialog the user name dialog
	 */
	private void onUserNameCancelled(Dialog dialog, View view)
	{
		dialog.dismiss();
		// Clears the flag set in onUserNameClick.
		actionInProgress = false;
	}

	/**
	 * Reloads the profile from the server
	 * @see Page#loadData
	 */
	@Override
	public void loadData(boolean allowThrottle)
	{
		ApiRequest  request;

		// The spinner shows until a response binds the profile, which switches to the stats
		// layout.
		showLayout(progressLayout);
		if(profile == null)
			request = ApiEndpoints.getUser(null);
		else if(profile.contentType.equalsIgnoreCase("Community"))
			request = ApiEndpoints.getCommunity(profile.id, ((BaseActivity)getContext()).getDeepLink());
		else if(profile.contentType.equalsIgnoreCase("Team"))
			request = ApiEndpoints.getTeam(profile.id, ((BaseActivity)getContext()).getDeepLink());
		else
			request = ApiEndpoints.getUser(profile.id);
		// This page is the listener, so the result reaches onComplete or onError.
		AppManager.getRequestManager().getAsyncWithListener(request, (Activity)getContext(), this);
	}

	/**
	 * Shows the new profile picture and uploads it
	 *
	 * @param imageUri URI of the profile pic
	 */
	public void setProfilePicture(Uri imageUri)
	{
		ApiRequest request;

		// The local preview is shown only once the views exist; the URI is stored and the upload
		// is sent either way.
		if(profilePicView != null)
		{
			profilePicContainer.setBackground(null);
			profilePicView.setImageURI(imageUri);
			profilePicView.setVisibility(VISIBLE);
		}
		StatsPage.pendingImageUri = imageUri;
		request = ApiEndpoints.uploadProfilePhoto(imageUri.getPath());
		// The context must be a ProfileActivity here, or the cast throws ClassCastException.
		AppManager.getRequestManager().postAsync(request, (ProfileActivity)getContext());
	}

	/**
	 * Inflates the layout and sets up the views
	 * @see Page#setUpViews
	 */
	@Override
	public void setUpViews()
	{
		// Returns early on repeat calls so the layout is inflated once.
		if(isLayoutSetup())
			return;
		followLabel = getResources().getString(R.string.follow);
		followingLabel = getResources().getString(R.string.following);
		addView(RelativeLayout.inflate(getContext(), R.layout.profile_stats_page, null), LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		followingButton = findButton(R.id.following_button);
		followersButton = findButton(R.id.followers_button);
		followButton = findButton(R.id.follow_button);
		membershipButton = findButton(R.id.community_membership_button);
		inviteButton = findButton(R.id.community_invite_button);
		hideButton = findButton(R.id.community_hide_button);
		progressLayout = findViewById(R.id.progress_layout);
		noNetworkView = findViewById(R.id.no_network);
		statsLayout = findViewById(R.id.stats_page_layout);
		privacyContainer = findViewById(R.id.privacy_visibility_container);
		privateOverlay = findViewById(R.id.overlay_private);
		basicInfoLayout = findViewById(R.id.basic_info_layout);
		impactPage = findViewById(R.id.impact_page);
		suggestionView = findViewById(R.id.suggestion_cell_profile);
		profilePicContainer = findViewById(R.id.profile_pic_container);
		profileViewLayout = findViewById(R.id.profile_view);
		// The picture view is looked up inside the profile view layout rather than the whole page.
		profilePicView = profileViewLayout.findViewById(R.id.profile_pic);
		userNameView = findTextView(R.id.user_name);
		userNameView.setText(getResources().getString(R.string.joulebug_user).replace("APP_NAME", getResources().getString(R.string.app_name)));
		headlineView = findTextView(R.id.profile_headline);
		noNetworkView.setOnClickListener(this);
		// Registers the three alternative layouts that showLayout switches between: stats,
		// progress and no-network.
		setLayouts(new int[]{R.id.stats_page_layout, R.id.progress_layout, R.id.no_network});
		showLayout(progressLayout);
		setUpScrollView((ObservableScrollView) findViewById(R.id.scroll_view), (BaseActivity) getContext(), null);
		// Only the community buttons get a listener here. The follow button gets one in
		// disableEditing, and the followers and following buttons get one in bindProfile.
		membershipButton.setOnClickListener(this);
		inviteButton.setOnClickListener(this);
		hideButton.setOnClickListener(this);
		setIsLayoutSetup(true);
	}

	/**
	 * Shows the best suggestion for team stats
	 */
	public void showTeamSuggestion()
	{
		// Uses teamProfile rather than the bound profile. A null suggestion returns at once and
		// leaves the cell as it is.
		Suggestion suggestion = Suggestion.getBestSuggestion("TeamStats", teamProfile);
		if(suggestion == null)
			return;
		suggestion.setActivity((BaseActivity)getContext());
		if(suggestion.isEligible())
		{
			suggestionView.setVisibility(View.VISIBLE);
			final TextView title = suggestionView.findViewById(R.id.suggestion_title);
			title.setText(suggestion.getTitleText());
			final TextView bodyText = suggestionView.findViewById(R.id.suggestion_body_text);
			bodyText.setText(suggestion.getBodyText());
			final Button actionButton = suggestionView.findViewById(R.id.suggestion_action_button);
			actionButton.setText(suggestion.getButtonText());
			// Unlike showSuggestion, the action comes from the suggestion itself, which received
			// the activity just above.
			actionButton.setOnClickListener(suggestion.getActionListener());
			final View dismissButton = suggestionView.findViewById(R.id.suggestion_dismiss_button);
			dismissButton.setOnClickListener(v -> dismissTeamSuggestion(suggestion, v));
		}
		else
		{
			suggestionView.setVisibility(View.GONE);
		}
	}

	/**
	 * Disables editability for profile stats when not the user's own profile page
	 */
	public void disableEditing()
	{
		if(followButton != null)
		{
			// The follow button responds only for profiles whose status is "Active" or
			// "Suspended"; any other or missing status disables it.
			if(profile.activeStatus != null && (profile.activeStatus.equals("Active") || profile.activeStatus.equals("Suspended")))
				followButton.setOnClickListener(this);
			else
				followButton.setEnabled(false);
		}
		// Removing the listeners undoes enableEditing when the same page is bound to someone
		// else's profile.
		if(profilePicView != null)
			profilePicView.setOnClickListener(null);
		if(userNameView != null)
			userNameView.setOnClickListener(null);
		if(headlineView != null)
		{
			headlineView.setOnClickListener(null);
			// An empty hint hides the headline prompt that enableEditing sets for the owner.
			if(TextUtils.isEmpty(headlineView.getText()))
				headlineView.setHint("");
		}
	}

	/**
	 * Enables editability for profile stats when it is the user's own profile page
	 */
	public void enableEditing()
	{
		if(followButton != null)
			followButton.setVisibility(View.GONE);
		// The picture editor is not attached when the app reports a fragment start activity.
		if(profilePicView != null && !AppUtils.isFragmentStartActivity())
		{
			profilePicView.setOnClickListener(this::onProfilePicClick);
		}
		if(userNameView != null)
		{
			userNameView.setOnClickListener(this::onUserNameClick);
			// The edit-profile tip is shown only when it has not been marked in preferences, the
			// profile looks incomplete and the user has at least 2 buzzes. For example, a user
			// with 1 buzz never sees it.
			if(!AppManager.getPreferences().getBoolean("onboarding_edit_profile", false) && !hasCompletedProfile())
			{
				if(AppManager.currentProfile != null && AppManager.currentProfile.buzzes >= 2)
				{
					OnboardingTip tip = new OnboardingTip("onboarding_edit_profile", "round_rect", 0, getResources().getString(R.string.onboarding_edit_profile));
					tip.setPlacement(12);
					OverlayActivity.showOverlay((Activity) getContext(), basicInfoLayout, tip);
				}
			}
		}
		if(headlineView != null)
		{
			if(headlineView.getText().equals(""))
				headlineView.setHint(R.string.your_headline);
			// Clicking the headline opens the headline dialog through onHeadlineClick.
			headlineView.setOnClickListener(this::onHeadlineClick);
		}
	}

	/**
	 * Displays a confirm dialog for hiding a community
	 *
	 * @param profile the member community
	 */
	public void confirmHideCommunity(Profile profile)
	{
		// Acts only on a bound community page; the null negative listener leaves cancel to the
		// dialog helper.
		if(profile != null && this.profile != null && this.profile.contentType.equalsIgnoreCase("Community"))
		{
			AlertDialog dialog = DialogHelper.buildDialog(getResources().getString(R.string.are_you_sure_title),
				getResources().getString(R.string.hide_community_message),
				getResources().getString(R.string.hide),
				getResources().getString(R.string.cancel),
				getContext(),
				(dialog1, which) -> onHideConfirmed(profile, dialog1, which),
				null);
			dialog.show();
		}
	}

	/**
	 * Displays leave / join dialog
	 *
	 * @param profile community profile being sought
	 */
	public void onMembershipClick(Profile profile)
	{
		// Only a bound community page responds. A showing progress dialog or an open leave dialog
		// blocks further clicks.
		if(profile != null && this.profile != null && this.profile.contentType.equalsIgnoreCase("Community"))
		{
			if (progressDialog != null && progressDialog.isShowing())
				return;
			if (leaveInProgress)
				return;
			String membershipStatus = AppManager.currentProfile.getCommunityMembershipStatus(this.profile.id);
			// Any status other than "ManuallyJoined", including auto-joined, takes the join path.
			if (membershipStatus.equals("ManuallyJoined"))
			{
				// The message is the prefix, the community name and the suffix, then a blank line
				// and the note.
				StringBuilder message = new StringBuilder(getResources().getString(R.string.leave_community_prefix)).append(" ").append(profile.name)
					.append(" ").append(getResources().getString(R.string.leave_community_suffix))
					.append(System.getProperty("line.separator")).append(System.getProperty("line.separator"))
					.append(getResources().getString(R.string.leave_community_note));
				AlertDialog dialog = DialogHelper.buildDialog(
						getResources().getString(R.string.leave_community_title),
						message.toString(),
						getResources().getString(R.string.dialog_yes),
						getResources().getString(R.string.dialog_no),
						getContext(),
						(dialog1, which) -> onLeaveConfirmed(profile, dialog1, which),
						(dialog1, which) -> onLeaveCancelled(dialog1, which));
				// The button is disabled while the confirm dialog is open; the cancel handler or a
				// later membership response enables it again.
				membershipButton.setEnabled(false);
				dialog.show();
				leaveInProgress = true;
			}
			else
			{
				if(progressDialog != null && progressDialog.isShowing())
					return;
				// Communities that need a password ask for it first, and onJoinPasswordEntered
				// sends the request.
				if (profile.joinEligibility.passwordRequired)
				{
					// Stops a second password dialog from opening. Any answer to the dialog, or
					// closing it, clears the flag.
					if(joinInProgress)
						return;
					DialogHelper.showPasswordDialog((Activity) getContext(), getResources().getString(R.string.enter_password),
							getResources().getString(R.string.please_enter_password_to_join_community), getResources().getString(R.string.submit),
							(dialog, which) -> onJoinPasswordEntered(profile, dialog, which), (dialog, which) -> { dialog.dismiss(); joinInProgress = false; });
					joinInProgress = true;
				}
				else
				{
					// Without a password the join is sent at once and the button shows member
					// right away; the response or error handler settles it.
					ApiRequest request = ApiEndpoints.joinCommunity(profile.id, true, null, ((BaseActivity)getContext()).getDeepLink());
					AppManager.getRequestManager().postAsyncWithListener(request, (Activity) getContext(), this);
					membershipButton.setEnabled(false);
					membershipButton.setActivated(true);
					membershipButton.setText(getResources().getString(R.string.member));
					progressDialog = DialogHelper.showProgressDialog(getResources().getString(R.string.joining_community), (Activity) getContext());
				}
			}
		}
	}

	/**
	 * View.OnClickListener
	 */
	@Override
	public void onClick(View v)
	{
		ApiRequest request;
		Intent intent = null;
		// Cases that build an intent only fill it; the shared block at the end adds the profile
		// and root flags and starts it.
		switch (v.getId())
		{
		case R.id.following_button:
			intent = new Intent(getContext(), FollowActivity.class);
			intent.putExtra("follow_type", getResources().getString(R.string.following));
			break;
		case R.id.followers_button:
			intent = new Intent(getContext(), FollowActivity.class);
			intent.putExtra("follow_type", getResources().getString(R.string.followers));
			break;
		case R.id.follow_button:
			boolean isSelected = AppManager.currentProfile.isFollowingUser(profileId);
			// The button flips before the request is sent, and the response handler later sets it
			// from what the server reports.
			followButton.setActivated(!isSelected);

			// When already following, the local follow list is updated before the request goes
			// out; otherwise a follow is requested.
			if (StringUtils.isNotEmpty(profileId) && AppManager.currentProfile.isFollowingUser(profileId))
			{
				request = ApiEndpoints.setFollowing(false, profileId);
				AppManager.currentProfile.unFollow(profileId);
			}
			else if (StringUtils.isNotEmpty(profileId))
				request = ApiEndpoints.setFollowing(true, profileId);
			else
				request = null;
			AppManager.getRequestManager().postAsyncWithListener(request, (Activity)getContext(), this);
			followButton.setText(followButton.isActivated() ? followingLabel : followLabel);
			// These stay unclickable until a follow response or error enables them again.
			followButton.setClickable(false);
			followingButton.setClickable(false);
			followersButton.setClickable(false);
			break;
		case R.id.community_membership_button:
			onMembershipClick(profile);
			break;
		case R.id.community_invite_button:
			// A user with neither following nor followers on a community page gets the profile's
			// share intent directly. That intent is started here and bypasses the extras added
			// below.
			if(AppManager.currentProfile.following.isEmpty() && AppManager.currentProfile.followers.isEmpty() && profile.contentType.equalsIgnoreCase("Community")) {
				Intent shareIntent = profile.getInviteFriendsIntent((Activity)getContext());
				if(shareIntent != null) {
					getContext().startActivity(shareIntent);
				}
			} else {
				intent = new Intent(getContext(), InviteUsersActivity.class);
			}
			break;
		case R.id.no_network:
			// Tapping the no-network view retries the load.
			loadData(true);
			break;
		case R.id.community_hide_button:
			confirmHideCommunity(profile);
			break;
		}
		if(intent != null)
		{
			intent.putExtra("profile_key", profile);
			intent.putExtra("root_activity", ((BaseActivity)getContext()).isRootActivity);
			getContext().startActivity(intent);
		}
	}

	/**
	 * Called when a request completes
	 */
	@Override
	public void onComplete(final int requestCode, final String response)
	{
		((Activity)getContext()).runOnUiThread(() -> handleProfileResponse(requestCode, response));
		// runOnUiThread runs the handler at once when already on the UI thread and queues it
		// otherwise, so super.onComplete may run before the handler does.
		super.onComplete(requestCode, response);
	}

	/**
	 * Called when a request fails
	 */
	@Override
	public void onError(final int requestCode, final String response, String subReason)
	{
		((Activity)getContext()).runOnUiThread(() -> handleRequestError(requestCode, response));
	}

	/**
	 * Binds profile information to the view
	 *
	 * @param profile profile parsed from the server response
	 * @param sameUser true if this is the logged in user's profile
	 */
	public void bindProfile(Profile profile, boolean sameUser)
	{
		String               imageUrl;
		Drawable             placeHolder;

		// The profile and its id are stored first because updateContentLayout, the editing methods
		// and applyVisibilityLevel all read them.
		this.profile = profile;
		profileId = profile.id;
		showLayout(statsLayout);
		impactPage.setupLayout((BaseActivity)getContext());
		impactPage.setContent(profile);
		updateContentLayout();

		// Empty lists leave the button unclickable, so an empty follow screen cannot be opened.
		if (!profile.followers.isEmpty())
			followersButton.setOnClickListener(this);
		else
			followersButton.setClickable(false);
		if (!profile.following.isEmpty())
			followingButton.setOnClickListener(this);
		else
			followingButton.setClickable(false);

		// The count and label sit on two lines, for example "3" above the followers label.
		followersButton.setText(profile.followers.size() + "\n" + getResources().getString(R.string.followers));
		followingButton.setText(profile.following.size() + "\n" + getResources().getString(R.string.following));

		if (profile.imageSizes != null && profile.imageSizes.size() > 0)
		{
			// A freshly picked image is decoded as the placeholder so the new picture stays
			// visible while the uploaded one loads. A missing file falls back to the default
			// drawable and is recorded.
			if(StatsPage.pendingImageUri != null)
			{
				try {
					placeHolder = Drawable.createFromStream(getContext().getContentResolver().openInputStream(StatsPage.pendingImageUri), StatsPage.pendingImageUri.toString());
				} catch (FileNotFoundException e) {
					placeHolder = ResourcesCompat.getDrawable(getResources(), R.drawable.content_pic_profile, null);
					AppManager.recordException(e);
				}
				StatsPage.pendingImageUri = null;
			}
			else
				placeHolder = null;
			// The URL is chosen for a 96dp target converted to pixels for this screen.
			imageUrl = ImageSize.getDensityUrl(profile.imageSizes, AppUtils.dpToPx(96f, getResources().getDisplayMetrics()));
			if(imageUrl != null)
				profilePicContainer.setBackground(null);
			Picasso.get().load(imageUrl).noFade().placeholder(placeHolder).into(profilePicView);
		}
		// A blank name falls back to the generic username label.
		userNameView.setText(StringUtils.isNotEmpty(profile.name) ? profile.name : getResources().getString(R.string.username));
		// The headline is preferred, then the description. If both are empty, the previous text
		// stays.
		if(StringUtils.isNotEmpty(profile.headline))
		{
			headlineView.setText(profile.headline);
		}
		else if(StringUtils.isNotEmpty(profile.description))
		{
			headlineView.setText(profile.description);
		}

		// Owners get the editors and their suggestion; everyone else has the editing listeners
		// removed.
		if (sameUser)
		{
			enableEditing();
			showSuggestion();
		}
		else
			disableEditing();
		if(profile.contentType.equals("Team"))
		{
			if(teamProfile != null)
				showTeamSuggestion();
		}
		// Runs last so the privacy setting decides the final visibility of the stats after
		// everything else is bound.
		applyVisibilityLevel(this.profile.maxVisibilityLevel);
	}

	/**
	 * Displays the headline dialog
	 */
	public void showHeadlineDialog()
	{
		final Dialog dialog = new Dialog(getContext());
		View root                   = View.inflate(getContext(), R.layout.update_headline, null);
		final EditText headlineEditText = root.findViewById(R.id.profile_headline);

		// The dialog starts with the current headline, and the keyboard is requested open.
		headlineEditText.setText(this.headlineView.getText());
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Button headlineButton = root.findViewById(R.id.utility_headline);
		headlineButton.setOnClickListener(v -> onHeadlineSaved(headlineEditText, dialog, v));
		Button cancelButton = root.findViewById(R.id.utility_headline_cancel);
		cancelButton.setOnClickListener(v -> onHeadlineCancelled(dialog, v));
		// Back or a tap outside cancels the dialog without pressing a button, so the flag is
		// cleared here too.
		dialog.setOnCancelListener(d -> actionInProgress = false);
		dialog.setTitle(getResources().getString(R.string.enter_headline));
		dialog.setContentView(root);
		dialog.show();
	}

	/**
	 * Displays the user name dialog
	 */
	public void showUserNameDialog()
	{
		final Dialog dialog = new Dialog(getContext());
		View root                  = View.inflate(getContext(), R.layout.update_user_name, null);
		final EditText usernameView = root.findViewById(R.id.profile_username);
		// Mirrors the headline dialog: prefilled with the shown name, keyboard requested, and
		// cancel clears the flag.
		usernameView.setText(this.userNameView.getText());
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		Button saveButton = root.findViewById(R.id.utility_signin);
		saveButton.setOnClickListener(v -> onUserNameSaved(usernameView, dialog, v));
		Button cancelButton = root.findViewById(R.id.utility_signin_cancel);
		cancelButton.setOnClickListener(v -> onUserNameCancelled(dialog, v));
		dialog.setOnCancelListener(d -> actionInProgress = false);
		dialog.setTitle(getResources().getString(R.string.enter_name));
		dialog.setContentView(root);
		dialog.show();
	}
}
