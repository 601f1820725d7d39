/*
 * Shows the signed-in user's notifications in a paged list with pull-to-refresh and endless
 * scrolling. onResume, a tap on the empty view and a pull each ask loadNotifications for a reload
 * from offset 0. A scroll near the end asks it to append the next page. The replies come back
 * through onComplete, which posts handleResponse to the UI thread. There the rows are cleared or
 * appended, passed to the AdapterUpdater, and all notifications are marked read. The reloading,
 * pageLoading and endReached flags decide which requests may be sent, and a reload that arrives
 * while a page is pending is held until that page answers.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.lanretro.joulebug.data.NotificationContent;
import com.lanretro.joulebug.data.NotificationPictureData;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.RoundedImageView;

import app.analytics.LocationHelper;

import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AppManager;
import app.account.AppUtils;
import app.account.EndlessScrollListener;

import adapters.AdapterUpdater;

import java.util.ArrayList;

import org.joda.time.DateTime;

public class NotificationActivity extends BaseActivity implements View.OnClickListener {
    private View noNotificationsView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private EndlessScrollListener endlessScrollListener;
    /**
     * The rows shown in the list. The adapter is built over this same list, and updateAdapter
     * passes it again after each change. Its size is also the offset for the next page.
     */
    private final ArrayList<NotificationResponse> notifications = new ArrayList<>();
    /**
     * True from a reload request until its response is handled. While it is set,
     * loadNotifications(false) returns at once.
     */
    private boolean reloading;
    /**
     * True only while a page request, not a reload, is in flight, because it is set from
     * !reloading when a request is sent. A reload asked for in the meantime waits for that page.
     */
    private boolean pageLoading;
    /**
     * Set when a page fails to parse or comes back empty. Every later loadNotifications call then
     * returns at once, including the reloads from onResume and the empty view, until onRefresh
     * clears it.
     */
    private boolean endReached;

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    public void onClick(View v) {
        // Tapping the empty-state view retries with a reload.
        if (v.getId() == R.id.no_notifications) {
            loadNotifications(true);
        }
    }

    @Override
    public void onComplete(int requestId, final String response) {
        // handleResponse touches views, so it is posted to the UI thread. super.onComplete then
        // runs on the calling thread, possibly before handleResponse does.
        runOnUiThread(() -> handleResponse(requestId, response));
        super.onComplete(requestId, response);
    }

    @SuppressLint("MissingSuperCall")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setupActivity is called in place of super.onCreate, which is why MissingSuperCall is
        // suppressed. It sets the list layout that initViews then looks up.
        super.setupActivity(savedInstanceState, false, R.layout.activity_list_view, 0, this.getString(R.string.notifications_activity));

        LocationHelper.requestLocationUpdate();

        setTitle(getString(R.string.notification_center));

        // If any of the four shared values is missing, the app is restarted. initViews still runs
        // afterwards.
        if (AppManager.currentProfile == null || AppManager.accessToken == null || AppManager.gameData == null || AppManager.badges == null) {
            AppUtils.restartApp(this, null);
        }
        initViews();
    }

    @Override
    public void onError(int requestId, String response, String errorMessage) {
        // An error for any request id leads to the same reset on the UI thread.
        runOnUiThread(this::handleError);
    }

    @Override
    public void onResume() {
        super.onResume();
        AppUtils.trackScreen(this, "notifications");

        // Each return to the screen reloads from offset 0, unless endReached is set.
        loadNotifications(true);
    }
    /**
     * This runs on the UI thread. The spinner is reset before the request id is checked, so every
     * completed request clears it; the list footer goes when a page arrives.
     */
    private void handleResponse(int requestId, String response) {
        swipeRefreshLayout.setRefreshing(false);

        switch (requestId) {
            case 372:
                // A page that answers after a reload was asked for is dropped, and the reload is
                // sent in its place.
                if (pageLoading && reloading) {
                    pageLoading = false;
                    loadNotifications(true);
                    break;
                }
                pageLoading = false;
                // Only a page that is handled here removes the footer. A page dropped in the
                // branch above leaves the footer in place for the reload.
                endlessScrollListener.resetFooter();

                if (reloading) {
                    // The rows are cleared only once the reload's reply has arrived, so the old
                    // rows stay visible while it is pending.
                    notifications.clear();
                    updateAdapter(notifications);
                    reloading = false;
                }

                NotificationResponse result = AppUtils.parseJson(NotificationResponse.class, response, false);

                // A null parse or an empty list marks the end. The rows already shown stay.
                if (result != null && !result.response.notifications.isEmpty()) {
                    ArrayList<NotificationResponse> notificationResponses = result.response.notifications;
                    // When the page size is a multiple of 25, its last row is dropped. A page of
                    // 25 adds 24 rows, so the next offset is 24, not 25. A page of 10 is kept
                    // whole.
                    if (notificationResponses.size() % 25 == 0) {
                        notificationResponses.remove(notificationResponses.size() - 1);
                    }
                    notifications.addAll(notificationResponses);
                } else {
                    endReached = true;
                }

                // All notifications are marked read on the server after every handled page that
                // leaves at least one row shown.
                if (notifications.size() > 0) {
                    updateAdapter(notifications);

                    AppManager.getRequestManager().postAsync(ApiEndpoints.markAllNotificationsRead(), this);
                } else {
                    displayViewAndHideOthers(noNotificationsView);
                }

                // The full-screen progress layout is hidden after the first handled page. Later
                // calls find it already gone.
                if (findViewById(R.id.progress_layout) != null) {
                    findViewById(R.id.progress_layout).setVisibility(View.GONE);
                }
                break;
            case 373:
                // This branch clears the local notification-center count when it is present, then
                // calls refreshNotificationCount.
                if (AppManager.notificationCounts != null)
                    AppManager.notificationCounts.clearNotificationCenter();
                refreshNotificationCount();
                break;
        }
    }

    private void handleError() {
        // This clears pageLoading but not reloading. After a failed reload, further pages stay
        // blocked until another reload is handled.
        pageLoading = false;
        displayViewAndHideOthers(noNotificationsView);

        swipeRefreshLayout.setRefreshing(false);

        endlessScrollListener.resetFooter();
    }

    private void onNotificationClick(NotificationResponse notification, View v) {
        NotificationContent content = notification.content;
        // getTargetIntent builds the target screen from the notification's target view and title.
        // A null intent leaves the tap without effect.
        Intent intent = AppUtils.getTargetIntent(this, content.targetView, content.title);
        if (intent != null) {
            startActivity(intent);
        }
    }

    private void onRefresh() {
        // Pull-to-refresh is the only path that clears endReached before reloading.
        endReached = false;
        loadNotifications(true);
    }

    private void updateAdapter(ArrayList<NotificationResponse> list) {
        ListView listView = findViewById(R.id.list_view);

        // The list's adapter is wrapped once the loading footer has been added, so it is unwrapped
        // then to reach the AdapterUpdater.
        if (listView != null) {
            ListAdapter adapter = listView.getAdapter();
            ((AdapterUpdater) (adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter)).setItems(list);
        }
    }

    /**
     * true restarts from offset 0, and the list is cleared when the response arrives. false
     * appends, starting at the current row count. A reload asked for while a page is on its way
     * is sent once the page has answered.
     */
    private void loadNotifications(boolean reload) {
        // While a reload is on its way, no further page is asked for: the reload brings the first.
        if (endReached || (reloading && !reload)) {
            return;
        }

        // The request kind is recorded before the pageLoading check. A reload that has to wait is
        // therefore remembered and later resent from handleResponse.
        reloading = reload;
        if (pageLoading) {
            return;
        }

        showView(R.id.list_view);

        // The pull spinner is shown only for reloads, and only after the full-screen progress
        // layout is gone, so the first load shows just the progress layout.
        if (findViewById(R.id.progress_layout).getVisibility() == View.GONE && reload) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // No request is queued while AppManager.accessToken is null, so the spinner may stay on.
        if (AppManager.accessToken != null) {
            // A reload asks for offset 0, otherwise the row count is used. With 24 rows shown, the
            // next page starts at 24.
            ApiRequest request = ApiEndpoints.getNotifications(reloading ? 0 : notifications.size());
            // A second reload while one is still outstanding is not blocked by pageLoading, so it
            // sends another request.
            pageLoading = !reloading;

            AppManager.getRequestManager().getAsync(request, this);
        }
    }

    private void setItemClickListener(NotificationResponse notification, View view) {
        // Each bind sets a new listener that captures that row's notification.
        view.setOnClickListener(v -> onNotificationClick(notification, v));
    }

    private void initViews() {
        noNotificationsView = findViewById(R.id.no_notifications);
        noNotificationsView.setOnClickListener(this);

        swipeRefreshLayout = findViewById(R.id.swipe_refresh);
        swipeRefreshLayout.setColorSchemeResources(R.color.swipe_refresh_one,
                R.color.swipe_refresh_two, R.color.swipe_refresh_three, R.color.swipe_refresh_four);
        swipeRefreshLayout.setOnRefreshListener(this::onRefresh);
        swipeRefreshLayout.setVisibility(View.VISIBLE);

        // onLoadMore asks for the next page. loadNotifications ignores it while a reload is
        // pending or the end has been reached.
        endlessScrollListener = new EndlessScrollListener(this, swipeRefreshLayout, 15) {
            @Override
            public void onLoadMore() {
                loadNotifications(false);
            }
        };

        AdapterUpdater<NotificationResponse, NotificationViewHolder> notificationsAdapter =
                new AdapterUpdater<NotificationResponse, NotificationViewHolder>(this, notifications, R.layout.notification_item) {

                    @Override
                    public NotificationViewHolder createViewHolder(View view) {
                        NotificationViewHolder viewHolder = new NotificationViewHolder();
                        viewHolder.rowView = view;
                        viewHolder.profileView = view.findViewById(R.id.profile_view);
                        viewHolder.challengeView = view.findViewById(R.id.challenge_view);
                        viewHolder.pinView = view.findViewById(R.id.pin_view);
                        viewHolder.userText = view.findViewById(R.id.notification_user);
                        viewHolder.messageText = view.findViewById(R.id.notification_message);
                        viewHolder.timeText = view.findViewById(R.id.notification_time);
                        // The two picture views are looked up inside their container views, so the
                        // row layout must nest them there.
                        viewHolder.profilePic = viewHolder.profileView.findViewById(R.id.profile_pic);
                        viewHolder.challengePic = viewHolder.challengeView.findViewById(R.id.rounded_challenge_icon);
                        viewHolder.iconView = view.findViewById(R.id.notification_icon);

                        return viewHolder;
                    }

                    @Override
                    public void bindViewHolder(NotificationResponse notification, NotificationViewHolder viewHolder, int position) {
                        // A row without content returns before any of its views are set.
                        if (notification.content == null) {
                            return;
                        }

                        // status must be non-null. Only the exact value "Unread" gets the
                        // highlight colour, and every other status gets a transparent background.
                        if (notification.status.equals("Unread")) {
                            viewHolder.rowView.setBackgroundResource(R.color.unread_notif);
                        } else {
                            viewHolder.rowView.setBackgroundColor(Color.TRANSPARENT);
                        }

                        setItemClickListener(notification, viewHolder.rowView);

                        // An empty title, message or time leaves the view's previous text in
                        // place. All three must be non-null, because isEmpty is called on them.
                        if (!notification.content.title.isEmpty()) {
                            viewHolder.userText.setText(notification.content.title);
                        }

                        if (!notification.content.message.isEmpty()) {
                            viewHolder.messageText.setText(notification.content.message);
                        }

                        if (!notification.created.isEmpty()) {
                            viewHolder.timeText.setText(AppUtils.formatTimeAgo(new DateTime(notification.created)));
                        }

                        // Every bind first resets the row to the profile picture on a white
                        // background. The content type below may then switch to the pin or
                        // challenge view.
                        viewHolder.profileView.setVisibility(View.VISIBLE);
                        viewHolder.pinView.setVisibility(View.GONE);
                        viewHolder.challengeView.setVisibility(View.GONE);

                        viewHolder.profilePic.setBackgroundResource(R.color.white_bg);

                        NotificationPictureData pictureData = notification.content.subjectPictureData;
                        if (pictureData != null) {
                            String contentType = pictureData.contentType;

                            int size = AppUtils.dpToPx(40, getResources().getDisplayMetrics());

                            // Content types are compared ignoring case. Pin and Badge share the
                            // pin view, and Challenge uses the challenge view. Community and User
                            // load into the profile picture with different placeholders. Any other
                            // type shows the app icon on a transparent background.
                            if (contentType.equalsIgnoreCase("Pin") || contentType.equalsIgnoreCase("Badge")) {
                                viewHolder.profileView.setVisibility(View.GONE);
                                viewHolder.pinView.setVisibility(View.VISIBLE);

                                viewHolder.pinView.loadPinImage(notification.content.subjectPictureData.imageSizes, R.drawable.content_pin, size);
                            } else if (contentType.equalsIgnoreCase(("Challenge"))) {
                                viewHolder.profileView.setVisibility(View.GONE);
                                viewHolder.challengeView.setVisibility(View.VISIBLE);

                                viewHolder.challengePic.loadImage(notification.content.subjectPictureData.imageSizes, R.drawable.content_pic_challenge, size);
                            } else if (contentType.equalsIgnoreCase("Community")) {
                                viewHolder.profilePic.loadImage(notification.content.subjectPictureData.imageSizes, R.drawable.content_pic_community, AppUtils.dpToPx(40, getResources().getDisplayMetrics()));
                            } else if (contentType.equalsIgnoreCase("User")) {
                                viewHolder.profilePic.loadImage(notification.content.subjectPictureData.imageSizes, R.drawable.content_pic_profile, AppUtils.dpToPx(40, getResources().getDisplayMetrics()));
                            } else {
                                viewHolder.profilePic.setImageResource(R.drawable.app_icon);
                                viewHolder.profilePic.setBackgroundResource(R.color.transparent);
                            }
                        } else {
                            // Without picture data, the row shows the app icon on a transparent
                            // background.
                            viewHolder.profilePic.setImageResource(R.drawable.app_icon);
                            viewHolder.profilePic.setBackgroundResource(R.color.transparent);
                        }

                        // iconName must be non-null, because a switch on a null String throws
                        // NullPointerException. Names that are not listed get the dots icon.
                        switch (notification.content.iconName) {
                            case "icon_challenge":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_challenge_grayinactive_24dp);
                                break;
                            case "icon_heart":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_like_grayinactive_24dp);
                                break;
                            case "icon_friend":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_followplus_grayinactive_24dp);
                                break;
                            case "icon_alert":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_penalty_grayinactive_24dp);
                                break;
                            case "icon_goal":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_goal_grayinactive_24dp);
                                break;
                            case "icon_medal":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_medal_grayinactive_24dp);
                                break;
                            case "icon_earth":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_earth_grayinactive_24dp);
                                break;
                            case "icon_buzzes":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_buzz_grayinactive_24dp);
                                break;
                            case "icon_lb":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_trophy_grayinactive_24dp);
                                break;
                            case "icon_settings":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_settings_grayinactive_24dp);
                                break;
                            case "icon_badge":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_badge_grayinactive_24dp);
                                break;
                            case "icon_prize":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_prize_24dp);
                                break;
                            case "icon_quote":
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_quote_grayinactive_24dp);
                                break;
                            default:
                                viewHolder.iconView.setImageResource(R.drawable.ic_jb_dots_grayinactive_24dp);
                                break;
                        }
                        // Whichever drawable was just set is tinted with the inactive colour on
                        // every bind.
                        viewHolder.iconView.setImageDrawable(AppUtils.tintDrawable(viewHolder.iconView.getDrawable(), NotificationActivity.this, R.color.ic_dark_inactive));
                    }
                };

        ListView listView = findViewById(R.id.list_view);

        listView.setOnScrollListener(endlessScrollListener);
        // The scroll listener and the adapter are set on the same list view that updateAdapter
        // later looks up by id.
        listView.setAdapter(notificationsAdapter);

        // These are the two views this screen switches between through showView and
        // displayViewAndHideOthers.
        switchableViewIds = new int[]{R.id.no_notifications, R.id.list_view};
    }

    /**
     * Holds one row's views. They are found once in createViewHolder and then filled by
     * bindViewHolder on each bind.
     */
    class NotificationViewHolder {
        public View rowView;

        public View profileView;
        public View challengeView;
        public DensityImageView profilePic;
        public TextView userText;

        public ChallengePicImageView challengePic;
        public RoundedImageView pinView;

        public TextView messageText;
        public TextView timeText;
        public ImageView iconView;
    }
}
