/*
 * Robolectric tests drive the feed, comment, likes, more-stories, notification and single-page
 * screens through their real views, against the server that TestSupport starts before each test
 * and stops after it. Every test signs in through the e-mail log-in screen first, then reaches
 * screens either by deep-link routes or by tapping rows. It then waits on the main looper until
 * the server's answers show up in the lists. Screens opened for a result are tracked through
 * lastRequest, so a child's result code and intent can be handed back to its host with
 * receiveResult, as returning from the screen would do. Rows are found by the text they show
 * rather than by position.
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
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.EditText;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.activity.ChallengeActivity;
import com.lanretro.joulebug.activity.ChallengeDetailActivity;
import com.lanretro.joulebug.activity.CommentActivity;
import com.lanretro.joulebug.activity.EmailLoginActivity;
import com.lanretro.joulebug.activity.FeedActivity;
import com.lanretro.joulebug.activity.LikesActivity;
import com.lanretro.joulebug.activity.MoreStoriesActivity;
import com.lanretro.joulebug.activity.NotificationActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.activity.SinglePageActivity;
import com.lanretro.joulebug.activity.TrophyCaseFullViewActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.pbj.carebug.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Function;

import api.ApiEndpoints;
import app.account.AppManager;

/**
 * Feeds, comments, likes, more stories, notifications, deep links and single pages, against the
 * API server stand-in. The seed's nation feed, newest first: Cara's shower, Ben's unplug, Ana's
 * bike ride (liked by Ben, commented by Cara), Ben's compost, Cara's faucet, Ana's lights-out
 * (with a photo) grouped with her LED post, then older posts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class FeedTest {

    /** The request intent of the screen last opened by open(..), to hand its result back. */
    private Intent lastRequest;

    /**
     * Runs before each test, so each one starts from a restarted app state with the server already
     * running.
     */
    @Before
    public void setUp() {
        TestSupport.restart();
        TestSupport.startServer();
    }

    @After
    public void tearDown() {
        TestSupport.stopServer();
    }

    // -- jobs

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void feedListsGroupedRowsAndReloads() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        ListView list = feed.findViewById(R.id.list_view);
        // The newest post stands alone in its row, so its more-stories link stays hidden.
        View shower = row(list, "Four-minute shower");
        assertEquals("Cara Lind", text(shower, R.id.feed_user_name));
        assertEquals(View.GONE, shower.findViewById(R.id.feed_more_stories).getVisibility());
        // The counts label uses the "N likes · M comments" form; this post starts with one like
        // and one comment.
        assertEquals("1 likes · 1 comments", text(row(list, "Rode to campus"), R.id.feed_counts));
        // This post is grouped with one other post by the same author, so its row carries the
        // photo and a link counting the one other post.
        View lights = row(list, "Lights out in the study room");
        assertEquals(View.VISIBLE, lights.findViewById(R.id.feed_photo).getVisibility());
        assertEquals("1 more from Ana Rivera", text(lights, R.id.feed_more_stories));
        TestSupport.screenshot(feed, "feed");

        // A pull starts a reload; waiting until the layout stops refreshing means the reload's
        // answer has been applied, and the newest post must still be listed after it.
        pull(feed.findViewById(R.id.swipe_refresh));
        TestSupport.waitFor("the reload", () -> !((SwipeRefreshLayout) feed.findViewById(R.id.swipe_refresh)).isRefreshing());
        assertNotNull(row(list, "Four-minute shower"));
    }

    @Test
    public void likeFromFeedAndUnlikeFromComments() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        ListView list = feed.findViewById(R.id.list_view);
        // Liking from the feed row changes both the row's counts and the button's label, but only
        // once the server has answered, hence the wait on the counts.
        row(list, "Four-minute shower").findViewById(R.id.feed_like).performClick();
        TestSupport.waitFor("the like", () -> "1 likes · 0 comments".equals(text(row(list, "Four-minute shower"), R.id.feed_counts)));
        assertEquals("Unlike", text(row(list, "Four-minute shower"), R.id.feed_like));
        // the server keeps it: a reload shows it again
        pull(feed.findViewById(R.id.swipe_refresh));
        TestSupport.waitFor("the reload", () -> !((SwipeRefreshLayout) feed.findViewById(R.id.swipe_refresh)).isRefreshing());
        assertEquals("1 likes · 0 comments", text(row(list, "Four-minute shower"), R.id.feed_counts));

        // open records the row's request in lastRequest, which back(..) later uses to hand the
        // comment screen's result to the feed.
        CommentActivity comments = open(feed, row(list, "Four-minute shower"), CommentActivity.class);
        assertEquals("1 LIKE", ((TextView) comments.findViewById(R.id.likes_text)).getText().toString());
        // Unliking from the comment screen's menu brings the likes to zero, and the likes bar is
        // hidden once that happens.
        shadowOf(comments).clickMenuItem(R.id.unlike_post);
        TestSupport.waitFor("the unlike", () -> comments.findViewById(R.id.likes_layout).getVisibility() == View.GONE);
        // The feed row shows the unlike only after back(..) has passed the comment screen's result
        // to it and the looper has run.
        back(feed, comments);
        assertEquals("0 likes · 0 comments", text(row(list, "Four-minute shower"), R.id.feed_counts));
        assertEquals("Like", text(row(list, "Four-minute shower"), R.id.feed_like));
    }

    @Test
    public void addEditDeleteAndReportComments() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        CommentActivity comments = open(feed, row(feed.findViewById(R.id.list_view), "Rode to campus"), CommentActivity.class);
        ListView list = comments.findViewById(R.id.list_view);

        // Typing the full name is not enough for a mention; pickMention fires the suggestion's
        // click listener, which is what turns the name into a link.
        MultiAutoCompleteTextView input = comments.findViewById(R.id.comment_text);
        input.setText("Thanks Ben Okafor");
        pickMention(input, "Ben Okafor");
        comments.findViewById(R.id.post_comment).performClick();
        TestSupport.waitFor("the new comment", () -> row(list, "Thanks Ben Okafor") != null);
        CharSequence posted = ((TextView) row(list, "Thanks Ben Okafor").findViewById(R.id.comment_1_message)).getText();
        // Exactly one clickable span is expected: the one mention picked above.
        assertEquals(1, ((Spanned) posted).getSpans(0, posted.length(), ClickableSpan.class).length);

        // Tapping one's own comment offers an edit option; choosing it relabels the post button
        // Edit, so the next post replaces the comment instead of adding one.
        clickRow(list, "Thanks Ben Okafor");
        chooseItem("Edit comment");
        assertEquals("Edit", ((TextView) comments.findViewById(R.id.post_comment)).getText().toString());
        input.setText("Thanks again Ben Okafor");
        comments.findViewById(R.id.post_comment).performClick();
        TestSupport.waitFor("the edited comment", () -> row(list, "Thanks again Ben Okafor") != null);

        // Removing asks for a confirmation; the wait also checks the other commenter's comment is
        // still there, so only the removed comment disappears.
        clickRow(list, "Thanks again Ben Okafor");
        chooseItem("Remove comment");
        confirm();
        // row(..) matches substrings, so "Thanks again" finds the edited comment without its full
        // text.
        TestSupport.waitFor("the removal", () -> row(list, "Thanks again") == null && row(list, "Nice ride!") != null);

        // A comment by another user offers a report option, and the server's answer to the report
        // shows as a toast starting with a thanks.
        clickRow(list, "Nice ride!");
        chooseItem(comments.getString(R.string.report_inappropriate));
        confirm();
        TestSupport.waitFor("the report's answer", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Thanks"));
    }

    @Test
    public void ownBuzzEditPhotoRemovalAndDeletion() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        ListView list = feed.findViewById(R.id.list_view);
        CommentActivity lights = open(feed, row(list, "Lights out in the study room"), CommentActivity.class);
        // The header picture is tapped for its options; after removal is confirmed, the header
        // hides the picture once the server answers.
        View picture = lights.findViewById(R.id.post_picture_header_layout);
        assertEquals(View.VISIBLE, picture.getVisibility());
        picture.performClick();
        chooseItem(lights.getString(R.string.remove_photo));
        confirm();
        TestSupport.waitFor("the photo removal", () -> picture.getVisibility() == View.GONE);

        shadowOf(lights).clickMenuItem(R.id.edit_post);
        // The edit request is peeked before follow so the same intent can be given to
        // receiveResult below.
        Intent editRequest = shadowOf(lights).peekNextStartedActivity();
        ShareBuzzActivity edit = TestSupport.follow(lights, ShareBuzzActivity.class);
        ((EditText) edit.findViewById(R.id.share_buzz_edit_field)).setText("Lights out all evening");
        edit.findViewById(R.id.share_the_buzz_btn).performClick();
        TestSupport.waitFor("the update", edit::isFinishing);
        // Hands the edit screen's result to the comment screen, which then shows the updated
        // message.
        shadowOf(lights).receiveResult(editRequest, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        assertEquals("Lights out all evening", ((TextView) lights.findViewById(R.id.message_text)).getText().toString());
        back(feed, lights);
        // Back on the feed, the edited post's row shows the new text and no longer shows the
        // removed photo.
        assertEquals(View.GONE, row(list, "Lights out all evening").findViewById(R.id.feed_photo).getVisibility());

        CommentActivity bike = open(feed, row(list, "Rode to campus"), CommentActivity.class);
        // Deleting the post finishes the comment screen; once its result reaches the feed the row
        // is gone, and the reload afterwards shows the server no longer lists the post either.
        shadowOf(bike).clickMenuItem(R.id.remove_post);
        confirm();
        TestSupport.waitFor("the deletion", bike::isFinishing);
        shadowOf(feed).receiveResult(lastRequest, shadowOf(bike).getResultCode(), shadowOf(bike).getResultIntent());
        assertNull(row(list, "Rode to campus"));
        pull(feed.findViewById(R.id.swipe_refresh));
        TestSupport.waitFor("the reload", () -> !((SwipeRefreshLayout) feed.findViewById(R.id.swipe_refresh)).isRefreshing());
        assertNull(row(list, "Rode to campus"));
    }

    @Test
    public void buzzOpensItsPinAndProfiles() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        CommentActivity bike = open(feed, row(feed.findViewById(R.id.list_view), "Rode to campus"), CommentActivity.class);
        // The pin opens pin detail with the whole Pin object as a serializable extra under
        // "pinData".
        bike.findViewById(R.id.pin).performClick();
        Intent pin = shadowOf(bike).getNextStartedActivity();
        assertEquals(PinDetailActivity.class.getName(), pin.getComponent().getClassName());
        assertEquals("pin-bike", ((Pin) pin.getSerializableExtra("pinData")).id);

        // openedProfile consumes each started intent, so this call reads the title's profile and
        // the next one reads the commenter's.
        bike.findViewById(R.id.post_title).performClick();
        assertEquals("u-ana", openedProfile(bike));
        ListView list = bike.findViewById(R.id.list_view);
        row(list, "Nice ride!").findViewById(R.id.comment_1_user).performClick();
        assertEquals("u-cara", openedProfile(bike));
    }

    @Test
    public void likesListOpensTheLikersProfile() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        CommentActivity bike = open(feed, row(feed.findViewById(R.id.list_view), "Rode to campus"), CommentActivity.class);
        // The likes bar opens the likers list as a new screen, which loads its rows from the
        // server.
        bike.findViewById(R.id.likes_layout).performClick();
        LikesActivity likes = TestSupport.follow(bike, LikesActivity.class);
        ListView list = likes.findViewById(R.id.list_view);
        TestSupport.waitFor("the likers", () -> row(list, "Ben Okafor") != null);
        // Position 0 holds only because the post has a single liker, who is therefore the first
        // row.
        list.performItemClick(row(list, "Ben Okafor"), 0, 0);
        assertEquals("u-ben", openedProfile(likes));
    }

    @Test
    public void moreStoriesChangesComeBackToTheFeed() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        ListView list = feed.findViewById(R.id.list_view);
        row(list, "Lights out in the study room").findViewById(R.id.feed_more_stories).performClick();
        // The more-stories request is peeked here because it is started through follow rather than
        // open, so lastRequest never holds it.
        Intent storiesRequest = shadowOf(feed).peekNextStartedActivity();
        MoreStoriesActivity stories = TestSupport.follow(feed, MoreStoriesActivity.class);
        ListView storyList = stories.findViewById(R.id.list_view);
        // The group holds two posts: the grouped post itself and the one more that its link
        // counts.
        TestSupport.waitFor("the stories", () -> storyList.getChildCount() == 2);

        // This open overwrites lastRequest with the stories screen's request, which is why the
        // feed's request was saved separately above.
        CommentActivity lights = open(stories, row(storyList, "Lights out in the study room"), CommentActivity.class);
        shadowOf(lights).clickMenuItem(R.id.remove_post);
        confirm();
        TestSupport.waitFor("the deletion", lights::isFinishing);
        shadowOf(stories).receiveResult(lastRequest, shadowOf(lights).getResultCode(), shadowOf(lights).getResultIntent());
        // The stories screen drops the deleted post once it receives the comment screen's result,
        // leaving one row.
        TestSupport.waitFor("one story left", () -> storyList.getChildCount() == 1);

        // Leaving the stories screen hands its result to the feed; after the looper runs, the
        // deleted post and the group's link are both gone while other rows remain.
        stories.onBackPressed();
        shadowOf(feed).receiveResult(storiesRequest, shadowOf(stories).getResultCode(), shadowOf(stories).getResultIntent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(row(list, "Lights out in the study room"));
        assertNull(row(list, "more from Ana Rivera"));
        assertNotNull(row(list, "Rode to campus"));
    }

    @Test
    public void notificationsOpenTargetsAndAreMarkedRead() {
        signIn("ana@example.com", "greenleaf1");
        // Signing in loads the notification counts, and the seed has unread notifications for this
        // user.
        assertTrue(AppManager.notificationCounts.notificationCenter > 0);
        NotificationActivity center = start("joulebug://notifications", NotificationActivity.class);
        ListView list = center.findViewById(R.id.list_view);
        TestSupport.waitFor("the notifications", () -> row(list, "Ben Okafor liked your buzz") != null);
        assertNotNull(row(list, "Cara Lind commented on your buzz"));
        // Opening the notification center marks its notifications read, which brings the unread
        // count to zero.
        TestSupport.waitFor("the read marking", () -> AppManager.notificationCounts.notificationCenter == 0);

        // A like notification opens the single-page screen aimed at the liked buzz's owner, here
        // the signed-in user's id.
        row(list, "Ben Okafor liked your buzz").performClick();
        Intent target = shadowOf(center).getNextStartedActivity();
        assertEquals(SinglePageActivity.class.getName(), target.getComponent().getClassName());
        assertEquals("u-ana", target.getStringExtra("target_id"));

        // the server marked them read: the list loaded again shows them read
        center.onResume();
        // Status is read from the first adapter item, so it checks the server's data rather than a
        // row's text.
        TestSupport.waitFor("the reload", () -> "Read".equals(((NotificationResponse) list.getItemAtPosition(0)).status));
    }

    @Test
    public void deepLinksOpenTheirScreensWithTheLinkedId() {
        signIn("ana@example.com", "greenleaf1");
        // Any activity can serve as the context for building intents; a set-up feed screen is
        // used.
        Activity any = Robolectric.buildActivity(FeedActivity.class).setup().get();
        // assertLink checks the target screen and also that DeepLink reads the same id back from
        // the intent's data for that link type.
        assertLink(any, "joulebug://badge/badge-pedal-power", TrophyCaseFullViewActivity.class, "badge", "badge-pedal-power");
        assertLink(any, "joulebug://pin/pin-bike", PinDetailActivity.class, "pin", "pin-bike");
        assertLink(any, "joulebug://challenge/ch-winter", ChallengeDetailActivity.class, "challenge", "ch-winter");
        // Challenge links also carry the id as a plain "challengeID" extra, which the challenge
        // screen reads.
        assertEquals("ch-winter", link(any, "joulebug://challenge/ch-winter").getStringExtra("challengeID"));
        // Community and profile links both open with a Profile extra whose id is the one in the
        // route.
        assertEquals("com-gardeners", ((Profile) link(any, "joulebug://community/com-gardeners").getSerializableExtra("profile_key")).id);
        assertEquals("u-cara", ((Profile) link(any, "joulebug://profile/u-cara").getSerializableExtra("profile_key")).id);
        assertEquals(FeedActivity.class.getName(), link(any, "joulebug://feed").getComponent().getClassName());
        assertEquals(ChallengeActivity.class.getName(), link(any, "joulebug://leaderboard").getComponent().getClassName());
        assertEquals(NotificationActivity.class.getName(), link(any, "joulebug://notifications").getComponent().getClassName());
        // A feed route with an id goes to the single-page screen with that id as "target_id".
        assertEquals("u-cara", link(any, "joulebug://feed/u-cara").getStringExtra("target_id"));
        // A route type DeepLink does not know yields no intent at all.
        assertNull(link(any, "joulebug://unknown/1"));
    }

    @Test
    public void singlePagesShowTheTargetsFeedAndLeaderboard() {
        signIn("ana@example.com", "greenleaf1");
        // A single-page feed for another user shows only that user's posts, so a post by someone
        // else is absent.
        SinglePageActivity feed = start("joulebug://feed/u-cara", SinglePageActivity.class);
        ListView list = feed.findViewById(R.id.list_view);
        TestSupport.waitFor("Cara's feed", () -> row(list, "Four-minute shower") != null);
        assertNull(row(list, "Rode to campus"));
        assertEquals("Feed", feed.getTitle().toString());

        // A leaderboard route with an organization id lists that organization's entries, so a user
        // outside it is absent.
        SinglePageActivity leaderboard = start("joulebug://leaderboard/org-greenfield", SinglePageActivity.class);
        ListView board = leaderboard.findViewById(R.id.list_view);
        TestSupport.waitFor("the leaderboard", () -> row(board, "Ben Okafor") != null);
        assertNotNull(row(board, "Ana Rivera"));
        assertNull(row(board, "Cara Lind"));
    }

    // -- rules and error paths

    @Test
    public void blankCommentCannotBePosted() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        CommentActivity comments = open(feed, row(feed.findViewById(R.id.list_view), "Four-minute shower"), CommentActivity.class);
        EditText input = comments.findViewById(R.id.comment_text);
        // Whitespace-only text keeps the post button disabled; any non-blank text enables it.
        input.setText("   ");
        assertFalse(comments.findViewById(R.id.post_comment).isEnabled());
        input.setText("Nice");
        assertTrue(comments.findViewById(R.id.post_comment).isEnabled());
    }

    @Test
    public void othersBuzzOffersReportAndLikeOnly() {
        FeedActivity feed = openFeed("ana@example.com", "greenleaf1");
        CommentActivity shower = open(feed, row(feed.findViewById(R.id.list_view), "Four-minute shower"), CommentActivity.class);
        // Tapping the header of another user's post offers exactly two options, report first and
        // then like.
        shower.findViewById(R.id.header_layout).performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(2, menu.getListView().getAdapter().getCount());
        assertEquals(shower.getString(R.string.report_inappropriate), menu.getListView().getAdapter().getItem(0));
        assertEquals("Like", menu.getListView().getAdapter().getItem(1));

        // A like that fails leaves the post unliked.
        menu.dismiss();
        // With the server stopped the like request fails; the wait compares against menu so the
        // earlier options dialog is not taken for the error dialog.
        TestSupport.stopServer();
        shadowOf(shower).clickMenuItem(R.id.like_post);
        TestSupport.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != menu
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The negative button closes the error; reopening the header options then still offers
        // Like, because the failed like was not kept.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        shower.findViewById(R.id.header_layout).performClick();
        assertEquals("Like", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(1));
    }

    @Test
    public void feedServerErrorShowsItsMessageAndRetry() {
        signIn("ana@example.com", "greenleaf1");
        // The server has no user with this id, and its error message is shown as sent.
        SinglePageActivity feed = start("joulebug://feed/u-nobody", SinglePageActivity.class);
        TestSupport.waitFor("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("There is no user u-nobody.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The positive button of the error dialog leads to the no-network notice rather than
        // another load.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.waitFor("the retry notice", () -> feed.findViewById(R.id.no_network).isShown());
    }

    @Test
    public void emptyFeedAndNotificationsShowNotices() {
        // This user has no notifications in the seed, so the center shows its empty notice.
        signIn("cara@example.com", "riverstone3");
        NotificationActivity center = start("joulebug://notifications", NotificationActivity.class);
        TestSupport.waitFor("the empty notice", () -> center.findViewById(R.id.no_notifications).isShown());
        // This user has no posts, so the single-page feed shows its empty-feed notice.
        SinglePageActivity feed = start("joulebug://feed/u-dan-northwind", SinglePageActivity.class);
        TestSupport.waitFor("the empty feed notice", () -> feed.findViewById(R.id.no_feed).isShown());
    }

    @Test
    public void scrollingWhileAPageLoadsShowsNoRowTwice() {
        signIn("cara@example.com", "riverstone3");
        // Thirty new posts give the feed more than one page; unfollowing and following again each
        // round adds entries to the followed user's notifications, which the later wait for more
        // than 20 relies on.
        for (int i = 1; i <= 30; i++) {
            AppManager.getRequestManager().postSync(ApiEndpoints.createBuzz("pin-bike", "Ride number " + i, null, null, null, null));
            AppManager.getRequestManager().postSync(ApiEndpoints.setFollowing(false, "u-ben"));
            AppManager.getRequestManager().postSync(ApiEndpoints.setFollowing(true, "u-ben"));
        }
        SinglePageActivity feed = start("joulebug://feed/u-cara", SinglePageActivity.class);
        ListView list = feed.findViewById(R.id.list_view);
        // The newest post appearing shows the first page has loaded, newest first.
        TestSupport.waitFor("Cara's feed", () -> row(list, "Ride number 30") != null);
        // a pull while the next page is on its way brings back the whole first page, newest first
        pullWhileAPageLoads(list, feed.findViewById(R.id.swipe_refresh));
        assertEquals("Ride number 30", ((BuzzData) list.getItemAtPosition(0)).message);
        // At least 25 rows means the pull brought back the whole first page, not just the rows
        // that were on screen.
        assertTrue(list.getCount() - list.getFooterViewsCount() >= 25);
        // Scrolls on while the next page is still being applied; the check below then fails if any
        // post appears twice.
        scrollWhileLoading(list);
        TestSupport.waitFor("the second page", () -> list.getAdapter().getCount() > 30);
        assertNoRowTwice(list, item -> ((BuzzData) item).id);

        // Ben signs in on the same device; what Cara's screens opened is left behind
        while (shadowOf(feed).getNextStartedActivity() != null) {
        }
        // Signing in again switches the session to another user without restarting the app.
        signIn("ben@example.com", "sunpower2");
        NotificationActivity center = start("joulebug://notifications", NotificationActivity.class);
        ListView notices = center.findViewById(R.id.list_view);
        TestSupport.waitFor("the notifications", () -> notices.getAdapter().getCount() > 20);
        // The newest id is recorded so the pull can be checked to bring the same notification back
        // to the top.
        String newest = ((NotificationResponse) notices.getItemAtPosition(0)).id;
        pullWhileAPageLoads(notices, center.findViewById(R.id.swipe_refresh));
        assertEquals(newest, ((NotificationResponse) notices.getItemAtPosition(0)).id);
        // At least 24 rows shows the pull restored a full first page of notifications.
        assertTrue(notices.getCount() - notices.getFooterViewsCount() >= 24);
        scrollWhileLoading(notices);
        TestSupport.waitFor("the next page", () -> notices.getAdapter().getCount() > 30);
        // a pull, then scrolling on while the reload is out
        pull(center.findViewById(R.id.swipe_refresh));
        // Scrolls a screen further while the pull's reload is still out, so the reload and the
        // next page can overlap.
        notices.scrollListBy(notices.getHeight());
        // A read status on the top row marks the reload's answer as applied, since the center
        // marks its notifications read.
        TestSupport.waitFor("the reload", () -> "Read".equals(((NotificationResponse) notices.getItemAtPosition(0)).status));
        assertNoRowTwice(notices, item -> ((NotificationResponse) item).id);
    }

    // -- helpers

    /** Logs in through the e-mail screen and waits on the pin screen for the game data. */
    private void signIn(String email, String password) {
        // A started next screen means the log-in's answer has arrived; the pin screen is then
        // started, and the wait covers its game data and badges.
        EmailLoginActivity login = TestSupport.submitLogIn(email, password);
        TestSupport.waitFor("the log-in", () -> shadowOf(login).peekNextStartedActivity() != null);
        TestSupport.follow(login, PinActivity.class);
        TestSupport.waitFor("the game data", () -> AppManager.gameData != null && AppManager.badges != null);
    }

    private FeedActivity openFeed(String email, String password) {
        signIn(email, password);
        FeedActivity feed = start("joulebug://feed", FeedActivity.class);
        // The newest post showing means the feed's first page has loaded.
        TestSupport.waitFor("the feed", () -> row(feed.findViewById(R.id.list_view), "Four-minute shower") != null);
        return feed;
    }

    /** Starts the screen a deep link names. */
    private static <T extends Activity> T start(String route, Class<T> expected) {
        Intent intent = DeepLink.intentForRoute(route, RuntimeEnvironment.getApplication());
        // Asserting the component first makes a wrong route fail here with a clear message instead
        // of a cast error.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(expected, intent).setup().get();
    }

    private static Intent link(Activity activity, String route) {
        return DeepLink.intentForRoute(route, activity);
    }

    private static void assertLink(Activity activity, String route, Class<?> screen, String type, String id) {
        Intent intent = link(activity, route);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // DeepLink reads the id for the given type from the intent's data URI, and it must match
        // the id in the route.
        assertEquals(id, new DeepLink(intent.getData(), type, activity).getId());
    }

    /** Taps the row and starts the screen it opened for a result. */
    private <T extends Activity> T open(Activity host, View row, Class<T> expected) {
        row.performClick();
        // peek leaves the started intent in place for follow; it is kept in lastRequest, and each
        // call to open overwrites the previous one.
        lastRequest = shadowOf(host).peekNextStartedActivity();
        return TestSupport.follow(host, expected);
    }

    /** Leaves the screen with back and hands its result to the screen that opened it. */
    private void back(Activity host, Activity child) {
        child.onBackPressed();
        shadowOf(host).receiveResult(lastRequest, shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        // Running the main looper lets the host apply the result before the caller asserts on it.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String openedProfile(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so repeated calls step through the
        // started screens in order.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ProfileActivity.class.getName(), intent.getComponent().getClassName());
        return ((Profile) intent.getSerializableExtra("profile_key")).id;
    }

    /** Picks a name from the mention suggestions, as a tap on the drop-down does. */
    private static void pickMention(MultiAutoCompleteTextView input, String name) {
        // A new ListView using the input's adapter is given as the parent, so a listener that
        // reads the item from its parent finds the same suggestion.
        ListView suggestions = new ListView(input.getContext());
        suggestions.setAdapter(input.getAdapter());
        for (int i = 0; i < input.getAdapter().getCount(); i++) {
            if (name.equals(input.getAdapter().getItem(i))) {
                // Position and id are both i, matching the adapter's own index.
                input.getOnItemClickListener().onItemClick(suggestions, null, i, i);
                return;
            }
        }
        // Fails when no suggestion equals the name exactly, for instance when the list was not
        // filtered yet.
        throw new AssertionError("no suggestion " + name);
    }

    private static void clickRow(ListView list, String text) {
        View row = row(list, text);
        // A list item click needs the adapter position of the row, which getPositionForView works
        // out from the child view.
        list.performItemClick(row, list.getPositionForView(row), 0);
    }

    /** Taps the item with this label in the options dialog shown last. */
    private static void chooseItem(String label) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getAdapter().getCount(); i++) {
            // Items are compared with equals, so labels must match a suggestion's text exactly.
            if (label.equals(dialog.getListView().getAdapter().getItem(i))) {
                shadowOf(dialog).clickOnItem(i);
                return;
            }
        }
        throw new AssertionError("no option " + label);
    }

    /** Scrolls to the end, then on again once the next page has reached the app but is not yet shown. */
    private static void scrollWhileLoading(ListView list) {
        list.scrollListBy(list.getHeight());
        try {
            // Sleeping on the test thread runs no main-looper tasks, so the second scroll comes
            // before a page that has arrived is applied to the list.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        list.scrollListBy(list.getHeight());
    }

    /** Scrolls until the list asks for its next page, pulls while that page is on its way, and waits for the pull's answer. */
    private static void pullWhileAPageLoads(ListView list, SwipeRefreshLayout refresh) {
        // A change in the footer count is taken as the sign that the list asked for its next page;
        // after ten scrolls without one, the pull happens anyway.
        int footers = list.getFooterViewsCount();
        for (int i = 0; i < 10 && list.getFooterViewsCount() == footers; i++) {
            list.scrollListBy(list.getHeight());
        }
        pull(refresh);
        TestSupport.waitFor("the first page", () -> !refresh.isRefreshing());
    }

    private static void assertNoRowTwice(ListView list, Function<Object, String> id) {
        // Running the looper first applies any pending page before the ids are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Set<String> ids = new HashSet<>();
        // Footer views come after the data rows and carry no item, so they are left out of the
        // count.
        int rows = list.getCount() - list.getFooterViewsCount();
        for (int i = 0; i < rows; i++) {
            // HashSet.add returns false for an id already seen, which fails with the row's
            // position.
            assertTrue("row " + i + " shown twice", ids.add(id.apply(list.getItemAtPosition(i))));
        }
    }

    /** Confirms the dialog shown last. */
    private static void confirm() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Pulls the list down, as the swipe gesture does. */
    private static void pull(SwipeRefreshLayout layout) {
        try {
            // SwipeRefreshLayout has no getter for its refresh listener, so the private field is
            // read by reflection; a renamed field ends up as an AssertionError.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            // Setting refreshing first gives callers the state they wait to see cleared once the
            // reload ends.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown row holding the text, or null. */
    private static View row(ListView list, String text) {
        // Runs the main looper first, so answers already received reach the list before it is
        // searched.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only attached child views are searched, so a row scrolled off screen counts as absent; a
        // null here means not shown, not missing from the data.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (holds(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static boolean holds(View view, String text) {
        // Matches by substring and only in shown views, searching children depth first.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().contains(text)) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (holds(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String text(View row, int id) {
        // Throws if the row has no text view with that id.
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
