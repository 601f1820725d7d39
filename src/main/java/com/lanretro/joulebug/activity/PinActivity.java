/*
 * Hosts the pin screen: a ViewPager of category pages linked to the inherited tab layout and
 * filled from AppManager.gameData. onCreate builds the pager before setupActionBar so that
 * loadPins can fill it, then restores the remembered tab. onResume reloads pins, requests fresh
 * game data through a callback that dispatches by request id, may show the nav-drawer tip through
 * OverlayActivity, and fetches categories once when the "update_categories" flag is set. The
 * static currentPage, kept in step with the selected page, and PinDetailActivity's static id form
 * the shared-element transition names, and onActivityReenter holds the return transition until the
 * matching list row is selected and the page refreshed.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.core.app.SharedElementCallback;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pages.PinOverviewPage;
import com.lanretro.joulebug.pbj.carebug.R;

import ui.TabLayoutHelper;
import ui.OnboardingTip;

import app.analytics.DialogHelper;

import java.util.List;
import java.util.Map;

import app.account.AppUtils;

import adapters.PinPagerAdapter;

import app.account.AppManager;

import api.ApiRequest;
import api.ApiEndpoints;
import api.ApiCallback;

public class PinActivity extends BaseActivity {

    private ViewPager viewPager;
    /**
     * Static so the shared-element callback and returns from other activities can read the
     * selected page index; setupPager's listener keeps it current.
     */
    public static int currentPage = 0;

    /**
     * Shows the nav-drawer tip only when the drawer, profile and toolbar exist, the tip has not
     * been seen and the profile has more than one buzz.
     */
    private void showNavDrawerHint() {
        if (drawerLayout == null || AppManager.currentProfile == null || toolbar == null) {
            return;
        }
        final SharedPreferences prefs = AppManager.getPreferences();
        if (prefs.getBoolean("onboarding_navdrawer", false) || AppManager.currentProfile.buzzes <= 1) {
            return;
        }
        if (AppManager.notificationCounts != null) {
            AppManager.notificationCounts.leaderboard++;
        }
        ImageButton navButton = null;
        // The loop keeps overwriting navButton, so the last ImageButton child of the toolbar is
        // highlighted; with none found, showOverlay receives null and shows a centred tip with no
        // hole.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if ((toolbar.getChildAt(i) != null) && (toolbar.getChildAt(i) instanceof ImageButton)) {
                navButton = (ImageButton) toolbar.getChildAt(i);
            }
        }
        OnboardingTip onboardingTip = new OnboardingTip("onboarding_navdrawer", "round_rect", 12.0f, getString(R.string.onboarding_navdrawer));
        // OverlayActivity uses this value as the start delay of its fade-in, so the tip appears
        // 800 ms after the overlay resumes.
        onboardingTip.setDelay(800);
        OverlayActivity.showOverlay(this, navButton, onboardingTip);
    }

    private void markOverlaysSeen() {
        // With more than 10 buzzes (11 qualifies, 10 does not) the five pin and buzz tips are
        // marked seen so they never show.
        if (AppManager.currentProfile != null && AppManager.currentProfile.buzzes > 10) {
            OverlayActivity.setOverlayFlags(
                    true, "onboarding_pin",
                    "onboarding_buzz_pin",
                    "onboarding_buzz_photo",
                    "onboarding_buzz_swipe",
                    "onboarding_navdrawer");
        }
    }

    private void setupActionBar() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(getString(R.string.app_name_short));
        }
        getWindow().getDecorView().setBackgroundColor(getResources().getColor(R.color.bg_color_secondary));
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        AppUtils.setSelectedSection(this, "buzz");
        tabLayout.setVisibility(View.VISIBLE);
        loadPins(true);
        // A selectedTab of -1 means no tab is remembered, so the pager opens on page 1 by default.
        if (viewPager != null && viewPager.getAdapter() != null && AppManager.selectedTab == -1) {
            viewPager.setCurrentItem(1);
        }
    }

    /**
     * Refreshes the page and then releases the enter transition that onActivityReenter postponed;
     * a NullPointerException during the release is recorded rather than crashing the screen.
     */
    private void finishReenter(PinOverviewPage page) {
        page.refresh();
        try {
            supportStartPostponedEnterTransition();
        } catch (NullPointerException e) {
            AppManager.recordException(e);
        }
    }

    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        // Returning from another screen reloads pins, with the adapter update only when the
        // "update_categories" flag is set; the flag itself is cleared in onResume.
        final boolean updatePins = AppManager.getPreferences().getBoolean("update_categories", false);
        loadPins(updatePins);
        // The return transition is held until the list has scrolled to
        // PinDetailActivity.currentIndex, so the shared views exist in their final positions when
        // it runs.
        supportPostponeEnterTransition();
        if (viewPager != null) {
            // Pages are tagged with their pager index, so the tag lookup finds the page currently
            // shown.
            if (viewPager.findViewWithTag(viewPager.getCurrentItem()) != null) {
                final PinOverviewPage currentPage = viewPager.findViewWithTag(viewPager.getCurrentItem());
                currentPage.getListView().setSelection(PinDetailActivity.currentIndex);
                // The 30 ms delay gives the list a chance to lay out at the new selection before
                // the page refreshes and the transition starts.
                currentPage.getListView().postDelayed(() -> finishReenter(currentPage), 30L);
            }
        }
        super.onActivityReenter(resultCode, data);
    }

    /**
     * Keeps the tab strip's horizontal scroll across the update: update true passes the categories
     * to the adapter and links and styles the tabs the first time, while false calls
     * clearCategories on the adapter instead.
     */
    private void updateTabs(final boolean update, final PinPagerAdapter adapter) {
        int scroll = tabLayout.getScrollX();

        if (update) {
            if (adapter != null) {
                adapter.setCategories(AppManager.gameData.categories);
            }
            // Tabs are only linked and styled when none exist yet, so repeated updates do not
            // rebuild them.
            if (tabLayout.getTabCount() == 0) {
                tabLayout.setupWithViewPager(viewPager);
                TabLayoutHelper.styleTabs(tabLayout, this);
                if (viewPager != null && viewPager.getAdapter() != null
                        && AppManager.selectedTab == -1) {
                    viewPager.setCurrentItem(1);
                }
            }
        } else {
            if (adapter != null) {
                adapter.clearCategories(AppManager.gameData.categories);
            }
        }
        tabLayout.setScrollX(scroll);
    }

    private boolean hasCategories() {
        return (AppManager.gameData != null &&
                !AppManager.gameData.categories.isEmpty());
    }

    /**
     * Without categories a loading message is shown and nothing else happens; otherwise the pager
     * must be visible, and the tab update runs on the UI thread because callers include network
     * callbacks.
     */
    void loadPins(boolean update) {
        if (!hasCategories()) {
            DialogHelper.showLoadingMessage(R.string.loading_your_pins, this);
            return;
        }
        if (viewPager == null || viewPager.getVisibility() != View.VISIBLE) {
            return;
        }
        final PinPagerAdapter adapter = (PinPagerAdapter) viewPager.getAdapter();
        runOnUiThread(() -> updateTabs(update, adapter));
        DialogHelper.resetLoadingState(this);
    }

    void setupPager() {
        PinPagerAdapter adapter = new PinPagerAdapter(this);
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }
            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Both values follow the selected page: currentPage feeds the transition names and
                // selectedTab is restored by onCreate.
                currentPage = position;
                AppManager.selectedTab = position;
            }
        });
    }

    @Override
    public void onComplete(int requestId, String response) {
        // The categories requested when "update_categories" was set replace the game data.
        if (requestId == 101) {
            // The profile response is applied before the pins reload, and the reload runs on the
            // UI thread because this callback may arrive from a network thread.
            AppUtils.onProfileLoaded(this, response);
            runOnUiThread(() -> loadPins(true));
        }
        super.onComplete(requestId, response);
    }

    /**
     * super.onCreate is not called directly here; setupActivity from the base class is used
     * instead.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, false, R.layout.pin_activity_layout, R.menu.activity_pin_search, getString(R.string.buzz_activity), "true");
        viewPager = findViewById(R.id.view_pager);
        SharedElementCallback transitionListener = new SharedElementCallback() {
            @Override
            public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
                // The framework's names are replaced with six names built from the pin id and
                // page, for example pin id 42 on page 3 gives "pin_title423"; each view is found
                // by a tag equal to its name.
                names.clear();
                names.add("pin_title" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_view" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_cover_photo" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_shared" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_challenge_icon" + PinDetailActivity.currentPinId + currentPage);
                names.add("pin_challenge_count" + PinDetailActivity.currentPinId + currentPage);
                sharedElements.clear();
                for (String name : names) {
                    sharedElements.put(name, viewPager.findViewWithTag(name));
                }
                super.onMapSharedElements(names, sharedElements);
            }
        };
        // The same callback serves entering and exiting, so both directions map the same six
        // views.
        setEnterSharedElementCallback(transitionListener);
        setExitSharedElementCallback(transitionListener);
        markOverlaysSeen();
        // The suggestion cards that stats pages offer are built from this screen.
        AppManager.suggestions = Suggestion.generateSuggestions(this);
        AppManager.getPreferences().edit().putLong("prefs_last_data_refresh", 0).apply();
        // The adapter must exist before setupActionBar, because loadPins and setCurrentItem read
        // it; the remembered tab is restored once setupActionBar has filled the pager.
        setupPager();
        setupActionBar();
        if (AppManager.selectedTab > -1) {
            // Restoring after setupActionBar lets the remembered tab override the default page 1
            // chosen there.
            AppUtils.restorePagerIndex(viewPager, AppManager.selectedTab);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.search_actionbar_item) {
            final Intent intent = new Intent(this, PinSearchActivity.class);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Without an action view the search item acts as a plain menu button, so a tap reaches
        // onOptionsItemSelected and opens PinSearchActivity.
        menu.findItem(R.id.search_actionbar_item).setActionView(null);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Pins are first filled from the cached game data, then refreshed as each response of the
        // game-data load arrives.
        loadPins(true);
        AppManager.loadGameData(this, new ApiCallback() {
            // Creates the section dialog only when none is showing, so repeated responses do not
            // stack dialogs.
            void ensureDialog() {
                if (pendingDialog == null || !pendingDialog.isShowing()) {
                    pendingDialog = AppUtils.createSectionDialog(PinActivity.this, "buzz");
                }
            }

            @Override
            public void onComplete(int requestId, String response) {
                switch (requestId) {
                    case 101:
                        AppUtils.onProfileLoaded(PinActivity.this, response);
                        loadPins(true);
                        break;
                    case 121:
                        AppUtils.onBadgesLoaded(PinActivity.this, response);
                        break;
                    case 501:
                        ChallengeDataManager.updateChallengeData(response, true);
                        // Challenge data triggers the non-update path, which calls clearCategories
                        // on the adapter instead of setCategories.
                        loadPins(false);
                        break;
                    case 3592:
                        AppUtils.onImpactConversionsLoaded(PinActivity.this, response);
                        break;
                }
                // Runs after every response id, including ids the switch ignores.
                runOnUiThread(this::ensureDialog);
            }

            @Override
            public void onError(int requestId, String response, String message) {

            }
        });
        AppUtils.setSelectedSection(this, "buzz");
        showNavDrawerHint();
        SharedPreferences prefs = AppManager.getPreferences();
        // The flag is cleared before the request is sent, so one set of the flag gives one
        // categories request; its response reaches this activity's onComplete.
        if (prefs.getBoolean("update_categories", false)) {
            prefs.edit().putBoolean("update_categories", false).apply();
            ApiRequest request = ApiEndpoints.getCategoriesWithLocation();
            AppManager.getRequestManager().getAsync(request, this);
        }
    }

}
