/*
 * Runs a single email screen that both logs users in and signs them up, switching between the two
 * forms through signUpMode (0 log in, 1 sign up), which starts from the intent extra and flips via
 * the toggle link or error code 1. Each input is checked silently on every edit and with a visible
 * error on focus loss; each validator sets its own flag and then calls enableNext or disableNext,
 * which consult isFormValid to arm the next bar. Tapping the armed bar runs submitCredentials,
 * which posts an async request with this activity as callback, so results return through
 * onComplete and onError keyed by request id. Error code 9 opens DuplicateLoginActivity with
 * request code 1000, and its answer in onActivityResult either leaves the screen or retries the
 * login with the chosen id.
 */
package com.lanretro.joulebug.activity;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;

import com.lanretro.joulebug.data.Authentication;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.social.FacebookConnector;
import com.lanretro.joulebug.ui.ThreeNumbers;
import com.facebook.rebound.SpringConfig;
import com.google.android.material.textfield.TextInputLayout;

import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AccountDialogs;
import app.account.AppManager;
import app.account.AppUtils;

import app.analytics.DialogHelper;

import app.util.StringUtils;

import ui.SpringViewAnimator;

import java.util.ArrayList;

/**
 * Holds view references plus the per-field validity flags that the validators write and
 * isFormValid reads; intent extras must be read before initViews because its setup branches on
 * signUpMode and selectedThemeIds.
 */
public class EmailLoginActivity extends BaseActivity {
    private TextInputLayout emailLayout, passwordLayout, confirmPasswordLayout;
    private EditText emailAddressField, passwordField, confirmPasswordField, organizationPasswordField;
    private LinearLayout ageConfirmationContainer;
    private SwitchCompat ageConfirmationSwitch;
    /**
     * Each flag is written only by its matching validator, except organizationPassphraseValid,
     * which initViews forces true outside custom-brand mode so it never blocks sign-up there.
     */
    private boolean emailValid, passwordValid, confirmPasswordValid, organizationPassphraseValid;
    private RelativeLayout nextBar;
    private TextView nextText;
    private ImageView backButton;
    private TextView loginSignupTitle, newUserExistingUserText, createAccountTitle;
    private ImageView accessCodeDropdownIcon;
    private LinearLayout loginToggleContainer,newOrganizationToggle;
    private TextView loginToggleText;
    private View forgotPasswordView;
    private RelativeLayout organizationPassphraseContainer;
    public FacebookConnector facebookConnector;
    /**
     * Defaults to 1 when the intent lacks the extra, and only toggleSignUpMode changes it
     * afterwards.
     */
    private int signUpMode; // 0 if user is logging in, 1 if user is signing up
    /**
     * Set in onComplete for request ids 92948 and 92949 and read by navigateAfterLogin to pick the
     * next screen.
     */
    private boolean isCreatingOrganization = false;


    /**
     * When non-null, custom-brand handling is off, the login toggle and title are hidden, and
     * submitCredentials uses signUpOrganization if createOrganizationName is also present.
     */
    private ArrayList<String> selectedThemeIds;

    private TextInputLayout organizationPassphraseLayout;
    private String createOrganizationName;
    /**
     * Shared by the forgot-password fade in updateModeViews.
     */
    private static final SpringConfig SPRING_CONFIG =
            new SpringConfig(150, 20);

