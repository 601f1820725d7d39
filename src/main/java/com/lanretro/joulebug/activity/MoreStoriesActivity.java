/*
 * Shows the activities of a UserFeed in a list and returns the possibly updated feed to the
 * caller. onCreate reads the feed, pageIndex and position from the extras, and setupList builds a
 * FeedAdapter over them. A result for request code 15 that carries an "updated_user_feed" extra
 * replaces the feed and rebuilds the adapter. Back returns the current feed with RESULT_OK.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pbj.carebug.R;

import adapters.FeedAdapter;

public class MoreStoriesActivity extends BaseActivity
{
  private UserFeed feed;
  private int pageIndex;
  private int position;

  @Override
  public void onError(int code, String response, String message) {}

  void setupList() {
    SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
    if (swipeLayout != null) {
      swipeLayout.setEnabled(false);
      swipeLayout.setVisibility(View.VISIBLE);
    } 
    if (findViewById(R.id.progress_layout) != null) {
      findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }
    // Lists the views that displayViewAndHideOthers switches between; the list is then shown and
    // the progress view hidden.
    switchableViewIds = new int[]{ R.id.list_view, R.id.progress_layout };
    ListView list = findViewById(R.id.list_view);
    displayViewAndHideOthers(list);
    // A missing or empty feed leaves the list without an adapter, which onResume allows for.
    if (this.feed != null && this.feed.activities != null &&
      !this.feed.activities.isEmpty() && list != null) {
      list.setAdapter(new FeedAdapter(this, this.feed, this.pageIndex));
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 15 &&
      data != null && data
      .getExtras() != null) {
      // The adapter is rebuilt rather than refreshed, because the updated feed is a new object.
      UserFeed updatedFeed = (UserFeed)data.getExtras().getSerializable("updated_user_feed");
      if (updatedFeed != null) {
        this.feed = updatedFeed;
        ListView list = findViewById(R.id.list_view);
        if (list != null) {
          list.setAdapter(new FeedAdapter(this, this.feed, this.pageIndex));
        }
      } 
    } 
  }


  @Override
  public void onBackPressed() {
    Intent intent = new Intent(this, FeedActivity.class);
    intent.putExtra("updated_user_feed", this.feed);
    intent.putExtra("position", this.position);
    intent.putExtra("pageIndex", this.pageIndex);
    // The result carries the feed along with the original position and pageIndex so the caller
    // can match it up.
    setResult(RESULT_OK, intent);
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      this.feed = (UserFeed)extras.getSerializable("response");
      // getInt returns 0 for a missing key, so both fields default to 0.
      this.pageIndex = extras.getInt("pageIndex");
      this.position = extras.getInt("position");
    } 
    setupList();
  }



  @Override
  protected void onResume() {
    ListView list = findViewById(R.id.list_view);
    if (list != null) {
      // No header or footer is added to this list, so its adapter is the FeedAdapter itself, or
      // null for an empty feed.
      FeedAdapter adapter = (FeedAdapter)list.getAdapter();
      // Runs on every return to the front, for example after a screen opened from the list
      // finishes, so rows refresh and the adapter is marked active again.
      if (adapter != null) {
        adapter.notifyDataSetChanged();
        adapter.setActive(true);
      } 
    } 
    super.onResume();
  }
}
