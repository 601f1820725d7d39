/*
 * Runs the settings screen and the screens it opens under Robolectric against a local API server
 * that TestSupport starts for each test. It checks which screen each row opens, what each action
 * stores on the server, and which dialogs the app shows when a request fails. Most tests sign in
 * through the email log-in screen, open SettingsActivity, and tap a row by its preference key
 * through rowAt and tap. They then poll with TestSupport.waitFor until serverProfile or the UI
 * changes, because requests finish off the test thread. setUp and tearDown reset shared static
 * state between tests: the base URL, social SDK sessions and any held sockets.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.provider.Settings;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.lanretro.joulebug.activity.CommunityActivity;
import com.lanretro.joulebug.activity.DevelopmentActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.EnergyActivity;
import com.lanretro.joulebug.activity.FacebookAccountActivity;
import com.lanretro.joulebug.activity.GoogleAccountActivity;
import com.lanretro.joulebug.activity.ImpactStatsUnitsActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PushSettingsActivity;
import com.lanretro.joulebug.activity.SettingsActivity;
import com.lanretro.joulebug.activity.TwitterAccountActivity;
import com.lanretro.joulebug.activity.WebBrowserActivity;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.OnboardingSelectLoginProvider;
import com.facebook.login.LoginManager;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import api.ApiEndpoints;
import api.ApiRequest;
import api.WebClient;
import app.account.AppManager;
import app.account.AppUtils;
import zendesk.support.guide.HelpCenterActivity;

/**
 * Settings and the screens it opens (push settings, communities, social accounts, help center,
 * web pages), the account dialogs and the server error dialogs, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * Holds the listening socket of silentServer and every connection it accepts, so those
     * connections stay open without a reply until tearDown closes them. The list is synchronized
     * because the accept thread adds to it while the test thread runs.
     */
    private final List<Closeable> heldSockets = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void setUp() {
        // Resets the app before the server starts, so each test begins signed out with a fresh API
        // server.
        TestSupport.restart();
        TestSupport.startServer();
        // Clears any Facebook and Twitter session kept by the SDK singletons, so an account screen
        // cannot show a connection left over from an earlier test.
        LoginManager.getInstance().logOut();
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    @After
    public void tearDown() throws IOException {
        // Points requests back at the default server, undoing tests that aimed them at a silent or
        // closed port.
        ApiRequest.setBaseUrl(null);
        for (Closeable socket : heldSockets) {
            // Closing the listening socket makes its blocked accept throw IOException, which ends
            // silentServer's accept thread.
            socket.close();
        }
        TestSupport.stopServer();
    }

    /* Job 1: every row of the settings screen */

    @Test
    public void settingsRowsOpenTheirScreens() {
        signIn("ana@example.com", "greenleaf1");
        // A normal signed-in user does not get the energy row.
        assertEquals(-1, rowAt(openSettings(), "prefs_energy_settings"));
        // After setActiveUserId with "JB", a newly opened settings screen does show the energy
        // row, and the table below depends on that.
        AppManager.setActiveUserId("JB");
        SettingsActivity settings = openSettings();
        String base = TestSupport.server.getBaseUrl();
        // Each entry pairs a row key with what the tap must start. A Class means that activity. A
        // String means WebBrowserActivity given that URL, for example "prefs_Terms" gives the
        // server base plus "terms".
        Object[][] rows = {
                {"prefs_energy_settings", EnergyActivity.class}, {"prefs_impact_units", ImpactStatsUnitsActivity.class},
                {"prefs_Terms", base + "terms"}, {"prefs_about_privacy", base + "privacy"},
                {"prefs_about_legal", base + "legal"}, {"prefs_about", base + "about"},
                {"prefs_push_notifs", PushSettingsActivity.class}, {"prefs_community", CommunityActivity.class},
                {"prefs_acc_facebook", FacebookAccountActivity.class}, {"prefs_acc_twitter", TwitterAccountActivity.class},
                {"goog", GoogleAccountActivity.class}};
        for (Object[] row : rows) {
            tap(settings, (String) row[0]);
            // Taking the intent removes it from the shadow's queue, so the next pass reads the
            // intent of its own tap.
            Intent started = shadowOf(settings).getNextStartedActivity();
            if (row[1] instanceof String) {
                assertEquals(WebBrowserActivity.class.getName(), started.getComponent().getClassName());
                assertEquals(row[1], started.getStringExtra("webBrowserUrl"));
            } else {
                assertEquals(((Class<?>) row[1]).getName(), started.getComponent().getClassName());
            }
        }
        ListAdapter rowList = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        // Looks the version row up by key, because its position depends on which rows the user
        // gets.
        assertEquals(AppUtils.getVersionName(), String.valueOf(((Preference) rowList.getItem(rowAt(settings, "prefs_about_version"))).getSummary()));
        assertTrue(AppUtils.getVersionName().contains("("));
        // A credentialed user gets the delete-account row and no log-in row.
        assertTrue(rowAt(settings, "prefs_delete_account") >= 0);
        assertEquals(-1, rowAt(settings, "prefs_log_in"));

        // tips off: the switch sends allowInfoAlerts to the server
        tap(settings, "prefs_tips_allow");
        // The switch sends its change asynchronously, so the test polls the server's copy of the
        // user until allowInfoAlerts reads false.
        TestSupport.waitFor("the tips setting on the server", () -> !serverProfile().settings.allowInfoAlerts);
    }

    @Test
    public void anonymousUserGetsTheLogInRow() {
        // The activity is only the callback host of the request below. It is opened with
        // sign_up_mode 0.
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class, new Intent().putExtra("sign_up_mode", 0)).setup().get();
        // a log-in without credentials makes a guest account on the server
        AppManager.getRequestManager().postAsync(ApiEndpoints.loginOrSignUp(null, null, null, null), login);
        // The reply sets the current profile on another thread.
        TestSupport.waitFor("the guest profile", () -> AppManager.currentProfile != null);
        assertFalse(AppManager.currentProfile.isCredentialed);
        SettingsActivity settings = openSettings();
        // A guest account has no delete-account row.
        assertEquals(-1, rowAt(settings, "prefs_delete_account"));
        tap(settings, "prefs_log_in");
        Intent started = shadowOf(settings).getNextStartedActivity();
        assertEquals(EmailLoginActivity.class.getName(), started.getComponent().getClassName());
        // The log-in row opens the email screen in sign_up_mode 1, unlike the 0 used to host the
        // guest log-in.
        assertEquals(1, started.getIntExtra("sign_up_mode", 0));
    }

    /* Job 2: push settings */

    @Test
    public void pushSettingsAreSavedOnLeavingAndShownOnReturn() {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_push_notifs");
        PushSettingsActivity push = TestSupport.follow(settings, PushSettingsActivity.class);
        // Social pushes start enabled for this user.
        assertTrue(((Switch) push.findViewById(R.id.social_switch)).isChecked());
        push.findViewById(R.id.social_switch).performClick();
        push.findViewById(R.id.challenge_switch).performClick();
        // Changes are sent only on leaving the screen. The activity finishes first, and the save
        // reaches the server later.
        push.onBackPressed();
        assertTrue(push.isFinishing());
        TestSupport.waitFor("the push settings on the server", () -> !serverProfile().settings.pushTypeEnabled.social);
        Profile saved = serverProfile();
        assertFalse(saved.settings.pushTypeEnabled.challenge);
        // Only social and challenge were switched, so community and the main push switch keep
        // their stored true values.
        assertTrue(saved.settings.pushTypeEnabled.community && saved.settings.allowPush);

        tap(settings, "prefs_push_notifs");
        // A new screen reads the stored choices, so two switches show off and reminders still
        // shows on.
        PushSettingsActivity again = TestSupport.follow(settings, PushSettingsActivity.class);
        assertFalse(((Switch) again.findViewById(R.id.social_switch)).isChecked());
        assertFalse(((Switch) again.findViewById(R.id.challenge_switch)).isChecked());
        assertTrue(((Switch) again.findViewById(R.id.reminders_switch)).isChecked());

        // push off hides the type rows and is saved too
        again.findViewById(R.id.push_switch).performClick();
        // With push off, the type rows are hidden and not only disabled.
        assertEquals(View.GONE, again.findViewById(R.id.social_layout).getVisibility());
        again.onBackPressed();
        TestSupport.waitFor("push off on the server", () -> !serverProfile().settings.allowPush);

        // push on again shows the kept choices of the types
        tap(settings, "prefs_push_notifs");
        PushSettingsActivity third = TestSupport.follow(settings, PushSettingsActivity.class);
        // Turning push back on shows the type switches with their earlier values, not reset ones.
        third.findViewById(R.id.push_switch).performClick();
        assertTrue(((Switch) third.findViewById(R.id.local_switch)).isChecked());
        assertFalse(((Switch) third.findViewById(R.id.social_switch)).isChecked());
    }

    /* Job 3: communities */

    @Test
    public void communitiesJoinWithPasswordLeaveAndOpenLocationSettings() {
        // a password with characters that a link reserves
        TestSupport.startServerWithSeed("\"password\": \"tomato\"", "\"password\": \"to&ma+to 2\"");
        // Signs in against the reseeded server.
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_community");
        CommunityActivity communities = TestSupport.follow(settings, CommunityActivity.class);
        // Suggested communities load from the server, so the test waits until the row is listed.
        TestSupport.waitFor("the suggested communities", () -> communityRow(communities, "com-gardeners") >= 0);
        assertTrue(communityRow(communities, "com-bikers") >= 0);

        // the organization's row is highlighted, and a row made from it for another community is not
        ListView list = communities.findViewById(R.id.list_view);
        // communityRow counts rows of the wrapped adapter, while the ListView adapter puts its
        // headers first. With one header, wrapped row 2 is position 3.
        View organization = list.getAdapter().getView(communityRow(communities, "org-greenfield") + list.getHeaderViewsCount(), null, list);
        assertNotNull(organization.getBackground());
        // Passes the highlighted view as the recycled view for another row, which checks that a
        // reused row loses its background.
        assertNull(list.getAdapter().getView(communityRow(communities, "com-bikers") + list.getHeaderViewsCount(), organization, list).getBackground());

        // Joining this community opens a password dialog.
        clickJoin(communities, "com-gardeners");
        passwordDialog("to&ma+to 2");
        // The server is checked first, then the local profile, which updates when the reply
        // arrives.
        TestSupport.waitFor("the joined community", () -> isMember(serverProfile(), "com-gardeners"));
        TestSupport.waitFor("the list update", () -> "ManuallyJoined".equals(AppManager.currentProfile.getCommunityMembershipStatus("com-gardeners")));

        // A second tap on a joined row leaves the community without asking for a password.
        clickJoin(communities, "com-gardeners");
        TestSupport.waitFor("the community left", () -> !isMember(serverProfile(), "com-gardeners"));

        // Turns location off in system settings. updateLocationViews reads it again, since nothing
        // else tells the screen that it changed.
        Settings.Secure.putInt(communities.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        communities.updateLocationViews();
        Button location = communities.findViewById(R.id.location_services_button);
        assertEquals(View.VISIBLE, location.getVisibility());
        location.performClick();
        // The button opens the system location settings by action, not by component.
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", shadowOf(communities).getNextStartedActivity().getAction());
    }

    @Test
    public void wrongCommunityPasswordShowsTheInvalidPasswordDialog() {
        signIn("ana@example.com", "greenleaf1");
        // Opens the list directly, since this test does not need the settings screen.
        CommunityActivity communities = Robolectric.buildActivity(CommunityActivity.class).setup().get();
        TestSupport.waitFor("the suggested communities", () -> communityRow(communities, "com-gardeners") >= 0);
        clickJoin(communities, "com-gardeners");
        // An empty password is refused on the device with a toast, so the server's membership
        // check below still holds.
        passwordDialog("");
        assertEquals(communities.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        clickJoin(communities, "com-gardeners");
        passwordDialog("potato");
        // A wrong password brings the server's own message into the invalid-password dialog.
        waitForDialog(communities.getString(R.string.invalid_password), "That password is not right for Community Gardeners.");
        assertFalse(isMember(serverProfile(), "com-gardeners"));
    }

    /* Job 4: social accounts */

    @Test
    public void facebookAccountConnectsReconnectsAndDisconnects() throws IOException {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_acc_facebook");
        FacebookAccountActivity facebook = TestSupport.follow(settings, FacebookAccountActivity.class);
        // The same button logs in and, once connected, logs out.
        Button login = facebook.findViewById(R.id.facebook_login);
        login.performClick();
        // Runs the Facebook log-in screen that was started for a result and hands its result back.
        returnResult(facebook);
        TestSupport.waitFor("the connected account", () -> serverProfile().facebook);
        TestSupport.waitFor("the connected state", () -> login.getText().toString().equals(facebook.getString(R.string.log_out)));
        // showedToast searches every toast shown so far, not just the latest one.
        assertTrue(ShadowToast.showedToast("Facebook: Added"));
        assertEquals(View.VISIBLE, facebook.findViewById(R.id.update_facebook_button).getVisibility());

        // Counts toasts before the update, because the reconnect is detected as exactly two more
        // toasts. The latest of them must be the connected message.
        int toasts = ShadowToast.shownToastCount();
        facebook.findViewById(R.id.update_facebook_button).performClick();
        returnResult(facebook);
        TestSupport.waitFor("the reconnected account", () -> ShadowToast.shownToastCount() == toasts + 2);
        assertEquals("Facebook account connected.", ShadowToast.getTextOfLatestToast());

        // Logging out needs no result screen. The server drops the link and the button goes back
        // to its log-in text.
        login.performClick();
        TestSupport.waitFor("the disconnected account", () -> !serverProfile().facebook);
        TestSupport.waitFor("the log-in button", () -> login.getText().toString().equals(facebook.getString(R.string.log_in_with_facebook)));
        assertTrue(ShadowToast.showedToast("Facebook: Deleted"));
        assertEquals(View.GONE, facebook.findViewById(R.id.update_facebook_button).getVisibility());

        // a disconnect that cannot reach the server closes its progress dialog and shows the session closed
        login.performClick();
        // Connects again, so the next tap is a disconnect.
        returnResult(facebook);
        TestSupport.waitFor("the connected state", () -> login.getText().toString().equals(facebook.getString(R.string.log_out)));
        // Nothing listens on this port, so the disconnect request fails to connect.
        ApiRequest.setBaseUrl("http://127.0.0.1:" + closedPort() + "/");
        login.performClick();
        // The latest dialog right after the tap is the disconnect's progress dialog.
        Dialog progress = ShadowDialog.getLatestDialog();
        TestSupport.waitFor("the progress dialog to close", () -> !progress.isShowing());
        // Even with the server unreachable, the button shows the signed-out text.
        assertEquals(facebook.getString(R.string.log_in_with_facebook), login.getText().toString());
    }

    @Test
    public void twitterAccountConnectsReconnectsAndDisconnects() {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_acc_twitter");
        TwitterAccountActivity twitter = TestSupport.follow(settings, TwitterAccountActivity.class);
        // Connecting starts the Twitter authorization screen for a result.
        twitter.findViewById(R.id.connect_twitter_button).performClick();
        returnResult(twitter);
        TestSupport.waitFor("the connected account", () -> ShadowToast.showedToast("Twitter: Added"));
        // The server is read only after the toast, because the toast follows the reply.
        assertTrue(serverProfile().twitter);
        assertEquals(View.VISIBLE, twitter.findViewById(R.id.delete_twitter_button).getVisibility());

        // Update logs out first, and only the log-out's reply starts a new authorization.
        twitter.findViewById(R.id.update_twitter_button).performClick();
        // the log-out's reply starts the authorization on a worker thread; earlier starts stay listed
        TestSupport.waitFor("the re-authorization", () -> OAuthActivity.class.getName().equals(
                shadowOf(twitter).peekNextStartedActivityForResult().intent.getComponent().getClassName()));
        // Consumes and answers the authorization that the wait above found.
        returnResult(twitter);
        TestSupport.waitFor("the reconnected account", () -> ShadowToast.showedToast("Twitter: Updated"));
        assertTrue(serverProfile().twitter);

        twitter.findViewById(R.id.delete_twitter_button).performClick();
        // Deleting asks for confirmation, and nothing is sent until the positive button is
        // pressed.
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor("the disconnected account", () -> ShadowToast.showedToast("Twitter: Deleted"));
        assertFalse(serverProfile().twitter);
        // After deletion the screen offers the connect button again.
        assertEquals(View.VISIBLE, twitter.findViewById(R.id.connect_twitter_button).getVisibility());
    }

    @Test
    public void googleAccountConnectsAndDisconnects() {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        // The Google row's key is "goog", used as it stands.
        tap(settings, "goog");
        GoogleAccountActivity google = TestSupport.follow(settings, GoogleAccountActivity.class);
        Button button = google.findViewById(R.id.google_login);
        // Connecting starts an account picker for a result, and returnResult answers it.
        button.performClick();
        returnResult(google);
        TestSupport.waitFor("the connected account", () -> ShadowToast.showedToast("Google: Added"));
        assertEquals(google.getString(R.string.disconnect_google), button.getText().toString());

        // Disconnecting sends its request straight away, with no screen started for a result.
        button.performClick();
        TestSupport.waitFor("the disconnected account", () -> ShadowToast.showedToast("Google: Deleted"));
        assertEquals(google.getString(R.string.connect_google), button.getText().toString());
        // connecting again picks the same Google account
        button.performClick();
        returnResult(google);
        TestSupport.waitFor("the reconnected account", () -> button.getText().toString().equals(google.getString(R.string.disconnect_google)));
    }

    /* Job 5: email */

    @Test
    public void emailDialogSavesAValidAddress() {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_your_email");
        // The dialog's field is filled with the current username.
        EditText field = latestDialog().findViewById(R.id.dialog_edit_text);
        assertEquals("ana@example.com", field.getText().toString());
        field.setText("ana.rivera@example.com");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Polls the local profile first, so the reply has been handled before the server is asked.
        TestSupport.waitFor("the new address", () -> "ana.rivera@example.com".equals(AppManager.currentProfile.username));
        assertEquals("ana.rivera@example.com", serverProfile().username);
    }

    @Test
    public void emailDialogRefusesAnInvalidAddress() {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_your_email");
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText("ana at example");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        // An address that fails the check keeps the dialog open, shows a toast, and sends nothing
        // to the server.
        assertTrue(dialog.isShowing());
        assertEquals(settings.getString(R.string.valid_email_address), ShadowToast.getTextOfLatestToast());
        assertEquals("ana@example.com", serverProfile().username);
    }

    @Test
    public void providerAccountShowsItsEmailReadOnly() {
        EmailLoginActivity login = Robolectric.buildActivity(EmailLoginActivity.class, new Intent().putExtra("sign_up_mode", 0)).setup().get();
        // what the Microsoft button of the onboarding does, with the sign-in result handed back
        AppManager.getMsalClient().acquireToken(login, OnboardingSelectLoginProvider.MICROSOFT_SCOPES, AppManager.createAuthCallback(login));
        // acquireToken starts the provider's sign-in screen for a result.
        ShadowActivity.IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // Builds that screen the way the system would, from its own intent.
        Activity microsoft = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
        // Hands the sign-in result to the MSAL client with the original request code, as the
        // host's onActivityResult would. The auth callback then signs in.
        AppManager.getMsalClient().handleInteractiveRequestRedirect(started.requestCode, shadowOf(microsoft).getResultCode(), shadowOf(microsoft).getResultIntent());
        TestSupport.waitFor("the Microsoft profile", () -> AppManager.currentProfile != null);

        SettingsActivity settings = openSettings();
        tap(settings, "prefs_your_email");
        AlertDialog dialog = latestDialog();
        EditText field = dialog.findViewById(R.id.dialog_edit_text);
        // The field shows the provider account's address, which cannot be edited.
        assertEquals("local.user@example.com", field.getText().toString());
        assertFalse(field.isEnabled());
        // With nothing to save, the positive button is hidden and the negative one is relabelled
        // as the only way out.
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(settings.getString(R.string.ok), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    /* Job 6: log out */

    @Test
    public void logOutReturnsToOnboardingAndTheNextStartToo() {
        signIn("ana@example.com", "greenleaf1");
        // Keeps the session token so the test can show later that the server no longer accepts it.
        String token = AppManager.accessToken;
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_log_out");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming finishes settings and opens onboarding at once, while the server log-out
        // finishes later.
        assertTrue(settings.isFinishing());
        assertEquals(OnboardingActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        TestSupport.waitFor("the session end", () -> AppManager.currentProfile == null);
        assertNull(AppManager.accessToken);
        // The cached profile is deleted too, so a restart has nothing to resume from.
        assertFalse(AppUtils.getCacheFile("profile.json").exists());
        // Puts the old token back only to ask the server with it. The reply carries error code 10.
        AppManager.accessToken = token;
        assertTrue(AppManager.getRequestManager().getSync(ApiEndpoints.getUser(null)).contains("\"errorCode\":10"));

        // Restarts the app state. The launcher must then route to onboarding, which shows that the
        // log-out lasts past a restart.
        TestSupport.restart();
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class).setup().get();
        TestSupport.follow(launcher, OnboardingActivity.class);
    }

    /* Job 7: delete account */

    @Test
    public void deleteAccountWithOneOrganizationDeletesItOnTheServer() {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_delete_account");
        AlertDialog confirm = latestDialog();
        // The confirmation text replaces the APP_NAME placeholder with the app's short name.
        assertEquals(settings.getString(R.string.account_delete_confirmation).replace("APP_NAME", settings.getString(R.string.app_name_short)),
                message(confirm));
        press(confirm, AlertDialog.BUTTON_POSITIVE);
        // With a single organization, confirming deletes the account and restarts at the launcher.
        TestSupport.waitFor("the restart", () -> startedLast(NewBuzzActivity.class));

        // Logging in again with the deleted credentials brings the not-found dialog.
        EmailLoginActivity login = TestSupport.submitLogIn("ana@example.com", "greenleaf1");
        waitForDialog(login.getString(R.string.email_not_found), login.getString(R.string.no_user_with_that_email));
    }

    @Test
    public void deleteAccountWithSeveralOrganizationsLeavesThePickedOne() {
        EmailLoginActivity login = signIn("ana@example.com", "greenleaf1");
        // the switch the "will you be back" dialog sends, keeping Greenfield
        AppManager.getRequestManager().postAsync(ApiEndpoints.switchOrganization("org-northwind", "windmill", null, true), login);
        // Waits until the current profile lists both organizations.
        TestSupport.waitFor("two organizations", () -> AppManager.currentProfile.allOrganizations.size() == 2);
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_delete_account");
        AlertDialog picker = latestDialog();
        // With two organizations, the delete row opens a picker instead of the plain confirmation,
        // and the first item is the organization the user first belonged to.
        assertEquals("Greenfield University", picker.getListView().getAdapter().getItem(0));
        assertEquals(settings.getString(R.string.deleteAll), picker.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Picking row 0 opens a confirmation, and pressing its positive button removes only that
        // organization.
        picker.getListView().performItemClick(null, 0, 0);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor("one organization left", () -> AppManager.currentProfile.allOrganizations.size() == 1);
        assertEquals("Northwind Energy", AppManager.currentProfile.allOrganizations.get(0).name);
        // The server also keeps one organization, so only the membership went, not the whole
        // account.
        assertEquals(1, serverProfile().allOrganizations.size());
        TestSupport.waitFor("the toast", () -> settings.getString(R.string.accountManagement_accountDeleted).equals(ShadowToast.getTextOfLatestToast()));
    }

    /* Job 8: privacy policy */

    @Test
    public void newPrivacyPolicyIsShownDeclineAsksToDeleteAcceptIsSaved() {
        PinActivity pins = switchAnaToLakeside();
        AlertDialog policy = latestDialog();
        // The policy dialog uses its own message view, so it is read by R.id.dialog_message
        // instead of through message().
        assertEquals("Lakeside High School updated its privacy policy. Please read and accept it to go on.",
                ((TextView) policy.findViewById(R.id.dialog_message)).getText().toString());

        // Declining asks whether to delete the account.
        press(policy, AlertDialog.BUTTON_NEGATIVE);
        AlertDialog confirm = latestDialog();
        assertTrue(message(confirm).startsWith("This deletes your"));
        // Cancelling that confirmation returns to the policy dialog, which is still showing.
        press(confirm, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(policy.isShowing());

        press(policy, AlertDialog.BUTTON_POSITIVE);
        // Accepting clears the pending policy locally, and the server's user no longer has a
        // privacyPolicy field.
        TestSupport.waitFor("the accepted policy", () -> AppManager.privacyPolicy == null);
        assertFalse(AppManager.getRequestManager().getSync(ApiEndpoints.getUser(null)).contains("privacyPolicy"));
        // The pin screen stays open after accepting.
        assertFalse(pins.isFinishing());
    }

    @Test
    public void decliningTheNewPrivacyPolicyRestartsTheApp() {
        PinActivity pins = switchAnaToLakeside();
        // Declines the policy, then confirms the deletion it asks about.
        press(latestDialog(), AlertDialog.BUTTON_NEGATIVE);
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor("the restart", () -> startedLast(NewBuzzActivity.class));
        // The restart also closes the pin screen's progress dialog.
        assertFalse(pins.progressDialog.isShowing());
    }

    /* Job 9: server errors */

    @Test
    public void timeoutShowsRetryWhichSendsTheRequestAgain() throws IOException {
        signIn("ana@example.com", "greenleaf1");
        // Requests now reach a server that accepts connections and never answers.
        AtomicInteger connections = silentServer();
        // Installs a request manager built with 1, under which the unanswered request ends in the
        // timeout dialog.
        AppManager.setRequestManager(new WebClient(1));
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_tips_allow");
        AlertDialog first = waitForDialog(settings.getString(R.string.server_communication_error), settings.getString(R.string.server_timeout));
        assertEquals("Retry", first.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        // Retry sends the same request again, which is seen as a second accepted connection.
        press(first, AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor("the second attempt", () -> connections.get() == 2);
        // The retried request also times out and opens a new dialog of its own.
        TestSupport.waitFor("its dialog", () -> latestDialog() != first && latestDialog().isShowing());
    }

    @Test
    public void unreachableServerShowsCouldNotConnect() throws IOException {
        signIn("ana@example.com", "greenleaf1");
        // The connection is refused, which gives the could-not-connect dialog instead of the
        // timeout one.
        ApiRequest.setBaseUrl("http://127.0.0.1:" + closedPort() + "/");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_tips_allow");
        AlertDialog dialog = waitForDialog(settings.getString(R.string.could_not_connect), settings.getString(R.string.we_could_not_phone_home));
        assertEquals("Retry", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void serverMessageIsShownWhenTheEmailIsTaken() {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_your_email");
        ((EditText) latestDialog().findViewById(R.id.dialog_edit_text)).setText("ben@example.com");
        press(latestDialog(), AlertDialog.BUTTON_POSITIVE);
        // The server's error message is shown unchanged, and the local username stays as it was.
        waitForDialog(settings.getString(R.string.server_communication_error), "ben@example.com is already used by another account.");
        assertEquals("ana@example.com", AppManager.currentProfile.username);
    }

    @Test
    public void endedSessionForcesLogOut() {
        signIn("ana@example.com", "greenleaf1");
        // A token the server answers with its ended-session message.
        AppManager.accessToken = "tok-ended";
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_tips_allow");
        AlertDialog dialog = waitForDialog(settings.getString(R.string.server_communication_error), "Your session has ended. Please log in again.");
        // Pressing the dialog's positive button logs out and opens onboarding.
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor("onboarding", () -> startedLast(OnboardingActivity.class));
        assertNull(AppManager.currentProfile);
    }

    @Test
    public void endedSessionAfterACancelledTimeoutDialogForcesLogOut() throws IOException {
        signIn("ana@example.com", "greenleaf1");
        silentServer();
        AppManager.setRequestManager(new WebClient(1));
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_tips_allow");
        // Cancels the timeout dialog instead of retrying.
        press(waitForDialog(settings.getString(R.string.server_communication_error), settings.getString(R.string.server_timeout)), AlertDialog.BUTTON_NEGATIVE);
        // Restores the default server and request manager, so the next request gets a reply.
        ApiRequest.setBaseUrl(null);
        AppManager.setRequestManager(new WebClient());
        AppManager.accessToken = "tok-ended";
        tap(settings, "prefs_tips_allow");
        // After the cancelled timeout dialog, the ended-session reply must still open its dialog
        // and log out.
        press(waitForDialog(settings.getString(R.string.server_communication_error), "Your session has ended. Please log in again."), AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitFor("onboarding", () -> startedLast(OnboardingActivity.class));
        assertNull(AppManager.currentProfile);
    }

    /* Job 10: help center */

    @Test
    public void helpCenterListsTheArticlesOfTheAppsCategory() {
        // Puts one article under this category id and one under id 1. Only the first must be
        // listed.
        HelpCenterActivity.LOCAL_ARTICLES.put(115000073071L, Collections.singletonList(Pair.create("Buzzing an action", "<p>Tap a pin, then Buzz.</p>")));
        HelpCenterActivity.LOCAL_ARTICLES.put(1L, Collections.singletonList(Pair.create("Another app's article", "")));
        try {
            signIn("ana@example.com", "greenleaf1");
            SettingsActivity settings = openSettings();
            tap(settings, "prefs_support");
            HelpCenterActivity help = TestSupport.follow(settings, HelpCenterActivity.class);
            // The list is the first child of the first view in the content area.
            ViewGroup root = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
            ListView list = (ListView) root.getChildAt(0);
            assertEquals(1, list.getAdapter().getCount());
            assertEquals("Buzzing an action", list.getAdapter().getItem(0));
        } finally {
            // LOCAL_ARTICLES is static, so it is emptied even when an assertion fails, keeping its
            // entries out of later tests.
            HelpCenterActivity.LOCAL_ARTICLES.clear();
        }
    }

    /* Job 11: web browser */

    @Test
    public void webBrowserNavigatesSharesAndOpensElsewhere() {
        signIn("ana@example.com", "greenleaf1");
        SettingsActivity settings = openSettings();
        tap(settings, "prefs_Terms");
        WebBrowserActivity browser = TestSupport.follow(settings, WebBrowserActivity.class);
        String base = TestSupport.server.getBaseUrl();
        WebView web = browser.findViewById(R.id.web_view);
        // The page loaded is the URL the row passed.
        assertEquals(base + "terms", shadowOf(web).getLastLoadedUrl());
        assertEquals(settings.getString(R.string.prefs_terms_title), browser.getTitle().toString());
        // With no history yet, back is disabled.
        assertFalse(browser.findViewById(R.id.imageButtonBack).isEnabled());

        // the terms page, then a link to the privacy page, loaded
        shadowOf(web).pushEntryToHistory(base + "terms");
        web.loadUrl(base + "privacy");
        shadowOf(web).pushEntryToHistory(base + "privacy");
        // The buttons are refreshed when loading reaches 100, so each history change is followed
        // by that callback.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(browser.findViewById(R.id.imageButtonBack).isEnabled());
        browser.findViewById(R.id.imageButtonBack).performClick();
        // The shadow only counts goBack, so the same callback has to be run again before forward
        // is checked.
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertTrue(browser.findViewById(R.id.imageButtonForward).isEnabled());
        browser.findViewById(R.id.imageButtonForward).performClick();
        assertEquals(1, shadowOf(web).getGoForwardInvocations());
        browser.findViewById(R.id.imageButtonRefresh).performClick();
        assertEquals(1, shadowOf(web).getReloadInvocations());

        browser.findViewById(R.id.imageButtonShare).performClick();
        Intent share = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share sends the WebView's current URL as plain text.
        assertEquals(web.getUrl(), share.getStringExtra(Intent.EXTRA_TEXT));
        browser.findViewById(R.id.imageButtonBrowser).performClick();
        Intent view = shadowOf(browser).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Opening elsewhere hands the terms URL to another app through ACTION_VIEW.
        assertEquals(base + "terms", view.getDataString());
    }

    @Test
    public void pdfOpensThroughTheViewerLink() {
        // A URL ending in .pdf, which the screen does not load directly.
        String pdf = TestSupport.server.getBaseUrl() + "guide.pdf";
        WebBrowserActivity browser = Robolectric.buildActivity(WebBrowserActivity.class,
                new Intent().putExtra("webBrowserUrl", pdf)).setup().get();
        WebView web = browser.findViewById(R.id.web_view);
        // The PDF is wrapped in the viewer link with embedded=true, and its URL is appended
        // without encoding.
        assertEquals("http://docs.google.com/gview?embedded=true&url=" + pdf, shadowOf(web).getLastLoadedUrl());
    }

    /* Without a signed-in user: communities and the development tools */

    @Test
    public void communitiesAndDevelopmentToolsOpenWithoutAProfile() {
        // No one is signed in here, because setUp restarted the app and this test signs nobody in.
        assertNull(AppManager.currentProfile);
        // The community screen opens without a profile and does not finish.
        assertFalse(Robolectric.buildActivity(CommunityActivity.class).setup().get().isFinishing());
        DevelopmentActivity development = Robolectric.buildActivity(DevelopmentActivity.class).setup().get();
        development.findViewById(R.id.user_id).performClick();
        // With no user, tapping the user id copies nothing to the clipboard.
        assertFalse(((ClipboardManager) development.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
    }

    /* Helpers */

    /** Logs in through the email log-in screen; the screen it opened is left unstarted. */
    /** Ana switches to Lakeside High, which has a policy she has not accepted; its dialog shows on the pin screen. */
    private static PinActivity switchAnaToLakeside() {
        // Ana's account starts on one organization.
        EmailLoginActivity login = signIn("ana@example.com", "greenleaf1");
        // Switches to another organization without keeping the current one. Its reply carries an
        // unaccepted privacy policy.
        AppManager.getRequestManager().postAsync(ApiEndpoints.switchOrganization("org-lakeside", null, null, false), login);
        // Waits for both the stored policy and the pin screen start, since both come from the same
        // reply.
        TestSupport.waitFor("the switch", () -> AppManager.privacyPolicy != null && startedLast(PinActivity.class));
        PinActivity pins = TestSupport.follow(login, PinActivity.class);
        // The policy dialog shows once the pin screen is running.
        TestSupport.waitFor("the policy dialog", () -> latestDialog() != null && latestDialog().isShowing());
        return pins;
    }

    private static EmailLoginActivity signIn(String email, String password) {
        // Submits the email log-in and returns the log-in screen, whose own work finishes on other
        // threads.
        EmailLoginActivity login = TestSupport.submitLogIn(email, password);
        // A successful log-in ends by starting the pin screen.
        TestSupport.waitFor("the log-in", () -> startedLast(PinActivity.class));
        // Consumes that start, so later startedLast and getNextStartedActivity checks see only
        // starts that come after log-in.
        shadowOf(login).getNextStartedActivity();
        assertNotNull(AppManager.currentProfile);
        return login;
    }

    private static boolean startedLast(Class<? extends Activity> type) {
        // Peeks, without consuming, at the oldest start not yet taken, so the check can be
        // repeated inside waitFor.
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        // Intents started by action alone have no component and count as no match.
        return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
    }

    private static SettingsActivity openSettings() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // Runs work the screen posted during setup, so its rows are in place before rowAt reads
        // them.
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** The position of the settings row with the key, -1 when the screen does not show it. */
    private static int rowAt(SettingsActivity settings, String key) {
        // Returns the first position whose item is a Preference with the key. Items that are not
        // preferences are skipped, and -1 is the signal that a row is hidden.
        ListAdapter adapter = ((ListView) settings.findViewById(android.R.id.list)).getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the settings row with the key. */
    private static void tap(SettingsActivity settings, String key) {
        // Fails with the key's name instead of clicking position -1.
        assertTrue("no settings row " + key, rowAt(settings, key) >= 0);
        ((ListView) settings.findViewById(android.R.id.list)).performItemClick(null, rowAt(settings, key), 0);
        // Runs the row's posted work, such as a dialog or a started activity, before the caller
        // checks for it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Presses a dialog button; the dialog hears of it through the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog latestDialog() {
        // Null when no dialog has been shown. The cast assumes the latest dialog is an
        // AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message(Dialog dialog) {
        // Reads the standard message view and returns null when the dialog has none.
        TextView text = dialog.findViewById(android.R.id.message);
        return text != null ? text.getText().toString() : null;
    }

    private static AlertDialog waitForDialog(String title, String text) {
        // Polls until the newest dialog is showing with exactly this message, since error dialogs
        // open after a reply on another thread.
        TestSupport.waitFor("the dialog \"" + text + "\"", () -> latestDialog() != null && latestDialog().isShowing()
                && text.equals(message(latestDialog())));
        AlertDialog dialog = latestDialog();
        // The title is checked only once the text has matched. A missing title becomes "null" and
        // fails the assertion.
        assertEquals(title, String.valueOf(shadowOf(dialog).getTitle()));
        return dialog;
    }

    /** The user as the server now has it, through the app's own user/self request. */
    private static Profile serverProfile() {
        // A blocking request with the app's current token, so it shows the server's state, not the
        // cached profile.
        String body = AppManager.getRequestManager().getSync(ApiEndpoints.getUser(null));
        // The reply's users list holds the signed-in user first.
        return AppUtils.parseJson(Profile.class, body, true).response.users.get(0);
    }

    private static boolean isMember(Profile profile, String communityId) {
        // The first entry with the id decides the result. An entry with any status other than
        // ManuallyJoined counts as not a member.
        for (Profile community : profile.communityMemberships) {
            if (community.id.equals(communityId)) {
                return "ManuallyJoined".equals(community.membershipStatus);
            }
        }
        return false;
    }

    /** The row of the community in the list, -1 while it is not listed. */
    private static int communityRow(CommunityActivity communities, String id) {
        ListView list = communities.findViewById(R.id.list_view);
        // Before the list has an adapter, this gives -1, so it can be polled. After that it reads
        // the wrapped adapter, so header rows are not counted.
        ListAdapter adapter = list.getAdapter() != null ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : null;
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Profile && id.equals(((Profile) adapter.getItem(i)).id)) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the join/leave button of the community's row. */
    private static void clickJoin(CommunityActivity communities, String id) {
        // Applies pending list updates first, so the row is built from current data.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = communities.findViewById(R.id.list_view);
        // Builds the row through the adapter instead of finding it on screen, so the community
        // does not need to be scrolled into view.
        View row = list.getAdapter().getView(communityRow(communities, id) + list.getHeaderViewsCount(), null, list);
        row.findViewById(R.id.follow_toggle_button).performClick();
    }

    private static void passwordDialog(String password) {
        // Fills the newest dialog, which is the one the last join opened.
        AlertDialog dialog = latestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(password);
        press(dialog, AlertDialog.BUTTON_POSITIVE);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            // Loads the class named in an explicit intent, so the test can build that screen.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component with no class here fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    /** Runs the screen the host started for a result and hands the result back, as the system would. */
    private static void returnResult(Activity host) {
        // Takes the oldest start made for a result.
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        assertNotNull("nothing was started for a result", started);
        // Builds and runs the started screen, letting it set its own result code and data.
        Activity child = Robolectric.buildActivity(activityClass(started.intent), started.intent).setup().get();
        // Delivers that result to the host with the intent the host sent, as onActivityResult
        // would receive it.
        shadowOf(host).receiveResult(started.intent, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Runs work that handling the result posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A server on 127.0.0.1 that takes connections and never answers; the app is pointed at it. */
    private AtomicInteger silentServer() throws IOException {
        // Port 0 gives a free ephemeral port on loopback, with a backlog of 50 connections.
        ServerSocket server = new ServerSocket(0, 50, java.net.InetAddress.getLoopbackAddress());
        AtomicInteger connections = new AtomicInteger();
        Thread accept = new Thread(() -> {
            try {
                while (true) {
                    // Each accepted socket is kept open and never written to, so the client waits
                    // until its own timeout.
                    heldSockets.add(server.accept());
                    // The count rises once per connection, so a first request and one retry make
                    // 2.
                    connections.incrementAndGet();
                }
            } catch (IOException e) {
                // closed
            }
        });
        // A daemon thread, so a blocked accept cannot keep the test JVM running.
        accept.setDaemon(true);
        accept.start();
        // Registered so tearDown closes it, which ends the accept loop.
        heldSockets.add(server);
        // Sends every request to the silent server until tearDown or a test resets the base URL.
        ApiRequest.setBaseUrl("http://127.0.0.1:" + server.getLocalPort() + "/");
        return connections;
    }

    /** A port of 127.0.0.1 that nothing listens on; its number has no "404" or "503" in it. */
    private static int closedPort() throws IOException {
        while (true) {
            int port;
            // Takes a free port from the system and closes the socket at the end of the try, so
            // nothing listens on the port afterwards.
            try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            // Keeps a port only if its decimal digits contain neither "404" nor "503". For example
            // 45031 is passed over and 45120 is returned.
            if (!String.valueOf(port).contains("404") && !String.valueOf(port).contains("503")) {
                return port;
            }
        }
    }
}
