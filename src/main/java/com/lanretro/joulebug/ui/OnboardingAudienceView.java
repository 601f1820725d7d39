package com.lanretro.joulebug.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.lanretro.joulebug.data.OnboardingScreen;
import com.lanretro.joulebug.pbj.carebug.R;

/**
 * Audience screen: the organization family and organization pickers of the config's audience
 * sections, laid out like the country screen. The pick is kept in OrganizationDataProvider, which
 * the login requests read.
 */
public class OnboardingAudienceView extends OnboardingSelectCountryView {
    public OnboardingAudienceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void showAudience() {
        showSections(R.id.onboarding_select_organization, OnboardingScreen.ScreenType.screen_audience);
    }
}
