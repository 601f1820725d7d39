/*
 * Screen for writing a post about a pin: the user enters text with mentions, can attach or remove
 * a photo, can set a quantity, and can choose Facebook and Twitter sharing. onCreate reads the pin
 * from the intent. When an existing post is being edited, it also restores that post's text, photo
 * and quantity, converting the amount into display units. initViews then wires the widgets.
 * Pressing share runs doShare on a background thread, which builds a create or update request and
 * posts it asynchronously with this activity as listener. Replies reach onComplete and onError,
 * which set the activity result and finish, or send social-login outcomes through handleCompletion
 * on the UI thread. Each network's connected choice is kept in shared preferences and read again
 * at share time.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.Layout;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;

import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinQuantity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.social.PublicConnector;
import com.lanretro.joulebug.social.TwitterConnector;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.twitter.sdk.android.core.Callback;
import com.twitter.sdk.android.core.Result;
import com.twitter.sdk.android.core.TwitterException;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.TwitterLoginButton;

import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AppManager;
import app.account.AppUtils;

import config.AppConstants;

import app.analytics.DialogHelper;

import fragments.QuantityDialog;

import javax.measure.Quantity;

import tech.units.indriya.quantity.Quantities;

import ui.OnboardingTip;

import app.util.StringUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * Acts as the listener for both sharing check boxes and for clicks; onClick only reacts to a view
 * with the buzz_button id, while the share button itself is wired to onShareClicked.
 */
