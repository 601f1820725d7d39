/*
 * Routes taps on four rows to other screens. One row opens the name search, and two open the
 * social lookup screen with the network's display string as social_type. The last builds an invite
 * chooser whose email and SMS texts come from resources, with APP_NAME and DOWNLOAD_URL replaced
 * by the app name and download url.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.InviteFriendsIntent;

/**
 * Ways to find people: search by name, look up Facebook friends or Twitter followers who use the
 * app, or invite friends by email or SMS.
 */
public class FindFriendsActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_find_friends, 0, getString(R.string.find_friends));
        findViewById(R.id.find_friends_search).setOnClickListener(this);
        findViewById(R.id.find_friends_facebook).setOnClickListener(this);
        findViewById(R.id.find_friends_twitter).setOnClickListener(this);
        findViewById(R.id.find_friends_invite).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // One listener serves all four rows and tells them apart by view id; any other id does
        // nothing.
        switch (v.getId()) {
            case R.id.find_friends_search:
                startActivity(new Intent(this, FindViaSearchActivity.class));
                break;
            case R.id.find_friends_facebook:
                // FindViaSocialActivity compares this extra with the same string resources.
                startActivity(new Intent(this, FindViaSocialActivity.class).putExtra("social_type", getString(R.string.facebook)));
                break;
            case R.id.find_friends_twitter:
                startActivity(new Intent(this, FindViaSocialActivity.class).putExtra("social_type", getString(R.string.twitter)));
                break;
            case R.id.find_friends_invite:
                InviteFriendsIntent intent = new InviteFriendsIntent(this);
                // The subject gets only the app name and the body only the download url, while the
                // SMS text gets both replacements.
                intent.setEmailContents(getString(R.string.jb_share_email_subject).replace("APP_NAME", getString(R.string.app_name)), getString(R.string.jb_share_email_body).replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
                intent.setSmsContents(getString(R.string.jb_share_sms_body).replace("APP_NAME", getString(R.string.app_name)).replace("DOWNLOAD_URL", getString(R.string.app_download_url)));
                // Both contents are set before the final intent is built and started.
                startActivity(intent.getFinalIntent());
                break;
            default:
                break;
        }
    }
}
