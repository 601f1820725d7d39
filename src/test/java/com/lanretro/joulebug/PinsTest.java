/*
 * These Robolectric tests drive the app's pin screens, buzz posting, challenges, profile, videos
 * and drawer through real activities against a local server that TestSupport starts before each
 * test and stops after it. Each test logs in through the logIn helper, then taps views and follows
 * the intents a screen starts, building the next activity from that intent, since Robolectric does
 * not launch started activities by itself. The tab, openPin and page helpers find ViewPager pages
 * by their tag and wait until their content has loaded, while started drains a screen's
 * started-intent queue. State is shared through AppManager statics and shared preferences, which
 * several tests read directly or reset with TestSupport.restart.
 */
package com.lanretro.joulebug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.lanretro.joulebug.activity.AllPinLinksActivity;
import com.lanretro.joulebug.activity.AllVideosActivity;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.CommentActivity;
import com.lanretro.joulebug.activity.DuplicateLoginActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.FullScreenPopupActivity;
import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.activity.NewBuzzActivity;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.PinSearchActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.SettingsActivity;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.activity.VideoActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.FeedResponse;
import com.lanretro.joulebug.pages.PinDetailPage;
import com.lanretro.joulebug.pages.PinOverviewPage;
import com.lanretro.joulebug.pbj.carebug.R;
import com.facebook.FacebookActivity;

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

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import api.ApiEndpoints;
import app.account.AppManager;
import app.account.AppUtils;
import ui.OnboardingTip;