public class ShareBuzzActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener,
        View.OnClickListener {
    /**
     * Chosen quantity option of the pin; when null, getQuantityText returns an empty string and
     * doShare sends no value or id.
     */
    private PinQuantity quantity;
    private CheckBox facebookCheckBox, twitterCheckBox;
    /**
     * Connector type strings for the latest share; doShare rebuilds the list and onBuzzPosted
     * hands the same list to the response.
     */
    private final ArrayList<String> connectors = new ArrayList<String>();;
    private MultiAutoCompleteTextView editField;
    private DensityImageView postPhotoImage;
    private ImageButton postPhotoButton;
    private File photoFile;
    private Pin pin;
    private TextView counterView, pinTitleView;
    private String buzzId;
    /**
     * Amount in display units; 0 means no amount, so doShare sends empty strings and updateCaption
     * falls back to the default text or the pin name.
     */
    private double quantityValue = 0.0;
    private Handler handler;
    /**
     * Set once a publish-permission request has been scheduled, so further checks of the Facebook
     * box do not queue another; requestPublishPermissions clears it.
     */
    private boolean permissionRequested;
    /**
     * Null unless onCreate's user-id branch runs; initViews attaches the Facebook box's listener
     * only when this is set.
     */
    public FacebookConnector facebookConnector;
    /**
     * Created under the same condition as the Facebook connector; initViews attaches the Twitter
     * box's listener only when this is set.
     */
    private TwitterConnector twitterConnector;
    private String pinId;
    /**
     * hasPhoto drives the photo menu and the back-press content check; photoRemoved is passed to
     * the update request and is reset when a new photo is picked.
     */
    private boolean hasPhoto,  photoRemoved;
    private ProgressDialog progressDialog = null;
    private Button shareButton, quantityEditButton;
    private PublicConnector publicConnector;
    /**
     * Keeps the photo menu from opening twice; cleared when the menu opens, set again on resume,
     * on any activity result and after a photo is cleared.
     */
    private boolean allowPhotoDialog = true;
    /**
     * Profiles tagged in the text; given to the mention helpers and read to build message tags for
     * an update and for the result.
     */
    private ArrayList<Profile> mentionedProfiles = new ArrayList<>();
    /**
     * Zero or negative correction for the character counter, lowered for each link longer than the
     * fixed length.
     */
    private int linkLengthAdjust;
    /**
     * Overlay shown while a share is in flight; initViews makes it clickable so it takes touches,
     * and disableControls hides it again after an error.
     */
    private View progressLayout;


    @Override
    @SuppressLint("MissingSuperCall")
    protected void onCreate(Bundle savedInstanceState) {
        // Calls the base setupActivity instead of super.onCreate, which is why the missing-super
        // lint check is suppressed.
        super.setupActivity(savedInstanceState, true, R.layout.buzz_share_activity, 0);

        // Created here on the main thread; it delays the Facebook publish-permission request.
        handler = new Handler();

        publicConnector = new PublicConnector(this);
        // Social connectors are created only for this exact user id; for any other user both stay
        // null and a share goes to the public connector alone.
        if ("JB".equals(AppManager.getUserId())) {
            facebookConnector = new FacebookConnector(this);
            // Posted with a 700 ms delay from onCheckedChanged; removing any pending copy first
            // keeps at most one queued.
            publishPermissionRunnable = new Runnable() {

                @Override
                public void run() {
                    requestPublishPermissions();
                }

            };

            twitterConnector = new TwitterConnector(this);
            // Built in code rather than found in the layout; the connector keeps it, and
            // onActivityResult forwards results to it so the callback below fires.
            TwitterLoginButton loginButton = new TwitterLoginButton(this);

            loginButton.setCallback(new Callback<TwitterSession>() {

                @Override
                public void success(Result<TwitterSession> result) {
                    // A successful login connects the service through the connector.
                    twitterConnector.connectSocialService(0);
                }

                @Override
                public void failure(TwitterException exception) {
                    // Unchecking a checked box here also runs onCheckedChanged once its listener
                    // is attached, which stores Twitter as disconnected.
                    if (twitterCheckBox != null)
                        twitterCheckBox.setChecked(false);
                }
            });

            twitterConnector.setLoginButton(loginButton);
        }

        // finish() only schedules the close and the method keeps running, so the code below must
        // cope with a null pin.
        if (getIntent() == null || getIntent().getSerializableExtra("pin") == null || AppManager.currentProfile == null || AppManager.currentProfile.id == null)
            this.finish();

        pin = (Pin) getIntent().getSerializableExtra("pin");
        // Empty id when the pin is missing, so the crash key and later requests still receive a
        // string.
        pinId =  pin != null ? pin.id :  "";
        AppManager.setCrashKey("current_pin", pinId);

        postPhotoImage = findViewById(R.id.post_photo_image);
        editField = findViewById(R.id.share_buzz_edit_field);
        pinTitleView = findTextView(R.id.share_buzz_pin_title);
        shareButton = findButton(R.id.share_the_buzz_btn);

        // A buzz_data extra means an existing post is being edited: the button label changes,
        // buzzId makes doShare send an update, and text, photo and quantity are restored.
        if (getIntent().hasExtra("buzz_data")) {
            shareButton.setText(R.string.edit_post);

            BuzzData buzz = (BuzzData) getIntent().getSerializableExtra("buzz_data");
            buzzId = buzz.id;

            // mentionedProfiles is passed along with the tags so that the restored mentions can
            // later produce tags for the update.
            editField.setText(AppUtils.buildTaggedText(this, buzz.message, buzz.messageTags, mentionedProfiles));

            if (buzz.photoSizes != null && buzz.photoSizes.size() > 0) {
                // An existing photo counts as content and makes the photo button offer replace or
                // remove instead of opening the picker.
                this.hasPhoto = true;
                postPhotoImage.loadImage(buzz.photoSizes);
                postPhotoImage.setVisibility(View.VISIBLE);
            }

            // Only the first action's quantity is restored. The pin option is matched by unit
            // name; if none matches, quantity stays null and the raw value is kept unconverted.
            if (buzz.actions.get(0).quantityValue != null) {
                PinQuantity buzzQuantity = null;
                for (PinQuantity qty : pin.quantities) {
                    if (qty.unit == null) continue;
                    if (qty.unit.name != null && qty.unit.name.equals(buzz.actions.get(0).quantityValue.unit.name)) {
                        buzzQuantity = qty;
                        break;
                    }
                }

                setQuantity(buzzQuantity);
                // The post holds the value in the pin's unit, while this screen shows and sends it
                // in the user's units (doShare converts it back).
                double value = buzz.actions.get(0).quantityValue.value;
                if (buzzQuantity != null)
                    value = AppUtils.normalizeQuantity(Quantities.getQuantity(value, buzzQuantity.unit.getUnit()), buzzQuantity.getForceTimeUnit()).getValue().doubleValue();
                setQuantityValue(value);
            }
        }

        // Runs after the edit branch; the check boxes, counter, photo button and progress overlay
        // are only looked up in initViews, so nothing before this may use them.
        initViews();
    }

    /**
     * Passes every result to the Facebook connector, the image picker and the Twitter login button
     * in turn, without checking the request code first, then handles request code 11 itself.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any return, including a cancelled picker, enables the photo menu again.
        allowPhotoDialog = true;
        if (facebookConnector != null) {
            facebookConnector.onActivityResult(requestCode, resultCode, data);
            // If Facebook is checked but publishing permission is still missing, the handler is
            // run as unchecked: Facebook is stored as disconnected, its icon darkens, and the
            // setChecked at the end of onCheckedChanged unticks the box.
            if (facebookCheckBox.isChecked() && !facebookConnector.hasPermission("publish_actions"))
                onCheckedChanged(facebookCheckBox, false);
        }

        imagePicker.handleResult(requestCode, resultCode, data);
        // A cropped image becomes the post photo; setPhotoFromUri ignores it if its file does not
        // exist.
        if (imagePicker.getCroppedUri() != null) setPhotoFromUri(imagePicker.getCroppedUri());

        if (twitterConnector != null && twitterConnector.getLoginButton() != null)
            twitterConnector.getLoginButton().onActivityResult(requestCode, resultCode, data);

        // When request code 11 returns and Twitter is now open, the connection is stored and the
        // box is ticked.
        if (requestCode == 11 && twitterConnector != null && twitterConnector.isOpened()) {
            saveConnected("twitter", true);
            twitterCheckBox.setChecked(true);
        }
    }

    /**
     * Records before leaving whether there is unsent content; the timeout text that
     * disableControls writes into the field does not count as content.
     */
    @Override
    public void onBackPressed() {
        AppUtils.hideKeyboard(this, getCurrentFocus());

        String text = editField.getText().toString().trim();
        if (TextUtils.equals(text, getString(R.string.timeout))) {
            text = "";
        }

        setHasContent(hasPhoto || !text.isEmpty());
        super.onBackPressed();
    }

    /**
     * Called by the check boxes and also directly by other methods. Checking an unconnected
     * service opens the connect alert without storing anything. Checking a connected one stores it
     * and lightens its icon. Unchecking stores it as disconnected and darkens the icon.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        int id = buttonView.getId();
        if (id == R.id.facebook_btn) {
            if (facebookConnector != null) {
                if (isChecked && !facebookConnector.isOpened())
                    showConnectAlert(getString(R.string.facebook));
                else if (isChecked && facebookConnector.isOpened()) {
                    // Only a check made while no request is pending schedules one;
                    // permissionRequested stays set until the delayed runnable runs.
                    if (!permissionRequested) {

                        if (!facebookConnector.hasPermission("publish_actions")) {
                            if (handler != null) {
                                handler.removeCallbacks(publishPermissionRunnable);
                                handler.postDelayed(publishPermissionRunnable, 700);
                            }
                        }
                        permissionRequested = true;
                    }

                    saveConnected("facebook", true);
                    // Index 1 of the compound drawables is the top one, so the icon is tinted and
                    // put back on top.
                    facebookCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(facebookCheckBox.getCompoundDrawables()[1], this, R.color.ic_light), null, null);
                } else if (!isChecked) {
                    saveConnected("facebook", false);
                    facebookCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(facebookCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
                }
            }
        } else if (id == R.id.twitter_btn) {
            if (isChecked && !twitterConnector.isOpened())
                showConnectAlert(getString(R.string.twitter));
            else if (isChecked && twitterConnector.isOpened()) {
                saveConnected("twitter", true);
                twitterCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(twitterCheckBox.getCompoundDrawables()[1], this, R.color.ic_light), null, null);
            } else if (!isChecked) {
                saveConnected("twitter", false);
                twitterCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(twitterCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
            }
        }

        // Brings the box into the passed state when this method is called directly; when the
        // change came from the box itself it has no effect, since CompoundButton only notifies on
        // an actual change.
        buttonView.setChecked(isChecked);
    }

    @Override
    public void onClick(View v) {

        int id = v.getId();

        if (id == R.id.buzz_button)
            shareBuzz();
    }

    /**
     * May be called off the UI thread, which is why widget work goes through runOnUiThread to
     * handleCompletion; ids 109 and 111 each finish the activity with a different result.
     */
    @Override
    public void onComplete(int requestId, String response) {

        // For id 109 the reply is parsed as a post response, the stored user is refreshed from it,
        // and the profile_changed preference flag is set.
        if (requestId == 109) {
            BuzzResponse buzz = AppUtils.parseJson(BuzzResponse.class, response, false);
            // The reply carries the user's updated profile, which becomes the current one.
            AppUtils.updateUser(this, response);
            // onBuzzPosted finishes only when parsing produced an object; otherwise the screen
            // stays open behind the progress overlay.
            onBuzzPosted(buzz);
            AppManager.getPreferences().edit().putBoolean("profile_changed", true).apply();
        }

        if (requestId == 111) {

            // For id 111 the raw reply is returned under feed_response with result code 194, and
            // the screen closes.
            Intent data = new Intent();
            data.putExtra("feed_response", response);

            setResult(194, data);
            finish();
        }

        // Every id also goes to handleCompletion, which acts only on 0, 3, 2000 and 151.
        this.runOnUiThread(() -> handleCompletion(requestId, response));

        super.onComplete(requestId, response);
    }

    /**
     * Set only in onCreate's user-id branch; onCheckedChanged removes it from the handler and
     * posts it again.
     */
    private Runnable publishPermissionRunnable;
    /**
     * Flags written by saveConnectedState; both default to false, so a service that was never
     * chosen is not shared to.
     */
    private boolean isFacebookConnected() {
        return AppManager.getPreferences().getBoolean("isFacebookConnected", false);
    }

    private boolean isTwitterConnected() {
        return AppManager.getPreferences().getBoolean("isTwitterConnected", false);
    }

    /**
     * Shows the progress overlay, then builds and posts the request on a new thread; the keyboard
     * is hidden straight away while that thread runs.
     */
    private void shareBuzz() {
        progressLayout.setVisibility(View.VISIBLE);
        new Thread(this::doShare).start();

        if (editField != null && editField.hasFocus())
            AppUtils.hideKeyboard(this, editField);
    }

    private void onShareClicked(View v) {
        shareBuzz();
    }

    /**
     * allowPhotoDialog is cleared when the menu opens, so a second tap does nothing until
     * onActivityResult, onResume or clearPhoto sets it again.
     */
    private void onPhotoClicked(View v) {
        if (allowPhotoDialog) {
            showPhotoOptions();
            allowPhotoDialog = false;
        }
    }

    /**
     * Runs on the UI thread. For ids 3 and 0 it shows the reply and runs the Facebook or Twitter
     * box handler as checked. For 2000 it completes the Facebook login, requests the user and
     * shows a progress dialog. For 151 it dismisses that dialog and calls onRequestDenied.
     */
    private void handleCompletion(int requestId, String response) {

        switch (requestId) {
            case 3:
            {
                AppUtils.showMessage(ShareBuzzActivity.this, response);
                onCheckedChanged(facebookCheckBox, true);
            }
            break;
            case 0:
            {
                AppUtils.showMessage(ShareBuzzActivity.this, response);
                onCheckedChanged(twitterCheckBox, true);
            }
            break;
            case 2000:
            {
                if (facebookConnector != null)
                    facebookConnector.postLoginWithFacebook(response);
                // This activity is the listener, so the user reply also comes back through
                // onComplete.
                AppManager.getRequestManager().getAsync(ApiEndpoints.getUser(null), ShareBuzzActivity.this);
                onCheckedChanged(facebookCheckBox, true);
                progressDialog = DialogHelper.showProgressDialog(getString(R.string.updating_your_profile), this);
            }
            break;
            case 151: {
                DialogHelper.dismissProgressDialog(this, progressDialog);
                AppUtils.showMessage(ShareBuzzActivity.this, response);
                onRequestDenied();
            }
        }
    }

    /**
     * Clearing the flag lets the next check of the Facebook box schedule a new request.
     */
    private void requestPublishPermissions() {
        if (!facebookConnector.hasPermission("publish_actions"))
            facebookConnector.requestPublishPermissions(this, AppConstants.PUBLISH_PERMISSIONS);
        permissionRequested = false;
    }

    /**
     * Called after any failed request: hides the overlay and counter, replaces the text with the
     * timeout message, and disables and greys the inputs, so the share button can no longer be
     * pressed.
     */
    private void disableControls() {
        progressLayout.setVisibility(View.GONE);

        if (counterView != null)
            counterView.setVisibility(View.GONE);

        if (editField != null)
            editField.setText(R.string.timeout);

        final View[] disabledViews = new View[]{ shareButton, editField, facebookCheckBox, twitterCheckBox, postPhotoButton, postPhotoImage};
        for (View v : disabledViews) {
            if (v != null) {
                v.setEnabled(false);

                // The share button's icon sits on the left, at index 0, where initViews placed it.
                if (v.getId() == R.id.share_the_buzz_btn) {
                    Button b = (Button) v;
                    b.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(b.getCompoundDrawables()[0], this, R.color.ic_dark_inactive), null, null);
                } else if (v.getId() == R.id.twitter_btn || v.getId() == R.id.facebook_btn) {
                    CheckBox cb = (CheckBox) v;
                    cb.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(cb.getCompoundDrawables()[0], ShareBuzzActivity.this, R.color.ic_dark_inactive), null, null);
                }
            }
        }
    }

    /**
     * Unticking the box also fires onCheckedChanged when a listener is set, before the
     * disconnected state is stored; any label other than the Facebook one is treated as Twitter.
     */
    private void disconnectService(String typeSocial) {
        if (typeSocial.equalsIgnoreCase(getString(R.string.facebook))) {
            facebookCheckBox.setChecked(false);
            facebookCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(facebookCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
        } else {
            twitterCheckBox.setChecked(false);
            twitterCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(twitterCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
        }

        saveConnected(typeSocial, false);
    }

    /**
     * Starts the login for the chosen service and leaves its box unchecked and dark; the box is
     * ticked later, when the login outcome reaches onActivityResult or handleCompletion.
     */
    private void connectSocialNetwork(String typeConnected, DialogInterface dialog, int which) {

        if (typeConnected.equalsIgnoreCase("twitter")) {
            twitterConnector.connectSocialService(0);
            twitterCheckBox.setChecked(false);
            twitterCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(twitterCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
        } else if (typeConnected.equalsIgnoreCase("facebook")) {
            if (facebookConnector != null)
                facebookConnector.setupFacebookLoginButton(0, AppConstants.READ_PERMISSIONS, null).performClick();
            facebookCheckBox.setChecked(false);
            facebookCheckBox.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.tintDrawable(facebookCheckBox.getCompoundDrawables()[1], this, R.color.ic_dark), null, null);
        }
    }

    private void onNoThanksClicked(String typeConnected, DialogInterface dialog, int which) {
        disconnectService(typeConnected);
    }

    private void onConnectCancelled(String typeConnected, DialogInterface dialog) {
        disconnectService(typeConnected);
    }

    private void saveConnected(String typeSocial, boolean isConnected) {
        saveConnectedState(typeSocial, isConnected, false);
    }

    /**
     * commit writes synchronously and returns only when the write is done, while apply writes in
     * the background; saveConnected always uses apply. A name matching neither service changes
     * nothing.
     */
    private void saveConnectedState(String typeSocial, boolean isConnected, boolean writeSync) {
        SharedPreferences.Editor edit = AppManager.getPreferences().edit();

        if (typeSocial.equalsIgnoreCase("facebook"))
            edit.putBoolean("isFacebookConnected", isConnected);
        else if (typeSocial.equalsIgnoreCase("twitter"))
            edit.putBoolean("isTwitterConnected", isConnected);

        if (writeSync)
            edit.commit();
        else
            edit.apply();
    }

    /**
     * Runs on the thread started by shareBuzz. It converts the displayed amount back to the pin's
     * unit, then builds an update when buzzId is set and a create otherwise. Only a create carries
     * the connectors; only an update carries message tags and photoRemoved.
     */
    private void doShare() {

        // The public connector is always listed first; Facebook and Twitter are added only when
        // connected in this activity and marked connected in preferences. A retried share starts
        // from an empty list.
        connectors.clear();
        connectors.add(publicConnector.getStringType());

        if (facebookConnector != null && isFacebookConnected()) connectors.add(facebookConnector.getStringType());
        if (twitterConnector != null && isTwitterConnected()) connectors.add(twitterConnector.getStringType());

        PinQuantity pinQuantity = getQuantity();
        String quantityValue = "", pinQuantityId = "";
        // With no quantity, or an amount of zero or less, the value and id stay empty strings.
        if (pinQuantity != null && this.quantityValue > 0) {

            // Normalising the pin's default value gives the display unit the amount was shown in;
            // the amount is then given that unit and converted to the pin's unit. If the pin unit
            // were minutes and normalisation gave hours, 1.5 would be sent as 90.0.
            Quantity quantity = AppUtils.normalizeQuantity(Quantities.getQuantity(pinQuantity.defaultValue, pinQuantity.unit.getUnit()), pinQuantity.getForceTimeUnit());
            quantityValue = String.valueOf(Quantities.getQuantity(this.quantityValue, quantity.getUnit()).to(pinQuantity.unit.getUnit()).getValue().doubleValue());
        }

        // The quantity id is sent only together with a value.
        if (pinQuantity != null && StringUtils.isNotEmpty(quantityValue))
            pinQuantityId = pinQuantity.id;

        ApiRequest request;
        String message = editField.getText().toString();
        if (buzzId != null)
            request = ApiEndpoints.updateBuzz(buzzId, message, AppUtils.getMessageTags(editField.getText(), mentionedProfiles), photoFile, photoRemoved, quantityValue, pinQuantityId);
        else
            request = ApiEndpoints.createBuzz(pinId, message, photoFile, connectors, quantityValue, pinQuantityId);

        AppManager.clearStringStore();
        // The reply arrives in onComplete or onError, with this activity as listener.
        AppManager.getRequestManager().postAsync(request, ShareBuzzActivity.this);
    }

    /**
     * Adds the pin id, first activity id, message, connectors, photo file and tags to the parsed
     * response, stores it in AppManager.buzzResponse, and finishes with result code 193. A null
     * response leaves the screen open.
     */
    private void onBuzzPosted(BuzzResponse postResponse) {

        if (postResponse != null) {
            // Pass on additional objects to results
            postResponse.mPinID = pinId;

            if (postResponse.response.activities != null && !postResponse.response.activities.isEmpty())
                postResponse.mBuzzID = postResponse.response.activities.get(0).id;

            String message = editField.getText().toString();
            // An empty message is stored as null.
            postResponse.mMessage = message.isEmpty() ? null : message;
            postResponse.mConnectors = connectors;

            // The photo is attached only if its file is still on disk; when an edited post keeps
            // its existing photo, photoFile is null.
            if (photoFile != null && photoFile.exists())
                postResponse.mPostPhotoFile = photoFile;

            if (postResponse.response.users != null && !postResponse.response.users.isEmpty())
                AppUtils.showMessage(ShareBuzzActivity.this, postResponse.response.users.get(0).toString());

            postResponse.messageTags = AppUtils.getMessageTags(editField.getText(), mentionedProfiles);

            AppManager.buzzResponse = postResponse;

            setResult(193, new Intent());
            finish();
        }

    }

    /**
     * Looks up the remaining widgets and attaches listeners; editField and postPhotoImage are
     * looked up again by the same ids onCreate used.
     */
    private void initViews() {

        shareButton.setOnClickListener(ShareBuzzActivity.this::onShareClicked);
        shareButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.tintDrawable(shareButton.getCompoundDrawables()[0], this, R.color.ic_light), null, null, null);

        DensityImageView pinImage = findViewById(R.id.share_buzz_pin_image);
        RoundedImageView pinBackground = findViewById(R.id.share_buzz_pin_background);

        twitterCheckBox = findViewById(R.id.twitter_btn);
        facebookCheckBox = findViewById(R.id.facebook_btn);
        // Each box starts from its stored connected state and reports changes once its connector
        // exists.
        if (twitterConnector != null) {
            twitterCheckBox.setChecked(isTwitterConnected());
            twitterCheckBox.setOnCheckedChangeListener(this);
        }
        if (facebookConnector != null) {
            facebookCheckBox.setChecked(isFacebookConnected());
            facebookCheckBox.setOnCheckedChangeListener(this);
        }
        counterView = findTextView(R.id.share_buzz_text_counter);
        editField = findViewById(R.id.share_buzz_edit_field);

        // With auto links off, the text watcher still places the mention drop-down but skips the
        // link correction and the counter update.
        setupEditor(false);

        if (AppManager.isTestEnvironment()) {
            // In the test environment, suggestions are turned off while capitalised sentences and
            // multiple lines are kept.
            editField.setInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editField.setSingleLine(false);
        }

        final View.OnClickListener listener = ShareBuzzActivity.this::onPhotoClicked;

        postPhotoImage = findViewById(R.id.post_photo_image);
        if (postPhotoImage != null)
            postPhotoImage.setOnClickListener(listener);

        postPhotoButton = findViewById(R.id.post_photo_button);
        if (postPhotoButton != null)
            postPhotoButton.setOnClickListener(listener);

        progressLayout = findViewById(R.id.progress_layout);
        progressLayout.setBackgroundColor(getResources().getColor(R.color.translucent_white));
        progressLayout.setClickable(true);

        if (pin != null) {

            // Caption: the default text when the pin has one; otherwise the pin name, but only if
            // the title is still empty, since an edited post's quantity may already have set it.
            if (StringUtils.isNotEmpty(pin.actionDefaultText)) {
                updateCaption();
            } else if (pinTitleView.getText().length() == 0) {
                pinTitleView.setText(pin.name);
            }

            // The quantity button is wired only for pins that have quantity options, and hidden
            // otherwise.
            if (pin.quantities.size() > 0)
                setupQuantityButton();
            else {
                quantityEditButton = findButton(R.id.buzz_quantity_edit);
                quantityEditButton.setVisibility(View.GONE);
            }

            if (pinImage != null)
                pinImage.loadImage(pin.imageSizes != null ? pin.imageSizes : null);

            if (pinBackground != null && pin.headlinePhoto != null && pin.headlinePhoto.photoSizes != null)
                pinBackground.loadImage(pin.headlinePhoto.photoSizes, R.drawable.empty, AppUtils.dpToPx(48, getResources().getDisplayMetrics()));
        }
    }

    private void setupEditor(final Boolean enableAutoLinks) {

        AppUtils.setupMentions(this, editField, mentionedProfiles);

        addTextWatcher(enableAutoLinks);
    }

    private void addTextWatcher(final Boolean enableAutoLinks) {

        editField.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                AppUtils.updateMentions(editField, mentionedProfiles, start, count, before);

                final Layout layout = editField.getLayout();
                if (layout == null) return;

                // Place the mention drop-down below the current line, at most the eighth one
                final int line = layout.getLineForOffset(editField.getSelectionStart());
                final int baseline = layout.getLineBaseline(Math.min(line, 7));
                final int fieldHeight = editField.getHeight();
                final int lineHeight = editField.getLineHeight();

                // The drop-down offset is taken from the caret's line, capped at the eighth line.
                // Example: baseline 120, line height 40, field 300, button 100, drop-down 200
                // gives 170; 370 is not above 400, so 170-300 = -130. With a drop-down of 300, 470
                // is above 400, so 170-50 = 120.
                int dropDownVerticalOffset = baseline + lineHeight + 10;
                int compareInputViewOffset = fieldHeight;
                int buttonHeight = shareButton.getHeight();

                if (editField.getDropDownHeight() + dropDownVerticalOffset > buttonHeight + fieldHeight) {
                    compareInputViewOffset = 10 + lineHeight;
                }

                editField.setDropDownVerticalOffset(dropDownVerticalOffset - compareInputViewOffset);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(final Editable editable) {

                if (enableAutoLinks){

                    // Long links count as a fixed length toward the character limit
                    String[] parts = editable.toString().split(" ");
                    for (String part: parts){

                        if (part.startsWith("http://") && part.length() > 22){
                            linkLengthAdjust += (22 - part.length());
                        }

                        if (part.startsWith("https://") && part.length() > 23){
                            linkLengthAdjust += (23 - part.length());
                        }
                    }

                    runOnUiThread(() -> updateCounter(editable));
                }

            }

            private void updateCounter(Editable editable){
                if (counterView != null)
                    counterView.setText(String.valueOf(117 - linkLengthAdjust - editable.length()));
            }

        });
    }

    /**
     * Treats the URI's path as a local file. The preview is blanked first, and if the file does
     * not exist nothing else changes.
     */
    private void setPhotoFromUri(Uri photoUri) {

        if (postPhotoButton == null || photoUri == null) return;

        postPhotoImage.setImageBitmap(null);
        final File file = new File(photoUri.getPath());
        if (file.exists()) {
            postPhotoImage.setImageURI(photoUri);
            postPhotoImage.setVisibility(View.VISIBLE);

            hasPhoto = true;
            photoRemoved = false;
            photoFile = file;
        }
    }

    private void setupQuantityButton() {
        quantityEditButton = findButton(R.id.buzz_quantity_edit);
        quantityEditButton.setOnClickListener(ShareBuzzActivity.this::showQuantityDialog);
    }

    /**
     * Removes any fragment still tagged dialog before showing a new one; adding the transaction to
     * the back stack lets back close the dialog.
     */
    private void showQuantityDialog(View v) {
        FragmentManager fm = getFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment prev = fm.findFragmentByTag("dialog");
        if (prev != null)
            ft.remove(prev);
        ft.addToBackStack(null);
        QuantityDialog dialog = QuantityDialog.newInstance(pin,  quantityValue, quantity);
        dialog.show(ft, "dialog");
    }

    public void setQuantity(PinQuantity quantity) {
        this.quantity = quantity;
    }

    /**
     * Every change of value refreshes the caption.
     */
    public void setQuantityValue(double value) {
        quantityValue = value;
        updateCaption();
    }

    /**
     * photoRemoved is passed to the update request; setting the text to its current content
     * refreshes the field.
     */
    private void clearPhoto() {
        photoFile = null;
        postPhotoImage.setImageBitmap(null);
        postPhotoImage.setVisibility(View.GONE);

        hasPhoto = false;
        photoRemoved = true;
        if (editField != null)
            editField.setText(editField.getText().length() == 0 ? "" : editField.getText());

        allowPhotoDialog = true;
    }

    /**
     * With no amount, shows the default text or the pin name. With an amount, shows leading text,
     * amount and unit, plus the trailing text when present: "Walked", " 3 mi" and "today" give
     * "Walked 3 mi today". Without leading text the caption is left unchanged.
     */
    private void updateCaption() {

        if (quantityValue == 0 && pin != null && StringUtils.isNotEmpty(pin.actionDefaultText)) {
            pinTitleView.setText(pin.actionDefaultText);
        } else if (quantityValue == 0) {
            if (pin != null)
                pinTitleView.setText(pin.name);
        } else {
            if (StringUtils.isNotEmpty(pin.actionLeadingText) && StringUtils.isNotEmpty(pin.actionTrailingText)) {
                String title = pin.actionLeadingText.trim() + getQuantityText() + " " + pin.actionTrailingText.trim();
                pinTitleView.setText(title);
            } else if (StringUtils.isNotEmpty(pin.actionLeadingText) && StringUtils.isEmpty(pin.actionTrailingText)) {
                String title = pin.actionLeadingText.trim() + getQuantityText();
                pinTitleView.setText(title);
            }
        }
    }

    /**
     * Any failed request disables the screen; ids 3 and 2000, which handleCompletion ties to
     * Facebook, are also passed to the connector's error handling.
     */
    @Override
    public void onError(final int requestId, String response, String errorMessage) {
        DialogHelper.dismissProgressDialog(this, progressDialog);

        this.runOnUiThread(() -> disableControls());
        if (requestId == 3 || requestId == 2000) {
            if (facebookConnector != null)
                facebookConnector.handleResponseError(errorMessage, requestId, response);
        }
    }

    /**
     * Returns a leading space, the formatted amount and a short unit name, or an empty string when
     * no quantity is chosen. When the pin unit has a symbol, the name comes from the normalised
     * unit; otherwise the pin's own unit is used.
     */
    private String getQuantityText() {
        String quantityStr = "";
        PinQuantity quantity = getQuantity();
        if (quantity != null) {
            Quantity normalized = AppUtils.normalizeQuantity(Quantities.getQuantity(quantityValue, quantity.unit.getUnit()), quantity.getForceTimeUnit());
            ImpactUnit unit = quantity.unit.symbol
                    != null ? new ImpactUnit(normalized.getUnit()) : quantity.unit;

            quantityStr = " " + AppUtils.formatNumber(quantityValue) + " " + unit.getShortDisplayName(quantityValue);
        }
        return quantityStr;
    }

    /**
     * Reopens the keyboard if the editor kept focus. While the onboarding_buzz_photo preference is
     * unset and the profile has more than one post, shows the photo tip after an 800 ms delay.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (editField != null && editField.hasFocus())
            AppUtils.showKeyboard(this, editField, true);

        if (!AppManager.getPreferences().getBoolean("onboarding_buzz_photo", false) && AppManager.currentProfile.buzzes > 1) {
            OnboardingTip onboardingTip = new OnboardingTip("onboarding_buzz_photo", "round_rect", 16f, getString(R.string.onboarding_buzz_photo));
            onboardingTip.setDelay(800);
            OverlayActivity.showOverlay(ShareBuzzActivity.this, postPhotoButton, onboardingTip);
        }

        allowPhotoDialog = true;
    }

    private PinQuantity getQuantity() {
        if (quantity != null)
            return quantity;
        else
            return null;
    }

    /**
     * Item 0 picks a new photo and item 1 removes the current one, matching the order in
     * showPhotoOptions; the menu is then dismissed.
     */
    private void onPhotoOptionSelected(DialogInterface dialog, int item) {
        if (item == 0)
            pickPhoto();
        else if (item == 1)
            clearPhoto();
        dialog.dismiss();
    }

    /**
     * With a photo, offers replace or remove; without one, opens the picker directly.
     */
    private void showPhotoOptions() {
        if (hasPhoto) {
            String[] items = new String[]{getString(R.string.choose_new_photo), getString(R.string.remove_current_photo)};
            ListAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, android.R.id.text1, items);
            new AlertDialog.Builder(this).setTitle(getString(R.string.replace_photo)).setAdapter(adapter,
                    (dialog, item) -> ShareBuzzActivity.this.onPhotoOptionSelected(dialog, item)).show();
        } else {
            pickPhoto();
        }
    }

    /**
     * OK starts the login, while No thanks or cancelling unticks the box and stores it as
     * disconnected; the service label is shown in the message and passed on unchanged.
     */
    private void showConnectAlert(final String typeSocial) {
        String msg = String.format(getString(R.string.social_connectivity_alert_msg), typeSocial);
        ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.Joulebug_Dialog);
        AlertDialog.Builder adb = new AlertDialog.Builder(ctw);
        adb.setTitle(getString(R.string.not_connected));
        adb.setMessage(msg);
        adb.setPositiveButton(getString(R.string.ok), (dialog, which) -> connectSocialNetwork(typeSocial, dialog, which));
        adb.setNegativeButton(getString(R.string.no_thanks), (dialog, which) -> onNoThanksClicked(typeSocial, dialog, which));
        adb.setOnCancelListener(dialog -> onConnectCancelled(typeSocial, dialog));
        adb.show();
    }
}