    /**
     * Maps the server error code to a dialog; codes not listed in the switch show nothing here,
     * since onError has already cleared the loading state.
     */
    private void handleErrorResponse(final String responseString, final Response response) {
        // Any response text containing "not a valid email" is forced to code 3, so it shows the
        // invalid-email dialog whatever code the server sent, for example a code 5 body with that
        // phrase.
        if (StringUtils.isNotEmpty(responseString) && responseString.contains("not a valid email")) {
            response.meta.errorCode = 3;
        }
        switch (response.meta.errorCode) {

            case 3:
                DialogHelper.showConfirmDialog(EmailLoginActivity.this, getString(R.string.invalid_email), getString(R.string.valid_email_address), null, null, null);
                break;
            case 5:
                DialogHelper.showConfirmDialog(EmailLoginActivity.this, getString(R.string.invalid_email_or_password_title), getString(R.string.invalid_email_or_password), null, null, null);
                break;

            case 8:
                DialogHelper.showConfirmDialog(EmailLoginActivity.this,
                        getString(R.string.email_not_found),
                        getString(R.string.no_user_with_that_email),
                        null,
                        (dialog, which) -> dismissDialog(dialog, which),
                        null);
                break;

            // Shows the dialog and then flips the mode, so a sign-up attempt that hits this code
            // lands on the log-in form with the fields still filled.
            case 1:
                DialogHelper.showConfirmDialog(
                        EmailLoginActivity.this,
                        getString(R.string.already_an_account_title),
                        getString(R.string.already_an_account),
                        null,
                        null,
                        null
                );
                toggleSignUpMode();
                break;
            case 12:
                DialogHelper.showConfirmDialog(
                        EmailLoginActivity.this,
                        getString(R.string.invalid_passphrase_title),
                        getString(R.string.invalid_passphrase_message),
                        null,
                        null,
                        null);
                break;
            case 9:
                // Code 9 reads the body as a Profile; if parsing yields null the case does
                // nothing, and request code 1000 is the one onActivityResult checks.
                final Profile userProfiles = AppUtils.parseJson(Profile.class, responseString, true);
                if (userProfiles != null) {

                    Intent intent = new Intent(this, DuplicateLoginActivity.class);
                    intent.putExtra("duplicateUsers", userProfiles);
                    intent.putExtra("context", "email");
                    DialogHelper.resetLoadingState(this);
                    startActivityForResult(intent, 1000);
                }

                break;

        }
    }

