/*
 * Fills the screen with the challenge's name, date status, description and picture. The join
 * button is enabled only when the challenge is unfinished and its eligibility allows joining. A
 * click hands the challenge back to the caller with no team chosen.
 */
package com.lanretro.joulebug.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengePicImageView;

import app.account.AppUtils;

/**
 * Asks the user to join a challenge that has no teams. Joining finishes with result 4000, the
 * challenge and no chosen team; the caller sends the join.
 */
public class ChallengeJoinActivity extends BaseActivity {
    private Challenge challenge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_challenge_join, 0, getString(R.string.challenge_join));
        challenge = (Challenge) getIntent().getSerializableExtra("challenge");
        // Without a challenge extra there is nothing to show, so the screen closes before any
        // lookup that would dereference the field.
        if (challenge == null) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.challenge_header_title)).setText(challenge.name);
        ((TextView) findViewById(R.id.challenge_status_text)).setText(challenge.getDateStatus());
        ((TextView) findViewById(R.id.challenge_description)).setText(challenge.description);
        ChallengePicImageView challengePic = findViewById(R.id.rounded_challenge_icon);
        // The picture is sized to 62 dp, converted to pixels for the current display density, and
        // uses the bundled challenge picture as the fallback.
        challengePic.loadImage(challenge.imageSizes, R.drawable.content_pic_challenge, AppUtils.dpToPx(62, getResources().getDisplayMetrics()));

        Button joinButton = findViewById(R.id.challenge_join_button);
        // Both conditions must hold: an unfinished challenge whose eligibility is false still gets
        // a disabled button.
        boolean canJoin = !challenge.isChallengeFinished() && challenge.joinEligibility.eligible;
        joinButton.setEnabled(canJoin);
        if (!canJoin) {
            TextView reason = findViewById(R.id.spinner_info);
            // A null or empty detailed reason falls back to the generic disabled message.
            reason.setText(TextUtils.isEmpty(challenge.joinEligibility.detailedReason)
                    ? getString(R.string.challenge_joining_disabled_message) : challenge.joinEligibility.detailedReason);
            reason.setVisibility(View.VISIBLE);
        }
        joinButton.setOnClickListener(v -> finishWithJoin());
    }

    private void finishWithJoin() {
        Intent intent = new Intent();
        intent.putExtra("challenge", challenge);
        // A null team id asks the caller to join the challenge itself.
        intent.putExtra("chosenTeamID", (String) null);
        // ChallengeSearchActivity reads 4000 as a join and takes the team id from chosenTeamID.
        setResult(4000, intent);
        finish();
    }
}
