/*
 * Drives the onboarding flow under Robolectric against a server TestSupport starts for each test.
 * The launcher opens the onboarding activity, and the helpers tick the policy, deny location, and
 * pick a country, an organization family and an organization to reach the provider screen. From
 * there tests sign up by email, log in through the Facebook, Microsoft, Google, Twitter or AppAuth
 * SDKs by running their sign-in activity and feeding its result back, create an organization or
 * profile, and join a community. Waits advance the paused main looper in 20 ms steps. Assertions
 * read the static AppManager state and the stored preferences.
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
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.google.android.gms.auth.api.signin.internal.SignInHubActivity;
import com.lanretro.joulebug.activity.ChooseCommunityOnboarding;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.OnboardingActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.ProfileCreateActivity;
import com.lanretro.joulebug.activity.TwitterAccountActivity;
import com.lanretro.joulebug.data.BasicContent;
import com.lanretro.joulebug.data.OrganizationDataProvider;
import com.lanretro.joulebug.pbj.carebug.R;
import com.microsoft.identity.client.AuthenticationActivity;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.TwitterSession;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import net.openid.appauth.AuthorizationManagementActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;

import api.ApiCallback;
import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;
import auth.AuthProvider;

/**
 * Onboarding, log-in providers, sign-up and profile creation against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Before
    public void setUp() {
        // Restart first, so the token and profile left in AppManager by an earlier test are
        // cleared before the server comes up.
        TestSupport.restart();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    /** Runs the main looper, layout frames included, until the condition holds. */
    private static void await(String what, java.util.function.BooleanSupplier condition) {
        // Unlike a bare TestSupport.waitFor, each poll moves the main-looper clock on by 20 ms, so
        // posted and delayed work, layout frames included, runs between checks.
        TestSupport.waitFor(what, () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return condition.getAsBoolean();
        });
    }

    /** The first view under root showing exactly this text, or null. */
    private static View withText(View root, String text) {
        // contentEquals compares characters against any CharSequence, so styled text still
        // matches; only TextView and its subclasses, such as EditText and Button, can match.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        // Depth-first in child order, so the first match in layout order wins; null when nothing
        // under root matches.
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for a choice row with this text on the screen and clicks it. */
    private static void pick(View screen, String text) {
        // The wait comes first because choice rows can appear only after later looper passes.
        await(text, () -> withText(screen, text) != null);
        View row = withText(screen, text);
        // The matched text view usually has no listener of its own, so this climbs to the nearest
        // ancestor that has one and clicks that row.
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
    }

    private static OnboardingActivity launch() {
        // An empty intent launches as the app would, with no extras.
        return launch(new Intent());
    }

    private static OnboardingActivity launch(Intent intent) {
        // With no stored session the launcher forwards to onboarding; follow turns its started
        // intent into the built onboarding activity.
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class, intent).setup().get();
        OnboardingActivity onboarding = TestSupport.follow(launcher, OnboardingActivity.class);
        // The explainer is the first screen, and callers click on it only once it shows.
        await("the first onboarding screen", () -> onboarding.findViewById(R.id.onboarding_explainer_screen).isShown());
        return onboarding;
    }

    /** Ticks the policy box and answers the location question with "deny". */
    private static void acceptPolicy(OnboardingActivity onboarding) {
        // Ticking the box must come before the nav bar click, because the walk-through test shows
        // the nav bar does nothing until then.
        View explainer = onboarding.findViewById(R.id.onboarding_explainer_screen);
        explainer.findViewById(R.id.onboarding_unchecked_privacy_policy).findViewById(R.id.onboarding_check_box).performClick();
        explainer.findViewById(R.id.onboarding_nav_bar).performClick();
        // the system's permission screen answers
        assertNotNull(shadowOf(onboarding).getNextStartedActivity());
        // Calls the permission callback directly with a denial for fine location, so the flow
        // continues without location to the country screen.
        onboarding.onRequestPermissionsResult(1144, new String[]{"android.permission.ACCESS_FINE_LOCATION"},
                new int[]{PackageManager.PERMISSION_DENIED});
    }

    /** Walks the onboarding screens with these picks up to the log-in provider screen. */
    private static OnboardingActivity toProviders(String country, String family, String organization) {
        // The provider-screen wait lives here rather than in pickOrganization, because an
        // organization with Okta alone skips that screen.
        OnboardingActivity onboarding = pickOrganization(country, family, organization);
        await("the provider screen", () -> onboarding.findViewById(R.id.onboarding_select_login_provider).isShown());
        return onboarding;
    }

    /** Walks the onboarding screens with these picks and leaves the audience screen. */
    private static OnboardingActivity pickOrganization(String country, String family, String organization) {
        return pickOrganization(new Intent(), country, family, organization);
    }

    private static OnboardingActivity pickOrganization(Intent intent, String country, String family, String organization) {
        // Every onboarding screen is a view inside this one activity, each with its own nav bar
        // that moves to the next.
        OnboardingActivity onboarding = launch(intent);
        acceptPolicy(onboarding);
        View countryView = onboarding.findViewById(R.id.onboarding_select_country);
        pick(countryView, country);
        countryView.findViewById(R.id.onboarding_nav_bar).performClick();
        View audience = onboarding.findViewById(R.id.onboarding_select_organization);
        // The family is picked before an organization within it on the same audience view.
        pick(audience, family);
        pick(audience, organization);
        audience.findViewById(R.id.onboarding_nav_bar).performClick();
        return onboarding;
    }

    /** Runs the sign-in screen of a stand-in that the host started for a result and hands the result back. */
    private static void answer(Activity host, Class<? extends Activity> screen) {
        // Pops the intent the host started and checks that it targets the expected sign-in
        // activity. Then builds that activity from the same intent so it can run and set a result,
        // and delivers its result code and data to the host as onActivityResult would.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(screen, started).setup().get();
        shadowOf(host).receiveResult(started, shadowOf(shown).getResultCode(), shadowOf(shown).getResultIntent());
    }

    /** Waits until the host starts the pin screen (left unbuilt: its loading outlives the test). */
    private static void awaitPins(Activity host) {
        // peek leaves the intent queued so the next line can pop and check it; only the intent is
        // examined, the pin activity is never built.
        await("the pin screen", () -> shadowOf(host).peekNextStartedActivity() != null);
        assertEquals(PinActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
    }

    /** Waits for the activity the host starts after a log-in. */
    private static <T extends Activity> T next(Activity host, Class<T> expected) {
        // Any started intent ends the wait; TestSupport.follow is then given the expected class.
        await("the next screen", () -> shadowOf(host).peekNextStartedActivity() != null);
        return TestSupport.follow(host, expected);
    }

    /** Signs up by email from the provider screen: a new email, a password twice and an access code. */
    private static EmailLoginActivity signUp(OnboardingActivity onboarding, String email, String accessCode) {
        // From the provider screen the email button opens the email screen, here filled in sign-up
        // form with the password twice.
        onboarding.findViewById(R.id.email_auth_login).performClick();
        EmailLoginActivity signUp = TestSupport.follow(onboarding, EmailLoginActivity.class);
        type(signUp, R.id.email_address, email);
        type(signUp, R.id.email_password, "solarpanel5");
        type(signUp, R.id.confirm_email_password, "solarpanel5");
        // The access code is checked against the organization: a mismatched one is refused in the
        // passphrase test, while tests typing "any" still reach profile creation.
        type(signUp, R.id.organization_password, accessCode);
        // Submitting returns at once; callers wait for the next screen or a dialog.
        signUp.findViewById(R.id.onboarding_nav_bar).performClick();
        return signUp;
    }

    private static AlertDialog latestDialog() {
        // Idles first so a dialog posted to the main looper is showing before it is read; the cast
        // assumes the latest dialog is an AlertDialog.
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Has the app fetch the signed-in user again and keep it, as a screen opening the profile does. */
    private static void reloadProfile(Activity activity) {
        // The wait below ends only when the profile's string form differs from this snapshot, so
        // the reload has to change a field that toString shows.
        String before = AppManager.currentProfile.toString();
        // Fetches the user as a screen does and passes the body to AppUtils.updateUser to replace
        // the kept profile; errors are ignored and surface as a timed-out wait.
        AppManager.getRequestManager().getAsyncWithListener(ApiEndpoints.getUser(null), activity, new ApiCallback() {
            @Override
            public void onComplete(int id, String body) {
                AppUtils.updateUser(activity, body);
            }

            @Override
            public void onError(int id, String body, String message) {
            }
        });
        await("the profile", () -> !before.equals(AppManager.currentProfile.toString()));
    }

    /** Picks an image in the system picker the profile screen opened. */
    private static void pickImage(ProfileCreateActivity profile) throws Exception {
        // The profile screen opens a system chooser; the test answers the chooser's intent itself.
        Intent picker = shadowOf(profile).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, picker.getAction());
        // A real 300 by 200 PNG in the cache directory, so the app has an actual file to decode
        // from the URI.
        File image = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Returns the file URI as the chosen data, as a picker app would.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
    }

    /** Starts the app again as a user in no community and waits for the choose-community list. */
    private static ChooseCommunityOnboarding chooseCommunityAfterRestart() {
        // Restart clears static state, so the launcher must start from the stored session; for a
        // user in no community it opens the choose-community screen instead of pins.
        TestSupport.restart();
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class).setup().get();
        ChooseCommunityOnboarding choose = TestSupport.follow(launcher, ChooseCommunityOnboarding.class);
        View list = choose.findViewById(R.id.list_view);
        // The list fills from the server; a known community row showing marks the loading done.
        await("the communities", () -> list.isShown() && withText(list, "Community Gardeners") != null);
        return choose;
    }

    /** Taps the join button of the community's row on the choose-community screen. */
    private static void join(ChooseCommunityOnboarding choose, String community) {
        ((View) withText(choose.findViewById(R.id.list_view), community).getParent()).findViewById(R.id.follow_toggle_button).performClick();
    }

    /**
     * Sets the text on the field directly, with no key events or focus changes.
     */
    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    // Job 1: the walk-through in the config's order, with Back on all but the first screen.
    @Test
    public void walkThroughShowsTheConfigScreensInOrder() {
        // the explainer's cards with their texts and links, the first without a link
        TestSupport.startServerWithSeed("\"carousel_basic\"", "\"carousel_detail\"",
                "money.\", \"linkText\": \"Learn more\"", "money.\", \"linkText\": \"\"");
        // The seed given just above is in place before the app is launched.
        OnboardingActivity onboarding = launch();
        View explainer = onboarding.findViewById(R.id.onboarding_explainer_screen);
        assertEquals("Small actions, big impact", ((TextView) explainer.findViewById(R.id.screen_title)).getText().toString());
        // The card list and its adapter exist only after the config loads, so both are awaited
        // before use.
        await("the cards", () -> explainer.findViewById(R.id.section_scroller) != null
                && ((RecyclerView) explainer.findViewById(R.id.section_scroller)).getAdapter() != null);
        RecyclerView cards = explainer.findViewById(R.id.section_scroller);
        // Creating and binding a holder by hand checks the adapter's binding directly; position 0
        // is the card whose link text is empty, so its link is hidden.
        RecyclerView.ViewHolder card = cards.getAdapter().createViewHolder(cards, 0);
        cards.getAdapter().bindViewHolder(card, 0);
        assertEquals(View.GONE, card.itemView.findViewById(R.id.pager_link).getVisibility());
        // the same card used again for the second screen shows its link
        cards.getAdapter().bindViewHolder(card, 1);
        // Rebinding has to set visibility back, or a reused holder would keep the link the first
        // card hid.
        assertEquals(View.VISIBLE, card.itemView.findViewById(R.id.pager_link).getVisibility());
        // The first screen shows no Back button; later screens do.
        assertFalse(explainer.findViewById(R.id.onboarding_back_button).isShown());
        // the nav bar does nothing until the policy box is ticked
        explainer.findViewById(R.id.onboarding_nav_bar).performClick();
        // peek, not get, so a queued intent would still be there for acceptPolicy's own check.
        assertNull(shadowOf(onboarding).peekNextStartedActivity());
        acceptPolicy(onboarding);

        View country = onboarding.findViewById(R.id.onboarding_select_country);
        assertTrue(country.isShown());
        assertTrue(country.findViewById(R.id.onboarding_back_button).isShown());
        pick(country, "Canada");
        country.findViewById(R.id.onboarding_nav_bar).performClick();
        View audience = onboarding.findViewById(R.id.onboarding_select_organization);
        assertTrue(audience.isShown());
        assertEquals("Find your organization", ((TextView) audience.findViewById(R.id.screen_title)).getText().toString());
        // A family row showing means the audience list loaded before Back is pressed.
        await("the families", () -> withText(audience, "Workplaces") != null);
        // The screen's Back button returns to the country screen, and the activity's system Back
        // then returns to the explainer.
        audience.findViewById(R.id.onboarding_back_button).performClick();
        assertTrue(country.isShown());
        onboarding.onBackPressed();
        assertTrue(explainer.isShown());
    }

    // Job 2: the organization's providers, plus creating an organization.
    @Test
    public void providerScreenShowsTheOrganizationsProviders() {
        OnboardingActivity onboarding = toProviders("United States", "Workplaces", "Northwind Energy");
        // The provider buttons follow the organization's allowed providers: email and Microsoft
        // show here, Facebook and Google do not.
        assertTrue(onboarding.findViewById(R.id.email_auth_login).isShown());
        assertTrue(onboarding.findViewById(R.id.microsoft_auth_login).isShown());
        assertFalse(onboarding.findViewById(R.id.facebook_auth_login).isShown());
        assertFalse(onboarding.findViewById(R.id.google_auth_login).isShown());
        assertTrue(onboarding.findViewById(R.id.create_organization_button).isShown());
    }

    // Job 2: an organization that allows Google alone offers it on the provider screen.
    @Test
    public void googleOnlyOrganizationShowsItsProvider() {
        OnboardingActivity onboarding = launch();
        acceptPolicy(onboarding);
        View countryView = onboarding.findViewById(R.id.onboarding_select_country);
        pick(countryView, "Canada");
        countryView.findViewById(R.id.onboarding_nav_bar).performClick();
        View audience = onboarding.findViewById(R.id.onboarding_select_organization);
        pick(audience, "Schools and universities");
        pick(audience, "Lakeside High School");
        // Lakeside allows email and Google; without email it allows Google alone
        OrganizationDataProvider.getCurrentOrganizationData().authTypes.remove(AuthProvider.email);
        // The auth types are changed before leaving the audience screen, so the provider screen
        // built next sees Google alone.
        audience.findViewById(R.id.onboarding_nav_bar).performClick();
        await("the provider screen", () -> onboarding.findViewById(R.id.onboarding_select_login_provider).isShown());
        assertTrue(onboarding.findViewById(R.id.google_auth_login).isShown());
        assertFalse(onboarding.findViewById(R.id.email_auth_login).isShown());
    }

    // Job 3: email sign-up into the picked organization, then profile creation.
    @Test
    public void emailSignUpSavesTheSessionAndOpensProfileCreation() {
        OnboardingActivity onboarding = toProviders("United States", "Workplaces", "Northwind Energy");
        // The new user's name is the part of the email before the @, as the name check below
        // shows.
        next(signUp(onboarding, "erin@example.com", "windmill"), ProfileCreateActivity.class);
        assertNotNull(AppManager.accessToken);
        // The token is kept both in memory and in preferences under access_token, which is what a
        // restart later reads.
        assertEquals(AppManager.accessToken, AppManager.getPreferences().getString("access_token", null));
        assertEquals("erin", AppManager.currentProfile.name);
        assertEquals("org-northwind", AppManager.currentProfile.organization.id);
    }

    @Test
    public void wrongPassphraseIsRefusedWithTheAppsDialog() {
        OnboardingActivity onboarding = toProviders("Canada", "Workplaces", "Northwind Energy");
        EmailLoginActivity signUp = signUp(onboarding, "gil@example.com", "breeze");
        // The refusal comes back from the server, so the dialog is awaited rather than read at
        // once.
        await("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        assertEquals(signUp.getString(R.string.invalid_passphrase_message), shadowOf(latestDialog()).getMessage().toString());
        // A refused sign-up keeps no token.
        assertNull(AppManager.accessToken);
    }

    // Job 7: a new organization with a theme, then its founder's email sign-up.
    @Test
    public void createOrganizationSignsUpItsFounder() {
        OnboardingActivity onboarding = toProviders("United States", "Schools and universities", "Greenfield University");
        // The create button swaps the provider view for the create-organization view within the
        // same activity.
        onboarding.findViewById(R.id.create_organization_button).performClick();
        View create = onboarding.findViewById(R.id.onboarding_create_organization);
        assertTrue(create.isShown());
        type(onboarding, R.id.organization_name_input, "Riverside Co-op");
        await("the themes", () -> withText(create, "Water") != null);
        ((View) withText(create, "Water").getParent()).findViewById(R.id.onboarding_check_box).performClick();
        // The banner submits the typed name and the ticked theme; the founder's email screen then
        // opens, and no access code is typed.
        create.findViewById(R.id.create_organization_nav_banner).performClick();
        EmailLoginActivity signUp = TestSupport.follow(onboarding, EmailLoginActivity.class);
        type(signUp, R.id.email_address, "hal@example.com");
        type(signUp, R.id.email_password, "riverbank6");
        type(signUp, R.id.confirm_email_password, "riverbank6");
        signUp.findViewById(R.id.onboarding_nav_bar).performClick();
        next(signUp, ProfileCreateActivity.class);
        // The founder's profile belongs to the newly created organization, under the name typed.
        assertEquals("Riverside Co-op", AppManager.currentProfile.organization.name);
    }

    // Job 7: the theme list shown again shows the theme that stays chosen.
    @Test
    public void reopenedThemeListShowsTheChosenTheme() {
        OnboardingActivity onboarding = toProviders("United States", "Schools and universities", "Greenfield University");
        onboarding.findViewById(R.id.create_organization_button).performClick();
        View create = onboarding.findViewById(R.id.onboarding_create_organization);
        await("the themes", () -> withText(create, "Water") != null);
        ((View) withText(create, "Water").getParent()).findViewById(R.id.onboarding_check_box).performClick();
        // Back leaves the create view, and opening it again shows the same view object, so the
        // same create reference is searched.
        create.findViewById(R.id.onboarding_back_button).performClick();
        onboarding.findViewById(R.id.create_organization_button).performClick();
        await("the themes again", () -> withText(create, "Water") != null);
        // The ticked theme is still ticked and an unticked one is still clear after the list is
        // shown again.
        assertTrue(((CheckBox) ((View) withText(create, "Water").getParent()).findViewById(R.id.onboarding_check_box)).isChecked());
        assertFalse(((CheckBox) ((View) withText(create, "Energy").getParent()).findViewById(R.id.onboarding_check_box)).isChecked());
    }

    // Job 8: name, bio and a photo (picked, removed, picked again) saved on the server.
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void profileCreationSavesNameBioAndPhoto() throws Exception {
        OnboardingActivity onboarding = toProviders("United States", "Schools and universities", "Greenfield University");
        ProfileCreateActivity profile = next(signUp(onboarding, "ivy@example.com", "any"), ProfileCreateActivity.class);
        // Granted before the photo button is clicked, so the chooser opens rather than a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");

        profile.findViewById(R.id.profile_photo_button).performClick();
        pickImage(profile);
        // A picked image replaces the photo button with the preview.
        assertTrue(profile.findViewById(R.id.post_photo_image).isShown());
        profile.findViewById(R.id.post_photo_image).performClick();
        // Item 1 of the photo dialog removes the picture and brings the photo button back.
        shadowOf(latestDialog()).clickOnItem(1);
        assertTrue(profile.findViewById(R.id.profile_photo_button).isShown());
        profile.findViewById(R.id.profile_photo_button).performClick();
        // A second pick shows the picker still works after a removal.
        pickImage(profile);

        type(profile, R.id.profile_onboarding_name, "Ivy Chen");
        type(profile, R.id.profile_onboarding_bio, "Composting at home");
        // The screenshot needs native graphics, set on this test alone.
        TestSupport.screenshot(profile, "profile-create");
        profile.findViewById(R.id.profile_onboarding_continue).performClick();
        // Continue saves and then starts the pin screen; the toast is read after that.
        awaitPins(profile);
        assertEquals("Your profile was saved.", ShadowToast.getTextOfLatestToast());
        // The saved fields are checked against a fresh copy from the server, not against the
        // profile kept in memory.
        reloadProfile(profile);
        assertEquals("Ivy Chen", AppManager.currentProfile.name);
        assertEquals("Composting at home", AppManager.currentProfile.headline);
        // The upload shows in the first image size's URL, which points under the user image path.
        assertTrue(AppManager.currentProfile.imageSizes.get(0).url.contains("/images/u/"));
    }

    @Test
    public void emptyNameKeepsProfileCreationOpen() {
        OnboardingActivity onboarding = toProviders("United States", "Schools and universities", "Greenfield University");
        ProfileCreateActivity profile = next(signUp(onboarding, "jon@example.com", "any"), ProfileCreateActivity.class);
        // The name is set empty explicitly, whatever the field held.
        type(profile, R.id.profile_onboarding_name, "");
        profile.findViewById(R.id.profile_onboarding_continue).performClick();
        // The error sits on the text input layout, and no screen is started.
        assertEquals(profile.getString(R.string.please_enter_username),
                ((com.google.android.material.textfield.TextInputLayout) profile.findViewById(R.id.profile_onboarding_name_layout)).getError().toString());
        assertNull(shadowOf(profile).peekNextStartedActivity());
    }

    // Job 9: Facebook's log-in button, token and login/facebook.
    @Test
    public void facebookLogInSavesTheSession() {
        OnboardingActivity onboarding = toProviders("United States", "Schools and universities", "Greenfield University");
        onboarding.findViewById(R.id.facebook_auth_login).performClick();
        // Runs the SDK's log-in activity and hands its result to the onboarding screen, which then
        // logs in with the server.
        answer(onboarding, FacebookActivity.class);
        awaitPins(onboarding);
        // The SDK's current token is set as well as the app's stored token.
        assertNotNull(AccessToken.getCurrentAccessToken());
        assertEquals(AppManager.accessToken, AppManager.getPreferences().getString("access_token", null));
        assertTrue(AppManager.currentProfile.facebook);
        assertEquals("org-greenfield", AppManager.currentProfile.organization.id);

        // the same person logging in again after a log-out gets the same account
        String userId = AppManager.currentProfile.id;
        // Logs out through the app's own callback with the onboarding activity's Facebook
        // connector, and the wait ends once the profile is cleared.
        AppManager.getRequestManager().postAsyncWithListener(ApiEndpoints.logout(), onboarding, AppUtils.createLogoutCallback(onboarding.facebookConnector, onboarding));
        await("the log-out", () -> AppManager.currentProfile == null);
        // A fresh onboarding walk; the id kept above must match after the second log-in.
        OnboardingActivity again = toProviders("United States", "Schools and universities", "Greenfield University");
        again.findViewById(R.id.facebook_auth_login).performClick();
        answer(again, FacebookActivity.class);
        awaitPins(again);
        assertEquals(userId, AppManager.currentProfile.id);
    }

    // Job 9: Microsoft through MSAL and login/microsoft, into the organization it signs in for.
    @Test
    public void microsoftLogInSavesTheSession() {
        OnboardingActivity onboarding = toProviders("United States", "Workplaces", "Northwind Energy");
        onboarding.findViewById(R.id.microsoft_auth_login).performClick();
        // MSAL's authentication activity is run and its result fed back.
        answer(onboarding, AuthenticationActivity.class);
        awaitPins(onboarding);
        // This path keeps an ID token besides the access token.
        assertNotNull(AppManager.idToken);
        assertEquals(AppManager.accessToken, AppManager.getPreferences().getString("access_token", null));
        assertEquals("org-northwind", AppManager.currentProfile.organization.id);
    }

    // Job 9: Google's sign-in intent and login/google.
    @Test
    public void googleLogInSavesTheSession() {
        OnboardingActivity onboarding = toProviders("Canada", "Schools and universities", "Lakeside High School");
        onboarding.findViewById(R.id.google_auth_login).performClick();
        // Google's sign-in hub activity is run and its result fed back.
        answer(onboarding, SignInHubActivity.class);
        awaitPins(onboarding);
        assertEquals(AppManager.accessToken, AppManager.getPreferences().getString("access_token", null));
        assertEquals("local.user", AppManager.currentProfile.name);

        // it ends in the picked organization, so joining a community after a restart works
        ChooseCommunityOnboarding choose = chooseCommunityAfterRestart();
        join(choose, "Zero Waste Club");
        // Let's go is enabled only once the join succeeds, so its state marks the server's answer.
        await("the join", () -> choose.letsGoButton.isEnabled());
        // Joining leaves the profile in the organization picked at log-in.
        assertEquals("org-lakeside", AppManager.currentProfile.organization.id);
    }

    // Job 9: Twitter restores the session an earlier version of the app stored.
    @Test
    public void twitterRestoresTheStoredSession() {
        // An email log-in comes first, because connecting Twitter happens from a signed-in account
        // screen.
        awaitPins(TestSupport.submitLogIn("cara@example.com", "riverstone3"));
        TwitterAccountActivity account = Robolectric.buildActivity(TwitterAccountActivity.class).setup().get();
        account.findViewById(R.id.connect_twitter_button).performClick();
        // The OAuth activity runs and its result reaches the account screen, which connects the
        // account.
        answer(account, OAuthActivity.class);
        await("the connected account", () -> AppManager.currentProfile.twitter);
        TwitterSession session = TwitterCore.getInstance().getSessionManager().getActiveSession();
        // Copies the active session's token and secret into the twitter-session preferences.
        account.getSharedPreferences("twitter-session", 0).edit().putString("oauth_token", session.getAuthToken().token)
                .putString("oauth_token_secret", session.getAuthToken().secret).apply();
        // a new process holds no active session
        TwitterCore.getInstance().getSessionManager().clearActiveSession();

        OnboardingActivity onboarding = pickOrganization(new Intent().putExtra("isLogin", true),
                "United States", "Schools and universities", "Greenfield University");
        await("the provider screen", () -> onboarding.findViewById(R.id.onboarding_select_login_provider).isShown());
        // With the active session cleared, only the stored preferences are left for the Twitter
        // button to restore from.
        onboarding.findViewById(R.id.twitter_auth_login).performClick();
        await("the restored session", () -> TwitterCore.getInstance().getSessionManager().getActiveSession() != null);
        // The restored session belongs to the same user.
        assertEquals(session.getUserId(), TwitterCore.getInstance().getSessionManager().getActiveSession().getUserId());
    }

    // Jobs 2 and 9: an organization with Okta alone goes straight to AppAuth, then login/okta.
    @Test
    public void oktaOnlyOrganizationGoesStraightToOkta() {
        // No provider-screen wait here: with Okta alone the audience screen's nav bar starts
        // AppAuth directly.
        OnboardingActivity onboarding = pickOrganization("United States", "Workplaces", "Summit Outfitters");
        answer(onboarding, AuthorizationManagementActivity.class);
        // The provider screen never showed.
        assertFalse(onboarding.findViewById(R.id.onboarding_select_login_provider).isShown());
        awaitPins(onboarding);
        assertEquals(AppManager.accessToken, AppManager.getPreferences().getString("access_token", null));
        assertEquals("org-summit", AppManager.currentProfile.organization.id);
    }

    // Job 10: a log-in that joins a new organization asks what to do with the old one.
    @Test
    public void newOrganizationAtLogInCanLeaveTheOldOne() {
        OnboardingActivity onboarding = toProviders("United States", "Workplaces", "Northwind Energy");
        onboarding.findViewById(R.id.email_auth_login).performClick();
        EmailLoginActivity login = TestSupport.follow(onboarding, EmailLoginActivity.class);
        // This toggle switches the email screen from sign-up to log-in.
        login.findViewById(R.id.login_toggle_container).performClick();
        type(login, R.id.email_address, "ana@example.com");
        type(login, R.id.email_password, "greenleaf1");
        // A further toggle reveals the access code field for joining an organization at log-in.
        login.findViewById(R.id.new_organization_toggle).performClick();
        type(login, R.id.organization_password, "windmill");
        login.findViewById(R.id.onboarding_nav_bar).performClick();
        await("the organization choice", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // Picks the first entry in the dialog's list before the keep-or-leave question.
        shadowOf(latestDialog()).clickOnItem(0);
        // Northwind is the organization picked in onboarding: keep the old one, or leave it
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        awaitPins(login);
        assertEquals("org-northwind", AppManager.currentProfile.organization.id);
        ArrayList<String> organizations = new ArrayList<>();
        // Collects the ids in order so the list compares as a string; a single entry means the old
        // organization was left.
        for (BasicContent organization : AppManager.currentProfile.allOrganizations) {
            organizations.add(organization.id);
        }
        assertEquals("[org-northwind]", organizations.toString());
    }

    // Job 11: a user in no community picks one (search, join, let's go) before the pin screen.
    @Test
    public void userWithoutCommunityChoosesOneFirst() {
        // The log-in only stores the session; restart then sends the launcher down its
        // stored-session path.
        awaitPins(TestSupport.submitLogIn("ben@example.com", "sunpower2"));
        TestSupport.restart();
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class).setup().get();
        ChooseCommunityOnboarding choose = TestSupport.follow(launcher, ChooseCommunityOnboarding.class);
        View list = choose.findViewById(R.id.list_view);
        await("the communities", () -> list.isShown() && withText(list, "Community Gardeners") != null);
        // Let's go stays disabled until a community is joined.
        assertFalse(choose.letsGoButton.isEnabled());

        // The search view lives in the options menu's action item.
        SearchView search = (SearchView) shadowOf(choose).getOptionsMenu().findItem(R.id.challenge_search_actionbar_item).getActionView();
        search.setQuery("zero", false);
        // The wait also needs the other community gone, so the filter has applied before the
        // click.
        await("the search", () -> list.isShown() && withText(list, "Zero Waste Club") != null && withText(list, "Community Gardeners") == null);
        ((View) withText(list, "Zero Waste Club").getParent().getParent()).findViewById(R.id.follow_toggle_button).performClick();
        await("the join", () -> choose.letsGoButton.isEnabled());
        choose.letsGoButton.performClick();
        // Let's go finishes the choose screen with a result.
        assertTrue(choose.isFinishing());
        // That result is handed to the launcher by hand, which then goes on to the pin screen.
        shadowOf(launcher).receiveResult(choose.getIntent(), shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        awaitPins(launcher);
        assertEquals("Zero Waste Club", AppManager.currentProfile.getPermanentCommunityMemberships(false).get(0).name);
    }

    // Job 11: a user who signed up in no organization joins a community too.
    @Test
    public void userWithoutOrganizationJoinsACommunity() {
        // Built straight from an intent carrying sign_up_mode, skipping onboarding, so no
        // organization is picked.
        EmailLoginActivity signUp = Robolectric.buildActivity(EmailLoginActivity.class, new Intent().putExtra("sign_up_mode", 1)).setup().get();
        type(signUp, R.id.email_address, "kim@example.com");
        type(signUp, R.id.email_password, "solarpanel5");
        type(signUp, R.id.confirm_email_password, "solarpanel5");
        type(signUp, R.id.organization_password, "any");
        signUp.findViewById(R.id.onboarding_nav_bar).performClick();
        // Any started screen marks the sign-up done; which one is not checked.
        await("the sign-up", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        assertNull(AppManager.currentProfile.organization);
        ChooseCommunityOnboarding choose = chooseCommunityAfterRestart();
        join(choose, "Zero Waste Club");
        await("the join", () -> choose.letsGoButton.isEnabled());
    }

    // Job 11: an empty community password leaves the other join buttons working.
    @Test
    public void emptyCommunityPasswordKeepsTheJoinButtonsWorking() {
        awaitPins(TestSupport.submitLogIn("ben@example.com", "sunpower2"));
        ChooseCommunityOnboarding choose = chooseCommunityAfterRestart();
        join(choose, "Community Gardeners");
        // Confirms the password dialog with nothing typed.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Idling lets the refusal toast post before it is read.
        assertEquals(choose.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        // The second join shows the refusal left the other buttons usable.
        join(choose, "Zero Waste Club");
        await("the join", () -> choose.letsGoButton.isEnabled());
    }

    // Job 12: after a restart the stored token goes with the app's requests.
    @Test
    public void restartSendsTheStoredToken() {
        awaitPins(TestSupport.submitLogIn("ana@example.com", "greenleaf1"));
        // Kept to compare after the restart.
        String token = AppManager.accessToken;
        TestSupport.restart();
        // Restart clears the in-memory token, so only the preferences hold it now.
        assertNull(AppManager.accessToken);
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class).setup().get();
        // The launcher reads the stored token, and for this user goes straight to the pin screen.
        awaitPins(launcher);
        assertEquals(token, AppManager.accessToken);
        // the server counts notifications only for a request that names its user by the token
        reloadProfile(launcher);
        // A non-null count shows that the reload request carried the token.
        assertNotNull(AppManager.notificationCounts);
    }
}
