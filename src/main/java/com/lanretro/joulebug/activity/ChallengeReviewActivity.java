/*
 * Shows the name, cover and day count passed in the intent, then creates the challenge through a
 * chain of requests whose answers arrive in onComplete by id. Answer 1810 carries the new
 * challenge, and its id is kept. If a cover was given it is uploaded (8110), and the returned url
 * is posted as an edit (1801). Each path ends in finishWithChallenge, and onError also ends there
 * once a challenge exists. communityId and createdChallengeId are set by earlier steps and read by
 * later ones, so the steps must run in this order.
 */
package com.lanretro.joulebug.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.TextView;

import com.lanretro.joulebug.data.CreateChallengeRequest;
import com.lanretro.joulebug.data.CreateChallengeResponse;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.RoundedImageView;

import org.joda.time.DateTime;
import org.json.JSONObject;

import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;

/**
 * Shows the challenge made on the create screen and creates it in the user's organization. A
 * cover photo is uploaded and set on the new challenge. Finishes with result 911 and opens the
 * new challenge.
 */
public class ChallengeReviewActivity extends BaseActivity {
    private String challengeName;
    private String coverImage;
    private int daysCount;
    private String groupId;
    private String communityId;
    private String createdChallengeId;
    private ProgressDialog loadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_challenge_review, 0, getString(R.string.challenge_review));
        Intent intent = getIntent();
        challengeName = intent.getStringExtra("challenge_name");
        coverImage = intent.getStringExtra("challenge_cover_image");
        // A missing day count defaults to 1, which also selects the singular plural form.
        daysCount = intent.getIntExtra("challenge_days_count", 1);
        groupId = intent.getStringExtra("challenge_group_id");

        ((TextView) findViewById(R.id.review_challenge_name)).setText(challengeName);
        ((TextView) findViewById(R.id.review_challenge_duration)).setText(
                getResources().getQuantityString(R.plurals.challenge_duration_days, daysCount, daysCount));
        if (coverImage != null) {
            ((RoundedImageView) findViewById(R.id.image_challenge_cover)).setRoundedImageUri(Uri.parse(coverImage));
        }
        findViewById(R.id.btn_create_challenge).setOnClickListener(v -> createChallenge());
    }

    /**
     * The challenge runs from now for the chosen number of days, in the user's organization.
     */
    private void createChallenge() {
        // Creating needs an organization id; without one a toast is shown and no request is sent.
        if (AppManager.currentProfile == null || AppManager.currentProfile.organization == null) {
            DialogHelper.showToast(this, getString(R.string.challenge_create_no_organization));
            return;
        }
        // Kept in a field because the edit after the upload must name the same community.
        communityId = AppManager.currentProfile.organization.id;
        DateTime start = DateTime.now();
        // Start and end are ISO strings from Joda DateTime; for example, 7 days ends seven days
        // after the current instant, at the same time of day.
        CreateChallengeRequest request = new CreateChallengeRequest(communityId, start.toString(),
                start.plusDays(daysCount).toString(), groupId, challengeName);
        // The dialog stays up through the whole chain and is dismissed by finishWithChallenge or
        // onError.
        loadingDialog = DialogHelper.showProgressDialog(getString(R.string.loading), this);
        AppManager.getRequestManager().postAsync(ApiEndpoints.createMobileChallenge(request), this);
    }

    @Override
    public void onComplete(int id, String body) {
        switch (id) {
            case 1810:
                CreateChallengeResponse created = AppUtils.parseJson(CreateChallengeResponse.class, body, false);
                // An unparsed body or an empty list counts as failure; createdChallengeId is still
                // null then, so onError only dismisses the dialog.
                if (created == null || created.response.challenges.isEmpty()) {
                    onError(id, body, null);
                    return;
                }
                // Only the first returned challenge is used.
                createdChallengeId = created.response.challenges.get(0).id;
                if (coverImage != null) {
                    AppManager.getRequestManager().postAsync(ApiEndpoints.uploadImage(coverImage), this);
                } else {
                    runOnUiThread(this::finishWithChallenge);
                }
                break;
            case 8110:
                // The upload answers with the stored image's address, which becomes the cover.
                String coverUrl = null;
                try {
                    // A missing url or a body that fails to parse leaves coverUrl null, and the
                    // challenge opens without a cover.
                    coverUrl = new JSONObject(body).getJSONObject("response").optString("url", null);
                } catch (Exception e) {
                    AppManager.recordException(e);
                }
                if (coverUrl != null) {
                    AppManager.getRequestManager().postAsync(ApiEndpoints.editMobileChallenge(communityId, createdChallengeId, coverUrl), this);
                } else {
                    runOnUiThread(this::finishWithChallenge);
                }
                break;
            // 1801 answers the cover edit, the last step of the chain.
            case 1801:
                runOnUiThread(this::finishWithChallenge);
                break;
        }
    }

    @Override
    public void onError(int id, String body, String message) {
        DialogHelper.dismissProgressDialog(this, loadingDialog);
        // A challenge already made is still opened when only its cover failed.
        if (createdChallengeId != null) {
            runOnUiThread(this::finishWithChallenge);
        }
    }

    private void finishWithChallenge() {
        DialogHelper.dismissProgressDialog(this, loadingDialog);
        Intent intent = new Intent(this, ChallengeDetailActivity.class);
        intent.putExtra("challengeID", createdChallengeId);
        startActivity(intent);
        // The detail screen is started first, then 911 tells the caller a challenge was created.
        setResult(911);
        finish();
    }
}
