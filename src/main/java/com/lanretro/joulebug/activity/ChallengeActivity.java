/*
 * Hosts a tabbed ViewPager whose first pages take their titles from a resource array and whose
 * remaining pages are one leaderboard per challenge-eligible community of the current profile.
 * pageTitles and eligibleProfiles are shared state: reloadChallenges rebuilds both, and the inner
 * adapter reads them to count, title and build pages, so they must be refilled before the adapter
 * is set or reloaded. Each page is tagged with its position, and refreshPages uses those tags to
 * find the shown leaderboard and the overview page and reload their data. onCreate builds the
 * pager through a forced reload, while onResume refreshes the pages and rebuilds the tabs only
 * when the number of eligible communities has changed.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserMicro;
import com.lanretro.joulebug.pages.ChallengeOverviewPage;
import com.lanretro.joulebug.pages.LeaderboardListPage;
import com.lanretro.joulebug.pages.Page;
import com.lanretro.joulebug.pbj.carebug.R;

import ui.TabLayoutHelper;
import ui.OnboardingTip;

import adapters.LeaderboardAdapter;

import app.account.AppManager;
import app.account.AppUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;

/**
 * Activity manages the view pager that switches between leaderboard pages.
 * <p/>
 * Tab 0:  Challenge overview.<br>
 * Tab 1:  Leaderboard of followed users<br>
 * Tab 2:  Leaderboard of everyone for the last thirty days<br>
 * Tab n:  One leaderboard per challenge eligible community<br>
 */
public class ChallengeActivity extends BaseActivity {
    /**
     * Tab titles in pager order: the resource titles first, then one community name per eligible
     * profile. Its size is the adapter's page count.
     */
    private final ArrayList<String> pageTitles = new ArrayList<>();
    /**
     * Cached copy of the profile's eligible communities. The page at position p >= 3 uses element
     * p - 3, and the size of this list is compared with the live list to decide whether the pager
     * must be rebuilt.
     */
    private final ArrayList<Profile> eligibleProfiles = new ArrayList<>();

    /**
     * Reloads data for the page currently shown and, separately, for the overview page tagged 0.
     * Both are found through the position tags set in instantiateItem. Nothing happens if the
     * pager or its adapter is missing.
     */
    private static void refreshPages(ViewPager pager) {
        if (null != pager && null != pager.getAdapter()) {
            View view = pager.findViewWithTag(pager.getCurrentItem());
            if (null != view && view instanceof LeaderboardListPage) {
                LeaderboardListPage page = (LeaderboardListPage) view;
                // Request 200 marks the following leaderboard, the only page that also refreshes
                // its followed users.
                if (page.getRequestID() == 200) {
                    page.refreshFollowing();
                }

                ListView listView = page.findViewById(R.id.list_view);
                if (null != listView) {
                    // The list view carries header or footer views, so its adapter is a
                    // HeaderViewListAdapter that must be unwrapped to reach the
                    // LeaderboardAdapter.
                    LeaderboardAdapter adapter = (LeaderboardAdapter) ((HeaderViewListAdapter)listView.getAdapter()).getWrappedAdapter();
                    if (null != adapter) {
                        adapter.refresh(true);
                    }
                }
            }

            // The overview page is reloaded even when another tab is showing, as long as the pager
            // still holds it, and its data and flags are reset before the load.
            ChallengeOverviewPage challengePage = pager.findViewWithTag(0);

            if (null != challengePage) {
                challengePage.resetData();
                challengePage.setRetrievedAll(false);
                challengePage.setClearCurrentData(true);
                challengePage.loadData(true);
            }
        }
    }

    /**
     * Sets up the pager and its tabs
     */
    private void setupPager() {
        switchableViewIds = new int[]{R.id.view_pager, R.id.progress_layout};

        // A forced reload always refills the title and profile lists, and on the first run it also
        // creates the adapter.
        reloadChallenges(true);

        ViewPager pager = findViewById(R.id.view_pager);
        if (null != pager) {
            AppUtils.trackPagerIndex(pager, "ChallengeIndex");
            showView(R.id.view_pager);
        }
    }