/**
 * The pin screen, pin detail and posting a buzz, against the API server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PinsTest {

    @Before
    public void setUp() {
        // The app state is reset before the server is started, so each test logs in from the same
        // empty state.
        TestSupport.restart();
        // Every log-in, feed, pin and buzz request below goes to this server.
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        // Stopping the server here keeps one test's server from answering the next. The video test
        // also stops it part way through, so it is stopped twice in that test.
        TestSupport.stopServer();
    }

    /** Logs in by email and opens the pin screen the log-in starts, once its tabs are loaded. */
    private PinActivity logIn(String email, String password, boolean tipsSeen) {
        // Passing true marks every onboarding key as seen before logging in, so no first-run tip
        // is started. The tip test passes false so that it can catch them.
        if (tipsSeen) {
            OverlayActivity.setOverlayFlags(true, OverlayActivity.onboardingKeys);
        }
        // TestSupport fills in and submits the email log-in form, and returns that activity.
        EmailLoginActivity login = TestSupport.submitLogIn(email, password);
        // peekNextStartedActivity leaves the intent queued, so follow below can still take it.
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        if (shadowOf(login).peekNextStartedActivity().getComponent().getClassName().equals(DuplicateLoginActivity.class.getName())) {
            // an email with several accounts logs in to the first one offered
            DuplicateLoginActivity chooser = TestSupport.follow(login, DuplicateLoginActivity.class);
            // The account list may carry header rows. Clicking at position getHeaderViewsCount
            // picks the first real account, and the view argument may be null here.
            ListView accounts = chooser.findViewById(R.id.list_view);
            accounts.performItemClick(null, accounts.getHeaderViewsCount(), 0);
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // The chooser finishes once the confirmation dialog's positive button is pressed, and
            // only then are its result code and intent set.
            TestSupport.waitFor("the chosen account", chooser::isFinishing);
            // Robolectric does not pass a finished activity's result back to its caller, so it is
            // handed to the log-in screen by hand.
            shadowOf(login).receiveResult(chooser.getIntent(), shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
            // Only with that result does the log-in screen go on to start the pin screen.
            TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        }
        PinActivity pins = TestSupport.follow(login, PinActivity.class);
        // The tabs are built from categories that arrive from the server, so a tab count above
        // zero shows that the data has been applied.
        TestSupport.waitFor("the pin tabs", () -> ((TabLayout) pins.findViewById(R.id.tab_layout)).getTabCount() > 0);
        return pins;
    }

    /** The list of a pin screen tab, once its rows are shown. */
    private ListView tab(PinActivity pins, int position) {
        // Each PinOverviewPage is tagged with its position in the pager, which is how it is found
        // below.
        ViewPager pager = pins.findViewById(R.id.view_pager);
        pager.setCurrentItem(position);
        // a page the pager makes again is laid out on a later frame: let the clock reach it
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Both checks are needed: the page may not exist yet, and a page that exists may still
        // have an empty list before its rows are bound.
        TestSupport.waitFor("tab " + position, () -> pager.findViewWithTag(position) != null
                && ((PinOverviewPage) pager.findViewWithTag(position)).getListView().getChildCount() > 0);
        return ((PinOverviewPage) pager.findViewWithTag(position)).getListView();
    }

    /** Taps a pin row and opens the detail screen it starts, once the pin's data has arrived. */
    private PinDetailActivity openPin(Activity from, ListView list, int row) {
        // The tap has to land on the row's pin_background view, which is what starts the detail
        // screen.
        list.getChildAt(row).findViewById(R.id.pin_background).performClick();
        PinDetailActivity detail = TestSupport.follow(from, PinDetailActivity.class);
        // The detail page hides top_friends_loading once the friends request has answered. Tests
        // that assert on top friends or the buzz button need that state first.
        TestSupport.waitFor("the pin's friends", () -> page(detail) != null
                && page(detail).findViewById(R.id.top_friends_loading).getVisibility() == View.GONE);
        return detail;
    }

    private static PinDetailPage page(PinDetailActivity detail) {
        ViewPager pager = detail.findViewById(R.id.view_pager);
        // The page is tagged with PinDetailActivity.currentIndex, a static index. The result is
        // null until the pager has made that page, which is why the callers also check for null.
        return pager.findViewWithTag(PinDetailActivity.currentIndex);
    }

    /** The activity the given one started last of the given class; later ones are dropped. */
    private static Intent started(Activity from, Class<?> type) {
        // getNextStartedActivity removes the newest intent each time, so the walk runs from newest
        // to oldest. Intents of other classes started after the match are consumed and lost, while
        // older ones stay queued. A second call for the same class therefore finds the next older
        // match, which the tip test relies on.
        for (Intent next = shadowOf(from).getNextStartedActivity(); next != null; next = shadowOf(from).getNextStartedActivity()) {
            // Implicit intents, such as the share or browser ones, have no component and are
            // skipped.
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                return next;
            }
        }
        // By this point the whole queue has been drained.
        throw new AssertionError(type.getSimpleName() + " was not started");
    }

    private static String text(View root, int id) {
        // The cast fails with ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String dialogText(Dialog dialog) {
        // android.R.id.message is the framework's message view in an AlertDialog, so this reads
        // the text the dialog was given.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** Job 1: the home screen's category tabs, the kept tab and the cached game data. */
    @Test
    public void homeShowsCategoryTabsKeepsTheTabAndCachesTheData() {
        // the faucet pin comes without a picture
        TestSupport.startServerWithSeed("\"points\": 4, \"image\": \"pin_faucet\",", "\"points\": 4,");
        // With the tips marked seen, the pin screen starts no overlay that would get in the way of
        // the tab checks.
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        TabLayout tabs = pins.findViewById(R.id.tab_layout);
        // Four categories come from the seeded game data.
        assertEquals(4, tabs.getTabCount());
        assertEquals("Water", tabs.getTabAt(1).getText().toString());
        // The pin screen opens on the second tab, index 1, not on the first.
        assertEquals(1, ((ViewPager) pins.findViewById(R.id.view_pager)).getCurrentItem());
        ListView water = tab(pins, 1);
        // The Water tab holds two pins, the shower one and the faucet one.
        assertEquals(2, water.getChildCount());
        assertEquals("Take a shorter shower", text(water.getChildAt(0), R.id.pin_title2));
        // The shower pin has its image, so its pin_item is visible.
        assertEquals(View.VISIBLE, water.getChildAt(0).findViewById(R.id.pin_item).getVisibility());
        // the shower's row, used again for the faucet, shows no pin
        View reused = water.getAdapter().getView(1, water.getChildAt(0), water);
        // Passing the first row as the convertView makes the adapter rebind a recycled row. The
        // faucet pin has no image, so pin_item must be hidden rather than left showing the
        // shower's.
        assertEquals(View.INVISIBLE, reused.findViewById(R.id.pin_item).getVisibility());

        // Choosing tab 3 has to be remembered across screens.
        tab(pins, 3);
        PinActivity again = Robolectric.buildActivity(PinActivity.class).setup().get();
        // A freshly built pin screen has to come back to index 3 on its own.
        TestSupport.waitFor("the kept tab", () -> ((ViewPager) again.findViewById(R.id.view_pager)).getCurrentItem() == 3);

        // a new process starts from the cached categories, before the pin screen asks the server
        TestSupport.restart();
        // After restart no game data is held in memory, so what follows can only come from the
        // cache.
        assertNull(AppManager.gameData);
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class).setup().get();
        // The categories are checked straight after setup, with no wait, so the launcher has to
        // load them from the cache while it starts.
        assertEquals(4, AppManager.gameData.categories.size());
        PinActivity cached = TestSupport.follow(launcher, PinActivity.class);
        // The pin screen builds its tabs from those cached categories.
        assertEquals(4, ((TabLayout) cached.findViewById(R.id.tab_layout)).getTabCount());
    }

    /** Job 2: the first pin's tip shows once, and "skip all" marks every tip seen. */
    @Test
    public void firstRunTipShowsOnceAndSkipAllMarksEveryTip() {
        // Passing false leaves the onboarding keys unset, so the pin screen starts its tips.
        PinActivity pins = logIn("ana@example.com", "greenleaf1", false);
        // The onboarding_pin preference turns true once the pin tip has been started, which marks
        // when the overlay intent is queued.
        TestSupport.waitFor("the pin tip", () -> AppManager.getPreferences().getBoolean("onboarding_pin", false));
        // The overlay is built from the queued intent, and started consumes it along with anything
        // queued after it.
        OverlayActivity tip = Robolectric.buildActivity(OverlayActivity.class, started(pins, OverlayActivity.class)).setup().get();
        // The tip's description comes from the onboarding_pin string resource.
        assertEquals(pins.getString(R.string.onboarding_pin), text(tip.getWindow().getDecorView(), R.id.overlay_description_text));
        View skipAll = tip.findViewById(R.id.overlay_skip_all_button);
        assertEquals(View.VISIBLE, skipAll.getVisibility());
        // Skip all has to set every key in onboardingKeys, which the loop below checks one by one.
        skipAll.performClick();
        TestSupport.waitFor("the tip to close", tip::isFinishing);
        for (String key : OverlayActivity.onboardingKeys) {
            assertTrue(key, AppManager.getPreferences().getBoolean(key, false));
        }
        // the drawer's tip, pointing at the toolbar's home button, was started on the same first run
        OnboardingTip drawerTip = (OnboardingTip) started(pins, OverlayActivity.class).getSerializableExtra("settings_key");
        assertEquals(pins.getString(R.string.onboarding_navdrawer), drawerTip.getText());
        // The tip's bounds locate the toolbar button it points at, so they must be set.
        assertNotNull(drawerTip.getBounds());
        PinActivity again = Robolectric.buildActivity(PinActivity.class).setup().get();
        tab(again, 1);
        // Every key is now set, so a new pin screen starts nothing, not even after its tab has
        // loaded.
        assertNull(shadowOf(again).getNextStartedActivity());
    }

    /** Job 3: a search merges the cached pins and the server's without repeats; a row opens the pin. */
    @Test
    public void searchMergesCachedAndServerPinsAndOpensOne() {
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        // The toolbar's search item opens PinSearchActivity.
        shadowOf(pins).clickMenuItem(R.id.search_actionbar_item);
        PinSearchActivity search = TestSupport.follow(pins, PinSearchActivity.class);
        ListView list = search.findViewById(R.id.list_view);
        SearchView searchView = search.findViewById(R.id.search_actionbar_item);
        // the cached pins give three (a case-sensitive match in their descriptions); the server adds
        // the rest of the Energy category and a pin in no category, and the repeats are dropped
        searchView.setQuery("energy", false);
        // The list stays hidden until results arrive, so the wait checks both its visibility and
        // its count.
        TestSupport.waitFor("the results", () -> list.getVisibility() == View.VISIBLE && list.getCount() > 0);
        // Five rows is the merged count after repeats are removed. A pin counted twice would make
        // it larger.
        assertEquals(5, list.getCount());
        list.getChildAt(0).findViewById(R.id.pin_background).performClick();
        // The row's click starts the detail screen with the pin passed in the pinData extra.
        Intent opened = started(search, PinDetailActivity.class);
        assertNotNull(opened.getSerializableExtra("pinData"));

        // Passing true submits the query rather than only typing it.
        searchView.setQuery("zebra", true);
        // No pin matches this query, so the screen shows no_search_results_text.
        TestSupport.waitFor("the empty state", () -> search.findViewById(R.id.no_search_results_text).getVisibility() == View.VISIBLE);

        // a query submitted while the last one is on its way is searched once that one is back
        searchView.setQuery("energy", true);
        searchView.setQuery("zebra", true);
        // Here the wait checks the no_search_results view, which turns visible once the queued
        // second query has been answered.
        TestSupport.waitFor("the second query's empty state", () -> search.findViewById(R.id.no_search_results).getVisibility() == View.VISIBLE);
    }

    /** Job 4: the pin detail page with its sections, each opening what it names. */
    @Test
    public void pinDetailShowsThePinAndOpensItsSections() {
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        // Tab 2 is the Energy category, and its first row is the biking pin.
        PinDetailActivity detail = openPin(pins, tab(pins, 2), 0);
        PinDetailPage page = page(detail);
        assertEquals("Bike instead of driving", text(page, R.id.pin_title));
        assertTrue(text(page, R.id.buzz_description).contains("pound of CO2"));
        // The pin is still below its daily limit, so the buzz button is enabled.
        assertTrue(page.findViewById(R.id.buzz_button).isEnabled());

        ((ViewGroup) page.findViewById(R.id.bonus_container)).getChildAt(0).performClick();
        // The first bonus row opens a dialog with that bonus's message.
        assertEquals("Show your ride", dialogText(ShadowDialog.getLatestDialog()));

        // The impact section stays hidden until its stats arrive.
        TestSupport.waitFor("the impact section", () -> page.findViewById(R.id.stats_layout).getVisibility() == View.VISIBLE);
        page.findViewById(R.id.spinner_info).performClick();
        AlertDialog info = (AlertDialog) ShadowDialog.getLatestDialog();
        // The estimate rests on the pin's one existing buzz, which is why the posting test later
        // expects a count of 2.
        assertTrue(dialogText(info).contains("Estimated from 1 buzz."));
        // The info dialog's neutral button opens the full-screen explanation instead of closing
        // the dialog.
        info.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        TestSupport.waitFor("the popup", () -> shadowOf(detail).peekNextStartedActivity() != null);
        FullScreenPopupActivity popup = TestSupport.follow(detail, FullScreenPopupActivity.class);
        assertEquals(pins.getString(R.string.impact_modal_header), text(popup.getWindow().getDecorView(), R.id.popup_title));

        // Ana is the only one she knows who buzzed the pin
        ((ViewGroup) page.findViewById(R.id.top_friends)).getChildAt(0).performClick();
        // started throws if no ProfileActivity was queued, which is the whole check here.
        started(detail, ProfileActivity.class);

        page.findViewById(R.id.pin_sponsor_image).performClick();
        // The sponsor tap opens a custom dialog, and the title is read from its window's view
        // tree.
        assertEquals("Bike Commuters", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.dialog_sponsor_title));

        // The view-all link is enabled only after the links have loaded.
        TestSupport.waitFor("all links", () -> page.findViewById(R.id.links_view_all).isEnabled());
        page.findViewById(R.id.links_view_all).performClick();
        AllPinLinksActivity links = TestSupport.follow(detail, AllPinLinksActivity.class);
        // The pin has two links.
        assertEquals(2, ((ListView) links.findViewById(R.id.list_view)).getCount());

        TestSupport.waitFor("the video", () -> page.findViewById(R.id.youtube_layout).getVisibility() == View.VISIBLE);
        assertEquals("Your first bike commute", text(page, R.id.video_title));
        page.findViewById(R.id.youtube_layout).performClick();
        // The video row passes the video id in the videoid extra.
        assertEquals("vid-bike-commute", started(detail, VideoActivity.class).getStringExtra("videoid"));
        page.findViewById(R.id.youtube_view_all).performClick();
        // The view-all link for videos starts AllVideosActivity.
        started(detail, AllVideosActivity.class);

        Toolbar toolbar = detail.findViewById(R.id.toolbar);
        // The share item is run through the toolbar's menu, as a tap on it would do.
        toolbar.getMenu().performIdentifierAction(R.id.share_pin_detail, 0);
        // The share intent is the newest one queued, so getNextStartedActivity returns it.
        Intent share = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text includes the pin's title.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Bike instead of driving"));
    }

    /** Job 4: the first link's preview shows the link and opens it. */
    @Test
    public void pinDetailPreviewsTheFirstLinkAndOpensIt() {
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        PinDetailActivity detail = openPin(pins, tab(pins, 2), 0);
        PinDetailPage page = page(detail);
        // The preview is ready once links_loading_layout is gone, and it then shows the first
        // link's title.
        TestSupport.waitFor("the link preview", () -> page.findViewById(R.id.links_loading_layout).getVisibility() == View.GONE);
        assertEquals("Bike commuting tips", text(page, R.id.pin_url_title));
        page.findViewById(R.id.link).performClick();
        Intent opened = shadowOf(detail).getNextStartedActivity();
        // The preview opens the link in a browser through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        // Only the end of the path is checked, since the host depends on the local server.
        assertTrue(opened.getDataString().endsWith("/pages/bike-tips"));
    }

    /** Job 4: someone who follows nobody is offered to find people instead of top friends. */
    @Test
    public void pinDetailOffersFindingPeopleToWhoFollowsNobody() {
        // This account follows nobody, so the detail page has no top friends to show.
        PinActivity pins = logIn("dan@example.com", "twinpeaks4", true);
        // The second row of the Energy tab is the carpool pin.
        PinDetailActivity detail = openPin(pins, tab(pins, 2), 1);
        assertEquals("Carpool", text(page(detail), R.id.pin_title));
        // The follow button appears only once the friends request has come back empty.
        TestSupport.waitFor("the follow button", () -> page(detail).findViewById(R.id.follow_people_button).getVisibility() == View.VISIBLE);
        page(detail).findViewById(R.id.follow_people_button).performClick();
        started(detail, FindFriendsActivity.class);
    }

    /** Job 5: a pin link opens pin detail, loading a pin the game data does not hold or the server lacks. */
    @Test
    public void pinLinkOpensAPinLoadedFromTheServer() {
        // Logging in and then restarting makes the link reach a new process that holds no game
        // data.
        logIn("ana@example.com", "greenleaf1", true);
        TestSupport.restart();
        // The link's deeplink_path parameter carries the route to the pin.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://joulebug.app.link/x?$deeplink_path=pin/pin-thermostat"));
        NewBuzzActivity launcher = Robolectric.buildActivity(NewBuzzActivity.class, link).setup().get();
        // The launcher routes the link to PinDetailActivity, and the detail screen is built from
        // that queued intent.
        PinDetailActivity detail = Robolectric.buildActivity(PinDetailActivity.class, started(launcher, PinDetailActivity.class)).setup().get();
        TestSupport.waitFor("the pin", () -> page(detail) != null);
        assertEquals("Lower the thermostat", text(page(detail), R.id.pin_title));
        // The screen's title is set from the pin loaded from the server.
        assertEquals("Lower the thermostat", detail.getTitle().toString());

        // a pin the server does not have closes the screen once its error is answered
        PinDetailActivity missing = Robolectric.buildActivity(PinDetailActivity.class,
                DeepLink.intentForRoute("joulebug://pin/pin-none", RuntimeEnvironment.getApplication())).setup().get();
        // The server has no such pin, and the error dialog names the requested id.
        TestSupport.waitFor("the error", () -> ShadowDialog.getLatestDialog() != null && dialogText(ShadowDialog.getLatestDialog()).contains("pin-none"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answering the error closes the detail screen, since there is no pin to show.
        TestSupport.waitFor("the closed screen", missing::isFinishing);
    }

    /** Job 6: a buzz with a mention, a quantity and a photo is created, then posted with them. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void postingABuzzSendsMessageMentionQuantityAndPhoto() throws Exception {
        // The storage and media permissions are granted up front, so the photo button starts the
        // picker without asking at run time.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, "android.permission.READ_MEDIA_IMAGES");
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        PinDetailActivity detail = openPin(pins, tab(pins, 2), 0);
        page(detail).findViewById(R.id.buzz_button).performClick();
        Intent shareIntent = started(detail, ShareBuzzActivity.class);
        // Setup is followed by a window-focus change, as a window being shown would report.
        ShareBuzzActivity share = Robolectric.buildActivity(ShareBuzzActivity.class, shareIntent).setup().windowFocusChanged(true).get();

        MultiAutoCompleteTextView message = share.findViewById(R.id.share_buzz_edit_field);
        message.requestFocus();
        // The text is set and the cursor moved to its end before the last letter is appended, so
        // that letter arrives as typing at the end of the mention would.
        message.setText("Rode with @Be");
        message.setSelection(message.length());
        message.append("n");
        // The mention filter runs on the text change and finds exactly one suggestion.
        TestSupport.waitFor("the people named Ben", () -> message.getAdapter().getCount() == 1);
        message.showDropDown();
        ListView names = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        // A view made by the adapter stands in for the clicked row, and position 0 picks the only
        // suggestion.
        names.performItemClick(names.getAdapter().getView(0, null, names), 0, 0);
        // Picking a suggestion replaces the partial mention with the full name and a trailing
        // space.
        assertEquals("Rode with @Ben Okafor ", message.getText().toString());

        share.findViewById(R.id.buzz_quantity_edit).performClick();
        TestSupport.waitFor("the quantity dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
        NumberPicker picker = findPicker(quantity.getWindow().getDecorView());
        // The title reads one more than the picker's value: 4 gives 5 km here, and 1 gives 2 bulbs
        // in the counted test.
        picker.setValue(4);
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The title changes from its plain wording once the quantity has been applied.
        TestSupport.waitFor("the quantity in the title", () -> !text(share.getWindow().getDecorView(), R.id.share_buzz_pin_title).equals("Biked instead of driving"));
        assertEquals("Biked 5 km instead of driving", text(share.getWindow().getDecorView(), R.id.share_buzz_pin_title));

        share.findViewById(R.id.post_photo_button).performClick();
        // The photo button starts an image picker. That intent is kept so a result can be returned
        // for it.
        Intent picker12 = shadowOf(share).getNextStartedActivity();
        File photo = new File(share.getCacheDir(), "ride.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Native graphics mode, set on this test, lets the 40 by 30 bitmap really encode as a
            // PNG file in the cache directory.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The file's URI is returned as the picked image, as a gallery app would return it.
        shadowOf(share).receiveResult(picker12, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        assertEquals(View.VISIBLE, share.findViewById(R.id.post_photo_image).getVisibility());

        share.findViewById(R.id.share_the_buzz_btn).performClick();
        TestSupport.waitFor("the buzz", share::isFinishing);
        // Result code 193 marks a buzz newly created, and 194 is used below for an edit.
        assertEquals(193, shadowOf(share).getResultCode());
        // The id of the new buzz is read from AppManager.buzzResponse, where the post's response
        // is kept.
        String buzzId = AppManager.buzzResponse.mBuzzID;
        // The result is handed to the detail screen, which then starts the milestone screen.
        shadowOf(detail).receiveResult(shareIntent, 193, shadowOf(share).getResultIntent());
        TestSupport.waitFor("the milestone screen", () -> shadowOf(detail).peekNextStartedActivity() != null);
        MilestoneActivity milestone = TestSupport.follow(detail, MilestoneActivity.class);
        // The photo earned a bonus, which the milestone screen lists.
        assertTrue(text(milestone.getWindow().getDecorView(), R.id.buzz_bonus_text).contains("Photo bonus"));

        // the pin counts the new buzz, and the server holds it with the photo and the tag
        assertEquals(2, AppManager.currentProfile.pins.get("pin-bike").count);
        FeedResponse posted = AppUtils.parseJson(FeedResponse.class,
                AppManager.getRequestManager().getSync(ApiEndpoints.getBuzz(buzzId)), false);
        BuzzData buzz = posted.response.activities.get(0);
        // The sent message is compared after trim, since the mention left a trailing space.
        assertEquals("Rode with @Ben Okafor", buzz.message.trim());
        // The mention is sent as a message tag holding the mentioned user's id.
        assertEquals("u-ben", buzz.messageTags.get(0).id);
        // Below, 5 km divided by about 1.609 km per mile gives about 3.107, which is within 0.01
        // of 3.11.
        assertFalse(buzz.photoSizes.isEmpty());
        // 5 km, sent in the pin's miles
        assertEquals(3.11, buzz.actions.get(0).quantityValue.value, 0.01);
    }

    /** Job 6: a quantity of things counted reads with their name in the title. */
    @Test
    public void countedQuantityIsNamedInTheTitle() {
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        // Tab 0, row 0 is the LED pin, whose quantity counts bulbs.
        PinDetailActivity detail = openPin(pins, tab(pins, 0), 0);
        page(detail).findViewById(R.id.buzz_button).performClick();
        ShareBuzzActivity share = Robolectric.buildActivity(ShareBuzzActivity.class, started(detail, ShareBuzzActivity.class)).setup().get();
        share.findViewById(R.id.buzz_quantity_edit).performClick();
        TestSupport.waitFor("the quantity dialog", () -> ShadowDialog.getLatestDialog() != null);
        AlertDialog quantity = (AlertDialog) ShadowDialog.getLatestDialog();
        // Picker value 1 reads as 2 bulbs.
        findPicker(quantity.getWindow().getDecorView()).setValue(1);
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the quantity in the title", () -> !text(share.getWindow().getDecorView(), R.id.share_buzz_pin_title).equals("Switched to LED bulbs"));
        assertEquals("Switched 2 bulbs to LEDs", text(share.getWindow().getDecorView(), R.id.share_buzz_pin_title));
    }

    /** Job 7: a buzz's menu edits it; the changed message is sent and its quantity kept. */
    @Test
    public void editingABuzzUpdatesItsMessageAndKeepsItsQuantity() {
        logIn("ana@example.com", "greenleaf1", true);
        BuzzData ride = ownBuzz("Rode to campus in the sun");
        // The post screen is opened directly with the buzz's id in the target_id extra.
        CommentActivity post = Robolectric.buildActivity(CommentActivity.class, new Intent().putExtra("target_id", ride.id)).setup().get();
        TestSupport.waitFor("the post", () -> "Rode to campus in the sun".equals(text(post.getWindow().getDecorView(), R.id.message_text)));
        // The edit menu item starts ShareBuzzActivity, filled in with the post.
        shadowOf(post).clickMenuItem(R.id.edit_post);
        Intent editIntent = started(post, ShareBuzzActivity.class);
        // Worked: 4 miles times about 1.609 gives about 6.437, shown as 6.44 km.
        ShareBuzzActivity edit = Robolectric.buildActivity(ShareBuzzActivity.class, editIntent).setup().get();
        // the 4 miles of the post show in the user's kilometres
        assertEquals("Biked 6.44 km instead of driving", text(edit.getWindow().getDecorView(), R.id.share_buzz_pin_title));
        ((EditText) edit.findViewById(R.id.share_buzz_edit_field)).setText("Rode to campus in the rain");
        edit.findViewById(R.id.share_the_buzz_btn).performClick();
        TestSupport.waitFor("the update", edit::isFinishing);
        // Result code 194 marks an update, not a new buzz.
        assertEquals(194, shadowOf(edit).getResultCode());
        // Handing the result back makes the post screen reload and show the new message.
        shadowOf(post).receiveResult(editIntent, 194, shadowOf(edit).getResultIntent());
        TestSupport.waitFor("the new message", () -> "Rode to campus in the rain".equals(text(post.getWindow().getDecorView(), R.id.message_text)));
        BuzzData updated = ownBuzz("Rode to campus in the rain");
        // The quantity is still 4.0 miles after the save, so the kilometre figure shown was not
        // converted back and sent.
        assertEquals(4.0, updated.actions.get(0).quantityValue.value, 0.01);
    }

    /** The signed-in user's buzz with this message, as the server has it now. */
    private static BuzzData ownBuzz(String message) {
        // The user's own feed is fetched synchronously, first page, with every other filter left
        // null.
        FeedResponse feed = AppUtils.parseJson(FeedResponse.class, AppManager.getRequestManager().getSync(
                ApiEndpoints.getFeed("user/self/feed?access_token=", 0, null, null, null, null, null, null, null)), false);
        for (BuzzData buzz : feed.response.activities) {
            // The call is made on the expected message, so a buzz with a null message is skipped
            // rather than failing.
            if (message.equals(buzz.message)) {
                return buzz;
            }
        }
        // No buzz in the first page of the feed had that message.
        throw new AssertionError("no buzz \"" + message + "\"");
    }

    /** Job 8: a won challenge's prizes show page by page on the milestone screen, which OK closes. */
    @Test
    public void wonPrizeShowsOnTheMilestoneScreen() {
        // This account has won the winter challenge.
        logIn("ben@example.com", "sunpower2", true);
        ChallengeDetailActivity winter = Robolectric.buildActivity(ChallengeDetailActivity.class,
                DeepLink.intentForRoute("joulebug://challenge/ch-winter", RuntimeEnvironment.getApplication())).setup().get();
        // A one-element array lets the lambda keep the view it found, since the lambda can only
        // capture variables that are effectively final.
        View[] prize = new View[1];
        // The prize button has to be looked up among shown views only, so that a hidden copy with
        // the same id is not matched.
        TestSupport.waitFor("the prize button", () -> (prize[0] = shown(winter.getWindow().getDecorView(), R.id.prize_button)) != null);
        prize[0].performClick();
        MilestoneActivity milestone = TestSupport.follow(winter, MilestoneActivity.class);
        // The milestone screen takes the challenge's name as its title.
        assertEquals("Winter Warm-Up", milestone.getSupportActionBar().getTitle().toString());
        View page = milestone.findViewById(R.id.milestone_pager);
        assertEquals("Warm-Up champion mug", text(page, R.id.milestone_title));
        assertEquals("For the top scorer of the Warm-Up.", text(page, R.id.milestone_message));
        milestone.findViewById(R.id.milestone_okay_button).performClick();
        // OK finishes the screen at once, with no wait.
        assertTrue(milestone.isFinishing());
    }

    /** The first shown view with this id under root, or null. */
    private static View shown(View root, int id) {
        // isShown is true only when the view and all its ancestors are visible and attached. A
        // hidden match is skipped, but its children are still searched.
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            // The search is depth-first in child order, so the first shown match wins.
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Job 9: a profile without a real name gets the card asking for one, until it is dismissed. */
    @Test
    public void nameSuggestionShowsUntilDismissed() {
        // Sign-up mode 1 turns the email screen into the sign-up form, with a confirmation field
        // and an organization password.
        EmailLoginActivity signUp = Robolectric.buildActivity(EmailLoginActivity.class,
                new Intent().putExtra("sign_up_mode", 1)).setup().get();
        ((EditText) signUp.findViewById(R.id.email_address)).setText("j@example.com");
        ((EditText) signUp.findViewById(R.id.email_password)).setText("pinewood8");
        ((EditText) signUp.findViewById(R.id.confirm_email_password)).setText("pinewood8");
        ((EditText) signUp.findViewById(R.id.organization_password)).setText("windmill");
        // The nav bar tap submits the form.
        signUp.findViewById(R.id.onboarding_nav_bar).performClick();
        TestSupport.waitFor("the sign-up", () -> shadowOf(signUp).peekNextStartedActivity() != null);
        // the pin screen builds the suggestions the profile offers
        Robolectric.buildActivity(PinActivity.class).setup();
        // root_activity and the current profile open the signed-in user's own profile.
        Intent own = new Intent().putExtra("root_activity", true).putExtra("profile_key", AppManager.currentProfile);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, own).setup().get();
        // The card is added after the profile loads, so the test waits for a shown title.
        TestSupport.waitFor("the suggestion", () -> shown(profile.getWindow().getDecorView(), R.id.suggestion_title) != null);
        assertEquals(profile.getString(R.string.who_is_that_masked_man),
                ((TextView) shown(profile.getWindow().getDecorView(), R.id.suggestion_title)).getText().toString());
        // its button opens the name editor, the profile change the card asks for
        shown(profile.getWindow().getDecorView(), R.id.suggestion_action_button).performClick();
        // The card's button opens the name editor dialog.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // A new profile screen shows the card again, since opening the editor did not count as
        // dismissing it.
        ProfileActivity again = Robolectric.buildActivity(ProfileActivity.class, own).setup().get();
        TestSupport.waitFor("the suggestion again", () -> shown(again.getWindow().getDecorView(), R.id.suggestion_dismiss_button) != null);
        shown(again.getWindow().getDecorView(), R.id.suggestion_dismiss_button).performClick();
        ProfileActivity later = Robolectric.buildActivity(ProfileActivity.class, own).setup().get();
        // The clock is run for a second because an absence cannot be waited for. Any load that
        // would add the card gets its chance first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Once dismissed, the card no longer appears.
        assertNull(shown(later.getWindow().getDecorView(), R.id.suggestion_title));
    }

    /** A pin's daily limit: the server refuses a buzz too many, and the pin then gives the reason. */
    @Test
    public void buzzOverTheDailyLimitIsRefused() {
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        PinDetailActivity detail = openPin(pins, tab(pins, 0), 0);
        page(detail).findViewById(R.id.buzz_button).performClick();
        // One intent is reused to build a new share screen for every attempt.
        Intent intent = started(detail, ShareBuzzActivity.class);
        // The pin allows three buzzes a day, and each pass through the loop posts one of them.
        for (int i = 0; i < 3; i++) {
            ShareBuzzActivity share = Robolectric.buildActivity(ShareBuzzActivity.class, intent).setup().get();
            share.findViewById(R.id.share_the_buzz_btn).performClick();
            TestSupport.waitFor("buzz " + i, share::isFinishing);
        }
        ShareBuzzActivity refused = Robolectric.buildActivity(ShareBuzzActivity.class, intent).setup().get();
        refused.findViewById(R.id.share_the_buzz_btn).performClick();
        // The fourth post is refused, and the server's reason is shown in a dialog.
        TestSupport.waitFor("the refusal", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialogText(dialog).contains("3 times a day"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Answering the dialog disables the post button.
        TestSupport.waitFor("the disabled screen", () -> !refused.findViewById(R.id.share_the_buzz_btn).isEnabled());
        // The message field is replaced with the timeout string.
        assertEquals(refused.getString(R.string.timeout), text(refused.getWindow().getDecorView(), R.id.share_buzz_edit_field));

        // The pin is opened again from tab 0 to check that its buzz button now shows the limit.
        View button = page(openPin(pins, tab(pins, 0), 0)).findViewById(R.id.buzz_button);
        assertFalse(button.isEnabled());
        assertEquals("Come back tomorrow", ((TextView) button).getText().toString());
    }

    /** Game data is fetched again only once its 15 minutes have passed. */
    @Test
    public void gameDataIsRefreshedOnlyAfterItsInterval() {
        logIn("ana@example.com", "greenleaf1", true);
        // Both are filled by the game-data fetch that follows the log-in.
        TestSupport.waitFor("the game data", () -> AppManager.impactConversions != null && AppManager.badges != null);
        // prefs_last_data_refresh holds the time of the last fetch, in milliseconds.
        long loaded = AppManager.getPreferences().getLong("prefs_last_data_refresh", 0);
        ActivityController<PinActivity> screen = Robolectric.buildActivity(PinActivity.class).setup();
        // A newly created pin screen fetches again, even within the interval.
        TestSupport.waitFor("a refresh on a new pin screen", () -> AppManager.getPreferences().getLong("prefs_last_data_refresh", 0) > loaded);
        long refreshed = AppManager.getPreferences().getLong("prefs_last_data_refresh", 0);
        screen.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // A pause and resume within 15 minutes leaves the timestamp unchanged, so no fetch was
        // made.
        assertEquals(refreshed, AppManager.getPreferences().getLong("prefs_last_data_refresh", 0));
        // Worked: 16 × 60 × 1000 is 960000 ms, past the 900000 ms of 15 minutes.
        AppManager.getPreferences().edit().putLong("prefs_last_data_refresh", refreshed - 16 * 60 * 1000).apply();
        screen.pause().resume();
        // With the stored time now old enough, the next resume fetches again.
        TestSupport.waitFor("a refresh after 15 minutes", () -> AppManager.getPreferences().getLong("prefs_last_data_refresh", 0) > refreshed);
    }

    /** Job 6: with the social brand, a ticked and connected Facebook box shares the buzz there too. */
    @Test
    public void buzzIsSharedToFacebookOnceConnected() {
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        // The active user id is switched to "JB" after the log-in, and the share screen then
        // offers the Facebook box.
        AppManager.setActiveUserId("JB");
        // Tab 1, row 1 is the second Water pin.
        PinDetailActivity detail = openPin(pins, tab(pins, 1), 1);
        page(detail).findViewById(R.id.buzz_button).performClick();
        ShareBuzzActivity share = Robolectric.buildActivity(ShareBuzzActivity.class, started(detail, ShareBuzzActivity.class)).setup().get();
        // Ticking the box while not connected asks for confirmation before connecting.
        share.findViewById(R.id.facebook_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // the log-in, then the publish permission, each through the Facebook stand-in
        for (int i = 0; i < 2; i++) {
            // the permission is asked for a moment after the connect, so the clock is let run
            TestSupport.waitFor("the Facebook screen", () -> {
                // The clock runs inside the condition, so every poll moves it 100 ms and the
                // delayed request can fire.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                return shadowOf(share).peekNextStartedActivity() != null;
            });
            Intent login = shadowOf(share).getNextStartedActivity();
            // FacebookActivity is built from the intent the SDK started, and sets its own result.
            FacebookActivity facebook = Robolectric.buildActivity(FacebookActivity.class, login).setup().get();
            // The result is handed back to the share screen, which moves on to the next step or
            // finishes connecting.
            shadowOf(share).receiveResult(login, shadowOf(facebook).getResultCode(), shadowOf(facebook).getResultIntent());
        }
        TestSupport.waitFor("the connected box", () -> ((CheckBox) share.findViewById(R.id.facebook_btn)).isChecked()
                && AppManager.getPreferences().getBoolean("isFacebookConnected", false));
        share.findViewById(R.id.share_the_buzz_btn).performClick();
        TestSupport.waitFor("the buzz", share::isFinishing);
        // The buzz goes to the public connector and to Facebook, in that order.
        assertEquals(Arrays.asList("public", "facebook"), AppManager.buzzResponse.mConnectors);
    }

    private static NumberPicker findPicker(View view) {
        // The search is depth-first and returns the first NumberPicker found. A null result would
        // make the callers' setValue throw.
        if (view instanceof NumberPicker) {
            return (NumberPicker) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                NumberPicker found = findPicker(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Job 10: the video plays through the player stand-in, or opens in the browser without it. */
    @Test
    public void videoPlaysInThePlayerOrFallsBackToTheBrowser() {
        logIn("ana@example.com", "greenleaf1", true);
        // The extra named mYouTube carries the whole pin, taken from the game data loaded at
        // log-in.
        Intent videos = new Intent(RuntimeEnvironment.getApplication(), AllVideosActivity.class)
                .putExtra("mYouTube", AppManager.gameData.getPinFromId("pin-bike"));
        AllVideosActivity all = Robolectric.buildActivity(AllVideosActivity.class, videos).setup().get();
        ListView list = all.findViewById(R.id.list_view);
        // The list shows the pin's two videos once their details have arrived.
        TestSupport.waitFor("the videos", () -> list.getChildCount() == 2);
        assertEquals("Locking your bike right", text(list.getChildAt(1), R.id.video_title));
        // The click goes through the shadow, which calls the list's item-click listener for
        // position 1.
        shadowOf(list).performItemClick(1);
        Intent play = started(all, VideoActivity.class);

        VideoActivity browser = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        // With no YouTube app installed, the screen finishes at once and opens the video in the
        // browser instead.
        assertTrue(browser.isFinishing());
        // The browser is given the video's embed URL, built from its id.
        assertEquals("http://www.youtube.com/embed/vid-bike-lock", shadowOf(browser).getNextStartedActivity().getDataString());

        PackageInfo youtube = new PackageInfo();
        youtube.packageName = "com.google.android.youtube";
        youtube.applicationInfo = new ApplicationInfo();
        youtube.applicationInfo.packageName = youtube.packageName;
        youtube.applicationInfo.enabled = true;
        // Installing an enabled package with the YouTube app's name makes the player path
        // available.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(youtube);
        VideoActivity player = Robolectric.buildActivity(VideoActivity.class, play).setup().get();
        // With that package present, the screen stays open and plays the video.
        assertFalse(player.isFinishing());
        // The first child of youtube_view shows the playing video's id.
        TextView screen = (TextView) ((ViewGroup) player.findViewById(R.id.youtube_view)).getChildAt(0);
        assertEquals("\u25B6 vid-bike-lock", screen.getText().toString());

        // Videos whose details fail to load still end the spinner.
        TestSupport.stopServer();
        // With the server stopped, every details request fails.
        AllVideosActivity offline = Robolectric.buildActivity(AllVideosActivity.class, videos).setup().get();
        // The spinner still has to end, even though no video loaded.
        TestSupport.waitFor("the spinner's end", () -> offline.findViewById(R.id.progress_layout).getVisibility() == View.GONE);
    }

    /** The pin screen's drawer reaches each section as a root screen; Settings is in the own profile's menu. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawerOpensEachSectionAndTheProfileMenuOpensSettings() {
        PinActivity pins = logIn("ana@example.com", "greenleaf1", true);
        DrawerLayout drawer = pins.findViewById(R.id.drawer_layout);
        // The toolbar's home item opens the drawer.
        shadowOf(pins).clickMenuItem(android.R.id.home);
        // the drawer slides in as the clock runs, on the frame the screenshot draws
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The screenshot is taken once the drawer has slid fully in.
        TestSupport.screenshot(pins, "drawer");
        assertTrue(drawer.isDrawerVisible(GravityCompat.START));

        // The rows and the screens are parallel lists in the same order, so row i must start
        // screen i. The first row starts another pin screen.
        int[] rows = {R.id.nav_buzz, R.id.nav_feed, R.id.nav_challenges, R.id.nav_notifications, R.id.nav_profile};
        List<Class<? extends BaseActivity>> screens = Arrays.asList(PinActivity.class, FeedActivity.class,
                ChallengeActivity.class, NotificationActivity.class, ProfileActivity.class);
        BaseActivity screen = null;
        for (int i = 0; i < rows.length; i++) {
            pins.findViewById(rows[i]).performClick();
            // Each row is clicked on the same pin screen, and the started screen is followed from
            // it.
            screen = TestSupport.follow(pins, screens.get(i));
            // Drawer sections open as root screens, which is what isRootActivity shows.
            assertTrue(screen.isRootActivity);
        }
        // After the loop, screen is the profile screen, whose toolbar has the settings item.
        Toolbar bar = screen.findViewById(R.id.toolbar);
        // performIdentifierAction returns true only if the item was found and handled.
        assertTrue(bar.getMenu().performIdentifierAction(R.id.settings_button, 0));
        assertEquals(SettingsActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }
}
