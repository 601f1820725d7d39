/*
 * Reuses the feed page's loading and list unchanged and only adds the status header above the
 * rows; the header is not selectable, and no challenge is set on it here.
 */
package com.lanretro.joulebug.pages;

import android.content.Context;
import android.widget.ListView;

import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;

/**
 * A challenge's history: its feed under the challenge's status header.
 */
public class ChallengeFeedListPage extends FeedListPage {

    public ChallengeFeedListPage(Context context, int pageIndex) {
        super(context, pageIndex);
        ((ListView) findViewById(R.id.list_view)).addHeaderView(new ChallengeStatusHeader(context), null, false);
    }
}
