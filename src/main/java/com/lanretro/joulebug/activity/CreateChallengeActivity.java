/*
 * Collects the inputs for a new challenge: a name, a duration of 1, 5 or 7 days, and an optional
 * cover image. It then hands them to ChallengeReviewActivity. The review control turns the accent
 * color once a non-blank name and a duration are both set, and opens the review only then. Each
 * duration button sets daysCount and challengeGroupId together and marks only itself active. Cover
 * images come back through onActivityResult from the ImagePicker and are kept only if they are at
 * least 800×500.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.LinearLayoutCompat;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.lanretro.joulebug.utils.cropimage.ImagePicker;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

public class CreateChallengeActivity extends BaseActivity implements View.OnClickListener {
    private AppCompatEditText challengeNameInput;
    /**
     * Set to 1, 5 or 7 by the duration buttons; it stays 0 until one is chosen.
     */
    private int daysCount;
    private Button infoButton;
    private ImageButton oneDayButton;
    private ImageButton fiveDayButton;
    private ImageButton sevenDayButton;
    private View progressView;
    /**
     * hasName tracks the text watcher and can turn false again. durationSelected never goes back
     * to false once a button is pressed.
     */
    private boolean hasName = false;
    private boolean durationSelected = false;
    private AppCompatTextView editPhotoText;
    private AppCompatImageView reviewIcon;
    private AppCompatTextView reviewText;
    private RoundedImageView coverImage;
    /**
     * Set only when a picked image passes the size check, and passed on only when non-empty.
     */
    private String coverImageUri;
    /**
     * Set in the same click branch as daysCount, so the two always match.
     */
    private String challengeGroupId;
    private LinearLayoutCompat reviewLayout;

    private void updateReviewEnabled() {
        // This only turns the accent color on; setReviewDisabled is what turns it off, and only
        // when the name becomes blank.
        if (durationSelected && hasName) {
            reviewIcon.setColorFilter(ContextCompat.getColor(this, R.color.accentColor));
            reviewText.setTextColor(ContextCompat.getColor(this, R.color.accentColor));
        }
    }

    private void setReviewDisabled() {
        reviewIcon.setColorFilter(ContextCompat.getColor(this, R.color.challengeReviewColor), PorterDuff.Mode.MULTIPLY);
        reviewText.setTextColor(ContextCompat.getColor(this, R.color.challengeReviewColor));
    }

    private boolean isImageLargeEnough(Uri uri) {
        String imageFilePath = uri.getPath();
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, only the width and height are read and no pixels are
        // loaded. The returned bitmap is null and unused.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(new File(imageFilePath).getAbsolutePath(), options);
        // A 1080×720 image passes; 1080×499 or 799×600 fails. An unreadable file leaves negative
        // dimensions, so it fails too.
        return options.outHeight >= 500 && options.outWidth >= 800;
    }

    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private static void dismissInfoDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    private void openChallengeReview() {
        Intent intent = new Intent(this, ChallengeReviewActivity.class);
        // The name is trimmed, matching the blank check in the text watcher.
        intent.putExtra("challenge_name", challengeNameInput.getText().toString().trim());
        if (coverImageUri != null && coverImageUri.length() > 0) {
            intent.putExtra("challenge_cover_image", coverImageUri);
        }
        intent.putExtra("challenge_days_count", daysCount);
        intent.putExtra("challenge_group_id", challengeGroupId);
        // A result code of 911 from this screen makes onActivityResult finish this activity too.
        startActivityForResult(intent, 911);
    }

    private void showCreateInfo() {
        String createInfo = getString(R.string.challenge_create_info);
        AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
        alert.setTitle(getString(R.string.challenge_name));
        alert.setMessage(createInfo);
        alert.setPositiveButton(getString(R.string.ok), (dialog, which) -> dismissInfoDialog(dialog, which));
        alert.show();
    }

    public void selectDuration(ImageButton button, ArrayList<ImageButton> toggleButtons) {
        // Only the other two buttons are passed in, so just those are turned off before the chosen
        // one is activated.
        Iterator<ImageButton> buttonsIterator = toggleButtons.iterator();
        while (buttonsIterator.hasNext()) {
            ImageButton toggle = buttonsIterator.next();
            if (toggle.isActivated()) {
                toggle.setActivated(false);
            }
        }
        button.setActivated(true);
        durationSelected = true;
        updateReviewEnabled();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // finish() does not return early here, so the image handling below still runs for this
        // result.
        if (resultCode == 911) {
            finish();
        }
        // Every result, including a null one, gets max_size 1080 and isRect, so the picker always
        // sees these options.
        if (data != null) {
            data.putExtra("max_size", 1080);
            data.putExtra("isRect", true);
        } else {
            data = new Intent();
            data.putExtra("max_size", 1080);
            data.putExtra("isRect", true);
        }
        imagePicker.handleResult(requestCode, resultCode, data);
        // Any result that leaves a cropped URI in the picker goes through the size check. A small
        // image shows an error and keeps the earlier cover.
        if (imagePicker.getCroppedUri() != null) {
            if (isImageLargeEnough(imagePicker.getCroppedUri())) {
                coverImage.setRoundedImageUri(imagePicker.getCroppedUri());
                coverImageUri = imagePicker.getCroppedUri().toString();
            } else {
                String imageError = getString(R.string.error_info);
                AlertDialog.Builder alert = new AlertDialog.Builder(this, R.style.AlertDialogCustom);
                alert.setTitle(getString(R.string.image_error));
                alert.setMessage(imageError);
                alert.setPositiveButton(getString(R.string.ok), (dialog, which) -> dismissDialog(dialog, which));
                alert.show();
            }
        }
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_challenge_info:
                showCreateInfo();
                break;
            case R.id.five_day_toggle_button:
                daysCount = 5;
                challengeGroupId = "5db741d5e4b097df0b2c9908";
                // Each duration case passes the other two buttons, so selectDuration leaves
                // exactly one active.
                selectDuration(fiveDayButton, new ArrayList<>(Arrays.asList(oneDayButton, sevenDayButton)));
                break;
            case R.id.ll_review_challenge:
                // Taps on the review control do nothing until both a name and a duration are set.
                if (hasName && durationSelected) {
                    openChallengeReview();
                    break;
                }
                break;
            case R.id.one_day_toggle_button:
                daysCount = 1;
                challengeGroupId = "5db7412ee4b097df0b2c98d3";
                selectDuration(oneDayButton, new ArrayList<>(Arrays.asList(fiveDayButton, sevenDayButton)));
                break;
            case R.id.seven_day_toggle_button:
                daysCount = 7;
                challengeGroupId = "5db74204e4b097df0b2c9918";
                selectDuration(sevenDayButton, new ArrayList<>(Arrays.asList(fiveDayButton, oneDayButton)));
                break;
            case R.id.txt_edit_photo:
                pickPhoto();
                break;
        }
    }

    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        super.setupActivity(savedInstanceState, true, R.layout.activity_create_challenge, R.menu.activity_challenge_search_bar);
        progressView = View.inflate(this, R.layout.progress_layout, null);
        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipe_refresh);
        if (swipeLayout != null) {
            swipeLayout.setEnabled(false);
            swipeLayout.setVisibility(View.VISIBLE);
        }
        if (findViewById(R.id.progress_layout) != null) {
            findViewById(R.id.progress_layout).setVisibility(View.GONE);
        }
        oneDayButton = findViewById(R.id.one_day_toggle_button);
        fiveDayButton = findViewById(R.id.five_day_toggle_button);
        sevenDayButton = findViewById(R.id.seven_day_toggle_button);
        challengeNameInput = findViewById(R.id.et_create_challenge);
        infoButton = findViewById(R.id.btn_challenge_info);
        editPhotoText = findViewById(R.id.txt_edit_photo);
        reviewText = findViewById(R.id.txt_review_challenge);
        reviewIcon = findViewById(R.id.iv_review_challenge);
        coverImage = findViewById(R.id.image_challenge_cover);
        reviewLayout = findViewById(R.id.ll_review_challenge);
        oneDayButton.setOnClickListener(this);
        fiveDayButton.setOnClickListener(this);
        sevenDayButton.setOnClickListener(this);
        infoButton.setOnClickListener(this);
        editPhotoText.setOnClickListener(this);
        reviewLayout.setOnClickListener(this);
        imagePicker = new ImagePicker(this);
        // A name of only spaces counts as empty. It clears hasName and turns the review control
        // back to the disabled color.
        challengeNameInput.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                if (s.toString().trim().length() > 0) {
                    hasName = true;
                    updateReviewEnabled();
                    return;
                }
                hasName = false;
                setReviewDisabled();
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.challenge_search_actionbar_item) {
            startActivity(new Intent(this, ChallengeSearchActivity.class));
        }
        // super is still called after starting the search screen, so the base activity can also
        // handle the item.
        return super.onOptionsItemSelected(item);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        // With the action view removed, the menu's search item acts as a plain button that reaches
        // onOptionsItemSelected instead of opening an inline search field.
        MenuItemCompat.setActionView(menu.findItem(R.id.challenge_search_actionbar_item), (View) null);
        return super.onPrepareOptionsMenu(menu);
    }
}
