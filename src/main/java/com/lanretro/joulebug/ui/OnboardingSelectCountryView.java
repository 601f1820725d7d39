/*
 * Shows a country-selection screen built from the sections of the config's screen_country entry,
 * with a nav bar that always moves on to the next screen. showSections holds the whole setup and
 * takes the view id and screen type as parameters. Because it is protected, subclasses can reuse
 * it for other screen types.
 */
package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.pbj.carebug.R;

import adapters.OnboardingSectionsAdapter;

public class OnboardingSelectCountryView extends RelativeLayout {
    public OnboardingSelectCountryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Static and given the activity, so the listener needs nothing from this view's state.
     */
    private static void onNavBarClicked(OnboardingActivity activity, View view) {
        activity.showNextScreen();
    }

    public void showCountries() {
        showSections(R.id.onboarding_select_country, OnboardingScreen.ScreenType.screen_country);
    }

    /**
     * Shows this view as the screen with the given id and lists the sections of the config's
     * screen of that type.
     */
    protected void showSections(int viewId, OnboardingScreen.ScreenType type) {
        OnboardingActivity activity = (OnboardingActivity) getContext();
        activity.showView(viewId);

        OnboardingScreen onboardingScreen = activity.findScreen(type);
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
        // Turned off so the list does not scroll on its own inside its parent.
        recyclerView.setNestedScrollingEnabled(false);

        RelativeLayout navBar = findViewById(R.id.onboarding_nav_bar);
        navBar.findViewById(R.id.onboarding_next_text).setVisibility(VISIBLE);
        navBar.findViewById(R.id.onboarding_next_arrow).setVisibility(VISIBLE);
        // The nav bar is armed at once, with no condition the user must meet first, unlike the
        // explainer and create-organization steps.
        navBar.setOnClickListener(view -> onNavBarClicked(activity, view));

        // The nav bar is handed to the adapter together with the sections.
        OnboardingSectionsAdapter adapter = new OnboardingSectionsAdapter(onboardingScreen.sections, activity, navBar);
        recyclerView.setAdapter(adapter);
    }
}
