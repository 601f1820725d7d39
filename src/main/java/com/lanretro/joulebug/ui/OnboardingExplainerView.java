/*
 * Shows the privacy-policy explainer screen and makes the user accept the policy before the app
 * asks for fine location permission. showExplainer fills the title and section list from the
 * config's privacy-policy screen and then calls setupPrivacyPolicyNavBanner. That method hides the
 * next text and arrow, clears the nav bar's click listener and shows the unchecked policy row.
 * Tapping the unchecked box runs showAcceptedPrivacyPolicy, which shows the checked row and points
 * the nav bar at the permission request. Tapping the checked box resets the banner again.
 * onPermissionsResult starts location only when location is fully available, and it always moves
 * on to the next screen.
 */
package com.lanretro.joulebug.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.pbj.carebug.R;

import app.analytics.LocationHelper;

import app.account.AppUtils;

import adapters.OnboardingSectionsAdapter;

public class OnboardingExplainerView extends NestedScrollView {
    private OnboardingActivity activity;
    private RelativeLayout navBar;

    public OnboardingExplainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 1144 is the request code that the permission result comes back with.
     */
    private void onLocationPermissionClicked(View view) {
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                1144);
    }

    /**
     * Tapping the checked box undoes acceptance by rebuilding the unchecked banner with the same
     * label text.
     */
    private void onPrivacyBoxClicked(String showCheckLabel, View view) {
        setupPrivacyPolicyNavBanner(showCheckLabel);
    }

    /**
     * Accepted state: swaps which container is shown, shows the next text and arrow and wires the nav bar
     * to the permission request.
     */
    private void showAcceptedPrivacyPolicy(View checkedContainer, CheckBox checkedBox, String showCheckLabel, View uncheckedContainer, TextView uncheckedText, RelativeLayout nextArrow, View v1) {
        checkedContainer.setVisibility(VISIBLE);
        checkedBox.setChecked(true);
        checkedBox.setOnClickListener(view -> onPrivacyBoxClicked(showCheckLabel, view));
        uncheckedContainer.setVisibility(GONE);
        navBar.findViewById(R.id.onboarding_next_text).setVisibility(VISIBLE);
        nextArrow.setVisibility(VISIBLE);

        // The nav bar becomes clickable again only here, since setupPrivacyPolicyNavBanner cleared
        // its listener.
        setLocationButton(navBar);
    }

    /**
     * Needs both the device location setting and the runtime permission; either one missing
     * returns false.
     */
    public boolean hasLocationPermission() {
        boolean locationEnabled = LocationHelper.isLocationEnabled();
        int perm = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION);
        boolean permissionGranted = perm == PackageManager.PERMISSION_GRANTED;

        return locationEnabled && permissionGranted;
    }

    private void setupPrivacyPolicyNavBanner(String showCheckLabel) {
        TextView bottomText = findViewById(R.id.onboarding_next_text);
        RelativeLayout nextArrow = findViewById(R.id.onboarding_next_arrow);
        bottomText.setVisibility(GONE);
        nextArrow.setVisibility(GONE);

        // With no listener, the nav bar does nothing until the policy is accepted.
        navBar.setOnClickListener(null);

        View uncheckedContainer = navBar.findViewById(R.id.onboarding_unchecked_privacy_policy);
        uncheckedContainer.setVisibility(VISIBLE);
        TextView uncheckedText = uncheckedContainer.findViewById(R.id.onboarding_privacy_text);
        uncheckedText.setMovementMethod(LinkMovementMethod.getInstance());
        String privacyPolicyLink = AppUtils.getPolicyLink(activity);
        // A null or empty label falls back to the default accept string. The label actually used
        // is passed on to showAcceptedPrivacyPolicy, so a later reset shows the same text.
        String showCheckLabelText = TextUtils.isEmpty(showCheckLabel) ?
                getResources().getString(R.string.i_accept_privacy_policy) :
                showCheckLabel;
        // The literal POLICY_LINK placeholder is replaced before HTML parsing, so a label that
        // uses it inside an anchor becomes a link that the movement method above lets the user
        // tap.
        String uncheckedTextSpanned = showCheckLabelText.replace("POLICY_LINK", privacyPolicyLink);

        uncheckedText.setText(Html.fromHtml(uncheckedTextSpanned));
        CheckBox uncheckedBox = uncheckedContainer.findViewById(R.id.onboarding_check_box);
        uncheckedBox.setChecked(false);

        View checkedContainer = findViewById(R.id.onboarding_checked_privacy_policy);
        // INVISIBLE rather than GONE keeps the checked row's space in the layout while the
        // unchecked row is shown.
        checkedContainer.setVisibility(INVISIBLE);
        TextView checkedText = checkedContainer.findViewById(R.id.onboarding_privacy_text);
        checkedText.setMovementMethod(LinkMovementMethod.getInstance());
        // The checked copy draws both the text and the link in the normal font color.
        checkedText.setTextColor(getResources().getColor(R.color.fontColor));
        checkedText.setLinkTextColor(getResources().getColor(R.color.fontColor));
        checkedText.setText(Html.fromHtml(uncheckedTextSpanned));
        CheckBox checkedBox = checkedContainer.findViewById(R.id.onboarding_check_box);

        // Only the unchecked box accepts the policy. The views captured here are the ones
        // showAcceptedPrivacyPolicy later swaps between.
        uncheckedBox.setOnClickListener((view) -> showAcceptedPrivacyPolicy(checkedContainer, checkedBox, showCheckLabelText, uncheckedContainer, uncheckedText, nextArrow, view));
    }

    public void showExplainer() {
        activity = (OnboardingActivity) getContext();
        activity.showView(R.id.onboarding_explainer_screen);

        OnboardingScreen onboardingScreen = activity.findScreen(OnboardingScreen.ScreenType.screen_privacy_policy);
        TextView title = findViewById(R.id.screen_title);

        // A null or empty header hides the title instead of leaving it blank.
        if (onboardingScreen.header != null && !onboardingScreen.header.isEmpty()) {
            title.setText(onboardingScreen.header);
        }
        else {
            title.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = findViewById(R.id.onboarding_recycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(activity);
        recyclerView.setLayoutManager(layoutManager);
        // Turned off so the list moves with this scroll view instead of scrolling on its own.
        recyclerView.setNestedScrollingEnabled(false);
        // navBar is assigned before the adapter and the banner setup, because both use it.
        navBar = findViewById(R.id.onboarding_nav_bar);
        OnboardingSectionsAdapter adapter = new OnboardingSectionsAdapter(onboardingScreen.sections, activity, navBar);

        recyclerView.setAdapter(adapter);
        setupPrivacyPolicyNavBanner(onboardingScreen.footerPrivacyPolicyText);
    }

    public void onPermissionsResult(int[] grantResults) {
        // The permission is checked again through hasLocationPermission, so location starts only
        // when the device setting is also on. An empty result array skips location, but the next
        // screen is still shown.
        if (grantResults.length > 0 && hasLocationPermission()) {
            activity.requestLocation();
        }
        activity.showNextScreen();
    }

    public void setLocationButton(View button) {
        // A null view is skipped, so nothing is wired.
        if (button != null) {
            button.setOnClickListener(view -> onLocationPermissionClicked(view));
        };
    }
}
