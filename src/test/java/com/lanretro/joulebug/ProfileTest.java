/*
 * Drives the profile screens end to end under Robolectric: each test signs in through the email
 * log-in, opens a user, community or team profile from an app link or an intent extra, then taps
 * its views, dialogs and menu items and checks both the screen and AppManager.currentProfile
 * against what the server replies. setUp and tearDown put every test on a fresh app state with a
 * running server and clear the static social tables and sessions afterwards. The private helpers
 * hold the shared waits, dialog lookups and started-intent reads. Persistence is checked by
 * calling TestSupport.restart and reopening the own profile until the server's copy replaces the
 * cached one.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.GraphRequest;
import com.lanretro.joulebug.activity.CreateEditChallengeTeamActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.FindViaSearchActivity;
import com.lanretro.joulebug.activity.FindViaSocialActivity;
import com.lanretro.joulebug.activity.FollowActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.SettingsActivity;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;
import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;
import com.twitter.sdk.android.core.TwitterApiClient;
import com.twitter.sdk.android.core.TwitterCore;
import com.twitter.sdk.android.core.identity.OAuthActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;

/**
 * Profiles, trophies, following, finding friends and invites, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProfileTest {

    /**
     * Runs before each test. Tests that call TestSupport.restart again midway do not start the
     * server again, and still read what they saved earlier, so saved state survives a restart.
     */
    @Before
    public void setUp() {
        TestSupport.restart();
        TestSupport.startServer();
    }

    /**
     * The Facebook friend map, the Twitter follower map, the current access token and the active
     * Twitter session are all static and outlive one test, so they are cleared here; otherwise a
     * later test would find social friends and log-ins it never set up.
     */
    @After
    public void tearDown() {
        TestSupport.stopServer();
        GraphRequest.LOCAL_FRIENDS.clear();
        TwitterApiClient.LOCAL_FOLLOWERS.clear();
        AccessToken.setCurrentAccessToken(null);
        TwitterCore.getInstance().getSessionManager().clearActiveSession();
    }

    /** Logs in through the email screen; the pin screen it starts is not opened. */
    private static void signIn(String email, String password) {
        EmailLoginActivity login = TestSupport.submitLogIn(email, password);
        // The log-in counts as finished once the login screen has asked to start its next screen;
        // peeking leaves that intent queued.
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        // Taking the queued intent off without building it drops the pin screen, so the test
        // carries on signed in but with no screen open.
        shadowOf(login).getNextStartedActivity();
    }

    /** Opens the screen of an app link ("profile", "profile/ID", "community/ID"), as notifications and outside links do. */
    private static ProfileActivity openLink(String route) {
        // The full link is the app's deep-link prefix resource plus the route, for example the
        // prefix followed by "profile/u-cara", and DeepLink.intentForRoute picks the intent, so
        // the test goes through the same routing as a real link.
        Intent intent = DeepLink.intentForRoute(RuntimeEnvironment.getApplication().getString(R.string.deeplink_uri_prefix) + route,
                RuntimeEnvironment.getApplication());
        // setup() runs the activity through create, start and resume before it is returned.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        // The stats page must be on screen before the caller reads any view of the profile.
        waitShown(profile, R.id.stats_page_layout);
        return profile;
    }

    /** Opens the user's own profile and waits for the copy the server sends in place of the cached one. */
    private static ProfileActivity openOwnProfileFromServer() {
        // The reference is saved before opening, because the wait below checks for a different
        // object, not for different contents.
        Profile cached = AppManager.currentProfile;
        ProfileActivity profile = openLink("profile");
        // The condition holds as soon as AppManager.currentProfile points at any new object. After
        // a restart the cached profile is shown first, so only a new object shows that the
        // server's reply has replaced it.
        TestSupport.waitFor("the server's profile", () -> AppManager.currentProfile != cached);
        return profile;
    }

    private static void waitShown(Activity activity, int id) {
        // The view's resource entry name is used as the wait's description. The view can be null
        // until its page is inflated, so it is looked up again on each check.
        TestSupport.waitFor("view " + activity.getResources().getResourceEntryName(id),
                () -> activity.findViewById(id) != null && activity.findViewById(id).isShown());
    }

    private static String text(Activity activity, int id) {
        // Works for any TextView subclass, so the follower and following buttons, whose text is a
        // count, a newline and a label, are read with it too.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void waitText(Activity activity, int id, String expected) {
        // Used where the text changes only after a server reply, so a plain assertEquals would
        // read the old value.
        TestSupport.waitFor(expected, () -> expected.equals(text(activity, id)));
    }

    /** Waits until the profile's pages are built again from a new reply of the server. */
    private static void waitReloaded(Activity profile, View oldPage) {
        // Compares the stats page by identity: the profile builds new pages from each reply, so a
        // reload is seen even when the contents are unchanged. The caller must capture the old
        // page before the action that starts the reload.
        TestSupport.waitFor("the reloaded profile", () -> profile.findViewById(R.id.stats_page_layout) != oldPage
                && profile.findViewById(R.id.stats_page_layout).isShown());
    }

    private static AlertDialog latestAlert() {
        // getLatestAlertDialog can still return a dialog that was already dismissed, so the wait
        // also requires it to be showing.
        TestSupport.waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickDialogButton(int which) {
        // which is one of the DialogInterface.BUTTON_* constants, applied to whichever alert is
        // newest.
        latestAlert().getButton(which).performClick();
    }

    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Explicit intents give the target class name and implicit ones, such as a chooser, give
        // their action. The intent is consumed, so a second call returns the next one.
        return next.getComponent() != null ? next.getComponent().getClassName() : next.getAction();
    }

    private static ListView listOf(Activity activity) {
        // Idling the main looper runs pending adapter and layout work, so the list's child views
        // exist before getChildAt is used.
        shadowOf(Looper.getMainLooper()).idle();
        return activity.findViewById(R.id.list_view);
    }

    private static String rowName(ListView list, int index) {
        // Indexes are child views, so only rows laid out on screen can be read. Section headers
        // also carry account_name, which is why row 0 is often a header.
        return ((TextView) list.getChildAt(index).findViewById(R.id.account_name)).getText().toString();
    }

    /** The Find friends screen, from the add-friends item of the user's following list. */
    private static FindFriendsActivity openFindFriends() {
        // Path: own profile, following count, following list, its add-friends menu item, Find
        // friends. Each screen is taken from the one that started it through TestSupport.follow.
        ProfileActivity profile = openLink("profile");
        profile.findViewById(R.id.following_button).performClick();
        FollowActivity following = TestSupport.follow(profile, FollowActivity.class);
        shadowOf(following).clickMenuItem(R.id.add_friends);
        return TestSupport.follow(following, FindFriendsActivity.class);
    }

    // job 1
    @Test
    public void ownProfileShowsStatsAndOpensSettings() {
        signIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openLink("profile");
        TestSupport.screenshot(profile, "profile-own");
        assertEquals("Ana Rivera", text(profile, R.id.user_name));
        assertEquals("Biking to class every day", text(profile, R.id.profile_headline));
        // The count buttons show the number and the label on two lines.
        assertEquals("2\nFollowers", text(profile, R.id.followers_button));
        assertEquals("2\nFollowing", text(profile, R.id.following_button));
        ViewPager pager = profile.findViewById(R.id.view_pager);
        // Page 1 of the pager is the trophy case; page 2, opened next, is the feed.
        assertEquals("Trophies", pager.getAdapter().getPageTitle(1).toString());
        pager.setCurrentItem(2);
        // Pager pages carry their position as a tag, so tag 2 finds the feed page's own list among
        // the pages' same-id lists.
        ListView feed = pager.findViewWithTag(2).findViewById(R.id.list_view);
        // The feed is filled after a server reply, so the test waits for an adapter holding at
        // least three entries.
        TestSupport.waitFor("the feed", () -> feed.isShown() && feed.getAdapter() != null && feed.getAdapter().getCount() >= 3);
        TestSupport.screenshot(profile, "profile-feed");
        shadowOf(profile).clickMenuItem(R.id.settings_button);
        assertEquals(SettingsActivity.class.getName(), started(profile));
    }

    // job 2
    @Test
    public void editNameAndHeadlineShowAtOnceAndAfterRestart() {
        signIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openLink("profile");
        profile.findViewById(R.id.user_name).performClick();
        // Tapping the name opens a plain Dialog, not an AlertDialog, so ShadowDialog is used to
        // get it.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.profile_username)).setText("Ana R.");
        // utility_signin is the button id inside the name dialog that confirms the new name.
        nameDialog.findViewById(R.id.utility_signin).performClick();
        // The screen shows the new name at once, before the server has saved it; the next line
        // waits for the save.
        assertEquals("Ana R.", text(profile, R.id.user_name));
        TestSupport.waitFor("the saved name", () -> "Ana R.".equals(AppManager.currentProfile.name));
        // The profile is shown again after the save, and it must be back on screen before the
        // headline is tapped.
        waitShown(profile, R.id.stats_page_layout);
        profile.findViewById(R.id.profile_headline).performClick();
        Dialog headlineDialog = ShadowDialog.getLatestDialog();
        ((EditText) headlineDialog.findViewById(R.id.profile_headline)).setText("Pedalling on");
        headlineDialog.findViewById(R.id.utility_headline).performClick();
        TestSupport.waitFor("the saved headline", () -> "Pedalling on".equals(AppManager.currentProfile.headline));

        TestSupport.restart();
        // After the restart a NewBuzzActivity is set up first, as in every restart in this class,
        // before the profile is opened.
        Robolectric.buildActivity(NewBuzzActivity.class).setup();
        ProfileActivity again = openOwnProfileFromServer();
        waitText(again, R.id.user_name, "Ana R.");
        assertEquals("Pedalling on", text(again, R.id.profile_headline));
    }

    // job 2: the picture
    @Test
    public void pickedPictureIsUploaded() throws Exception {
        signIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openLink("profile");
        // The permission is granted before the tap, and the next started intent is then read as
        // the picker's request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        profile.findViewById(R.id.profile_pic).performClick();
        Intent picker = shadowOf(profile).getNextStartedActivity();
        File png = new File(profile.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // A 300 by 200 PNG is written into the cache directory so the picked result points to
            // a real, readable image file.
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Hands the file's Uri back to the picker's request, as if the user had chosen it.
        shadowOf(profile).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        // The first image size gets a URL containing "/images/u/" only once the upload reply has
        // replaced the profile.
        TestSupport.waitFor("the uploaded picture", () -> AppManager.currentProfile.imageSizes.get(0).url.contains("/images/u/"));

        TestSupport.restart();
        Robolectric.buildActivity(NewBuzzActivity.class).setup();
        openOwnProfileFromServer();
        assertTrue(AppManager.currentProfile.imageSizes.get(0).url.contains("/images/u/"));
    }

    // job 3
    @Test
    public void otherProfileFollowUnfollowAndReport() {
        signIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openLink("profile/u-dan-greenfield");
        waitText(profile, R.id.user_name, "Dan Park");
        TestSupport.screenshot(profile, "profile-other");
        profile.findViewById(R.id.follow_button).performClick();
        // The followed user starts with no followers, so one follow makes the count 1 and
        // unfollowing brings it back to 0.
        waitText(profile, R.id.followers_button, "1\nFollowers");
        assertEquals("Following", text(profile, R.id.follow_button));
        profile.findViewById(R.id.follow_button).performClick();
        waitText(profile, R.id.followers_button, "0\nFollowers");
        assertEquals("Follow", text(profile, R.id.follow_button));
        shadowOf(profile).clickMenuItem(R.id.report_inappropriate);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("the report reply", () -> ShadowToast.getTextOfLatestToast() != null);
        // The expected toast is the report reply resource with its APP_NAME placeholder replaced
        // by the app's name.
        assertEquals(profile.getString(R.string.report_inappropriate_response).replace("APP_NAME", profile.getString(R.string.app_name)),
                ShadowToast.getTextOfLatestToast());
    }

    // job 4
    @Test
    public void communityJoinWithPasswordLeaveAndHide() {
        signIn("ben@example.com", "sunpower2");
        ProfileActivity community = openLink("community/com-gardeners");
        waitText(community, R.id.user_name, "Community Gardeners");
        community.findViewById(R.id.community_membership_button).performClick();
        // closed with back, or left empty, the dialog opens again on the next tap
        AlertDialog closed = latestAlert();
        // Back cancels the password dialog without sending; the next tap must build a new one,
        // checked by identity.
        closed.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        community.findViewById(R.id.community_membership_button).performClick();
        AlertDialog empty = latestAlert();
        assertTrue(empty != closed);
        // Confirming with the field left empty gives the password_empty toast and no join request.
        empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(community.getString(R.string.password_empty), ShadowToast.getTextOfLatestToast());
        community.findViewById(R.id.community_membership_button).performClick();
        AlertDialog password = latestAlert();
        assertTrue(password != empty);
        ((EditText) password.findViewById(R.id.dialog_edit_text)).setText("tomato");
        // The page is captured before confirming, so the wait below can tell the rebuilt page from
        // this one.
        View joinPage = community.findViewById(R.id.stats_page_layout);
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitReloaded(community, joinPage);
        assertEquals("Member", text(community, R.id.community_membership_button));
        // The membership status is kept as a string per community id on the current profile:
        // "ManuallyJoined" after the join, "NotJoined" after leaving.
        assertEquals("ManuallyJoined", AppManager.currentProfile.getCommunityMembershipStatus("com-gardeners"));
        TestSupport.screenshot(community, "community-member");
        community.findViewById(R.id.community_membership_button).performClick();
        // Captured after the tap that opens the leave dialog and before confirming it, which is
        // what starts the reload.
        View memberPage = community.findViewById(R.id.stats_page_layout);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitReloaded(community, memberPage);
        assertEquals("Join community", text(community, R.id.community_membership_button));
        assertEquals("NotJoined", AppManager.currentProfile.getCommunityMembershipStatus("com-gardeners"));

        // a community Ben is in through his organization can be hidden
        ProfileActivity bikers = openLink("community/com-bikers");
        waitShown(bikers, R.id.community_hide_button);
        View hidePage = bikers.findViewById(R.id.stats_page_layout);
        bikers.findViewById(R.id.community_hide_button).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // Hiding finishes the profile, yet its views are still checked: the reload below replaces
        // the page, and the hide button is then no longer shown.
        TestSupport.waitFor("the profile to close", bikers::isFinishing);
        // the closing screen reloads the community, which the server now reports hidden
        waitReloaded(bikers, hidePage);
        assertFalse(bikers.findViewById(R.id.community_hide_button).isShown());
    }

    // job 5
    @Test
    public void teamProfileCaptainEditsRecruitsAndReports() {
        signIn("ana@example.com", "greenleaf1");
        // The challenge is fetched with a synchronous request and parsed, so the team screen gets
        // the same challenge object a leaderboard row would pass.
        Challenge challenge = AppUtils.parseJson(Challenge.class,
                AppManager.getRequestManager().getSync(ApiEndpoints.getChallenge("ch-dorm-teams", null)), false).response.challenges.get(0);
        // as a row of the challenge's team leaderboard opens it
        ProfileActivity team = Robolectric.buildActivity(ProfileActivity.class, new Intent()
                .putExtra("profile_key", new Profile("team-east-hall", "Team", -1)).putExtra("challenge", challenge)).setup().get();
        TestSupport.waitFor("the team", () -> "East Hall".equals(team.getTitle().toString()));
        TestSupport.screenshot(team, "team");
        shadowOf(team).clickMenuItem(R.id.challenge_team_recruit_button);
        InviteUsersActivity recruit = TestSupport.follow(team, InviteUsersActivity.class);
        // Row 3 is the second followed user, because rows 0 and 1 are the instructions and the
        // "Following" header.
        ListView list = listOf(recruit);
        // rows: instructions, "Following", Ben, Cara, ...
        assertEquals("Cara Lind", ((TextView) list.getChildAt(3).findViewById(R.id.user_name)).getText().toString());
        // performItemClick selects that row for invitation; sending then finishes the screen once
        // the invites are done.
        list.performItemClick(list.getChildAt(3), 3, 0);
        shadowOf(recruit).clickMenuItem(R.id.send_invites_finalize_button);
        TestSupport.waitFor("the invites", recruit::isFinishing);
        shadowOf(team).clickMenuItem(R.id.report_inappropriate);
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        TestSupport.waitFor("the report reply", () -> ShadowToast.getTextOfLatestToast() != null);

        shadowOf(team).clickMenuItem(R.id.challenge_team_join_edit);
        // Peeking keeps the request intent, which receiveResult needs later, while follow takes it
        // off the queue.
        Intent editIntent = shadowOf(team).peekNextStartedActivityForResult().intent;
        CreateEditChallengeTeamActivity edit = TestSupport.follow(team, CreateEditChallengeTeamActivity.class);
        ((EditText) edit.findViewById(R.id.edit_team_name_edittext)).setText("East Hall Heroes");
        shadowOf(edit).clickMenuItem(R.id.challenge_team_join_edit);
        TestSupport.waitFor("the saved team", edit::isFinishing);
        // Passes the edit screen's result code and data back to the team screen, as Android would
        // on return, so the team reloads and shows the new name.
        shadowOf(team).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        TestSupport.waitFor("the renamed team", () -> "East Hall Heroes".equals(team.getTitle().toString()));
    }

    // job 6
    @Test
    public void followListsOpenProfilesAndUnfollow() {
        signIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openLink("profile");
        profile.findViewById(R.id.following_button).performClick();
        FollowActivity following = TestSupport.follow(profile, FollowActivity.class);
        ListView list = listOf(following);
        TestSupport.screenshot(following, "following");
        assertEquals("Following", following.getTitle().toString());
        // Row 1 is the second of the two followed users, so unfollowing it leaves one child row.
        assertEquals("Cara Lind", rowName(list, 1));
        list.getChildAt(1).findViewById(R.id.follow_toggle_button).performClick();
        TestSupport.waitFor("the unfollow", () -> list.getChildCount() == 1);
        // Tapping the remaining row's name opens that user's profile.
        list.getChildAt(0).findViewById(R.id.account_name).performClick();
        ProfileActivity ben = TestSupport.follow(following, ProfileActivity.class);
        waitShown(ben, R.id.stats_page_layout);
        assertEquals("Ben Okafor", text(ben, R.id.user_name));
        // the server no longer counts Ana among Cara's followers
        waitText(openLink("profile/u-cara"), R.id.followers_button, "0\nFollowers");
    }

    // job 7: search, and invites by email or SMS
    @Test
    public void findFriendsSearchesPeopleAndInvites() {
        signIn("ana@example.com", "greenleaf1");
        FindFriendsActivity find = openFindFriends();
        find.findViewById(R.id.find_friends_invite).performClick();
        // The invite button starts a chooser whose wrapped intent's text contains the app's
        // download link.
        Intent chooser = shadowOf(find).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT)
                .contains(find.getString(R.string.app_download_url)));
        find.findViewById(R.id.find_friends_search).performClick();
        FindViaSearchActivity search = TestSupport.follow(find, FindViaSearchActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        ((SearchView) search.findViewById(R.id.search_actionbar_item)).setQuery("dan", false);
        waitShown(search, R.id.list_view);
        TestSupport.screenshot(search, "search");
        ListView list = listOf(search);
        // The result list starts with a header row, then the matches.
        assertEquals("Matching People", rowName(list, 0));
        assertEquals("Dan Park", rowName(list, 1));
        list.getChildAt(1).findViewById(R.id.follow_toggle_button).performClick();
        // The toggle is unclickable while its request runs; once clickable again, activated means
        // followed.
        TestSupport.waitFor("the follow", () -> list.getChildAt(1).findViewById(R.id.follow_toggle_button).isClickable());
        assertTrue(list.getChildAt(1).findViewById(R.id.follow_toggle_button).isActivated());
        // The followed user's id is read from the adapter item, and a newly opened profile of that
        // user must show one follower.
        waitText(openLink("profile/" + ((Profile) list.getAdapter().getItem(1)).id), R.id.followers_button, "1\nFollowers");
    }

    // job 7: Facebook friends and Twitter followers
    @Test
    public void socialFriendsAreMatchedLeavingOutFollowed() {
        signIn("ana@example.com", "greenleaf1");
        // the phone is logged in to Facebook and Twitter; of the Facebook friends Cara (followed already)
        // and Dan use the app, of the Twitter followers Dan does
        Intent facebook = shadowOf(Robolectric.buildActivity(FacebookActivity.class).setup().get()).getResultIntent();
        AccessToken.setCurrentAccessToken(new AccessToken(facebook.getStringExtra(FacebookActivity.EXTRA_TOKEN), null,
                facebook.getStringExtra(FacebookActivity.EXTRA_USER_ID), null, null));
        // Keys are Facebook user ids and values display names; the server is expected to match
        // these ids to app users.
        GraphRequest.LOCAL_FRIENDS.put("100000000000301", "Cara Lind");
        GraphRequest.LOCAL_FRIENDS.put("100000000000401", "Dan Park");
        Robolectric.buildActivity(OAuthActivity.class).setup();
        // Takes the first session OAuthActivity issued and makes it the active Twitter session.
        TwitterCore.getInstance().getSessionManager().setActiveSession(OAuthActivity.issuedSessions.values().iterator().next());
        TwitterApiClient.LOCAL_FOLLOWERS.put(3001L, "someone");
        TwitterApiClient.LOCAL_FOLLOWERS.put(4001L, "dan");

        FindFriendsActivity find = openFindFriends();
        // The same checks run for both buttons: each social screen must list only the one user who
        // is not yet followed.
        for (int button : new int[]{R.id.find_friends_facebook, R.id.find_friends_twitter}) {
            find.findViewById(button).performClick();
            FindViaSocialActivity social = TestSupport.follow(find, FindViaSocialActivity.class);
            ListView list = social.findViewById(R.id.list_view);
            // A ListView with footers wraps its adapter, and the wrapped count includes them, so
            // footers are subtracted to count real rows.
            TestSupport.waitFor("the friends", () -> list.getAdapter().getCount() > list.getFooterViewsCount());
            // Of two matching friends one is already followed and left out; of two Twitter
            // followers only one is an app user, so each list holds one row.
            assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
            assertEquals("Dan Park", rowName(list, 0));
        }
    }

    // job 8
    @Test
    public void inviteFollowersToCommunity() {
        signIn("ana@example.com", "greenleaf1");
        ProfileActivity community = openLink("community/com-bikers");
        waitText(community, R.id.user_name, "Bike Commuters");
        community.findViewById(R.id.community_invite_button).performClick();
        InviteUsersActivity invite = TestSupport.follow(community, InviteUsersActivity.class);
        ListView list = listOf(invite);
        TestSupport.screenshot(invite, "invite");
        invite.findViewById(R.id.challenge_invite_more_friends).performClick();
        // The invite-more-friends button starts a share chooser rather than another screen.
        assertEquals(Intent.ACTION_CHOOSER, started(invite));
        // rows: instructions, "Following", Ben, Cara, "Followers", Ben, Cara
        list.getChildAt(2).findViewById(R.id.invite_user_button).performClick();
        assertTrue(list.getChildAt(2).findViewById(R.id.invite_user_button).isActivated());
        shadowOf(invite).clickMenuItem(R.id.send_invites_finalize_button);
        TestSupport.waitFor("the invites", invite::isFinishing);
        // Signing in as the invited user lets the test read that user's notifications straight
        // from the server, page 0.
        signIn("ben@example.com", "sunpower2");
        assertTrue(AppManager.getRequestManager().getSync(ApiEndpoints.getNotifications(0))
                .contains("Ana Rivera invited you to join Bike Commuters."));
    }

    // job 9
    @Test
    public void trophyCaseRedeemsOwnBadge() {
        signIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openLink("profile");
        ((ViewPager) profile.findViewById(R.id.view_pager)).setCurrentItem(1);
        RecyclerView grid = profile.findViewById(R.id.tc_recyclerview);
        // Waits for more than two children so the loop below has badges to try.
        TestSupport.waitFor("the trophy grid", () -> grid.isShown() && grid.getChildCount() > 2);
        TestSupport.screenshot(profile, "trophies");
        Intent opened = null;
        // Child 0 is skipped. Each badge is clicked and its started intent consumed until the one
        // named "Bright Idea" comes up.
        for (int i = 1; opened == null; i++) {
            grid.getChildAt(i).performClick();
            Intent next = shadowOf(profile).getNextStartedActivity();
            if (((Badge) next.getSerializableExtra("badge")).name.equals("Bright Idea")) opened = next;
        }
        // The badge screen is built directly from the captured intent, since the test consumed it.
        TrophyCaseFullViewActivity badge = Robolectric.buildActivity(TrophyCaseFullViewActivity.class, opened).setup().get();
        assertEquals("Bright Idea", text(badge, R.id.fullscreen_title));
        // Runs the share action through the toolbar menu, which must start an ACTION_SEND carrying
        // the badge's name.
        badge.toolbar.getMenu().performIdentifierAction(R.id.share_pin_detail, 0);
        Intent share = shadowOf(badge).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Bright Idea"));
        badge.findViewById(R.id.fullscreen_redeem).performClick();
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        // After the redemption is confirmed the redeemed-at view appears and the redeem button is
        // disabled.
        waitShown(badge, R.id.fullscreen_redeemed_at);
        TestSupport.screenshot(badge, "badge-redeemed");
        assertFalse(badge.findViewById(R.id.fullscreen_redeem).isEnabled());
        // the server keeps the redemption: after a restart the profile it sends shows it
        TestSupport.restart();
        Robolectric.buildActivity(NewBuzzActivity.class).setup();
        openOwnProfileFromServer();
        // After the restart and the server's profile, the same badge intent must open a screen
        // that shows the redemption.
        TrophyCaseFullViewActivity again = Robolectric.buildActivity(TrophyCaseFullViewActivity.class, opened).setup().get();
        assertTrue(again.findViewById(R.id.fullscreen_redeemed_at).isShown());
    }

    // rules and errors

    @Test
    public void wrongCommunityPasswordShowsTheAppsDialog() {
        signIn("ben@example.com", "sunpower2");
        ProfileActivity community = openLink("community/com-gardeners");
        waitText(community, R.id.user_name, "Community Gardeners");
        community.findViewById(R.id.community_membership_button).performClick();
        AlertDialog password = latestAlert();
        ((EditText) password.findViewById(R.id.dialog_edit_text)).setText("potato");
        password.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The wait needs a dialog other than the password dialog, since that one is still the
        // latest until the server's reply arrives.
        TestSupport.waitFor("the invalid password dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != password
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Invalid password", shadowOf(dialog).getTitle().toString());
        assertEquals("That password is not right for Community Gardeners.", shadowOf(dialog).getMessage().toString());
        // After the failed join the button must still offer to join.
        waitText(community, R.id.community_membership_button, "Join community");

        // the join can be tried again, with the right password
        clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        community.findViewById(R.id.community_membership_button).performClick();
        AlertDialog right = latestAlert();
        ((EditText) right.findViewById(R.id.dialog_edit_text)).setText("tomato");
        right.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the community joined",
                () -> "ManuallyJoined".equals(AppManager.currentProfile.getCommunityMembershipStatus("com-gardeners")));
    }

    @Test
    public void emptyNameIsRefused() {
        signIn("ana@example.com", "greenleaf1");
        ProfileActivity profile = openLink("profile");
        profile.findViewById(R.id.user_name).performClick();
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        EditText name = nameDialog.findViewById(R.id.profile_username);
        // A name of only spaces counts as empty.
        name.setText("   ");
        nameDialog.findViewById(R.id.utility_signin).performClick();
        // The refused dialog stays open with the empty_error on the field, and the shown name is
        // unchanged.
        assertTrue(nameDialog.isShowing());
        assertEquals(profile.getString(R.string.empty_error), name.getError().toString());
        assertEquals("Ana Rivera", text(profile, R.id.user_name));

        // the name dialog closed with back leaves the headline editable
        nameDialog.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.profile_headline).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != nameDialog && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unknownProfileClosesAfterTheServersError() {
        signIn("ana@example.com", "greenleaf1");
        // Opened from an extra with an id the server has no user for; the server's error message
        // is shown in an alert.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class,
                new Intent().putExtra("profile_key", new Profile("u-nobody", "User", -1))).setup().get();
        AlertDialog error = latestAlert();
        assertEquals("There is no user u-nobody.", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming the error finishes the profile.
        TestSupport.waitFor("the profile to close", profile::isFinishing);
    }

    @Test
    public void searchWaitsForThreeLettersAndFindsCommunities() {
        signIn("ana@example.com", "greenleaf1");
        FindViaSearchActivity search = Robolectric.buildActivity(FindViaSearchActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        SearchView searchView = search.findViewById(R.id.search_actionbar_item);
        // Two letters start no search: the no-results view shows and the progress view does not.
        searchView.setQuery("ga", false);
        assertTrue(search.findViewById(R.id.no_search_results).isShown());
        assertFalse(search.findViewById(R.id.progress_layout).isShown());
        // With three letters the search runs and fills the list, headed by its section.
        searchView.setQuery("gar", false);
        waitShown(search, R.id.list_view);
        ListView list = listOf(search);
        assertEquals("Matching Communities", rowName(list, 0));
        assertEquals("Community Gardeners", rowName(list, 1));
    }

    @Test
    public void inviteWithoutSelectionAsksForPeople() {
        Intent community = new Intent().putExtra("profile_key", new Profile("com-bikers", "Community", -1));
        // signed out, the screen closes at once
        assertTrue(Robolectric.buildActivity(InviteUsersActivity.class, community).setup().get().isFinishing());
        signIn("ana@example.com", "greenleaf1");
        InviteUsersActivity invite = Robolectric.buildActivity(InviteUsersActivity.class, community).setup().get();
        // Sending with nobody selected shows an alert asking for people and keeps the screen open.
        shadowOf(invite).clickMenuItem(R.id.send_invites_finalize_button);
        assertEquals(invite.getString(R.string.please_choose_users_to_invite), shadowOf(latestAlert()).getMessage().toString());
        assertFalse(invite.isFinishing());
    }
}
