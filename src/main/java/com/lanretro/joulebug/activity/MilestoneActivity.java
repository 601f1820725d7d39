/*
 * Shows a swipeable series of milestone notification pages, which may be followed by one buzz
 * bonus page, and marks the notifications read when the user leaves. onCreate takes the
 * notifications from the intent and the bonus data from AppManager.buzzResponse, clearing the
 * latter, and then setupPager attaches pagerAdapter. The page count and the choice of page type
 * both depend on whether response is set. On back, matching entries are removed from
 * AppManager.notifications, a read request is posted for each shown notification on a background
 * thread, and the activity then closes.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.pages.BuzzBonusPage;
import com.lanretro.joulebug.pages.MilestonePage;
import com.lanretro.joulebug.pages.MilestonePageType;
import com.lanretro.joulebug.pbj.carebug.R;

import ui.OnboardingTip;

import indicator.PagerIndicator;

import java.util.ArrayList;

import app.account.AppManager;
import app.account.AppUtils;

import api.ApiEndpoints;
import api.ApiRequest;

public class MilestoneActivity extends BaseActivity
{
  private ViewPager pager;
  private ArrayList<NotificationResponse> notifications = new ArrayList<>();
  /**
   * Bonus data taken from AppManager in onCreate; when it is non-null it adds one page after all
   * the notifications.
   */
  private BuzzResponse response;

  /**
   * Set to the bonus page's position when that page is created; stays 0 until then.
   */
  public int bonusPageIndex = 0;

  @Override
  public void onComplete(int code, String response) {}

  @Override
  public void onError(int code, String response, String message) {
    AppManager.logWithTag(getLocalClassName(), "Issue with the request(s) to consume Milestone(s)." );
  }


  private void onOkayClicked(View view) { onBackPressed(); }

  private final PagerAdapter pagerAdapter = new PagerAdapter()
  {


    @Override
    public int getCount() {
      // One page per notification, plus the bonus page when response is set. For example, 3
      // notifications and a response give 4 pages, and page 3 is the bonus.
      if (MilestoneActivity.this.response != null && MilestoneActivity.this.notifications != null) {
        return MilestoneActivity.this.notifications.size() + 1;
      }
      if (MilestoneActivity.this.notifications != null)
        return MilestoneActivity.this.notifications.size();
      return 0;
    }



    @Override
    public boolean isViewFromObject(View view, Object object) { return (view == object); }


    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      MilestonePageType pageView;
      // the buzz bonus page, when present, is always the last one
      if (MilestoneActivity.this.response != null && position == getCount() - 1) {
        pageView = new BuzzBonusPage(MilestoneActivity.this, MilestoneActivity.this.response);
        pageView.setPageIndex(position);
        bonusPageIndex = position;
      } else {
        // Every position other than the bonus page maps straight to notifications.get(position),
        // which holds because the bonus page comes after all the notifications.
        MilestonePage milestonePage = new MilestonePage(MilestoneActivity.this);
        pageView = milestonePage;
        pageView.setPageIndex(position);
        milestonePage.setContent(notifications.get(position));
      } 
      container.addView(pageView);
      return pageView;
    }



    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      if (object instanceof View) {
        container.removeView((View)object);
      }
    }
  };

  private void setupPager() {
    this.pager = findViewById(R.id.milestone_pager);
    this.pager.setAdapter(this.pagerAdapter);
    PagerIndicator pagerIndicator = findViewById(R.id.milestone_pager_indicator);
    // The indicator is shown only for more than one page; a single page hides it.
    if (this.pagerAdapter.getCount() > 1) {
      pagerIndicator.setViewPager(this.pager);
      pagerIndicator.setVisibility(View.VISIBLE);
    } else {
      pagerIndicator.setVisibility(View.GONE);
    }
    findView(R.id.milestone_okay_button)
      .setOnClickListener(view -> MilestoneActivity.this.onOkayClicked(view));
  }

  /**
   * Must be called after setupPager, because pager is assigned there.
   */
  public void addPageChangeListener(ViewPager.OnPageChangeListener listener) {
    this.pager.addOnPageChangeListener(listener);
  }

  /**
   * Returns the visible page, unlike bonusPageIndex.
   */
  public int getCurrentPage() { return this.pager.getCurrentItem(); }


  @Override
  public void onBackPressed() {
    // Matches are collected first and removed after the loops, so AppManager.notifications is not
    // changed while it is being iterated. Matching is by id, not by object.
    ArrayList<NotificationResponse> notificationsToRemove = new ArrayList<>();
    for (NotificationResponse response : this.notifications) {
      for (NotificationResponse notification : AppManager.notifications) {
        if (response.id.equals(notification.id))
          notificationsToRemove.add(notification);
      } 
    } 
    AppManager.notifications.removeAll(notificationsToRemove);
    // One request per shown notification. They share one request id, which the client sends only
    // once at a time, so they go out one after another on a worker thread.
    final ArrayList<NotificationResponse> shown = this.notifications;
    new Thread(() -> {
      for (NotificationResponse r : shown) {
        ApiRequest request = ApiEndpoints.markNotification(r.id, "read");
        AppManager.getRequestManager().postSync(request);
      }
    }).start();
    // The swipe tip is shown only when this screen had a bonus page, its preference flag is still
    // false and the current profile has buzzes.
    if (this.response != null &&
      !AppManager.getPreferences().getBoolean("onboarding_buzz_swipe", false) && AppManager.currentProfile.buzzes > 0) {

      OnboardingTip tip = new OnboardingTip("onboarding_buzz_swipe", "rect", 30.0F, getString(R.string.onboarding_buzz_swipe));
      OverlayActivity.showOverlay(this, null, tip);
    } 

    // Runs last, so the cleanup and the overlay start happen before the activity closes.
    super.onBackPressed();
  }

  @Override
  @SuppressLint({"MissingSuperCall"})
  protected void onCreate(Bundle savedInstanceState) {
    super.setupActivity(savedInstanceState, true, R.layout.activity_milestone, 0);
    if (getIntent() != null &&
      getIntent().hasExtra("milestoneNotifications")) {
      // Replaces the empty default list; without the extra the list stays empty, and a null result
      // is caught by the check below.
      this.notifications = (ArrayList<NotificationResponse>)getIntent().getSerializableExtra("milestoneNotifications");
    }

    this.response = AppManager.buzzResponse;
    // Cleared so that the same bonus is not shown again by a later milestone screen.
    AppManager.buzzResponse = null;
    if (this.notifications == null || (this.notifications.isEmpty() && this.response == null)) {
      finish();
    }
    setupPager();
    // A group of milestones (a challenge's prizes) is titled with the group's name.
    String groupTitle = getIntent() != null ? getIntent().getStringExtra("milestoneNotificationsGroupTitle") : null;
    AppUtils.applyTitle(this, groupTitle != null ? groupTitle : "");
  }
}
