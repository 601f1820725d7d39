package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.UserFeed;
import com.lanretro.joulebug.pages.FeedListPage;
import com.lanretro.joulebug.pbj.carebug.R;

import app.util.StringUtils;

/**
 * The trending feed on its own screen (opened by feed deep links; a link naming a post also opens
 * that post). A post or story screen opened from the feed hands back the updated feed for
 * request 15.
 */
public class FeedActivity extends BaseActivity {
    private FeedListPage feedListPage;

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        setupActivity(savedInstanceState, true, R.layout.activity_frame_layout, 0, getString(R.string.trending));
        FrameLayout layout = (FrameLayout) findViewById(R.id.frame_layout);
        feedListPage = new FeedListPage(this, 0);
        feedListPage.setPageID("trending_feed");
        feedListPage.setRequestID(600);
        layout.addView(feedListPage);
        feedListPage.loadData(false);

        // A feed link that names a post (feed/<id>) also opens that post with its comments.
        DeepLink link = DeepLink.extractID(this, DeepLink.DEEPLINK_FEED);
        if (link != null && StringUtils.hasText(link.getId())) {
            Intent intent = new Intent(this, CommentActivity.class);
            intent.putExtra("target_id", link.getId());
            startActivity(intent);
        }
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
