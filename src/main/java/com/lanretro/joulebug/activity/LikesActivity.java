/*
 * Shows the users who liked a feed item as a list and opens a liker's profile when their row is
 * tapped. onCreate fills likes once from the serialized "response" extra, taking the first
 * activity's likes from a UserFeed or all likes of a BuzzData, and then setupListView builds an
 * AdapterUpdater over that list. Rows for the signed-in user's own like are drawn bold on a
 * highlighted background. Swipe refresh is shown but disabled and the progress view is hidden,
 * because this screen sends no requests.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import java.io.Serializable;
import java.util.ArrayList;

import app.account.AppManager;
import app.account.AppUtils;

import adapters.AdapterUpdater;

public class LikesActivity extends BaseActivity
{

  /**
   * Filled in onCreate before setupListView hands it to the adapter; openProfileAt indexes it by
   * row position, so the two must stay in the same order.
   */
  private final ArrayList<BuzzData.ActivityLike> likes = new ArrayList();

  /**
   * Row click handler that uses only the position, checked against likes before indexing; the
   * parent view, row view and row id are ignored.
   */
  private void openProfileAt(AdapterView parent, View v, int position, long id) {
    // The list has no header, so row positions match the likes list
    if (position >= 0 && position < likes.size()) {
      Intent intent = new Intent(this, ProfileActivity.class);
      // Any position past the end opens nothing.
      BuzzData.ActivityLike like = likes.get(position);
      // ProfileActivity gets a Profile built from the liker's id and the localized profile title,
      // not the like's whole user object.
      intent.putExtra("profile_key", new Profile(like.user.id, getString(R.string.profile), -1));
      startActivity(intent);
    } 
  }

  void setupListView() {
    // Each view lookup is null-checked, so a layout without that view is skipped instead of
    // failing.
    SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
    if (swipeLayout != null) {
      swipeLayout.setEnabled(false);
      swipeLayout.setVisibility(View.VISIBLE);
    } 
    if (findViewById(R.id.progress_layout) != null) {
      findViewById(R.id.progress_layout).setVisibility(View.GONE);
    }
    // createViewHolder looks up a row's views once, and bindViewHolder fills them for each like
    // with the liked_item row layout.
    AdapterUpdater<BuzzData.ActivityLike, LikesActivity.LikeViewHolder> adapter = new AdapterUpdater<BuzzData.ActivityLike, LikesActivity.LikeViewHolder>(this, likes, R.layout.liked_item) {
          @Override
          public LikesActivity.LikeViewHolder createViewHolder(View view) {
            LikesActivity.LikeViewHolder viewHolder = new LikesActivity.LikeViewHolder();
            viewHolder.layout = view.findViewById(R.id.comment_1_layout);
            viewHolder.nameView = view.findViewById(R.id.comment_1_user);
            viewHolder.profileLayout = view.findViewById(R.id.profile_view);
            // The picture is found inside the profile sub-layout, not by searching the whole row.
            viewHolder.pictureView = viewHolder.profileLayout.findViewById(R.id.profile_pic);
            return viewHolder;
          }

          @Override
          public void bindViewHolder(BuzzData.ActivityLike likeResponse, LikesActivity.LikeViewHolder vh, int index) {
            vh.nameView.setText(likeResponse.user.name);
            vh.pictureView.loadImage(likeResponse.user.imageSizes, R.drawable.content_pic_profile, AppUtils.dpToPx(40.0f, LikesActivity.this.getResources().getDisplayMetrics()));
            // The null checks let rows bind normally when no profile is loaded. Both branches set
            // the background and the typeface, so a reused row never keeps another like's
            // highlight.
            if (AppManager.currentProfile != null && AppManager.currentProfile.id != null && likeResponse.user.id.equals(AppManager.currentProfile.id)) {
              vh.layout.setBackgroundResource(R.color.unread_notif);
              vh.nameView.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
              vh.layout.setBackgroundResource(0);
              vh.nameView.setTypeface(Typeface.DEFAULT);
            } 
          }
        };
    ListView list = findViewById(R.id.list_view);
    if (list != null) {
      list.setAdapter(adapter);
      list.setOnItemClickListener((adapterView, view, i, l) -> LikesActivity.this.openProfileAt(adapterView, view, i, l));
    } 
  }


  @Override
  public void onBackPressed() {
    // Back only closes the screen and sets no result.
    finish();
  }


  @Override
  public void onError(int requestCode, String response, String errorMessage) {}


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    // Uses the same activity_list_view layout as MoreStoriesActivity.
    super.setupActivity(savedInstanceState, true, R.layout.activity_list_view, 0);
    Bundle extras = getIntent().getExtras();
    if (extras != null) {
      Serializable source = extras.getSerializable("response");
      // Only two extra types are read. For a UserFeed with three activities, only the likers of
      // activities[0] are shown; any other extra, or none, leaves the list empty.
      if (source != null && source instanceof UserFeed) {
        UserFeed feed = (UserFeed)source;
        if (feed.activities != null && !feed.activities.isEmpty()) {
          likes.addAll(feed.activities.get(0).liked);
        }
      } else if (source != null && source instanceof BuzzData) {
        BuzzData buzz = (BuzzData)source;
        if (!buzz.liked.isEmpty()) {
          likes.addAll(buzz.liked);
        }
      } 
    } 
    setupListView();
  }

  /**
   * Holds one row's views so that binding does not search the row again.
   */
  class LikeViewHolder {
    public LinearLayout layout;
    public RelativeLayout profileLayout;
    public DensityImageView pictureView;
    public TextView nameView;
  }
}
