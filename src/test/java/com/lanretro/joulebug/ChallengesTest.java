/*
 * Runs the challenge screens under Robolectric against the test server: setUp calls
 * TestSupport.restart and starts the server, tearDown stops it. Each test signs in through the
 * email log-in screen, opens a screen by the deep link the app routes or by the start intent a
 * click leaves queued, and waits with TestSupport.waitFor for answers that arrive off the main
 * thread. The private helpers read list rows through the adapters, find shown dialogs by their
 * message, hand a finished activity's result back to its caller, feed a generated photo to the
 * picker a screen opens and trigger a pull-to-refresh by hand. Because Robolectric launches
 * nothing itself, every screen after the first is built from the intent its caller started.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.ChallengeJoinTeamActivity;
import com.lanretro.joulebug.activity.ChallengePinDetailActivity;
import com.lanretro.joulebug.activity.ChallengeReviewActivity;
import com.lanretro.joulebug.activity.ChallengeSearchActivity;
import com.lanretro.joulebug.activity.CreateChallengeActivity;
import com.lanretro.joulebug.activity.CreateEditChallengeTeamActivity;
import com.lanretro.joulebug.activity.DuplicateLoginActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.InviteUsersActivity;
import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.pbj.carebug.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import api.ApiCallback;
import api.ApiEndpoints;
import app.account.AppManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Challenges, teams and leaderboards against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ChallengesTest {

    @Before
    public void setUp() {
        TestSupport.restart();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    private static EmailLoginActivity signIn(String email, String password) {
        // Screens started earlier are dropped, so only the one the log-in opens is waited for.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
        }
        EmailLoginActivity login = TestSupport.submitLogIn(email, password);
        // The log-in counts as done once the screen has started its next activity; peek leaves
        // that start queued, so the caller can still take and build it.
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        // The log-in screen is returned so a test can build the activity it started, as the pin
        // test does.
        return login;
    }

    /** Signs in Dan, who has two accounts, with his Northwind Energy one. */
    private static void signInDanAtNorthwind() {
        EmailLoginActivity login = signIn("dan@example.com", "twinpeaks4");
        DuplicateLoginActivity chooser = TestSupport.follow(login, DuplicateLoginActivity.class);
        ListView accounts = chooser.findViewById(R.id.list_view);
        // His Northwind account has no points yet.
        int northwind = rows(accounts, R.id.account_points).indexOf("0") + accounts.getHeaderViewsCount();
        // rows skips rows without the points field, so its index counts account rows only; adding
        // the header count turns it back into a position in the list.
        accounts.performItemClick(accounts.getAdapter().getView(northwind, null, accounts), northwind, northwind);
        // Confirming the picked account finishes the chooser with its result; the message is built
        // with the user's display name as the resource argument.
        dialogSaying(chooser.getString(R.string.deduplication_confirm_message, "Dan Park")).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnResult(login, chooser);
        // The log-in ends by opening the pin screen; that start is taken, so the test's own come next.
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null
                && PinActivity.class.getName().equals(shadowOf(login).peekNextStartedActivity().getComponent().getClassName()));
        // Taking the pin screen's start here leaves the queue holding only the starts the test
        // itself makes next.
        shadowOf(login).getNextStartedActivity();
    }

    /** The challenges screen as the app's "leaderboard" link opens it. */
    private static ActivityController<ChallengeActivity> openChallenges() {
        Intent intent = DeepLink.intentForRoute("joulebug://leaderboard", RuntimeEnvironment.getApplication());
        // setup runs create, start, resume and makes the window visible; the controller is
        // returned so a test can pause and resume the screen later.
        return Robolectric.buildActivity(ChallengeActivity.class, intent).setup();
    }

    /** A challenge's screen as the app's "challenge/ID" link opens it. */
    private static ChallengeDetailActivity openChallenge(String id) {
        Intent intent = DeepLink.intentForRoute("joulebug://challenge/" + id, RuntimeEnvironment.getApplication());
        // All three conditions of the wait must hold before return, so callers can use both the
        // pages and the challenge's fields at once.
        ChallengeDetailActivity detail = Robolectric.buildActivity(ChallengeDetailActivity.class, intent).setup().get();
        // The title is set on the main thread once the answer is read, whereas challenge is set on the way.
        TestSupport.waitFor("the challenge", () -> detail.challenge != null && tabs(detail) > 0
                && detail.challenge.name.equals(String.valueOf(detail.actionBar.getTitle())));
        return detail;
    }

    private static int tabs(Activity activity) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Zero while no adapter is set, as before the challenge has loaded, so a count of pages
        // doubles as a check that loading is done.
        return pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
    }

    private static View page(Activity activity, int position) {
        ViewPager pager = activity.findViewById(R.id.view_pager);
        // Switching without a smooth scroll makes the pager create that page in its next layout
        // instead of after an animation.
        pager.setCurrentItem(position, false);
        // The pages are found by their position as tag, so the wait ends once the adapter has made
        // the page at that position.
        TestSupport.waitFor("page " + position, () -> pager.findViewWithTag(position) != null);
        return pager.findViewWithTag(position);
    }

    /** The texts of one view in each row the list's adapter makes. */
    private static List<String> rows(ListView list, int textId) {
        List<String> texts = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        // Each row is made anew with no convert view, so rows out of sight are read too, unlike
        // shownRow; a missing adapter gives an empty list.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            TextView text = adapter.getView(i, null, list).findViewById(textId);
            // Rows without the view, such as headers, are skipped, so indexes into the result
            // count matching rows only.
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    /** The row of the list whose text view shows the text. */
    private static View row(ListView list, int textId, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The view returned is a new one from the adapter, not the one on screen, and the
            // first row with the text wins.
            View row = list.getAdapter().getView(i, null, list);
            TextView view = row.findViewById(textId);
            if (view != null && text.equals(view.getText().toString())) {
                return row;
            }
        }
        // The failure lists the texts the rows held, to show what the list had instead.
        throw new AssertionError("no row " + text + " in " + rows(list, textId));
    }

    /** The shown row of the list whose text view shows the text, or null. */
    private static View shownRow(ListView list, int textId, String text) {
        // Only the list's children are searched, so the row must be laid out on screen; the live
        // view is returned, which the goal test needs to read visibility and animated values.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(textId);
            if (view != null && text.contentEquals(view.getText())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** Waits for the app's dialog showing this message. */
    private static AlertDialog dialogSaying(String text) {
        // A one-element array lets the lambda hand the dialog out, since a lambda can only read
        // effectively final locals.
        AlertDialog[] found = new AlertDialog[1];
        TestSupport.waitFor("a dialog saying " + text, () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                // getShownDialogs keeps dialogs shown earlier, so isShowing keeps a dismissed
                // dialog with the same message from matching.
                if (dialog instanceof AlertDialog && dialog.isShowing() && text.equals(message((AlertDialog) dialog))) {
                    found[0] = (AlertDialog) dialog;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    private static String message(AlertDialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        // Null when the dialog has no message view, as with a dialog built only from a custom
        // view.
        return message != null ? message.getText().toString() : null;
    }

    /** Types the password into the app's password dialog and submits it. */
    private static void enterPassword(Activity activity, int messageRes, String password) {
        AlertDialog dialog = dialogSaying(activity.getString(messageRes));
        ((EditText) dialog.findViewById(R.id.dialog_edit_text)).setText(password);
        // The positive button submits what was typed into the dialog's edit field.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Hands the result the finished activity set back to the activity that started it. */
    private static void returnResult(Activity caller, Activity called) {
        // Waiting until the called screen is finishing makes sure its result code and intent are
        // set before they are read.
        TestSupport.waitFor("the result", called::isFinishing);
        // receiveResult looks up the request code the caller used when it started that intent, so
        // the called activity's own start intent is passed.
        shadowOf(caller).receiveResult(called.getIntent(), shadowOf(called).getResultCode(), shadowOf(called).getResultIntent());
    }

    /** Taps the photo view with storage access granted, and picks a 1200 × 800 photo in the picker it opens. */
    private static void pickPhoto(Activity activity, int photoViewId) throws IOException {
        // Granting storage access up front lets the click open the picker at once instead of first
        // asking for the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        activity.findViewById(photoViewId).performClick();
        Intent picker = shadowOf(activity).getNextStartedActivity();
        // The photo is written as a real 1200 × 800 PNG in the cache, which needs native graphics
        // so that compress writes actual image bytes.
        File file = new File(activity.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The result carries a file Uri to the PNG in its data, the way a picker returns the
        // chosen item.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Does what pulling the list down does: the layout shows its spinner and tells its listener. */
    private static void pull(SwipeRefreshLayout layout) {
        try {
            // The refresh listener is private, so reflection reads it; setRefreshing alone shows
            // the spinner but never calls the listener.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A changed field name in the library fails the test here instead of passing without a
            // refresh.
            throw new AssertionError(e);
        }
    }

    private static void idleFor(int millis) {
        // Runs the main looper's due tasks while advancing its clock by the given time, so posted
        // animations and delayed runnables finish without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void challengesScreenShowsYourChallengesAndLeaderboards() {
        signIn("ana@example.com", "greenleaf1");
        ChallengeActivity challenges = openChallenges().get();
        // This user sees five tabs; page 0 lists the challenges they are in and page 2 the overall
        // leaderboard.
        assertEquals(5, tabs(challenges));

        ListView overview = page(challenges, 0).findViewById(R.id.list_view);
        // The list fills from an answer off the main thread, so the row count is awaited before
        // the order is compared.
        TestSupport.waitFor("your challenges", () -> rows(overview, R.id.challenge_header_title).size() == 2);
        assertEquals(Arrays.asList("Energy Sprint", "Dorm Teams Showdown"), rows(overview, R.id.challenge_header_title));

        ListView everyone = page(challenges, 2).findViewById(R.id.list_view);
        TestSupport.waitFor("everyone's leaderboard", () -> !rows(everyone, R.id.leader_score).isEmpty());
        assertEquals(Arrays.asList("Ana Rivera", "Ben Okafor", "Dan Park"), rows(everyone, R.id.account_name));
        // The leaderboard is ordered by score from the highest down, 30, 13 and 5.
        assertEquals(Arrays.asList("30", "13", "5"), rows(everyone, R.id.leader_score));
    }

    @Test
    public void findChallengeJoinsFromItsRow() {
        signIn("ana@example.com", "greenleaf1");
        ActivityController<ChallengeActivity> challenges = openChallenges();
        shadowOf(challenges.get()).clickMenuItem(R.id.find_challenge);
        ActivityController<ChallengeSearchActivity> searching = Robolectric.buildActivity(ChallengeSearchActivity.class,
                shadowOf(challenges.get()).getNextStartedActivity()).setup();
        ChallengeSearchActivity search = searching.get();
        SearchView searchView = (SearchView) search.toolbar.getMenu().findItem(R.id.challenge_search_actionbar_item).getActionView();
        // Submitting the query sends the search; its results hold both challenges and communities,
        // awaited together.
        searchView.setQuery("garden", true);
        ListView results = search.findViewById(R.id.list_view);
        TestSupport.waitFor("the results", () -> rows(results, R.id.challenge_search_item_title).contains("Garden Club Water Watch")
                && rows(results, R.id.account_name).contains("Community Gardeners"));

        row(results, R.id.challenge_search_item_title, "Garden Club Water Watch").findViewById(R.id.challenge_search_join).performClick();
        // Cancelling the password dialog must leave the row unjoined, so the next tap asks for the
        // password again.
        dialogSaying(search.getString(R.string.please_enter_password_to_join_challenge)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Idling lets the dismissal and any posted work settle before the row is tapped again.
        shadowOf(Looper.getMainLooper()).idle();
        row(results, R.id.challenge_search_item_title, "Garden Club Water Watch").findViewById(R.id.challenge_search_join).performClick();
        enterPassword(search, R.string.please_enter_password_to_join_challenge, "sprout");
        // The guidelines dialog appears only after the join succeeds.
        dialogSaying(search.getString(R.string.challenge_guidelines_info));
        View joined = row(results, R.id.challenge_search_item_title, "Garden Club Water Watch");
        // The join button is activated while the user is a member, and tapping it again asks to
        // leave instead of to join.
        assertTrue(joined.findViewById(R.id.challenge_search_join).isActivated());
        joined.findViewById(R.id.challenge_search_join).performClick();
        dialogSaying(search.getString(R.string.challenge_leave_confirmation)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the challenge left", () -> !row(results, R.id.challenge_search_item_title, "Garden Club Water Watch")
                .findViewById(R.id.challenge_search_join).isActivated());
        row(results, R.id.challenge_search_item_title, "Garden Club Water Watch").performClick();
        assertEquals(ChallengeDetailActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        // Pausing and resuming brings the search screen back to the front, as when the detail
        // screen it started closes.
        searching.pause().resume();

        row(results, R.id.account_name, "Community Gardeners").findViewById(R.id.follow_toggle_button).performClick();
        // Joining a protected community asks for its own password, with a message of its own.
        enterPassword(search, R.string.please_enter_password_to_join_community, "tomato");
        TestSupport.waitFor("the community joined", () -> row(results, R.id.account_name, "Community Gardeners")
                .findViewById(R.id.follow_toggle_button).isActivated());
        row(results, R.id.account_name, "Community Gardeners").performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(search).getNextStartedActivity().getComponent().getClassName());
        challenges.pause().resume();
        // Resuming the challenges screen reloads its tabs, and joining the community adds one to
        // the five seen before.
        assertEquals(6, tabs(challenges.get()));
    }

    @Test
    public void challengeDetailShowsInfoToWhoCanJoinAndEveryTabToMembers() {
        signIn("ana@example.com", "greenleaf1");
        ChallengeDetailActivity garden = openChallenge("ch-garden-goals");
        // A user who is not a member sees only the Info tab with a join button.
        assertEquals(1, tabs(garden));
        assertTrue(page(garden, 0).findViewById(R.id.challenge_join_button).isShown());

        ChallengeDetailActivity sprint = openChallenge("ch-energy-sprint");
        // A member sees four tabs, the first a leaderboard that lists the user.
        assertEquals(4, tabs(sprint));
        ListView leaders = page(sprint, 0).findViewById(R.id.list_view);
        TestSupport.waitFor("the challenge's leaderboard", () -> rows(leaders, R.id.account_name).contains("Ana Rivera"));
    }

    @Test
    public void privateChallengeShowsTheOverlayOutsideInfo() {
        // The user is signed in with the account outside the organization that runs this private
        // challenge.
        signInDanAtNorthwind();
        ChallengeDetailActivity detail = openChallenge("ch-dorm-teams");
        assertEquals(4, tabs(detail));
        View leaderboard = page(detail, 0);
        // The leaderboard is covered by the private overlay with its fixed text, while the Info
        // tab, the fourth, still shows the description.
        assertTrue(leaderboard.findViewById(R.id.challenge_private_overlay).isShown());
        assertEquals(detail.getString(R.string.private_challenge_overlay),
                ((TextView) leaderboard.findViewById(R.id.private_overlay_text)).getText().toString());
        View info = page(detail, 3);
        assertTrue(info.findViewById(R.id.challenge_description).isShown());
        // The info button explains who may join, naming the organization and the challenge.
        info.findViewById(R.id.spinner_info).performClick();
        dialogSaying("Only members of Greenfield University can join Dorm Teams Showdown.");
    }

    @Test
    public void challengeThatFailsToLoadOffersRetry() {
        signIn("ana@example.com", "greenleaf1");
        // The server is stopped before the screen is built, so its first load fails.
        TestSupport.stopServer();
        Intent intent = DeepLink.intentForRoute("joulebug://challenge/ch-energy-sprint", RuntimeEnvironment.getApplication());
        ChallengeDetailActivity detail = Robolectric.buildActivity(ChallengeDetailActivity.class, intent).setup().get();
        // Declining the connection error dialog leaves the no-network view in place of the pages.
        dialogSaying(detail.getString(R.string.we_could_not_phone_home)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestSupport.waitFor("the no-network view", () -> detail.findViewById(R.id.no_network).isShown());

        TestSupport.startServer();
        signIn("ana@example.com", "greenleaf1");
        // Tapping the no-network view retries the load, which now gives the member's four tabs and
        // shows the pager.
        detail.findViewById(R.id.no_network).performClick();
        TestSupport.waitFor("the challenge", () -> tabs(detail) == 4 && detail.findViewById(R.id.view_pager).isShown());
    }

    @Test
    public void joinWithPasswordThenLeave() {
        // a password with characters that a link reserves
        TestSupport.startServerWithSeed("\"password\": \"sprout\"", "\"password\": \"sprout & co+1\"");
        signIn("ana@example.com", "greenleaf1");
        ChallengeDetailActivity detail = openChallenge("ch-garden-goals");
        page(detail, 0).findViewById(R.id.challenge_join_button).performClick();
        // The password must reach the server intact; sent unencoded in a query or form body, '&'
        // would split the field and '+' would turn into a space.
        enterPassword(detail, R.string.please_enter_password_to_join_challenge, "sprout & co+1");
        // Joining turns the single Info tab into the four member tabs.
        TestSupport.waitFor("the member's tabs", () -> tabs(detail) == 4);

        page(detail, 3).findViewById(R.id.challenge_member_button).performClick();
        dialogSaying(detail.getString(R.string.challenge_leave_confirmation)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Leaving from the member button on the fourth tab brings back the single Info tab.
        TestSupport.waitFor("Info alone again", () -> tabs(detail) == 1);
        assertTrue(!detail.challenge.isUserInChallenge());
    }

    @Test
    public void wrongChallengePasswordShowsTheAppsDialog() {
        signIn("ana@example.com", "greenleaf1");
        ChallengeDetailActivity detail = openChallenge("ch-garden-goals");
        page(detail, 0).findViewById(R.id.challenge_join_button).performClick();
        // A refused password shows the app's own dialog naming the challenge, and the tabs stay at
        // one.
        enterPassword(detail, R.string.please_enter_password_to_join_challenge, "cactus");
        dialogSaying("That password is not right for Garden Club Water Watch.");
        assertEquals(1, tabs(detail));
    }

    @Test
    public void emptyChallengePasswordSendsNothing() {
        signIn("ana@example.com", "greenleaf1");
        ChallengeDetailActivity detail = openChallenge("ch-garden-goals");
        page(detail, 0).findViewById(R.id.challenge_join_button).performClick();
        // An empty password is refused on the device with a toast.
        enterPassword(detail, R.string.please_enter_password_to_join_challenge, "");
        TestSupport.waitFor("the empty password toast", () -> detail.getString(R.string.password_empty).equals(ShadowToast.getTextOfLatestToast()));
        // The challenge is opened again from the server and still shows one tab, which shows that
        // no join was sent.
        assertEquals(1, tabs(openChallenge("ch-garden-goals")));
    }

    @Test
    public void teamListFiltersAndSwitchesTeam() {
        signIn("ana@example.com", "greenleaf1");
        ChallengeDetailActivity detail = openChallenge("ch-dorm-teams");
        page(detail, 3).findViewById(R.id.challenge_member_button).performClick();
        ChallengeJoinTeamActivity teams = TestSupport.follow(detail, ChallengeJoinTeamActivity.class);
        ListView list = teams.findViewById(R.id.list_view);
        // The team list shows both teams, with the user's current team activated.
        assertEquals(Arrays.asList("East Hall", "West Hall"), rows(list, R.id.account_name));
        assertTrue(row(list, R.id.account_name, "East Hall").findViewById(R.id.follow_toggle_button).isActivated());

        SearchView searchView = (SearchView) teams.toolbar.getMenu().findItem(R.id.search_actionbar_item).getActionView();
        // The query is not submitted, so the list filters as the text changes.
        searchView.setQuery("west", false);
        TestSupport.waitFor("the filtered teams", () -> rows(list, R.id.account_name).equals(Arrays.asList("West Hall")));
        row(list, R.id.account_name, "West Hall").findViewById(R.id.follow_toggle_button).performClick();
        // The confirmation message is the resource text followed by the team's name and a question
        // mark.
        dialogSaying(teams.getString(R.string.challenge_switch_team_confirmation) + " West Hall?")
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnResult(detail, teams);
        // The detail screen's challenge takes the new team from the team list's result.
        TestSupport.waitFor("the new team", () -> detail.challenge.joinedTeam != null && "West Hall".equals(detail.challenge.joinedTeam.name));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void leaveTeamChallengeThenStartOwnTeam() throws IOException {
        signIn("ana@example.com", "greenleaf1");
        ChallengeDetailActivity detail = openChallenge("ch-dorm-teams");
        page(detail, 3).findViewById(R.id.challenge_member_button).performClick();
        ChallengeJoinTeamActivity teams = TestSupport.follow(detail, ChallengeJoinTeamActivity.class);
        // Leaving from the team list's menu asks for confirmation before anything is sent.
        shadowOf(teams).clickMenuItem(R.id.leave_challenge_button);
        dialogSaying(teams.getString(R.string.challenge_leave_confirmation)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        returnResult(detail, teams);
        TestSupport.waitFor("Info alone", () -> tabs(detail) == 1 && !detail.challenge.isUserInChallenge());

        page(detail, 0).findViewById(R.id.challenge_join_button).performClick();
        ChallengeJoinTeamActivity joinTeams = TestSupport.follow(detail, ChallengeJoinTeamActivity.class);
        ListView list = joinTeams.findViewById(R.id.list_view);
        // The create-team button sits in the row at position 0, which the adapter makes as a
        // header.
        list.getAdapter().getView(0, null, list).findViewById(R.id.create_team_button_header).performClick();
        CreateEditChallengeTeamActivity create = TestSupport.follow(joinTeams, CreateEditChallengeTeamActivity.class);
        shadowOf(create).clickMenuItem(R.id.edit_team_finalize_button);
        // Finishing without a name is refused with an error dialog, and the screen stays open.
        dialogSaying(create.getString(R.string.unnamed_challenge_team_error));
        ((EditText) create.findViewById(R.id.edit_team_name_edittext)).setText("North Hall");
        ((EditText) create.findViewById(R.id.edit_team_headline_edittext)).setText("Up north");
        pickPhoto(create, R.id.edit_team_photo_container);
        shadowOf(create).clickMenuItem(R.id.edit_team_finalize_button);
        TestSupport.waitFor("the new team", create::isFinishing);
        // Results go back down the chain in order: the create screen's to the team list, then the
        // team list's to the detail screen.
        returnResult(joinTeams, create);
        returnResult(detail, joinTeams);
        TestSupport.waitFor("the member's tabs", () -> tabs(detail) == 4);
        assertEquals("North Hall", detail.challenge.joinedTeam.name);
        assertEquals("Up north", detail.challenge.joinedTeam.description);
        // The uploaded photo shows up as the team's first image size, under the server's upload
        // path.
        assertTrue(detail.challenge.joinedTeam.imageSizes.get(0).url.contains("/images/u/"));
    }

    @Test
    public void captainEditsTeamFromItsProfile() {
        signIn("ana@example.com", "greenleaf1");
        ChallengeDetailActivity detail = openChallenge("ch-dorm-teams");
        ListView leaders = page(detail, 0).findViewById(R.id.list_view);
        TestSupport.waitFor("the teams' ranking", () -> rows(leaders, R.id.account_name).contains("East Hall"));
        // Tapping a team's row on the leaderboard opens that team's profile.
        row(leaders, R.id.account_name, "East Hall").performClick();
        ProfileActivity team = TestSupport.follow(detail, ProfileActivity.class);
        // The same menu id opens the editor on the profile and saves on the edit screen.
        shadowOf(team).clickMenuItem(R.id.challenge_team_join_edit);
        CreateEditChallengeTeamActivity edit = TestSupport.follow(team, CreateEditChallengeTeamActivity.class);
        EditText name = edit.findViewById(R.id.edit_team_name_edittext);
        assertEquals("East Hall", name.getText().toString());
        name.setText("East Hall Eagles");
        shadowOf(edit).clickMenuItem(R.id.challenge_team_join_edit);
        TestSupport.waitFor("the saved team", edit::isFinishing);
        Challenge saved = (Challenge) shadowOf(edit).getResultIntent().getSerializableExtra("challenge");
        // The edit screen finishes with result code 10 and the saved challenge in the "challenge"
        // extra.
        assertEquals(10, shadowOf(edit).getResultCode());
        assertEquals("East Hall Eagles", saved.joinedTeam.name);
    }

    @Test
    public void inviteSendsToPickedFollowers() {
        signIn("ana@example.com", "greenleaf1");
        ChallengeDetailActivity detail = openChallenge("ch-energy-sprint");
        page(detail, 3).findViewById(R.id.challenge_invite_button).performClick();
        InviteUsersActivity invite = TestSupport.follow(detail, InviteUsersActivity.class);
        ListView people = invite.findViewById(R.id.list_view);
        TestSupport.waitFor("the people to invite", () -> rows(people, R.id.user_name).contains("Ben Okafor"));
        // The loop finds the position of the person's row, which performItemClick needs and rows
        // does not give.
        for (int i = 0; i < people.getAdapter().getCount(); i++) {
            View row = people.getAdapter().getView(i, null, people);
            TextView name = row.findViewById(R.id.user_name);
            if (name != null && "Ben Okafor".equals(name.getText().toString())) {
                people.performItemClick(row, i, i);
                break;
            }
        }
        shadowOf(invite).clickMenuItem(R.id.send_invites_finalize_button);
        // The toast begins with the number of invitations sent, here 1, followed by the resource
        // text.
        TestSupport.waitFor("the invitation sent", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().equals("1" + invite.getString(R.string.invitation_sent)));
    }

    @Test
    public void inviteWithNobodyToPickSharesTheChallenge() {
        // The account at the second organization has nobody to pick, so the add-friends item opens
        // a share chooser instead.
        signInDanAtNorthwind();
        ChallengeDetailActivity detail = openChallenge("ch-energy-sprint");
        shadowOf(detail).clickMenuItem(R.id.add_friends);
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, share.getAction());
        Intent message = share.getParcelableExtra(Intent.EXTRA_INTENT);
        // The shared text names the challenge.
        assertTrue(message.getStringExtra(Intent.EXTRA_TEXT).contains("Energy Sprint"));

        // a member shares the challenge too
        page(detail, 0).findViewById(R.id.challenge_join_button).performClick();
        TestSupport.waitFor("the member's tabs", () -> tabs(detail) == 4);
        shadowOf(detail).clickMenuItem(R.id.add_friends);
        Intent memberShare = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, memberShare.getAction());
        Intent memberMessage = memberShare.getParcelableExtra(Intent.EXTRA_INTENT);
        // Once the user is a member, the shared text begins with an invitation to join.
        assertTrue(memberMessage.getStringExtra(Intent.EXTRA_TEXT).startsWith("Join me in Energy Sprint"));
    }

    @Test
    public void challengePinsListThePinsThatCount() {
        // Signing in opens the pin screen, which loads the game data the pin rows need.
        EmailLoginActivity login = signIn("ana@example.com", "greenleaf1");
        ActivityController<PinActivity> home = Robolectric.buildActivity(PinActivity.class, shadowOf(login).getNextStartedActivity()).setup();
        // The pin rows need the game data, so the test waits for the pin screen to load it first.
        TestSupport.waitFor("the game data", () -> AppManager.gameData != null);
        // The third tab holds the pins button, whose start intent is built into the pin list
        // screen.
        ChallengeDetailActivity detail = openChallenge("ch-energy-sprint");
        page(detail, 2).findViewById(R.id.pins).performClick();
        ActivityController<ChallengePinDetailActivity> pins = Robolectric.buildActivity(ChallengePinDetailActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup();
        ListView list = pins.get().findViewById(R.id.list_view);
        List<String> energyPins = Arrays.asList("Switch to LED bulbs", "Turn off the lights", "Unplug idle chargers");
        TestSupport.waitFor("the pins", () -> rows(list, R.id.pin_title).equals(energyPins));

        // A moment later, as a person would, once the list has asked for the next page.
        long later = System.currentTimeMillis() + 2000;
        // The wait runs on the real clock, not the looper's, since it compares
        // System.currentTimeMillis.
        TestSupport.waitFor("a moment", () -> System.currentTimeMillis() > later);
        SwipeRefreshLayout refresh = pins.get().findViewById(R.id.swipe_refresh);
        pull(refresh);
        // The refresh must end its spinner and show the same three pins again.
        TestSupport.waitFor("the pins again", () -> !refresh.isRefreshing() && rows(list, R.id.pin_title).equals(energyPins));

        // A pull that fails ends its spinner, and the next pull asks again.
        TestSupport.stopServer();
        pull(refresh);
        // Declining the connection error dialog lets the failed pull finish.
        dialogSaying(pins.get().getString(R.string.we_could_not_phone_home)).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // A failed pull still ends the spinner, so a later pull can start again.
        TestSupport.waitFor("the failed pull's end", () -> !refresh.isRefreshing());
        TestSupport.startServer();
        // With the server back, the log-in is repeated before the next pull.
        signIn("ana@example.com", "greenleaf1");
        pull(refresh);
        TestSupport.waitFor("the pins after the failure", () -> !refresh.isRefreshing() && rows(list, R.id.pin_title).equals(energyPins));
        // Their windows go, so no later test lays out pin rows without game data.
        pins.pause().stop().destroy();
        home.pause().stop().destroy();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void createChallengeThroughReview() throws IOException {
        signIn("ana@example.com", "greenleaf1");
        ChallengeActivity challenges = openChallenges().get();
        shadowOf(challenges).clickMenuItem(R.id.create_challenge);
        CreateChallengeActivity create = TestSupport.follow(challenges, CreateChallengeActivity.class);
        ((EditText) create.findViewById(R.id.et_create_challenge)).setText("Lights Out Week");
        // The five-day button sets the challenge's length before the next screen opens.
        create.findViewById(R.id.five_day_toggle_button).performClick();
        pickPhoto(create, R.id.txt_edit_photo);
        // The next screen is opened from the create screen and is where the challenge is finally
        // created.
        create.findViewById(R.id.ll_review_challenge).performClick();
        ChallengeReviewActivity review = TestSupport.follow(create, ChallengeReviewActivity.class);
        review.findViewById(R.id.btn_create_challenge).performClick();
        TestSupport.waitFor("the new challenge", review::isFinishing);
        returnResult(create, review);
        // Handing back that screen's result finishes the create screen too.
        assertTrue(create.isFinishing());
        // The detail screen is started by the screen that created the challenge, not by the create
        // screen.
        ChallengeDetailActivity detail = TestSupport.follow(review, ChallengeDetailActivity.class);
        TestSupport.waitFor("the challenge from the server", () -> detail.challenge != null && tabs(detail) == 4);
        assertEquals("Lights Out Week", detail.challenge.name);
        // The challenge's first image size points under the server's upload path, so the photo was
        // uploaded.
        assertTrue(detail.challenge.imageSizes.get(0).url.contains("/images/u/"));
    }

    @Test
    public void prizeButtonOpensTheWonPrizes() {
        signIn("ben@example.com", "sunpower2");
        ChallengeDetailActivity detail = openChallenge("ch-winter");
        View prize = page(detail, 0).findViewById(R.id.prize_button);
        // For this user the winter challenge has a won prize, so its button is shown.
        assertTrue(prize.isShown());
        prize.performClick();
        Intent milestones = shadowOf(detail).getNextStartedActivity();
        assertEquals(MilestoneActivity.class.getName(), milestones.getComponent().getClassName());
        // The milestones screen is started with the challenge's name as the group title.
        assertEquals("Winter Warm-Up", milestones.getStringExtra("milestoneNotificationsGroupTitle"));
    }

    @Test
    public void goalSummaryExpandsAndCountsUpToNewProgress() {
        signIn("cara@example.com", "riverstone3");
        ChallengeActivity challenges = openChallenges().get();
        ListView overview = page(challenges, 0).findViewById(R.id.list_view);
        // The shown row with today's line visible marks the goal before any new progress.
        TestSupport.waitFor("the goals with today's line", () -> {
            View row = shownRow(overview, R.id.challenge_header_title, "Garden Club Water Watch");
            return row != null && row.findViewById(R.id.goal_challenge_item).findViewById(R.id.today_line_container).isShown();
        });
        // Two seconds of looper time let the progress value count up to its final number before it
        // is read.
        idleFor(2000);
        View goal = shownRow(overview, R.id.challenge_header_title, "Garden Club Water Watch").findViewById(R.id.goal_challenge_item);
        assertEquals("10", ((TextView) goal.findViewById(R.id.goal_progress_value)).getText().toString());

        View completed = goal.findViewById(R.id.completed_goals_container);
        // Each tap on the summary toggles the completed goals, and a second of looper time
        // finishes the expand or the collapse.
        goal.findViewById(R.id.goal_summary_item).performClick();
        idleFor(1000);
        assertEquals(View.VISIBLE, completed.getVisibility());
        goal.findViewById(R.id.goal_summary_item).performClick();
        idleFor(1000);
        assertEquals(View.GONE, completed.getVisibility());

        boolean[] posted = new boolean[1];
        // The buzz is posted straight through the request manager, so the screen learns of it only
        // when it refreshes.
        AppManager.getRequestManager().postAsyncWithListener(ApiEndpoints.createBuzz("pin-faucet", null, null, null, null, null),
                challenges, new ApiCallback() {
                    public void onComplete(int id, String body) {
                        posted[0] = true;
                    }

                    public void onError(int id, String body, String message) {
                    }
                });
        TestSupport.waitFor("Cara's buzz", () -> posted[0]);
        // The pull on page 0 reloads the goals with the new points.
        pull(page(challenges, 0).findViewById(R.id.swipe_refresh));
        TestSupport.waitFor("the new progress", () -> {
            View row = shownRow(overview, R.id.challenge_header_title, "Garden Club Water Watch");
            // Once the new progress is counted, today's line is no longer shown.
            return row != null && !row.findViewById(R.id.goal_challenge_item).findViewById(R.id.today_line_container).isShown();
        });
        // Again two seconds let the value count up to its new total.
        idleFor(2000);
        View counted = shownRow(overview, R.id.challenge_header_title, "Garden Club Water Watch").findViewById(R.id.goal_challenge_item);
        // The earlier 10 and the faucet's 4 points; the meter moved from the earlier goal.
        assertEquals("14", ((TextView) counted.findViewById(R.id.goal_progress_value)).getText().toString());
    }
}
