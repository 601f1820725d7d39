package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pages.FeedListPage;
import com.lanretro.joulebug.pbj.carebug.R;

/**
 * The trending feed on its own screen (opened by feed deep links without an id). A post or story
 * screen opened from the feed hands back the updated row for request 15.
 */
public class FeedActivity extends BaseActivity {
    private FeedListPage feedListPage;

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, true, R.layout.activity_frame_layout, 0, getString(R.string.trending));
        FrameLayout layout = findViewById(R.id.frame_layout);
        feedListPage = new FeedListPage(this, 0);
        feedListPage.setPageID("trending_feed");
        feedListPage.setRequestID(600);
        layout.addView(feedListPage);
        feedListPage.loadData(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 15 && data != null && data.getExtras() != null) {
            UserFeed updated = (UserFeed) data.getExtras().getSerializable("updated_user_feed");
            feedListPage.updateFeedItem(data.getExtras().getInt("position"), updated);
        }
    }
}
