/*
 * Robolectric tests drive the email log-in screen through log-in, the switch from sign-up mode,
 * the password check, forgot-password and the duplicate-account chooser, against a local server
 * that TestSupport starts before each test and stops after it. Each test opens the screen through
 * open(), fills the fields and clicks the next button. Server replies come back asynchronously, so
 * tests wait on a started activity or a showing dialog before asserting. Success is read from
 * AppManager's static state: the current profile id and the access token.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.lanretro.joulebug.activity.DuplicateLoginActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.account.AppManager;

/**
 * Email log-in against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailLoginTest {

    @Before
    public void setUp() {
        // Reset shared state before the server starts, so an access token or profile left by an
        // earlier test cannot make the null-token assertions pass or fail.
        TestSupport.restart();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private EmailLoginActivity submit(String email, String password) {
        // Mode 0 is the log-in mode, so every test using this helper posts a log-in rather than a
        // sign-up.
        EmailLoginActivity login = open(0);
        ((EditText) login.findViewById(R.id.email_address)).setText(email);
        ((EditText) login.findViewById(R.id.email_password)).setText(password);
        login.findViewById(R.id.onboarding_nav_bar).performClick();
        return login;
    }

    /** The screen as the log-in provider screen opens it (mode 1 signs up, 0 logs in). */
    private static EmailLoginActivity open(int signUpMode) {
        // Build the screen from the same extra the provider screen sends, then run it through its
        // whole creation lifecycle with setup() so its views and listeners exist before the test
        // clicks anything.
        Intent intent = new Intent().putExtra("sign_up_mode", signUpMode);
        return Robolectric.buildActivity(EmailLoginActivity.class, intent).setup().get();
    }

    private static AlertDialog awaitDialog(String title) {
        // Three conditions must all hold: the latest dialog is an AlertDialog, it is showing, and
        // its title equals the expected text. Requiring the title keeps an earlier dialog with
        // another title from ending the wait.
        TestSupport.waitFor(title, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && title.equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    // Job 4: the switch from sign-up to log-in, then a log-in that opens the pin screen.
    @Test
    public void logInThroughTheSwitchOpensThePinScreen() {
        EmailLoginActivity login = open(1);
        // In sign-up mode the confirm-password field is visible; after the toggle click it must be
        // hidden, which proves the screen switched to log-in.
        assertTrue(login.findViewById(R.id.confirm_password_layout).isShown());
        login.findViewById(R.id.login_toggle_container).performClick();
        assertFalse(login.findViewById(R.id.confirm_password_layout).isShown());
        ((EditText) login.findViewById(R.id.email_address)).setText("ben@example.com");
        ((EditText) login.findViewById(R.id.email_password)).setText("sunpower2");
        login.findViewById(R.id.onboarding_nav_bar).performClick();
        // Peek rather than get here, because get consumes the queued intent and the assertion
        // below still needs it.
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(PinActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertEquals("u-ben", AppManager.currentProfile.id);
        // The token kept in memory must match the one written to preferences, so the log-in
        // survives a restart.
        assertEquals(AppManager.accessToken, AppManager.getPreferences().getString("access_token", null));
    }

    @Test
    public void emptyPasswordKeepsNextOffAndShowsTheAppsCheck() {
        EmailLoginActivity login = open(0);
        ((EditText) login.findViewById(R.id.email_address)).setText("ben@example.com");
        EditText password = login.findViewById(R.id.email_password);
        password.requestFocus();
        // Moving focus away from the empty password field is what triggers the screen's validation
        // and puts the error on the password layout.
        login.findViewById(R.id.email_address).requestFocus();
        assertFalse(login.findViewById(R.id.onboarding_nav_bar).isEnabled());
        assertEquals(login.getString(R.string.please_enter_your_password),
                ((TextInputLayout) login.findViewById(R.id.password_layout)).getError().toString());
        login.findViewById(R.id.onboarding_nav_bar).performClick();
        // No activity and no token prove that clicking a disabled button sent no request.
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertNull(AppManager.accessToken);
    }

    @Test
    public void unreachableServerShowsTheConnectionDialog() {
        // Stopping the server before submitting makes the request fail to connect instead of
        // receiving an error reply.
        TestSupport.stopServer();
        EmailLoginActivity login = submit("ben@example.com", "sunpower2");
        AlertDialog dialog = awaitDialog(login.getString(R.string.could_not_connect));
        assertEquals(login.getString(R.string.we_could_not_phone_home), shadowOf(dialog).getMessage().toString());
        assertNull(AppManager.accessToken);
    }

    // Job 5: forgot password sends the reset for a valid email and refuses an invalid one.
    @Test
    public void forgotPasswordSendsTheResetEmail() {
        EmailLoginActivity login = open(0);
        ((EditText) login.findViewById(R.id.email_address)).setText("not-an-email");
        login.findViewById(R.id.forgot_email_password).performClick();
        // The forgot-password dialog appears as soon as the link is clicked, so no wait is needed
        // before taking it.
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(login.getString(R.string.valid_email_address), ShadowToast.getTextOfLatestToast());
        // An invalid address only shows a toast; the dialog stays open so the user can correct the
        // address.
        assertTrue(ask.isShowing());
        EditText email = ask.findViewById(R.id.dialog_edit_text);
        email.setText("cara@example.com");
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AlertDialog sent = awaitDialog(login.getString(R.string.email_sent));
        assertEquals(login.getString(R.string.reset_password_email_instructions), shadowOf(sent).getMessage().toString());
    }

    // Job 6: an email with several accounts opens the chooser; the picked one is logged in.
    @Test
    public void severalAccountsOpenTheChooserAndLogInThePickedOne() {
        EmailLoginActivity login = submit("dan@example.com", "twinpeaks4");
        TestSupport.waitFor("the chooser", () -> shadowOf(login).peekNextStartedActivity() != null);
        DuplicateLoginActivity chooser = TestSupport.follow(login, DuplicateLoginActivity.class);
        // Capture the second account from the chooser's own extra before clicking, so the expected
        // id comes from the data the list was built from.
        Profile second = ((Profile) chooser.getIntent().getSerializableExtra("duplicateUsers")).response.users.get(1);
        ListView list = chooser.findViewById(R.id.list_view);
        // Adapter positions count header views first, so headers plus one is the second account:
        // with no headers that is position 1, matching users.get(1).
        list.performItemClick(null, list.getHeaderViewsCount() + 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Run the main-looper work posted by the confirm click so the chooser can finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(chooser.isFinishing());
        // Robolectric does not send results between activities by itself, so the chooser's result
        // is handed back to the log-in screen by hand.
        shadowOf(login).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        assertEquals(PinActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        // Checking for a non-null id first keeps the next equality from passing as null equal to
        // null.
        assertNotNull(second.id);
        assertEquals(second.id, AppManager.currentProfile.id);
    }

    @Test
    public void wrongPasswordShowsTheAppsDialog() {
        EmailLoginActivity login = submit("ana@example.com", "not-her-password");
        TestSupport.waitFor("the error dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Read the message view from the dialog itself, so the check holds whatever type of dialog
        // the screen shows.
        TextView message = dialog.findViewById(android.R.id.message);
        assertEquals(login.getString(R.string.invalid_email_or_password), message.getText().toString());
        assertNull(AppManager.accessToken);
    }
}
