/*
 * Collects a display name, an optional bio and an optional photo during onboarding, sends them in
 * one profile update request, and then opens PinActivity. The name field gates the nav bar: the
 * bar starts dimmed and disabled, and validateName enables it and attaches the continue listener
 * once the name has text. Photo selection goes through one ImagePicker. choosePhoto passes it to
 * AppManager's storage-permission request, onActivityResult hands pick and crop results back to
 * it, and setPhotoFromUri stores the cropped file in photoFile for the upload. hasPhoto and
 * photoFile together decide whether a tap on the photo area offers replace or remove, or starts a
 * fresh pick.
 */
package com.lanretro.joulebug.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.ThreeNumbers;
import com.lanretro.joulebug.utils.cropimage.ImagePicker;
import com.google.android.material.textfield.TextInputLayout;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;

import java.io.File;

public class ProfileCreateActivity extends AppCompatActivity {
    private EditText nameInput;
    private File photoFile = null;
    private boolean hasPhoto;
    private DensityImageView photoView = null;
    private LinearLayout photoContainer = null;
    private Dialog progressDialog;
    private TextInputLayout nameLayout;
    private RelativeLayout navBar;
    private EditText bioInput;
    private ImagePicker imageHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.profile_onboarding_layout);
        // When the launching intent carries the theme-id extra, the three-number step indicator is
        // switched to 2.
        if (getIntent() != null && getIntent().hasExtra("create_organization_selected_theme_ids")) {
            ThreeNumbers countView = findViewById(R.id.create_profile_three_numbers);
            countView.setActiveNumber(2);
        }
        // One helper is kept for the activity's life, because onActivityResult reads the cropped
        // URI from the same instance that started the pick.
        this.imageHelper = new ImagePicker(this);
        findViews();
    }

    public void findViews() {
        this.nameInput = findViewById(R.id.profile_onboarding_name);
        this.nameLayout = findViewById(R.id.profile_onboarding_name_layout);
        this.bioInput = findViewById(R.id.profile_onboarding_bio);
        this.navBar = findViewById(R.id.onboarding_nav_bar);
        this.navBar.findViewById(R.id.onboarding_next_text).setVisibility(View.VISIBLE);
        this.navBar.findViewById(R.id.onboarding_next_arrow).setVisibility(View.VISIBLE);
        // Only validateName restores full alpha, enables the bar and attaches
        // continueClickListener, so the bar stays inert until a non-empty name is seen.
        this.navBar.setAlpha(0.5f);
        this.navBar.setEnabled(false);
        // The name is prefilled only when the profile's name is non-empty and does not contain "
        // User". For example, "Guest User" leaves the field empty, while "Green Team" is filled in
        // and validated at once, which enables the nav bar.
        if (!(AppManager.currentProfile == null || TextUtils.isEmpty(AppManager.currentProfile.name) || AppManager.currentProfile.name.contains(" User"))) {
            this.nameInput.setText(AppManager.currentProfile.name);
            validateName();
        }
        this.nameInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View v, boolean hasFocus) {
                ProfileCreateActivity.this.onNameFocusChanged(v, hasFocus);
            }
        });
        View.OnClickListener photoClick = new View.OnClickListener() {
            public void onClick(View v) {
                ProfileCreateActivity.this.onPhotoAreaClicked(v);
            }
        };
        // On tablets the photo area is hidden, so no photo can be chosen and the update is sent
        // with an empty photo path.
        if (AppUtils.isTablet()) {
            findViewById(R.id.profile_photo_container).setVisibility(View.GONE);
        }
        this.photoView = findViewById(R.id.post_photo_image);
        this.photoView.setOnClickListener(photoClick);
        this.photoContainer = findViewById(R.id.profile_photo_button);
        this.photoContainer.setOnClickListener(photoClick);
        ((Button) findViewById(R.id.profile_onboarding_continue)).setOnClickListener(this.continueClickListener);
    }

    /**
     * Gaining focus asks for the soft keyboard. Losing focus re-runs validateName, which either
     * shows the missing-name error or enables the nav bar.
     */
    private void onNameFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.showSoftInput(v, InputMethodManager.SHOW_IMPLICIT);
                return;
            }
            return;
        }
        validateName();
    }

    private void onPhotoAreaClicked(View v) {
        choosePhoto();
    }

    /**
     * With a photo already set, a two-item list dialog offers replace or remove. Without one, the
     * permission request is made straight away with the image helper.
     */
    public void choosePhoto() {
        if (this.hasPhoto) {
            AlertDialog.Builder photoBuilder = new AlertDialog.Builder(this);
            ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.select_dialog_item, android.R.id.text1, new String[]{getString(R.string.choose_new_photo), getString(R.string.remove_current_photo)});
            photoBuilder.setTitle(getString(R.string.replace_photo));
            photoBuilder.setAdapter(adapter, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ProfileCreateActivity.this.onPhotoDialogOption(dialog, which);
                }
            });
            photoBuilder.show();
        } else {
            AppManager.requestStoragePermission(this, this.imageHelper);
        }
    }

    /**
     * which is the list index in the adapter order from choosePhoto: 0 picks a new photo and 1
     * removes the current one. The dialog is dismissed after either choice.
     */
    private void onPhotoDialogOption(DialogInterface dialog, int which) {
        if (which == 0) {
            AppManager.requestStoragePermission(this, this.imageHelper);
        } else if (which == 1) {
            clearPhoto();
        }
        dialog.dismiss();
    }

    /**
     * Does nothing when no file is held. Otherwise it drops the file, clears the image and shows
     * the add-photo container again.
     */
    private void clearPhoto() {
        if (this.photoFile != null) {
            this.photoFile = null;
            this.photoView.setImageBitmap(null);
            this.hasPhoto = false;
            showOnlyView(this.photoContainer);
        }
    }

    /**
     * Exactly one of photoView and photoContainer ends up VISIBLE and the other INVISIBLE, which
     * keeps its layout space. If v is null or either view is not yet bound, nothing changes.
     */
    private void showOnlyView(View v) {
        if (!(v == null || this.photoContainer == null || this.photoView == null)) {
            for (View view : new View[]{this.photoView, this.photoContainer}) {
                int visibility;
                if (view.equals(v)) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.INVISIBLE;
                }
                view.setVisibility(visibility);
            }
        }
    }

    /**
     * uri.getPath() is treated as a local file path, so a URI is accepted only when that file
     * exists. If it does not, the image has already been cleared but hasPhoto and photoFile keep
     * their earlier values.
     */
    public void setPhotoFromUri(Uri uri) {
        if (!(uri == null || this.photoContainer == null)) {
            this.photoView.setImageBitmap(null);
            File selectedImage = new File(uri.getPath());
            if (selectedImage.exists()) {
                this.photoView.setImageURI(uri);
                this.hasPhoto = true;
                this.photoFile = selectedImage;
                showOnlyView(this.photoView);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the pick and crop request codes go to the helper. After either one the cropped URI
        // is read, and only a non-null URI replaces the shown photo.
        if (requestCode == ImagePicker.REQUEST_PICK_IMAGE || requestCode == ImagePicker.REQUEST_CROP_IMAGE) {
            this.imageHelper.handleResult(requestCode, resultCode, data);
            if (this.imageHelper.getCroppedUri() != null) {
                setPhotoFromUri(this.imageHelper.getCroppedUri());
            }
        }
    }

    final View.OnClickListener continueClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            ProfileCreateActivity.this.onContinueClicked(v);
        }
    };

    /**
     * Any non-empty text passes, with no trimming, so a name of only spaces is accepted. On
     * success the nav bar is enabled and wired. On failure the error text is set on the
     * surrounding TextInputLayout.
     */
    private boolean validateName() {
        if (this.nameInput.getText().length() > 0) {
            this.navBar.setAlpha(1.0f);
            this.navBar.setEnabled(true);
            this.navBar.setOnClickListener(this.continueClickListener);
            return true;
        }
        this.nameLayout.setErrorEnabled(true);
        this.nameLayout.setError(getResources().getString(R.string.please_enter_username));
        return false;
    }

    /**
     * Validation runs again here because the continue button is wired from the start, unlike the
     * nav bar.
     */
    private void onContinueClicked(View v) {
        if (validateName()) {
            ApiCallback apiCallback = new ApiCallback() {
                // On error only the progress dialog is closed, and the user stays on this screen
                // and can press continue again.
                public void onError(int statusCode, String jsonErrorResponse, String error) {
                    ProfileCreateActivity.this.progressDialog.dismiss();
                }

                // On success the server message is shown, PinActivity is opened and this activity
                // finishes, so back does not return to this step.
                public void onComplete(int code, String msg) {
                    AppUtils.showMessage(ProfileCreateActivity.this, msg);
                    ProfileCreateActivity.this.progressDialog.dismiss();
                    ProfileCreateActivity.this.startActivity(new Intent(ProfileCreateActivity.this, PinActivity.class));
                    ProfileCreateActivity.this.finish();
                }
            };
            File file = this.photoFile;
            // A missing photo is sent as an empty path string rather than null.
            ApiRequest request = ApiEndpoints.updateProfile(file != null ? file.getPath() : "", this.nameInput.getText().toString(), this.bioInput.getText().toString());
            // Both callbacks dismiss the dialog held in this field, so it is assigned before the
            // request is sent.
            this.progressDialog = DialogHelper.showProgressDialog(getString(R.string.updating_your_profile), this);
            AppManager.getRequestManager().postAsyncWithListener(request, this, apiCallback);
            InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (manager != null) {
                manager.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        }
    }
}
