/*
 * Shows one list page, either a feed or a leaderboard, inside a frame layout. The intent's
 * "context" extra chooses the kind of page and "target_id" chooses which feed or board. onCreate
 * builds and loads the page and records its kind in pageType, which onResume uses to refresh the
 * adapter behind the list. onActivityResult passes an edited feed row back into a FeedListPage.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pages.FeedListPage;
import com.lanretro.joulebug.pages.LeaderboardListPage;
import com.lanretro.joulebug.pbj.carebug.R;

import adapters.FeedAdapter;
import adapters.LeaderboardAdapter;

public class SinglePageActivity extends BaseActivity {
    private String pageType;

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        this.setupActivity(savedInstanceState, true, R.layout.activity_frame_layout, 0);
        FrameLayout layout = this.findViewById(R.id.frame_layout);
        Intent i = this.getIntent();
        // Without both extras, the empty frame is shown and pageType stays null, so onResume
        // refreshes nothing.
        if (i == null || !i.hasExtra("target_id") || !i.hasExtra("context")) {
            this.displayViewAndHideOthers(layout);
            return;
        }
        String context = i.getStringExtra("context");
        // context is compared with localized string resources. A value that matches neither adds
        // no page, but the frame is still displayed.
        if (context.equals(this.getString(R.string.feed))) {
            this.pageType = "FEED";
            FeedListPage feedListPage = null;
            // "nation" gives the trending feed, with mode and index 0 and the fixed id
            // "trending_feed". Any other target id gives mode and index 2, and that id is used as
            // the page id.
            if (i.getStringExtra("target_id").equals("nation")) {
                feedListPage = new FeedListPage(this, 0);
                feedListPage.setPageIndex(0);
                feedListPage.setPageID("trending_feed");
                this.setTitle(this.getString(R.string.trending));
            } else {
                feedListPage = new FeedListPage(this, 2);
                feedListPage.setPageIndex(2);
                feedListPage.setPageID(i.getStringExtra("target_id"));
                this.setTitle(this.getString(R.string.feed));
            }

            feedListPage.init();
            feedListPage.setRequestID(600);
            feedListPage.loadData(false);
            layout.addView(feedListPage);
        } else if (context.equals(this.getString(R.string.leaderboard))) {
            this.pageType = "LB";
            String title = this.getString(R.string.leaderboard);
            LeaderboardListPage listPage = new LeaderboardListPage(this, null);
            listPage.init();
            // thirty days in seconds
            listPage.secondsBeforeNow = 2592000;
            listPage.setPageID(i.getStringExtra("target_id"));
            listPage.setRequestID(300);
            listPage.setSubtitle(this.getResources().getString(R.string.last_thirty_days));
            listPage.setTitle(title);
            listPage.loadData(false);
            this.setTitle(title);
            layout.addView(listPage);
        }

        this.displayViewAndHideOthers(layout);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A post or story screen opened from the feed hands back the updated row.
        View page = ((FrameLayout) findViewById(R.id.frame_layout)).getChildAt(0);
        // The update applies only for request code 15 with extras, and only when the frame's first
        // child is a FeedListPage, so leaderboard pages ignore it. The row position and the
        // serialized UserFeed are read from the extras.
        if (requestCode == 15 && data != null && data.getExtras() != null && page instanceof FeedListPage) {
            ((FeedListPage) page).updateFeedItem(data.getExtras().getInt("position"),
                    (UserFeed) data.getExtras().getSerializable("updated_user_feed"));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This also runs on the first resume right after onCreate. In both cases the list's
        // adapter is unwrapped through HeaderViewListAdapter.getWrappedAdapter, so the list is
        // expected to hold that wrapper.
        if (this.pageType != null && !this.pageType.isEmpty()) {
            switch (this.pageType) {
                case "FEED":
                    ListView feedListView = this.findViewById(R.id.list_view);
                    if(feedListView != null) {
                        FeedAdapter feedAdapter = (FeedAdapter) ((HeaderViewListAdapter) feedListView.getAdapter()).getWrappedAdapter();
                        if (feedAdapter != null) {
                            feedAdapter.refresh(true);
                        }
                    }
                    break;
                case "LB":
                    ListView listView = this.findViewById(R.id.list_view);
                    if(listView != null) {
                        LeaderboardAdapter adapter = (LeaderboardAdapter) ((HeaderViewListAdapter) listView.getAdapter()).getWrappedAdapter();
                        if (adapter != null) {
                            adapter.refresh(true);
                        }
                    }
                    break;
            }
        }
    }
}