    /**
     * Returns true when it rebuilt the pages. Unforced, it skips when there is no profile or when
     * the community count matches the cache; a cached 2 against a live 3, for example, rebuilds
     * with the resource titles plus three names. An existing adapter is told to recreate all its
     * pages, otherwise a new adapter is attached and the tabs are wired and styled.
     */
    private boolean reloadChallenges(boolean force) {
        if (!force && (null == AppManager.currentProfile || AppManager.currentProfile.getChallengeEligibleCommunities().size() == eligibleProfiles.size())) {
            return false;
        }

        eligibleProfiles.clear();
        if (null != AppManager.currentProfile) {
            eligibleProfiles.addAll(AppManager.currentProfile.getChallengeEligibleCommunities());
        }

        pageTitles.clear();
        // Titles are refilled before the adapter is touched, because getCount and instantiateItem
        // read them.
        Collections.addAll(pageTitles, getResources().getStringArray(R.array.leaderboard_pages));

        for (UserMicro profile : eligibleProfiles) {
            pageTitles.add(profile.name);
        }

        ViewPager pager = findViewById(R.id.view_pager);

        if (null != pager.getAdapter() && pager.getAdapter() instanceof ChallengePagerAdapter) {
            ((ChallengePagerAdapter) pager.getAdapter()).reloadPages();
        } else {
            pager.setAdapter(new ChallengePagerAdapter());
            AppUtils.trackPagerIndex(pager, "ChallengeIndex");
            tabLayout.setupWithViewPager(pager);
            TabLayoutHelper.styleTabs(tabLayout, this);
        }

        return true;
    }

    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, false, R.layout.activity_view_pager_lite, R.menu.activity_challenge, getString(R.string.challenge_activity));

        setupPager();

        // The tip shows whenever this preference is false or absent, since the default passed is
        // false.
        if (!AppManager.getPreferences().getBoolean("isLeaderboardFirstLaunch", false)) {
            OnboardingTip tip = new OnboardingTip("isLeaderboardFirstLaunch", "round_rect", 24f, getString(R.string.onboarding_challenge));
            tip.setPlacement(8);
            OverlayActivity.showOverlay(this, tabLayout, tip);
        }
    }

    @Override
    public void onError(int requestId, String response, String errorMessage) {
        // Only a failed request 501 switches to the no-network view; other requests are ignored.
        if (requestId == 501) {
            showView(R.id.no_network);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.find_challenge:
                Intent intent = new Intent(this, ChallengeSearchActivity.class);
                startActivity(intent);
                return true;
            case R.id.create_challenge:
                startActivity(new Intent(this, CreateChallengeActivity.class));
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        final ViewPager pager = findViewById(R.id.view_pager);
        // first, fix the pages
        runOnUiThread(() -> refreshPages(pager));
        // second, move them around
        if (!reloadChallenges(false) && AppManager.selectedIndex > -1) {
            // The saved tab is restored only when reloadChallenges returned false, meaning the
            // pages were left as they were.
            AppUtils.restorePagerIndex(pager, AppManager.selectedIndex);
        }
        AppUtils.trackScreen(this, "leaderboard");
    }

    private class ChallengePagerAdapter extends PagerAdapter {
        /**
         * True only during reloadPages, so that getItemPosition reports every page as gone.
         */
        private boolean recreatePages;

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return pageTitles.size();
        }

        @Override
        public int getItemPosition(Object item) {
            // POSITION_NONE makes ViewPager destroy the page and call instantiateItem again for
            // its position.
            return recreatePages ? POSITION_NONE : super.getItemPosition(item);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            if (position >= 0 && position < pageTitles.size()) {
                // Titles are uppercased with the default locale, and an index outside the list
                // yields an empty title.
                return pageTitles.get(position).toUpperCase(Locale.getDefault());
            } else {
                return "";
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Page page = null;
            try {
                if (0 == position) {
                    page = new ChallengeOverviewPage(ChallengeActivity.this);
                } else if (1 == position) {
                    LeaderboardListPage leaderboardListPage = new LeaderboardListPage(ChallengeActivity.this, null);
                    leaderboardListPage.setRequestID(200);
                    leaderboardListPage.setSubtitle(getResources().getString(R.string.last_thirty_days));
                    leaderboardListPage.setPageID("following_leaderboard");
                    page = leaderboardListPage;
                } else if (2 == position) {
                    LeaderboardListPage leaderboardListPage = new LeaderboardListPage(ChallengeActivity.this, null);
                    // 60 * 60 * 24 * 30 = 2,592,000 seconds, a thirty-day window.
                    leaderboardListPage.secondsBeforeNow = 60 * 60 * 24 * 30;
                    leaderboardListPage.setRequestID(105);
                    leaderboardListPage.setSubtitle(getResources().getString(R.string.last_thirty_days));
                    leaderboardListPage.setPageID("everyone_leaderboard");
                    page = leaderboardListPage;
                } else if (!eligibleProfiles.isEmpty() || position >= 3) {
                    // dynamic pages for the eligible communities
                    Profile profile = eligibleProfiles.get(position - 3);
                    // Community pages map a position to a cache index by subtracting 3 and get
                    // request ID 300 + position, so position 4 uses the second community with
                    // request 304. The window and subtitle come from that community's leaderboard
                    // settings.
                    LeaderboardListPage leaderboardListPage = new LeaderboardListPage(ChallengeActivity.this, null);
                    leaderboardListPage.setRequestID(300 + position);
                    leaderboardListPage.setSubtitle(AppUtils.getLeaderboardSubtitle(profile.leaderboardSettings));
                    leaderboardListPage.setPageID(profile.id);
                    leaderboardListPage.secondsBeforeNow = profile.leaderboardSettings.secondsBeforeNow;
                    page = leaderboardListPage;
                }

                // A position that matches no branch still gets a plain Page, so every position
                // yields a view.
                if (null == page) {
                    page = new Page(ChallengeActivity.this);
                }

                // set some basic properties for page
                page.setTitle(pageTitles.get(position));
                page.setPageIndex(position);
                // The tag equals the position, which the findViewWithTag lookups in refreshPages
                // rely on.
                page.setTag(position);
                page.loadData(false);

                container.addView(page);

                return page;
            } catch (Exception ex) {
                // On any failure the exception is recorded and an empty Page is returned in place
                // of the built one.
                AppManager.recordException(ex);
                AppManager.logDebug("exception case from ViewPager instantiateItem()");
                return new Page(ChallengeActivity.this);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages serve as their own key objects, so a view matches only the very object that
            // instantiateItem returned.
            return view.equals(object);
        }

        public void reloadPages() {
            recreatePages = true;
            // The flag is set only for this call, so later data-set changes keep existing pages in
            // place.
            notifyDataSetChanged();
            recreatePages = false;
        }
    }
}
