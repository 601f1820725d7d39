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

/**
 * Audience screen: the organization family and organization pickers of the config's audience
 * sections. The pick is kept in OrganizationDataProvider, which the login requests read.
 */
public class OnboardingAudienceView extends RelativeLayout {
    public OnboardingAudienceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private static void onNavBarClicked(OnboardingActivity activity, View view) {
        activity.showNextScreen();
    }

    public void showAudience() {
        OnboardingActivity activity = (OnboardingActivity) getContext();
        activity.showView(R.id.onboarding_select_organization);

        OnboardingScreen onboardingScreen = activity.findScreen(OnboardingScreen.ScreenType.screen_audience);
        TextView title = findViewById(R.id.screen_title);
        if (onboardingScreen.header != null && !onboardingScreen.header.isEmpty()) {
            title.setText(onboardingScreen.header);
        }
        else {
            title.setVisibility(View.GONE);
        }

        RecyclerView recyclerView = findViewById(R.id.onboarding_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setNestedScrollingEnabled(false);

        RelativeLayout navBar = findViewById(R.id.onboarding_nav_bar);
        navBar.findViewById(R.id.onboarding_next_text).setVisibility(VISIBLE);
        navBar.findViewById(R.id.onboarding_next_arrow).setVisibility(VISIBLE);
        navBar.setOnClickListener(view -> onNavBarClicked(activity, view));

        recyclerView.setAdapter(new OnboardingSectionsAdapter(onboardingScreen.sections, activity, navBar));
    }
}
