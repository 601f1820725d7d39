/*
 * Shows the duplicate accounts passed in the "duplicateUsers" extra and lets the user pick one,
 * returning its id to the caller. onCreate validates the intent data, fills a list with a header
 * and one row per profile, and routes row taps to onProfileItemClicked. A tap either offers
 * sign-up or opens a confirmation dialog whose continue action calls returnChosenProfile. A
 * separate Facebook path runs through onActivityResult and loginWithFacebook, and its server reply
 * reaches onComplete. That path saves the session and finishes with RESULT_CANCELED. The
 * loginContext field, set once in onCreate, decides which of the two tap behaviours applies.
 */
package com.lanretro.joulebug.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.ui.DensityImageView;

import api.ApiEndpoints;

import app.account.AppManager;
import app.account.AppUtils;

import app.analytics.DialogHelper;

import auth.AuthProvider;

import adapters.AdapterUpdater;

import java.util.ArrayList;

public class DuplicateLoginActivity extends BaseActivity
{
    public FacebookConnector facebookConnector;
    /**
     * Defaults to "email" and is replaced only when the launching intent carries a "context"
     * extra; onProfileItemClicked is the only reader.
     */
    private String loginContext = "email";

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);

        // If the container or its nested users list is missing, the activity closes before any
        // view is bound, and no result is set, so the caller sees the default RESULT_CANCELED.
        Profile responseContainer = (Profile) getIntent().getSerializableExtra("duplicateUsers");
        if (responseContainer == null || responseContainer.response == null || responseContainer.response.users == null) {
            finish();
            return;
        }

        if (getIntent().hasExtra("context")) {
            loginContext = getIntent().getStringExtra("context");
        }

        // A raw list: items are cast to Profile only when a row is clicked.
        ArrayList users = responseContainer.response.users;
        SwipeRefreshLayout swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        // Pull-to-refresh is disabled because the list comes entirely from the intent and nothing
        // here reloads it.
        if(swipeRefreshLayout!= null) {
            swipeRefreshLayout.setEnabled(false);
            swipeRefreshLayout.setVisibility(View.VISIBLE);
        }

        if(findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }

        ListView listView = findViewById(R.id.list_view);
        View headerView = View.inflate(this, R.layout.list_header_default, null);
        // The header is added as non-selectable, but it still takes adapter position 0, which is
        // why click handling subtracts the header count.
        listView.addHeaderView(headerView, null, false);
        findTextView(R.id.header_instructions_text).setText(getString(R.string.account_deduplication_instructions));

        listView.setAdapter(new AdapterUpdater<Profile, DuplicateLoginActivity.ProfileViewHolder>(this, users, R.layout.duplicate_account_view)
        {
            @Override
            public DuplicateLoginActivity.ProfileViewHolder createViewHolder(View itemView)
            {
                DuplicateLoginActivity.ProfileViewHolder viewHolder = new DuplicateLoginActivity.ProfileViewHolder();
                viewHolder.profileView = itemView.findViewById(R.id.profile_view);
                viewHolder.nameView = itemView.findViewById(R.id.account_name);
                viewHolder.pointsView = itemView.findViewById(R.id.account_points);
                viewHolder.lastSeenView = itemView.findViewById(R.id.account_last_seen);
                viewHolder.pictureView = viewHolder.profileView.findViewById(R.id.profile_pic);

                return viewHolder;
            }

            @Override
            public void bindViewHolder(final Profile profile, DuplicateLoginActivity.ProfileViewHolder holder, int position)
            {
                holder.nameView.setText(profile.name);
                holder.pointsView.setText(String.valueOf(profile.score));
                // formatDate can return null, checked on the next line; in that case the raw
                // lastSeen string is shown unchanged.
                String lastSeen = AppUtils.formatDate(profile.lastSeen, "hh:mm a MM dd, yyyy");
                holder.lastSeenView.setText(lastSeen == null ? profile.lastSeen : lastSeen);

                // The picture is requested at 40 dp converted to pixels for the current screen
                // density, with the default profile drawable as placeholder.
                holder.pictureView.loadImage(profile.imageSizes,
                        R.drawable.content_pic_profile,
                        AppUtils.dpToPx(40.0F, DuplicateLoginActivity.this.getResources().getDisplayMetrics()));
            }
        });

        listView.setOnItemClickListener((parent, view, position, id) -> onProfileItemClicked(listView, users, parent, view, position, id));
    }

    /**
     * One listener finishes the activity without setting a result; the other only cancels the
     * dialog, so the user stays on the list.
     */
    private void showCancelConfirmation()
    {
        DialogInterface.OnClickListener dismissListener = (dialog, which) -> dismissDialog(dialog, which);
        DialogInterface.OnClickListener listener = (dialog, which) -> finishOnCancel(dialog, which);

        DialogHelper.buildDialog(getString(R.string.are_you_sure_title),
                getString(R.string.deduplication_cancel), getString(R.string.go_back), getString(R.string.cancel),
                this, listener, dismissListener).show();
    }

    /**
     * A null profile or id closes the activity with no result. Otherwise only the continue
     * listener acts, and the cancel side gets null.
     */
    private void confirmProfileChoice(final Profile profile)
    {
        if (profile == null || profile.id == null) {
            finish();
            return;
        }

        DialogInterface.OnClickListener returnListener = (dialog, which) -> returnChosenProfile(profile, dialog, which);
        String profileName = profile.name;
        String message = getString(R.string.deduplication_confirm_message, profileName);

        DialogHelper.buildDialog(
                getString(R.string.select) + " " + profileName + "?", message,
                getString(R.string.continue_string), getString(R.string.cancel),
                this, returnListener, null).show();
    }

    private static void dismissDialog(DialogInterface dialog, int which)
    {
        dialog.cancel();
    }

    private void finishOnCancel(DialogInterface dialog, int which)
    {
        finish();
    }

    private void returnChosenProfile(Profile profile, DialogInterface dialog, int which)
    {
        // The custom result code 1000 is the success signal, so a caller checking for RESULT_OK
        // will not see the chosen id.
        setResult(1000, (new Intent()).putExtra("chosenLoginID", profile.id));
        finish();
    }

    private void openSignUp(DialogInterface dialog, int which)
    {
        AppUtils.openAuthScreen(this);
    }

    /**
     * Example: with one header, tapping the first account gives position 1, shifted to 0. Tapping
     * the header gives -1, and an out-of-range index is ignored.
     */
    private void onProfileItemClicked(ListView listView, ArrayList profiles, AdapterView parent, View view, int position, long id)
    {
        int shiftedPosition = position - listView.getHeaderViewsCount();
        if (shiftedPosition < 0 || shiftedPosition >= profiles.size()) {
            return;
        }

        Profile clickedItem = (Profile) profiles.get(shiftedPosition);
        // In the email context, picking the account that is already current offers sign-up
        // instead of returning a choice.
        if (loginContext.equals("email")
                && (AppManager.currentProfile != null && AppManager.currentProfile.id.equals(clickedItem.id))) {
            // the user has not signed up yet, offer sign-up instead
            DialogInterface.OnClickListener signUpListener = (dialog, which) -> openSignUp(dialog, which);
            // The sign-up action opens the auth screen but does not finish this activity, so
            // returning lands back on the list.
            DialogHelper.buildDialog(getString(R.string.sign_up),
                    getString(R.string.you_have_not_signed_up_yet), getString(R.string.ok), getString(R.string.cancel),
                    this, signUpListener, null).show();
            return;
        }

        confirmProfileChoice((Profile) profiles.get(shiftedPosition));
    }

    /**
     * Nothing happens unless the connector exists, is open and resultCode is RESULT_OK. The
     * request passes this activity as its callback, so the server reply arrives in onComplete or
     * onError.
     */
    private void loginWithFacebook(final int resultCode)
    {
        if (facebookConnector != null && facebookConnector.isOpened()) {
            // Only the first element of the token array is sent.
            if (resultCode == RESULT_OK) {
                String[] accessTokens = facebookConnector.getAccessToken();

                // Register authorized token with server
                AppManager.getRequestManager().postAsync(
                        ApiEndpoints.loginWithSocialProvider(AuthProvider.facebook, accessTokens[0], null, null), this);
            }
        }
    }

    /**
     * A null authentication is ignored. Otherwise the whole object is written to user.json, and
     * the access token is stored both in preferences and in AppManager. The stored last-refresh
     * time is reset to 0.
     */
    void saveAuthentication(Authentication authentication)
    {
        if (authentication != null) {
            AppUtils.writeToFile(authentication.toString(), "user.json");
            SharedPreferences sharedPreferences = AppManager.getPreferences();
            sharedPreferences.edit().putString("access_token", authentication.access_token).apply();
            AppManager.accessToken = authentication.access_token;
            sharedPreferences.edit().putLong("prefs_last_data_refresh", 0L).apply();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request 14 is handled. Result 91581 forwards the intent to the connector with fixed
        // values, then starts the server login. Result 5 with data saves the "user" extra, and any
        // other result code is ignored.
        if (requestCode == 14) {
            if (resultCode == 91581) {
                if (facebookConnector != null) {
                    facebookConnector.onActivityResult(64206, RESULT_OK, intent);
                }

                loginWithFacebook(RESULT_OK);
            } else if (resultCode == 5 && intent != null) {
                saveAuthentication((Authentication) intent.getSerializableExtra("user"));
            }
        }
    }

    /**
     * Back never closes the screen directly; it always goes through the cancel confirmation.
     */
    @Override
    public void onBackPressed()
    {
        showCancelConfirmation();
    }

    @Override
    public void onComplete(int requestId, String response)
    {
        // Only request 151 is handled. Setting RESULT_CANCELED after a social login
        // tells the caller that no profile was chosen here.
        if (requestId == 151) {
            AppUtils.saveSession(this, response);
            setResult(RESULT_CANCELED);
            finish();
        }

    }

    /**
     * Errors are ignored, so after a failed social login the user stays on the list with nothing
     * shown.
     */
    @Override
    public void onError(int requestId, String response, String errorMessage)
    {
    }

    /**
     * Caches the row's views; pictureView is looked up inside profileView rather than the whole
     * row.
     */
    class ProfileViewHolder
    {
        public View profileView;
        public TextView nameView;
        public TextView pointsView;
        public TextView lastSeenView;
        public DensityImageView pictureView;
    }
}
