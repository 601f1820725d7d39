/*
 * Collects a team name, a headline and an optional photo, then posts them to create or modify a
 * team for the challenge passed in the intent. onCreate reads the current team, the password and
 * the challenge from intent extras, chooses the edit or create menu from whether a team id is
 * known, and calls initViews to fill the fields and load the team's image. The two text watchers
 * and setPhoto call updateSaveButton with true or false as the user edits. A menu action runs
 * submitTeam, which posts the request asynchronously; onComplete then sets a result carrying the
 * parsed challenge and finishes.
 */
package com.lanretro.joulebug.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ChallengeTeam;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.pbj.carebug.R;
import com.squareup.picasso.Picasso;

import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;
import api.ApiEndpoints;
import api.ApiRequest;
import androidx.core.content.ContextCompat;
import app.util.StringUtils;

import java.io.File;

/**
 * Lets the user create a new challenge team or edit an existing one.
 */
public class CreateEditChallengeTeamActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Shown by submitTeam after the request is posted and dismissed in onComplete or onError;
     * stays null until the first submit.
     */
    private ProgressDialog loadingDialog = null;

    private View parentContainerView;

    private Challenge challenge;
    /**
     * Null when creating a team. Its name and description are the values the text watchers compare
     * against, and its id becomes teamId.
     */
    private ChallengeTeam team;

    private EditText teamNameEditText, teamHeadlineEditText;

    /* Photo UI */
    private boolean hasPhoto;
    private ImageView profilePicView;
    private View photoContainerView;
    private View profileView;
    /**
     * The cropped photo chosen by the user, sent as-is to createOrEditTeam. A team image loaded by
     * Picasso sets hasPhoto but leaves this null.
     */
    private Uri photoUri;

    /**
     * Read only in onCreate, where it is picked before setupActivity receives it.
     */
    private int menuResId;

    /* Team */
    private String teamName, teamDescription, teamId, password;

    /* Watch for text changes and update UI appropriately */
    private final TextWatcher nameWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence originalText, final int start, final int count,
                                      final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence newText, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable newText) {
            String newTextString = newText.toString();

            // Text equal to the saved name passes false; any other text, or no team at all (create
            // mode), passes true. Each watcher sees only its own field, so the last field edited
            // decides the button state: restoring the original name after changing the headline
            // passes false.
            if (team != null && team.name != null && newTextString.equals(team.name)) {
                updateSaveButton(false);
            } else {
                updateSaveButton(true);
            }
        }

    };

    /* Watch for text changes and update UI appropriately */
    private final TextWatcher descriptionWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(final CharSequence originalText, final int start, final int count,
                                      final int after) {
        }

        @Override
        public void onTextChanged(final CharSequence newText, final int start, final int before, final int count) {
        }

        @Override
        public void afterTextChanged(final Editable newText) {
            String newTextString = newText.toString();

            // Same rule as the name watcher, applied to the headline and team.description.
            if (team != null && team.description != null && newTextString.equals(team.description)) {
                updateSaveButton(false);
            } else {
                updateSaveButton(true);
            }
        }

    };

    /**
     * Returns false from hideKeyboardOnTouch so the touch is not consumed and the views still
     * receive it.
     */
    private final View.OnTouchListener touchListener = (view, event) -> hideKeyboardOnTouch(view, event);

    private void onPhotoDialogItemSelected(final DialogInterface dialog, final int which) {
        // The indexes follow the item order built in showPhotoOptions: 0 is "choose new photo", 1
        // is "remove current photo".
        switch (which) {
            case 0:
                pickPhoto();
                break;
            case 1:
                setPhoto(null);
                break;
        }
        dialog.dismiss();
    }

    private boolean hideKeyboardOnTouch(final View v, final MotionEvent event) {
        AppUtils.hideKeyboard(this, v);
        return false;
    }

    private void submitTeam() {
        // The request needs challenge.id, so nothing is sent when no "challenge" extra arrived.
        if (challenge == null)
            return;

        teamName = teamNameEditText.getText().toString();
        teamDescription = teamHeadlineEditText.getText().toString();
        // Only an empty string is rejected, so a name of spaces still gets through. An empty name
        // shows an error dialog and sends nothing.
        if (teamName.isEmpty()) {
            DialogHelper.showConfirmDialog(this, this.getString(R.string.error), this.getString(R.string
                    .unnamed_challenge_team_error), "", null, null);
            return;
        }

        // A null or empty teamId means create; for example, when the intent has no "currentTeam"
        // extra, teamId stays null and action becomes "create".
        boolean createNew = android.text.TextUtils.isEmpty(teamId);
        String action = createNew ? "create" : "modify";
        AppManager.logWithTag(getLocalClassName(), "Requesting to " + action + " a team: " + teamName);

        ApiRequest request = ApiEndpoints.createOrEditTeam(teamName, teamDescription, challenge.id, teamId, photoUri,
                password, createNew, getDeepLink());

        // The reply comes back through onComplete or onError on this activity, which is passed as
        // the callback.
        AppManager.getRequestManager().postAsync(request, this);
        loadingDialog = DialogHelper.showProgressDialog(getString(R.string.loading), this);
    }

    private void showPhotoOptions() {
        // With no photo shown there is nothing to remove, so the picker opens directly instead of
        // the two-item dialog.
        if (hasPhoto) {
            final String[] items = {getString(R.string.choose_new_photo), getString(R.string.remove_current_photo)};
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                    android.R.layout.select_dialog_item, android.R.id.text1, items);
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.replace_photo))
                    .setAdapter(adapter, (dialog, which) -> onPhotoDialogItemSelected(dialog, which))
                    .show();
        } else {
            pickPhoto();
        }
    }

    private void initViews() {
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle(getString(R.string.your_team));

        // Touches on the background container hide the keyboard through touchListener.
        parentContainerView = findViewById(R.id.parent_container_layout);
        parentContainerView.setOnTouchListener(touchListener);

        photoContainerView = findViewById(R.id.edit_team_photo_container);
        photoContainerView.setOnClickListener(this);

        teamNameEditText = findViewById(R.id.edit_team_name_edittext);
        teamHeadlineEditText = findViewById(R.id.edit_team_headline_edittext);

        ImageView nameIcon = findViewById(R.id.edit_team_name_icon);
        if (nameIcon != null) {
            Drawable processedNameIcon = AppUtils.tintDrawable(nameIcon.getDrawable(), this, R.color.ic_dark_inactive);
            nameIcon.setImageDrawable(processedNameIcon);
        }

        ImageView headlineIcon = findViewById(R.id.edit_team_headline_icon);
        if (headlineIcon != null) {
            Drawable processedHeadlineIcon = AppUtils.tintDrawable(headlineIcon.getDrawable(), this, R.color
                    .ic_dark_inactive);
            headlineIcon.setImageDrawable(processedHeadlineIcon);
        }

        /* Profile */
        profileView = findViewById(R.id.profile_view);
        profilePicView = profileView.findViewById(R.id.profile_pic);
        profilePicView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R
                .drawable.content_pic_community));
        // Filling the fields happens before the watchers are added, so setting the saved text does
        // not trigger updateSaveButton.
        if (team != null && teamNameEditText != null && teamHeadlineEditText != null) {
            teamNameEditText.setText(team.name);
            teamHeadlineEditText.setText(team.description);
        }

        teamNameEditText.addTextChangedListener(nameWatcher);
        teamHeadlineEditText.addTextChangedListener(descriptionWatcher);

        //Load the team's picture
        if (team != null && !team.imageSizes.isEmpty() && profilePicView != null) {
            // This is the layout width in pixels, or a negative constant when the layout uses
            // match_parent or wrap_content; getDensityUrl picks an image size from it.
            int width = profilePicView.getLayoutParams().width;
            String imageUrl = ImageSize.getDensityUrl(team.imageSizes, width);

            if (StringUtils.hasText(imageUrl)) {
                com.squareup.picasso.Callback callback = new com.squareup.picasso.Callback() {
                    @Override
                    public void onSuccess() {
                        // hasPhoto becomes true only once the image has actually loaded, so the
                        // "remove current photo" option appears only after a successful load.
                        hasPhoto = true;
                    }

                    @Override
                    public void onError(Exception e) {
                        // A failed load falls back to the placeholder and clears the photo state
                        // through setPhoto(null).
                        setPhoto(null);
                    }
                };

                Picasso.get().load(imageUrl).into(profilePicView, callback);
            }
        }

        ImageView photoIconImageView = findViewById(R.id.edit_team_photo_imageview);
        if (photoIconImageView != null) {
            Drawable processedIcon = AppUtils.tintDrawable(photoIconImageView.getDrawable(), this,
                    R.color.ic_dark_inactive);
            photoIconImageView.setImageDrawable(processedIcon);
        }
    }

    private void setPhoto(final Uri photoUri) {
        // The placeholder goes in first, so a URI whose file is missing leaves the placeholder
        // showing.
        profilePicView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R
                .drawable.content_pic_community));
        if (photoUri != null) {
            // Existence is checked on the URI's path as a local file. If it is missing, hasPhoto
            // and photoUri keep their previous values, but the save button is still enabled below.
            File file = new File(photoUri.getPath());
            if (file.exists()) {
                profilePicView.setImageURI(photoUri);
                this.hasPhoto = true;
                this.photoUri = photoUri;
            }
            updateSaveButton(true);
        } else {
            // Removing the photo clears both flags and disables save, whatever the text fields
            // hold.
            this.photoUri = null;
            this.hasPhoto = false;
            updateSaveButton(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            // "max_size" must be on the intent before imagePicker.handleResult reads the result.
            data.putExtra("max_size", 1080);
        }
        // handleResult is called even when data is null or the pick was cancelled. getCroppedUri
        // then decides whether anything changed, and a null URI keeps the current photo.
        imagePicker.handleResult(requestCode, resultCode, data);
        Uri photoUri = imagePicker.getCroppedUri();
        if (photoUri != null) {
            setPhoto(photoUri);
        }
    }

    @Override
    public void onClick(final View v) {
        switch (v.getId()) {
            case R.id.edit_team_photo_container:
                showPhotoOptions();
                break;
        }
    }

    @Override
    public void onComplete(final int requestType, final String result) {

        // The challenge field is not changed here. If parsing fails, the exception is recorded
        // and the result intent carries a null challenge.
        Challenge savedChallenge = null;
        try {
            Challenge parsedChallenge = AppUtils.parseJson(Challenge.class, result, false);
            // The first challenge in the response list is taken; an empty list or a null parse
            // leaves savedChallenge null.
            if (parsedChallenge != null && !parsedChallenge.response.challenges.isEmpty()) {
                //We will assume that the first challenge in the response list is the one we are looking for
                savedChallenge = parsedChallenge.response.challenges.get(0);
            }
        } catch (Exception e) {
            AppManager.recordException(e);

        }

        switch (requestType) {
            // Request type 3000 returns result code 11 and type 3500 returns 10. Any other type
            // skips the result and finishing and only reaches the super call.
            case 3000:
                setResult(11, new Intent().putExtra("challenge", savedChallenge));
                // finish only schedules the activity to close, so dismissing the dialog right
                // after still works on a live window.
                finish();
                DialogHelper.dismissProgressDialog(this, loadingDialog);
                break;
            case 3500:
                setResult(10, new Intent().putExtra("challenge", savedChallenge));
                finish();
                DialogHelper.dismissProgressDialog(this, loadingDialog);
                break;
        }
        super.onComplete(requestType, result);
    }


    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Order matters. teamId must be known before menuResId is chosen, and menuResId must be
        // set before setupActivity uses it.
        if (getIntent().hasExtra("currentTeam")) {
            team = (ChallengeTeam) getIntent().getSerializableExtra("currentTeam");
            if (team != null)
                teamId = team.id;
        }

        // A deep link found under "community" with a non-empty id goes to handleDeepLink before
        // the menu and layout are set up.
        DeepLink deepLink = DeepLink.extractID(this, "community");
        if (deepLink != null && StringUtils.isNotEmpty(deepLink.getId()))
            handleDeepLink(deepLink);

        // May be null when the intent carries no "password" extra; it is passed unchanged to
        // createOrEditTeam.
        password = getIntent().getStringExtra("password");
        // For example, a team with id "42" selects activity_team_edit, while a null or empty id
        // selects activity_team_create.
        this.menuResId = teamId != null && !teamId.isEmpty() ? R.menu.activity_team_edit : R.menu
                .activity_team_create;

        super.setupActivity(savedInstanceState, true, R.layout.challenge_create_team, menuResId);

        if (getIntent().hasExtra("challenge"))
            challenge = (Challenge) getIntent().getSerializableExtra("challenge");

        initViews();
    }

    @Override
    public void onError(final int requestType, final String result, final String errorMessage) {
        // Only the dialog is dismissed; the activity stays open so the user can try again.
        DialogHelper.dismissProgressDialog(this, loadingDialog);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // Both menu ids submit. The keyboard is hidden whether or not submitTeam actually sent
            // a request.
            case R.id.challenge_team_join_edit:
            case R.id.edit_team_finalize_button:
                submitTeam();
                AppUtils.hideKeyboard(this, this.getCurrentFocus());
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