    /**
     * Used as the confirm listener of the code 8 dialog.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (getIntent() != null) {
            // A missing extra yields 1, so the screen opens in sign-up mode unless the caller asks
            // for log-in.
            signUpMode = getIntent().getIntExtra("sign_up_mode", 1);
            createOrganizationName = getIntent().getStringExtra("create_organization_name");
            if (getIntent().hasExtra("create_organization_selected_theme_ids")) {
                selectedThemeIds = (ArrayList<String>) getIntent().getSerializableExtra("create_organization_selected_theme_ids");
            }

        }
        // Must run before initViews so that the layout's views exist for findViewById.
        setupActivity(savedInstanceState, true, R.layout.activity_email_login, 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        initViews();
        // False applies the mode texts and forgot-password visibility instantly, with no spring
        // fade on first display.
        updateModeViews(false);

        // The instanceof check guards the assignment, and enabling CHANGING lets the container
        // animate its own size as fields appear and disappear on mode toggles.
        if (findViewById(R.id.login_signup_container) instanceof ViewGroup) {
            ViewGroup container = findViewById(R.id.login_signup_container);

            if (container.getLayoutTransition() != null) {
                container.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);
            }
        }
    }

    /**
     * Unchecking always disables next; checking only asks enableNext, which still requires every
     * other flag in isFormValid.
     */
    private void onAgeConfirmationChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            enableNext();
        } else {
            disableNext();
        }
    }

    /**
     * Result 7717 is also set by onBackPressed and by the canceled branch of onActivityResult, so
     * every way of leaving without logging in reports the same code.
     */
    private void cancelAndFinish(View view) {
        setResult(7717);
        finish();
    }


    private void onForgotPasswordClicked(View v) {
        // Passes whatever the email field currently holds, even if it has not passed validation.
        DialogHelper.showForgotPasswordDialog(this, emailAddressField.getText().toString(), null, null);
    }

    private void onEmailFocusChanged(View v, boolean hasFocus) {
        // Focus loss validates with showError true, whereas typing goes through the watcher with
        // showError false, so errors only appear once the user leaves a field.
        if (hasFocus == false) {
            validateEmail(true);
        }

    }

    private void onPasswordFocusChanged(View v, boolean hasFocus) {
        if (hasFocus == false) {
            validatePassword(true);
        }
    }

    private void onConfirmPasswordFocusChanged(View v, boolean hasFocus) {
        if (hasFocus == false) {
            validateConfirmPassword(true);
        }
    }

    /**
     * Returning false leaves the key event unconsumed, so the keyboard still performs its normal
     * Done behaviour after validation.
     */
    private boolean onConfirmEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            validateConfirmPassword(true);
        }
        return false;
    }

    private void onOrganizationPasswordFocusChanged(View v, boolean hasFocus) {
        if (hasFocus == false) {
            validateOrganizationPassphrase(true);
        }
    }



    private void onOrganizationHintClicked(View v) {
        DialogHelper.showConfirmDialog(this, getString(R.string.organization_hint_title), getString(R.string.organization_hint_message), getString(R.string.ok), null, null);
    }

    /**
     * The container's visibility is what validateOrganizationPassphrase and submitCredentials
     * read, so opening it makes the passphrase required and sent in log-in mode.
     */
    private void toggleOrganizationPassphrase(View v) {
        if (organizationPassphraseContainer.getVisibility() == View.GONE) {
            // toggle open
            accessCodeDropdownIcon.animate().rotation(-180f).setDuration(200).start();
            organizationPassphraseContainer.setVisibility(View.VISIBLE);
        } else {
            // toggle close
            accessCodeDropdownIcon.animate().rotation(0).setDuration(200).start();
            organizationPassphraseContainer.setVisibility(View.GONE);
        }
    }

    private void onLoginToggleClicked(View v) {
        toggleSignUpMode();
    }

    private void setAgeConfirmationVisibility(int visibility) {
        // Only tablets run setupAgeConfirmation, so on other devices ageConfirmationContainer
        // stays null and this guard keeps the call from touching it.
        if (AppUtils.isTablet()) {
            ageConfirmationContainer.setVisibility(visibility);
        }
    }

    private void updateSignUpTitle() {
        // Log-in mode clears the title text rather than hiding the view.
        final String titleText = signUpMode == 0 ? null : getString(R.string.email_sign_up);
        loginSignupTitle.setText(titleText);
    }

    private void setupAgeConfirmation() {
        // On non-tablets this never runs, leaving ageConfirmationSwitch null, which isFormValid
        // treats as confirmed.
        ageConfirmationSwitch = findViewById(R.id.age_confirmation_switch);
        ageConfirmationSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAgeConfirmationChanged(buttonView, isChecked));
        ageConfirmationContainer = findViewById(R.id.age_confirmation_container);
        setAgeConfirmationVisibility(View.VISIBLE);
    }

    /**
     * Order matters: loginSignupTitle is found before updateSignUpTitle, and loginToggleText is
     * assigned here before onCreate calls updateModeViews, which writes to it.
     */
    private void initViews() {
        if (AppUtils.isTablet()) {
            setupAgeConfirmation();
        }
        backButton = findViewById(R.id.email_back_button);

        backButton.setOnClickListener(v -> cancelAndFinish(v));
        nextBar = findViewById(R.id.onboarding_nav_bar);
        nextText = nextBar.findViewById(R.id.onboarding_next_text);

        nextText.setVisibility(View.VISIBLE);
        ((RelativeLayout) nextBar.findViewById(R.id.onboarding_next_arrow)).setVisibility(View.VISIBLE);
        // Next starts in the same half-faded, disabled state that disableNext produces, until
        // validators report a valid form.
        nextBar.setAlpha(0.5f);
        nextBar.setEnabled(false);

        loginToggleContainer = findViewById(R.id.login_toggle_container);
        loginSignupTitle = findViewById(R.id.login_signup_title);
        // With theme ids present the toggle and title are hidden, so the user cannot switch modes,
        // and the step indicator is set to 1.
        if(selectedThemeIds != null){
            loginToggleContainer.setVisibility(View.GONE);
            loginSignupTitle.setVisibility(View.GONE);
            ThreeNumbers threeNumbers = findViewById(R.id.email_login_three_numbers);
            threeNumbers.setActiveNumber(1);

        }
        newUserExistingUserText = findViewById(R.id.new_user_existing_user);
        createAccountTitle = findViewById(R.id.create_account_title);

        updateSignUpTitle();
        emailAddressField = findViewById(R.id.email_address);
        passwordField = findViewById(R.id.email_password);
        confirmPasswordField = findViewById(R.id.confirm_email_password);
        emailLayout = findViewById(R.id.email_layout);
        passwordLayout = findViewById(R.id.password_layout);
        confirmPasswordLayout = findViewById(R.id.confirm_password_layout);
        organizationPassphraseLayout = findViewById(R.id.organization_passphrase_layout);
        organizationPassphraseContainer = findViewById(R.id.organization_passphrase_container);
        newOrganizationToggle = findViewById(R.id.new_organization_toggle);
        accessCodeDropdownIcon = findViewById(R.id.access_code_dropdown_icon);
        organizationPasswordField = findViewById(R.id.organization_password);
        TextView newOrganizationHeaderText = findViewById(R.id.organization_passphrase_new_organization);
        newOrganizationHeaderText.setText(AppManager.getLocalizedString(R.string.accountManagement_newOrganzation, this));
        // These IME options are overwritten by updateModeViews right after initViews, which sets
        // the same values per mode.
        if (signUpMode == 1) {
            passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
        } else {
            passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);

        }

        TextWatcher watcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // One watcher serves every field, so the field is picked by matching the edited
                // text against each field's own text.
                if (s == emailAddressField.getText()) {
                    validateEmail(false);
                } else if (s == passwordField.getText()) {
                    validatePassword(false);
                } else if (s == confirmPasswordField.getText()) {
                    validateConfirmPassword(false);
                } else if(s == organizationPasswordField.getText()) {
                    validateOrganizationPassphrase(false);
                }
            }
        };

        // The organization field is added to the watcher only in the custom-brand branch below.
        emailAddressField.addTextChangedListener(watcher);
        passwordField.addTextChangedListener(watcher);
        confirmPasswordField.addTextChangedListener(watcher);
        emailAddressField.setOnFocusChangeListener((v, hasFocus) -> onEmailFocusChanged(v, hasFocus));
        passwordField.setOnFocusChangeListener((v, hasFocus) -> onPasswordFocusChanged(v, hasFocus));
        confirmPasswordField.setOnFocusChangeListener((v, hasFocus) -> onConfirmPasswordFocusChanged(v, hasFocus));

        confirmPasswordField.setOnEditorActionListener((v, actionId, event) -> onConfirmEditorAction(v, actionId, event));
        // In custom-brand mode the passphrase field joins the form and the confirm field's next
        // focus moves to it; otherwise the passphrase is marked valid and the confirm field ends
        // input with Done.
        if (isCustomBrand()) {
            updateOrganizationViews();

            organizationPasswordField.addTextChangedListener(watcher);
            organizationPasswordField.setOnFocusChangeListener((v, hasFocus) -> onOrganizationPasswordFocusChanged(v, hasFocus));

            findViewById(R.id.organization_hint).setOnClickListener(v -> onOrganizationHintClicked(v));
            organizationPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            confirmPasswordField.setNextFocusDownId(R.id.organization_password);
            newOrganizationToggle.setOnClickListener(v -> toggleOrganizationPassphrase(v));

        } else {
            organizationPassphraseValid = true;
            confirmPasswordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        }



        loginToggleText = findViewById(R.id.login_toggle_text);

        loginToggleContainer.setOnClickListener(v -> onLoginToggleClicked(v));
        // Underlines the layout's text; updateModeViews replaces it with the sign-up or log-in
        // label right after.
        loginToggleText.setText(Html.fromHtml("<u>" + loginToggleText.getText().toString() + "</u>"));

        forgotPasswordView = findView(R.id.forgot_email_password);
        forgotPasswordView.setOnClickListener(v -> onForgotPasswordClicked(v));


        // mutate gives this toolbar its own drawable state, so making it fully transparent does
        // not change other users of the same background.
        toolbar.getBackground().mutate().setAlpha(0);
        setLoading(false);
    }
    /**
     * Does nothing outside custom-brand mode; in sign-up the passphrase is always shown with no
     * toggle, in log-in it collapses behind the toggle.
     */
    private void updateOrganizationViews(){
        if(isCustomBrand()) {
            if (signUpMode == 1) {
                organizationPassphraseContainer.setVisibility(View.VISIBLE);
                newOrganizationToggle.setVisibility(View.GONE);
            } else if (signUpMode == 0) {
                // reset
                accessCodeDropdownIcon.animate().rotation(0).setDuration(0).start();
                newOrganizationToggle.setVisibility(View.VISIBLE);
                organizationPassphraseContainer.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Both branches refresh organization views; afterwards only a disable is applied, so the bar
     * is re-armed by the next validator call that finds the whole form valid.
     */
    private void toggleSignUpMode() {
        if (signUpMode == 0) {
            // switching to sign up
            signUpMode = 1;
            updateOrganizationViews();
        } else {
            // switching to log in
            signUpMode = 0;
            updateOrganizationViews();
        }
        updateSignUpTitle();
        updateModeViews(true);
        // Example: switching to sign-up with valid email and password but confirmPasswordValid
        // false makes isFormValid false, so the bar turns off.
        if (isFormValid() == false) {
            disableNext();
        }
    }

    /**
     * In log-in mode the confirm field and age switch are hidden and the password ends input with
     * Done; sign-up shows them and moves focus on to the confirm field.
     */
    private void updateModeViews(boolean animate) {
        boolean isLogInMode = signUpMode == 0;
        if (isLogInMode) {
            loginToggleText.setText(Html.fromHtml("<u>" + getString(R.string.sign_up) + "</u>"));
            newUserExistingUserText.setText(R.string.new_user);
            createAccountTitle.setText(R.string.email_sign_in);
            confirmPasswordLayout.setVisibility(View.GONE);
            setAgeConfirmationVisibility(View.GONE);
            passwordField.setImeOptions(EditorInfo.IME_ACTION_DONE);
            passwordField.setNextFocusDownId(R.id.organization_password);
        } else {
            newUserExistingUserText.setText(R.string.existing_user);
            createAccountTitle.setText(R.string.create_your_account);
            loginToggleText.setText(Html.fromHtml("<u>" + getString(R.string.log_in) + "</u>"));
            passwordField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
            passwordField.setNextFocusDownId(R.id.confirm_email_password);
            confirmPasswordLayout.setVisibility(View.VISIBLE);
            setAgeConfirmationVisibility(View.VISIBLE);

        }


        if (animate) {
            // Fades the forgot-password link with the shared spring, ending GONE in sign-up mode
            // and VISIBLE in log-in mode; reverse is passed true only for sign-up.
            new SpringViewAnimator(forgotPasswordView, 1, 0)
                    .setAlphaSpringConfig(SPRING_CONFIG)
                    .setEndVisibility(!isLogInMode ? View.GONE : View.VISIBLE).
                            setReverse(!isLogInMode)
                    .start();
        } else {
            forgotPasswordView.setVisibility(!isLogInMode ? View.GONE : View.VISIBLE);
        }


    }


    private void validateEmail(boolean showError) {
        final String email = emailAddressField.getText().toString().trim();
        final boolean validEmail = !(email.isEmpty()) && isValidEmail(email);
        String errorMessage = validEmail ? null : getString(R.string.valid_email_address);
        if (errorMessage == null) {
            emailLayout.setErrorEnabled(false);
            emailValid = true;
            enableNext();
        } else {
            emailValid = false;
            disableNext();
            if (showError == true) {
                emailLayout.setError(errorMessage);
            }
        }
    }

    /**
     * The passphrase is required only while its container is visible; a hidden container counts as
     * valid, and whitespace-only text fails.
     */
    private void validateOrganizationPassphrase(boolean showError) {
        boolean passphraseRequired = organizationPassphraseContainer.getVisibility() == View.VISIBLE;
        String errorMessage = null;
        if (passphraseRequired == true) {
            String passphrase = organizationPasswordField.getText().toString();
            boolean validPassphrase = passphrase.trim().isEmpty() == false;
             errorMessage = validPassphrase ? null : getString(R.string.empty_organization_passphrase);
        }

        if (errorMessage == null) {
            organizationPassphraseLayout.setErrorEnabled(false);
            organizationPassphraseValid = true;
            enableNext();
        } else {
            organizationPassphraseValid = false;
            disableNext();
            if (showError == true) {
                organizationPassphraseLayout.setError(errorMessage);
            }
        }


    }

    private void validatePassword(boolean showError) {
        String errorMessage;
        // Emptiness is judged on the trimmed text but length on the raw text; in sign-up "abc"
        // gets the eight-character message, while in log-in any non-blank password passes.
        int minPasswordLength = signUpMode == 0 ? 0 : 8;
        final String password = passwordField.getText().toString().trim();
        errorMessage = password.isEmpty() ? getString(R.string.please_enter_your_password) :
                (passwordField.getText().length() >= minPasswordLength ? null : getString(R.string.password_must_be_8_char));

        if (errorMessage == null) {
            passwordLayout.setErrorEnabled(false);
            passwordValid = true;
            enableNext();
        } else {
            passwordValid = false;
            disableNext();
            if (showError == true) {
                passwordLayout.setError(errorMessage);
            }
        }
    }

    /**
     * Blank input gets the please-confirm message; otherwise the untrimmed texts must match
     * exactly, and editing the password field alone does not re-run this check.
     */
    private void validateConfirmPassword(boolean showError) {
        String errorMessage = confirmPasswordField.getText().toString().trim().isEmpty() ? getString(R.string.please_confirm_your_password) :
                confirmPasswordField.getText().toString().equals(passwordField.getText().toString()) ? null : getString(R.string.passwords_do_not_match);
        if (errorMessage == null) {
            confirmPasswordLayout.setErrorEnabled(false);
            confirmPasswordValid = true;
            enableNext();
        } else {
            confirmPasswordValid = false;
            disableNext();
            if (showError == true) {
                confirmPasswordLayout.setError(errorMessage);
            }
        }
    }

    /**
     * Clearing the listener means a tap does nothing even while the bar is disabled.
     */
    private void disableNext() {
        nextBar.setAlpha(0.5f);
        nextBar.setEnabled(false);
        nextBar.setOnClickListener(null);
    }

    /**
     * True only when the user id equals "CB" and no theme ids were passed in.
     */
    private boolean isCustomBrand() {
      return "CB".equals(AppManager.getUserId()) && selectedThemeIds == null;
    }

    /**
     * Every validator calls this after a pass, so the bar arms only when the last outstanding
     * field becomes valid, and it then points taps at submitCredentials.
     */
    private void enableNext() {
        if (isFormValid() == true) {
            nextBar.setEnabled(true);
            nextBar.setAlpha(1f);
            nextBar.setOnClickListener(v -> submitCredentials(v));
        }
    }

    /**
     * Organization creation continues to ProfileCreateActivity carrying the theme ids; otherwise
     * the PIN screen opens, and finish removes this screen from the back stack.
     */
    private void navigateAfterLogin() {
        if (isCreatingOrganization) {
            Intent intent = new Intent(this, ProfileCreateActivity.class);
            if (selectedThemeIds != null) {
                intent.putExtra("create_organization_selected_theme_ids" , selectedThemeIds);
            }
            startActivity(intent);
        } else {
            startActivity(new Intent(EmailLoginActivity.this, PinActivity.class));
        }

        DialogHelper.resetLoadingState(EmailLoginActivity.this);

        finish();
    }

    /**
     * Sign-up needs all four field flags plus age confirmation, which counts as given when the
     * switch was never set up; log-in checks only email and password, ignoring the passphrase
     * flag.
     */
    private boolean isFormValid() {
        boolean isValid = false;
        if (signUpMode == 1) {
            final boolean ageConfirmationValid = ageConfirmationSwitch == null || ageConfirmationSwitch.isChecked() ;
            isValid = emailValid && passwordValid && confirmPasswordValid && organizationPassphraseValid && ageConfirmationValid;
        } else {
            isValid = emailValid && passwordValid;
        }
        return isValid;
    }

    private static boolean isValidEmail(String email) {
        // matches() requires the whole string to fit Android's EMAIL_ADDRESS pattern, not just a
        // substring.
        return !TextUtils.isEmpty(email)
                && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Each branch posts asynchronously with this activity as callback and then shows a loading
     * message; the outcome arrives in onComplete or onError.
     */
    private void submitCredentials(View v) {
        ApiRequest apiRequest = null;
        if (signUpMode == 1) {
            // A null passphrase field falls back to an empty string for the client-id sign-up.
            String organizationPassphrase = organizationPasswordField != null ? organizationPasswordField.getText().toString() : "";
            apiRequest = ApiEndpoints.signUpPerClientId(emailAddressField.getText().toString(), passwordField.getText().toString(), AppManager.accessToken, organizationPassphrase);
            // The organization sign-up replaces the client-id request only when both theme ids and
            // an organization name were passed in.
            if(selectedThemeIds != null && createOrganizationName != null) {
                apiRequest = ApiEndpoints.signUpOrganization(emailAddressField.getText().toString(), passwordField.getText().toString(), selectedThemeIds, createOrganizationName);
            }
            AppManager.getRequestManager().postAsync(apiRequest,EmailLoginActivity.this);
            DialogHelper.showLoadingMessage(R.string.creating_your_account, this);
        }
        else {

            // The passphrase is sent only while its container is visible, else null; the last
            // argument is null here, whereas onActivityResult fills it with the chosen login id.
            apiRequest = ApiEndpoints.loginOrSignUp(emailAddressField.getText().toString(),
                    passwordField.getText().toString(),
                    organizationPassphraseContainer.getVisibility() == View.VISIBLE ? organizationPasswordField.getText().toString() : null,
                    null);

            AppManager.getRequestManager().postAsync(apiRequest,EmailLoginActivity.this);
            DialogHelper.showLoadingMessage(R.string.logging_in, this);
        }
    }

    private void showLoggingIn() {
        DialogHelper.showLoadingMessage(R.string.logging_in, this);
    }

    private void showPasswordResetSent() {
        DialogHelper.showConfirmDialog(this, getString(R.string.email_sent), getString(R.string.reset_password_email_instructions), null, null, null);
    }

    @Override
    protected void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 1000) {
            // On RESULT_CANCELED any open Facebook session is closed and this screen leaves
            // too, with the result that keeps onboarding open.
            if (resultCode == RESULT_CANCELED) {
                if (facebookConnector != null && facebookConnector.isOpened()) {
                    facebookConnector.logout();
                }
                setResult(7717);
                finish();
            } else {
                // A missing intent or empty chosen id leaves the screen as it is with nothing
                // sent.
                String selectedLoginID = null;
                if (data != null) {
                    selectedLoginID = data.getStringExtra("chosenLoginID");
                }

                if (StringUtils.isNotEmpty(selectedLoginID)) {
                    // Shows the loading message on the UI thread before the retry request goes
                    // out.
                    runOnUiThread(EmailLoginActivity.this::showLoggingIn);
                    if (facebookConnector != null && facebookConnector.isOpened()) {
                        facebookConnector.preAccountDeduplication(requestCode, resultCode, data);
                    } else {
                        // This retry sends the passphrase field's text whether or not its
                        // container is visible.
                        AppManager.getRequestManager().postAsync(ApiEndpoints.loginOrSignUp(emailAddressField.getText().toString(),
                                passwordField.getText().toString(), organizationPasswordField.getText().toString(), selectedLoginID), EmailLoginActivity.this);
                    }

                }
            }
        }
    }

    /**
     * Same result code as the back button, so system back and in-screen back are indistinguishable
     * to the caller.
     */
    @Override
    public void onBackPressed() {
        setResult(7717);
        finish();
    }

    /**
     * Routes results by request id; the base handler also runs for every case except an
     * authentication response that carries an access token.
     */
    @Override
    public void onComplete(int requestId, String responseString) {
        boolean callSuper = true;
        switch (requestId) {
            case 151:
                // Request id 151 stores the session from the response and leaves through
                // navigateAfterLogin.
                AppUtils.saveSession(this, responseString);
                DialogHelper.resetLoadingState(this);
                navigateAfterLogin();
                break;
            case 2000:
            case 18777:
            case 92948:
            case 92949:
                Authentication authentication = AppUtils.parseJson(Authentication.class, responseString, true);
                // A null parse or a missing or empty token breaks out with callSuper still true,
                // so the base handler sees the response.
                if (authentication == null || !StringUtils.isNotEmpty(authentication.access_token)) {
                    break;
                }
                // Only ids 92948 and 92949 mark organization creation; the passphrase text is
                // saved with the authentication whatever its visibility.
                isCreatingOrganization = requestId == 92949 || requestId == 92948;
                AccountDialogs.saveAuthentication(this, authentication, organizationPasswordField.getText().toString());
                callSuper = false;
                break;
            case 2010:
                // Request id 2010 starts a user fetch with this activity as the callback again.
                AppManager.getRequestManager().getAsync(ApiEndpoints.getUser(null), this);
                break;
            case 25091:
                // Runs on the UI thread because this callback may arrive elsewhere.
                runOnUiThread(EmailLoginActivity.this::showPasswordResetSent);
                break;
            default:
                DialogHelper.resetLoadingState(this);
                FacebookConnector facebookConnector = this.facebookConnector;
                if (facebookConnector != null) {
                    DialogHelper.dismissProgressDialog(this, facebookConnector.mShownDialog);
                }
                break;
        }
        if (callSuper == true) {
            super.onComplete(requestId, responseString);
        }
    }

    /**
     * Clears loading and any Facebook progress dialog first, then id 18777 is logged, recorded and
     * toasted; other ids with a parsed meta go to handleErrorResponse on the UI thread, and the
     * rest fall to the base handler.
     */
    @Override
    public void onError(int requestId, String responseString, String errorMessage) {
        Response response = AppUtils.parseJson(Response.class, responseString, true);
       DialogHelper.resetLoadingState(this);
        FacebookConnector facebookConnector = this.facebookConnector;
        if (facebookConnector != null) {
            DialogHelper.dismissProgressDialog(this, facebookConnector.mShownDialog);
        }
        if (requestId == 18777) {
            AppManager.logWithLevel(Log.ERROR, "EmailLoginActivity", responseString);
            AppManager.recordException(new Exception(errorMessage));

            Toast.makeText(getApplicationContext(), "Something went wrong logging in with Microsoft, please try again.", Toast.LENGTH_LONG).show();

        } else if ((response != null) && (response.meta != null)) {
            runOnUiThread(() -> handleErrorResponse(responseString, response));
        } else {
           DialogHelper.resetLoadingState(this);
            super.onError(requestId, responseString, errorMessage);
        }
    }

    /**
     * Clears the toolbar title on every resume, not just on creation.
     */
    @Override
    protected void onResume() {
        super.onResume();
        toolbar.setTitle("");
    }
}
