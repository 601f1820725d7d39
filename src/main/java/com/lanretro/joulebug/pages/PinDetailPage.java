/*
 * Shows one pager page with a pin's details: cover photo, ring progress, buzz button, bonus
 * badges, link previews, a YouTube preview, followed users on the pin's leaderboard, active
 * challenges and yearly impact stats. A page not yet needed while the enter transition runs holds
 * only a spinner, and buildPage plus requestPinData replace it later through
 * selectToolbarAndRefresh. The pin response arrives in onComplete and goes to PinFinishedTask,
 * whose PinLoadTask base parses it on a background thread and swaps the pin field. Back on the UI
 * thread it starts the link, video, bonus, impact and leaderboard steps. These AsyncTasks read and
 * write the page's pin and pinUrls fields directly, so the order of those steps matters.
 */
package com.lanretro.joulebug.pages;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lanretro.joulebug.activity.AllPinLinksActivity;
import com.lanretro.joulebug.activity.AllVideosActivity;
import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.FindFriendsActivity;
import com.lanretro.joulebug.activity.OverlayActivity;
import com.lanretro.joulebug.activity.PinActivity;
import com.lanretro.joulebug.activity.PinDetailActivity;
import com.lanretro.joulebug.activity.ProfileActivity;
import com.lanretro.joulebug.activity.ShareBuzzActivity;
import com.lanretro.joulebug.activity.VideoActivity;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.ImpactConversion;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactStats;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.JBLeader;
import com.lanretro.joulebug.data.Pin;
import com.lanretro.joulebug.data.PinRecord;
import com.lanretro.joulebug.data.PinURL;
import com.lanretro.joulebug.data.PinYouTube;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.VideoData;
import com.lanretro.joulebug.data.stores.ChallengeDataManager;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.DensityImageView;
import com.lanretro.joulebug.ui.PinView;
import com.lanretro.joulebug.ui.RoundedImageView;
import com.lanretro.joulebug.ui.ToolbarScrollView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import ui.OnboardingTip;

import javax.measure.Quantity;

import app.analytics.AnalyticsEvent;
import app.analytics.DialogHelper;
import app.analytics.PinLoadCallback;
import app.analytics.SponsorBinder;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;

import app.account.AppManager;
import app.account.AppUtils;
import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * Relies on Page for the request id, the layout-setup flag, findButton and findTextView, and the
 * base request callbacks that onComplete and onError override.
 */
public class PinDetailPage extends Page {
    private PinView                             pinView;
    private ToolbarScrollView bonusScrollView;
    private HorizontalScrollView                bonusScrollContainer;
    private DensityImageView                    coverPhoto;
    private Button                              buzzButton;
    /**
     * Replaced by PinLoadTask.doInBackground with the freshly parsed pin, so code running after
     * the reload sees a different object than the one passed to the constructor.
     */
    private Pin                                 pin;
    /**
     * Set once requestPinData actually sends a request, so selectToolbarAndRefresh does not send a
     * second one for a page whose constructor already did.
     */
    private boolean requested;
    private ImpactConversionContainerPage impactConversionContainer;
    /**
     * Index of this page in the pager; compared with PinDetailActivity.initialPosition and used to
     * derive this page's request id.
     */
    private int pagePosition;
    private View pinBackground; //Top parent layout used for shared element animation
    /**
     * Fill for bonus badges whose themeColor is null or empty; getContext() is usable here because
     * field initializers run after super(context).
     */
    private final int bonusColor = ContextCompat.getColor(getContext(), R.color.bonusColor);


    /**
     * Resolved once from the application context when the class loads, then multiplied over the
     * cover photo in buildPage.
     */
    public static final int OVERLAY_COLOR = ContextCompat.getColor(AppManager.appContext, R.color.pinDetailOverlay);

    /**
     * Links carried over from the previous copy of the pin. PinLoadTask sets this before swapping
     * pins, and FirstPinUrlLoadTask receives it to decide whether the first preview still needs
     * filling.
     */
    ArrayList<PinURL> pinUrls = new ArrayList<>();

    /**
     * Holds the four mutually exclusive friend-section states (follow button, loading, list,
     * empty). Null until buildPage, and showFriendsState ignores calls made before then.
     */
    private View[] topFriendViews;

    public PinDetailPage(Context context, Pin pin, int position) {
        super(context);
        this.pin = pin;

        if(pin!=null)
            AppManager.setCrashKey("current_pin",pin.id);

        pagePosition = position;
        // Offsetting by 0x12E0 (4832) gives each page its own request id, e.g. position 3 sends
        // 4835; onComplete and onError fold any id at or above 4832 back to 4832 to recognise a
        // pin response.
        this.setRequestID(pagePosition + 0x12E0);
        // While the shared-element enter transition is still running, only the page at the initial
        // position is built. The others get a full-size spinner until selectToolbarAndRefresh
        // builds them.
        if(!((PinDetailActivity) getContext()).enterTransitionDone && PinDetailActivity.initialPosition != pagePosition ){
            //noinspection InflateParams
            View vw       = View.inflate(getContext(),R.layout.progress_layout,null);
            vw.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            addView(vw);

        } else {
            // buildPage must come first: requestPinData returns without sending anything until the
            // layout is set up.
            buildPage();
            requestPinData();
        }
    }


    /**
     * Each prefix is joined with the pin id and PinActivity.currentPage. The result serves as both
     * the view tag and the transition name, so it is unique per pin and page.
     */
    private static final String CURRENT_PIN_TITLE_ID = "pin_title";
    private static final String CURRENT_PIN_VIEW_ID = "pin_view";
    private static final String CURRENT_PIN_COVER_PHOTO_ID = "pin_cover_photo";

    //YOUTUBE
    private void hideYoutubeOnUiThread(){
        // Posting to the UI thread lets background tasks and request callbacks call this without
        // touching views off the main thread.
        Activity act = (Activity) getContext();
        act.runOnUiThread(this::hideYoutubeParent);
    }


    //PIN LINKS
    private void bindPinUrlPreview() {

        // Runs in FirstPinUrlLoadTask.onPostExecute after the first link's preview fields are
        // filled. The link section is shown only when the pin has at least one link.
        findViewById(R.id.links_loading_layout).setVisibility(View.GONE);
        findViewById(R.id.preview_link_container).setVisibility(pin.pinURLs.isEmpty() ? View.GONE : View.VISIBLE);

        if(pin.pinURLs.isEmpty())
            return;

        // With several links, View all stays disabled until PinUrlPreviewTask fills links 2..n and
        // calls enableViewAllLinks. A single link hides the button entirely.
        if(pin.pinURLs.size() > 1){
            findButton(R.id.links_view_all).setEnabled(false);
            new PinUrlPreviewTask(AppUtils.dpToPx(104.0f,getResources().getDisplayMetrics())).execute();
        }
        else
            findButton(R.id.links_view_all).setVisibility(View.GONE);

        final PinURL pinURL = pin.pinURLs.get(0);
        // Both fields stay null when FirstPinUrlLoadTask skipped a first link without a URL. In
        // that case nothing else is bound and the loading row is already gone.
        boolean empty = TextUtils.isEmpty(pinURL.linkPageTitle) && TextUtils.isEmpty(pinURL.linkPageDescription);
        if(empty)
            return;

        findTextView(R.id.pin_url_title).setText(pinURL.linkPageTitle);
        findTextView(R.id.pin_url_description).setText(pinURL.linkPageDescription);
        ImageView iv = findViewById(R.id.links_view_local_icon);
        // The local icon appears only for a link tied to a community id.
        if(StringUtils.isNotEmpty(pinURL.community.id))
            iv.setVisibility(View.VISIBLE);
        ((DensityImageView) findViewById(R.id.pin_url_image)).loadImage(pinURL.linkPageImage,R.drawable.base_link);

        DensityImageView sponsorImage = findViewById(R.id.pin_url_sponsor_image);
        SponsorBinder.bindSponsorImage(pin,pinURL,sponsorImage);

        TextView tv = findViewById(R.id.links_text);
        if(tv != null) {
            // Index 0 of getCompoundDrawables() is the left drawable. It is re-tinted and set back
            // with intrinsic bounds, and the same pattern recurs for the other section labels.
            Drawable icon = tv.getCompoundDrawables()[0];
            icon = AppUtils.tintDrawable(icon, getContext(), R.color.ic_dark_inactive);
            tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
        }
        // The tap target appears only for a link with a URL, since openSponsorLink parses that URL
        // into the intent.
        if(pinURL.url != null) {
            View v = findViewById(R.id.link);
            v.setVisibility(View.VISIBLE);
            v.setOnClickListener(v1 -> openSponsorLink(pinURL, v1));
        }

    }

    /**
     * Without a pin there is no id to build names from, so the views keep no transition names.
     */
    private void applyTransitionNames(){
        if(pin==null)
            return;
        findViewById(R.id.pin_title).setTag(CURRENT_PIN_TITLE_ID+ pin.id+ PinActivity.currentPage);
        pinView.setTag(CURRENT_PIN_VIEW_ID+ pin.id+ PinActivity.currentPage);
        coverPhoto.setTag(CURRENT_PIN_COVER_PHOTO_ID+ pin.id+ PinActivity.currentPage);
        ViewCompat.setTransitionName(findViewById(R.id.pin_title),CURRENT_PIN_TITLE_ID+ pin.id+ PinActivity.currentPage);
        ViewCompat.setTransitionName(pinView,CURRENT_PIN_VIEW_ID+ pin.id+PinActivity.currentPage);
        ViewCompat.setTransitionName(coverPhoto,CURRENT_PIN_COVER_PHOTO_ID+ pin.id+ PinActivity.currentPage);
    }


    private void setupSharedTransition(){
        // In a test environment the page sets no transition names and never releases a postponed
        // enter transition.
        if(AppManager.isTestEnvironment())
            return;
        applyTransitionNames();
        // Only the page at the initial position releases the activity's postponed enter
        // transition. It does so just before its background first draws, and the listener removes
        // itself so it fires once.
        if(PinDetailActivity.initialPosition == pagePosition) {
            pinBackground.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw() {
                    pinBackground.getViewTreeObserver().removeOnPreDrawListener(this);
                    Activity act = (Activity) getContext();
                    ActivityCompat.startPostponedEnterTransition(act);
                    return true;
                }
            });
        }
    }

    /**
     * Called from PinUrlPreviewTask.onPostExecute, once every extra link has its preview fields,
     * so AllPinLinksActivity receives a pin with filled links.
     */
    private void enableViewAllLinks() {
        Button viewAll = findButton(R.id.links_view_all);
        viewAll.setEnabled(true);
        viewAll.setOnClickListener(this::openAllPinLinks);
    }

    /**
     * Each Target is stored in bonusTargets because Picasso keeps only a weak reference to a
     * Target. A target held only by this call could be collected before its bitmap arrives.
     */
    private void loadBonusBackground(int index, int imageSize, boolean low, RoundedImageView imageView, ArrayList<ImageSize> imageSizes){
        // The slot array grows when a pin has more bonus images than slots.
        if (index >= bonusTargets.length)
            bonusTargets = Arrays.copyOf(bonusTargets, index + 1);
        // A later populateContentBonuses call overwrites the slot at the same index, dropping the
        // earlier target.
        bonusTargets[index] = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
                // The bitmap is set directly; a failed or pending load leaves the view's current
                // image in place.
                imageView.setImageBitmap(b);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable drawable) {

            }

            @SuppressLint("NewApi")
            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };

        // The second-to-last argument is 160 on screens 400 px wide or less and 50 otherwise, the
        // same values populateContentBonuses passes to setRoundedColor.
        imageView.loadRoundedTarget(bonusTargets[index],imageSizes,R.drawable.base_impact_bonus, R.color.transparent,2, low ? 160 : 50, imageSize);
    }

    //BONUS POINTS
    private Target bonusTarget1;

    private Target bonusTarget2;
    private Target bonusTarget3;
    private Target bonusTarget4;
    private Target bonusTarget5;
    /**
     * Starts as five null slots, because the listed fields are still null at initialization, and
     * grows as needed. The index is the count of image-backed bonuses seen so far.
     */
    private Target[] bonusTargets = new Target[]{bonusTarget1,bonusTarget2,bonusTarget3,bonusTarget4,bonusTarget5};

    //BONUS POINTS
    final void populateContentBonuses() {
        // Called on the UI thread from PinFinishedTask after the pin reload; without bonuses the
        // whole section stays hidden.
        if (pin == null || pin.contentBonuses == null || pin.contentBonuses.isEmpty())
            return;

        // The scroll container's parent RelativeLayout is the bonus section shown here.
        RelativeLayout relativeLayout = (RelativeLayout) bonusScrollContainer.getParent();
        relativeLayout.setVisibility(View.VISIBLE);

        ViewGroup bonusContainer = findViewById(R.id.bonus_container);
        // Clearing first keeps a repeated call from appending a second set of badges.
        bonusContainer.removeAllViewsInLayout();

        findViewById(R.id.bonus_points_loading).setVisibility(View.VISIBLE);

        // Only bonuses with a background image take a target slot. For bonuses A (image), B (none)
        // and C (image), A uses slot 0 and C uses slot 1.
        int bgCount = 0;

        for (Pin.ActionBonus bonus : pin.contentBonuses) {

            // Null entries and bonuses worth zero or less get no badge.
            if (bonus == null || bonus.bonusValue <= 0)
                continue;

            @SuppressLint("InflateParams") View bonusView =
                    ((Activity) getContext()).getLayoutInflater().inflate(R.layout.buzz_detail_bonus, null);
            if (bonusView == null)
                continue;

            TextView tv = bonusView.findViewById(R.id.bonus_label);
            if (tv != null)
                tv.setText(bonus.name.toUpperCase());

            tv = bonusView.findViewById(R.id.bonus_point_amount);
            // The value is rounded for display, e.g. 2.5 shows as 3 and 2.4 as 2.
            if (tv != null)
                tv.setText(String.valueOf(Math.round(bonus.bonusValue)));

            // Copied into finals so the click lambda captures this bonus's text rather than the
            // loop variable.
            final String bonusName = bonus.name;
            final String bonusDescription = bonus.description;

            // Screens 400 raw pixels wide or narrower use 160 in the rounding calls below; wider
            // screens use 50.
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            boolean low=false;
            if(screenWidth<=400)
                low=true;

            final RoundedImageView iv = bonusView.findViewById(R.id.bonus_background_image);
            if(iv != null) {
                if(bonus.backgroundImage != null) {
                    // Background images are requested at 75 dp.
                    int imageSize = AppUtils.dpToPx(75.0f,getResources().getDisplayMetrics());

                    loadBonusBackground(bgCount,imageSize,low,iv,bonus.backgroundImage);

                    bgCount++;

                }
            }


            final RoundedImageView iv2 = bonusView.findViewById(R.id.bonus_background_image_color);
            if(iv2 != null){
                // A non-empty themeColor gets a '#' prepended before Color.parseColor, e.g. ff8800
                // becomes #ff8800. A value it rejects is recorded and the badge keeps no fill. A
                // null or empty value uses bonusColor instead.
                if(bonus.themeColor != null && !bonus.themeColor.isEmpty()){
                    try{
                        if(!bonus.themeColor.contains("#"))
                            iv2.setRoundedColor(Color.parseColor("#"+bonus.themeColor),R.color.transparent,2,low ? 160 : 50);
                    } catch(IllegalArgumentException e){
                        AppManager.recordException(e);
                    }

                }else
                    iv2.setRoundedColor(bonusColor,R.color.transparent,2,low ? 160 : 50);
            }

            // Tapping a badge opens a confirm dialog with the bonus name and description.
            bonusView.setOnClickListener(v -> showBonusInfo(bonusName, bonusDescription, v));

            bonusContainer.addView(bonusView);

        }

        // Badges that all fit without scrolling are centred; a scrollable row keeps its original
        // gravity.
        if(!AppUtils.canScroll(bonusScrollContainer)){
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bonusContainer.getLayoutParams();
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            bonusContainer.setLayoutParams(lp);
        }

        findViewById(R.id.bonus_points_loading).setVisibility(View.GONE);

    }
    /*****
     * TOP FRIENDS
     */

    private void populateTopFriends() {
        // Lists only the leaderboard entries the current user follows, plus the user's own entry.
        // The own-entry check compares the entry's string id with String.valueOf of the profile
        // id.
        if(AppManager.currentProfile != null && pin.pinLeaderboard != null && !pin.pinLeaderboard.isEmpty()) {
            ViewGroup topFriendWrapper = findViewById(R.id.top_friends);
            topFriendWrapper.removeAllViews();

            for(JBLeader pinLeader : pin.pinLeaderboard){
                if(pinLeader.item != null && (AppManager.currentProfile.isFollowingUser(pinLeader.item.id) || pinLeader.item.id.equals(String.valueOf(AppManager.currentProfile.id)))) {
                    @SuppressLint("InflateParams") View topFriend = View.inflate(getContext(), R.layout.top_buzz_item, null);
                    TextView tv = topFriend.findViewById(R.id.friend_count);
                    DensityImageView div = topFriend.findViewById(R.id.friend_image);

                    div.loadImage(pinLeader.item.imageSizes, R.drawable.content_pic_profile, AppUtils.dpToPx(62.0f, getResources().getDisplayMetrics()));

                    if(tv != null) {
                        // The count is clamped for the badge: 150 shows "99+", -3 shows "0", and
                        // 42 shows "42".
                        if (pinLeader.item.buzzes > 99) {
                            tv.setText("99+");
                        } else if (pinLeader.item.buzzes < 0) {
                            tv.setText("0");
                        } else {
                            tv.setText(Integer.toString(pinLeader.item.buzzes));
                        }
                        // Brought to front so the count draws over the friend image.
                        tv.bringToFront();
                    }
                    topFriend.setOnClickListener((v) -> {
                        this.openLeaderProfile(pinLeader, v);
                    });
                    topFriendWrapper.addView(topFriend);
                }
            }

            // If the leaderboard has entries but none pass the filter, the empty state appears
            // instead of an empty list.
            if(topFriendWrapper.getChildCount() == 0){
                showNoTopFriends();
            } else {
                showFriendsState(R.id.top_friends_container);
            }

        } else {
            showNoTopFriends();
        }

        // The section label becomes visible on every path, including the empty state.
        findViewById(R.id.top_friends_label).setVisibility(View.VISIBLE);

    }

    /**
     * Shows the view whose id matches and hides the other three. Null views are skipped, and calls
     * before buildPage or after the context is gone do nothing.
     */
    private void showFriendsState(int viewID){
        if(topFriendViews == null){
            return;
        }
        if(getContext() == null){
            return;
        }
        for(View v : topFriendViews){
            if(v == null){
                continue;
            }

            if(v.getId() == viewID){
                v.setVisibility(View.VISIBLE);
            } else {
                v.setVisibility(View.GONE);
            }
        }

    }

    /**
     * ProfileActivity receives, under "profile_key", a Profile holding only the leader's id, the
     * generic profile label and -1. It is started for result with code 199, the same code
     * openFindFriends uses.
     */
    private void openLeaderProfile(JBLeader pinLeader, View v) {
        Intent intent = new Intent(getContext(), ProfileActivity.class);
        Profile fakeProfile = new Profile(pinLeader.item.id,getResources().getString(R.string.profile),-1);
        intent.putExtra("profile_key",fakeProfile);
        ((Activity) getContext()).startActivityForResult(intent, 199);
    }

    private void showInfoDialog(View v, String message){
        // The dialog comes prebuilt from DialogHelper; only its message is set here.
        AlertDialog dialog = DialogHelper.buildImpactDialog(getContext());
        dialog.setMessage(message);
        dialog.show();
    }

    private void showNoTopFriends() {
        showFriendsState(R.id.no_top_friends);
    }

    private void openFindFriends(View v) {
        Intent findFriends = new Intent(getContext(), FindFriendsActivity.class);
        ((Activity)getContext()).startActivityForResult(findFriends, 199);
    }


    /**
     * The follow-people prompt replaces the list only when a profile exists, it follows nobody and
     * the pin has no leaderboard. Every other case goes to populateTopFriends, which shows the
     * empty state when there is no profile.
     */
    private void populateFriendSection() {
        if(AppManager.currentProfile != null && AppManager.currentProfile.following.isEmpty() &&
                (pin.pinLeaderboard == null || pin.pinLeaderboard.isEmpty())){

            showFriendsState(R.id.follow_people_button);
            Button button = findViewById(R.id.follow_people_button);

            if(button != null)
                button.setOnClickListener(this::openFindFriends);

            findViewById(R.id.top_friends_label).setVisibility(View.VISIBLE);
        } else {
            populateTopFriends();
        }
    }

    /**
     * Fills preview fields for every link after the first, which FirstPinUrlLoadTask handles. The
     * work runs off the UI thread and writes into the pin's own PinURL objects.
     */
    private class PinUrlPreviewTask extends AsyncTask{
        private int widthPx;

        public PinUrlPreviewTask(int widthPx){
            this.widthPx = widthPx;
        }

        @Override
        protected Object doInBackground(Object... params) {
            if(pin == null || pin.pinURLs == null)
                return true;
            // Starts at 1 because the first link is prepared separately.
            for (int i = 1; i < pin.pinURLs.size(); i++) {

                PinURL pinURL = null;
                if(!pin.pinURLs.isEmpty()){
                    pinURL = pin.pinURLs.get(i);
                }

                if(pinURL == null || pinURL.url == null)
                    continue;

                // Missing names and descriptions become empty strings, and an empty description
                // then falls back to the URL. A link with no description therefore shows its
                // address.
                String linkTitle = StringUtils.isNotEmpty(pinURL.name)  ? pinURL.name : "";
                String linkDescription = StringUtils.isNotEmpty(pinURL.description) ? pinURL.description : "";

                String linkImage = "";
                // The image URL comes from ImageSize.getDensityUrl for the requested width, 104 dp
                // as passed by bindPinUrlPreview.
                boolean images = !pinURL.imageSizes.isEmpty();
                if(images)
                    linkImage = ImageSize.getDensityUrl(pinURL.imageSizes,widthPx);

                if(linkDescription.isEmpty())
                    linkDescription = pinURL.url;

                pinURL.linkPageTitle = linkTitle;
                pinURL.linkPageDescription = linkDescription;
                pinURL.linkPageImage = linkImage;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            enableViewAllLinks();
        }
    }

    /**
     * Fills the first link's preview fields off the UI thread, then binds the link section in
     * onPostExecute.
     */
    class FirstPinUrlLoadTask extends AsyncTask{
        private ArrayList<PinURL>   pinUrls = new ArrayList<>();
        private int widthPx;

        public FirstPinUrlLoadTask(ArrayList<PinURL> pinUrls, int widthPx){
            // A null list stays empty, which forces the first preview to be filled.
            if (pinUrls != null)
                this.pinUrls = pinUrls;
            this.widthPx = widthPx;
        }

        @Override
        protected Object doInBackground(Object... params) {
            // Previews that survived from an earlier load of this pin are not rebuilt; a first
            // link without a description has not been filled yet.
            if(pinUrls.isEmpty() || pinUrls.get(0).linkPageDescription == null) {
                PinURL pinURL = null;
                // The fields are written to the current pin's first link, not to the list passed
                // in. After PinLoadTask restores carried-over links, both lists are the same
                // object.
                if((pin.pinURLs != null) && !pin.pinURLs.isEmpty()){
                    pinURL = pin.pinURLs.get(0);
                }
                if(pinURL == null || pinURL.url == null) {
                    return true;
                }

                String linkTitle = StringUtils.isNotEmpty(pinURL.name)  ? pinURL.name : "";
                String linkDescription = StringUtils.isNotEmpty(pinURL.description) ? pinURL.description : "";

                String linkImage = "";
                boolean images = !pinURL.imageSizes.isEmpty();
                if(images)
                    linkImage = ImageSize.getDensityUrl(pinURL.imageSizes,widthPx);

                if(linkDescription.isEmpty())
                    linkDescription = pinURL.url;

                pinURL.linkPageTitle = linkTitle;
                pinURL.linkPageDescription = linkDescription;
                pinURL.linkPageImage = linkImage;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            bindPinUrlPreview();
        }
    }

    /**
     * Parses a pin response off the UI thread, swaps it into the page, and hands follow-up work to
     * the subclass through onPinLoaded.
     */
    abstract class PinLoadTask extends AsyncTask implements PinLoadCallback{
        private String pinJson;

        public PinLoadTask(String pinJson){
            this.pinJson = pinJson;
        }
        @Override
        protected Object doInBackground(Object... params) {
            // When parsing fails or the response has no pins, the current pin stays and
            // onPostExecute rebinds it.
            Pin tempPin = AppUtils.parseJson(Pin.class, pinJson, false);
            if(tempPin == null || tempPin.response.pins.isEmpty())
                return true;

            ArrayList<PinURL> pinUrls = new ArrayList<>();
            // Links of the pin being replaced are kept, so previews already filled are not lost
            // with the old object.
            if(pin != null && !pin.pinURLs.isEmpty())
                pinUrls = pin.pinURLs;
            pin = tempPin.response.pins.get(0);
            // Stored on the page so onPostExecute and PinFinishedTask's FirstPinUrlLoadTask can
            // reach the carried-over links.
            PinDetailPage.this.pinUrls = pinUrls;
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Anything short of "full", a missing level included, hides the details and shows the
            // private-pin overlay. The ring progress and photo credit are still updated.
            if("full".equals(pin.maxVisibilityLevel)) {
                // When the previous pin had links, that list replaces the freshly parsed one,
                // bringing along any preview fields already filled.
                if(!pinUrls.isEmpty())
                    pin.pinURLs = pinUrls;
                onPinLoaded("pin_finished");
            }else{
                findViewById(R.id.pin_detail_container).setVisibility(GONE);
                findViewById(R.id.private_pin_overlay).setVisibility(VISIBLE);
            }
            // The ring and the buzz button are refreshed even for a private pin, since eligibility
            // and progress come with the reloaded pin.
            pinView.setRingProgress(pin);
            bindBuzzButton();

            if(pin.headlinePhoto !=null && pin.headlinePhoto.photoAuthorName!=null){
                String copyright = getResources().getString(R.string.copyright) + pin.headlinePhoto.photoAuthorName;
                findTextView(R.id.photoAuthorText).setText(copyright);
            }
        }
    }


    private void hideYoutubeParent(){
        findViewById(R.id.youtube_parent).setVisibility(GONE);
    }

    /**
     * Logs a linkView event with the sponsor id and URL in the background, then opens the URL with
     * ACTION_VIEW.
     */
    private void openSponsorLink(PinURL pinURL, View view) {
        AnalyticsEvent event = new AnalyticsEvent(pin);
        event.putParam("sponsorID",pinURL.sponsorId);
        event.putParam("contentURL",pinURL.url);
        AppManager.executeInBackground("linkView",event);
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pinURL.url));
        getContext().startActivity(intent);
    }

    private void openAllPinLinks(View v) {
        Intent intent = new Intent(getContext(), AllPinLinksActivity.class);
        // The whole pin goes to AllPinLinksActivity under "mPinDetailData", carrying whatever
        // preview fields the tasks have filled.
        intent.putExtra("mPinDetailData",pin);
        getContext().startActivity(intent);
    }

    //YOUTUBE
    class YoutubeLoadTask extends AsyncTask{
        /**
         * Set in doInBackground and read in onPostExecute to choose what the video section shows.
         */
        private boolean noVideo = false;
        private boolean hasSingleVideo = false;
        private final ApiCallback listener;

        private String apiKey = "";

        public YoutubeLoadTask(ApiCallback listener, String apiKey){
            this.listener = listener;
            this.apiKey = apiKey;
        }
        @Override
        protected Object doInBackground(Object... params) {
            // Only the first video is requested. Its response goes to the listener's onComplete,
            // handled there under id 583, where VideoLoadTask parses it.
            if(pin.pinYouTubes != null && pin.pinYouTubes.size() > 0) {
                PinYouTube pinYouTube = pin.pinYouTubes.get(0);
                if(pinYouTube != null) {
                    String id = pinYouTube.videoID;
                    if(id != null) {
                        ApiRequest request = ApiEndpoints.getYoutubeVideo(id, apiKey);
                        if(request != null) {
                            AppManager.getRequestManager().getSilently(listener, request);
                        } else {
                            noVideo = true;
                        }
                    } else {
                        noVideo = true;
                    }
                } else {
                    noVideo = true;
                }
                // With at most one video, View all is made INVISIBLE, which keeps its space in the
                // layout.
                if(pin.pinYouTubes.size() <= 1) {
                    hasSingleVideo = true;
                }
            } else {
                noVideo = true;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Object result) {
            if(noVideo){
                PinDetailPage.this.hideYoutubeOnUiThread();
            } else {
                findViewById(R.id.youtube_parent).setVisibility(View.VISIBLE);
            }
            if(hasSingleVideo){
                PinDetailPage.this.findViewById(R.id.youtube_view_all).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Parses the video response off the UI thread; a result that is not VideoData, such as a
     * failed parse, leaves the section unchanged.
     */
    private class VideoLoadTask extends AsyncTask{

        private final String json;

        public VideoLoadTask(String json){
            this.json = json;
        }

        @Override
        protected Object doInBackground(Object... params) {
            return AppUtils.parseJson(VideoData.class,json,true);
        }

        @Override
        protected void onPostExecute(Object o) {
            if( o instanceof VideoData) {
                setYoutubeWidget((VideoData) o);
            }
        }
    }

    private void setYoutubeWidget(VideoData data) throws StringIndexOutOfBoundsException {
        // No items, or a null first item, hide the whole YouTube section.
        if(data == null || data.items == null || data.items.size() == 0)
        {
            hideYoutubeOnUiThread();
            return;
        }
        VideoData.VideoItem videoItem = data.items.get(0);

        if (videoItem == null) {
            hideYoutubeOnUiThread();
            return;
        }

        // The loading overlay shows while the preview is bound and is hidden once the thumbnail
        // load has been started.
        View yt_loading = findViewById(R.id.preview_loading_layout);
        yt_loading.setVisibility(VISIBLE);
        findViewById(R.id.preview_layout).setVisibility(VISIBLE);

        PinYouTube pinYouTube = null;

        if(pin != null && !pin.pinYouTubes.isEmpty())
            pinYouTube = pin.pinYouTubes.get(0);

        // The duration text, and the local icon for a first video tied to a community, are set
        // only when the item has content details with a duration.
        if(videoItem.contentDetails != null && videoItem.contentDetails.duration != null) {
            findTextView(R.id.video_length)
                .setText(AppUtils.formatDuration((Activity) getContext(),videoItem));

            ImageView iv = findViewById(R.id.youtube_local_icon);
            if(pinYouTube != null && pinYouTube.community.id != null && !pinYouTube.community.id.isEmpty()){
                iv.setVisibility(View.VISIBLE);
            }
        }

        DensityImageView youtubePreview = findViewById(R.id.youtube_preview);
        if(videoItem.snippet != null && videoItem.snippet.thumbnails != null && videoItem.snippet.thumbnails.high != null){
            youtubePreview.loadImage(videoItem.snippet.thumbnails.high.url, R.drawable.bg_btn_clear);
        }
        yt_loading.setVisibility(GONE);
        if(videoItem.snippet != null && videoItem.snippet.title != null) {
            findTextView(R.id.video_title)
                    .setText(videoItem.snippet.title);
        }

        // The preview becomes tappable only when the item has embed HTML; View all is wired only
        // when the pin lists more than one video.
        if(videoItem.player != null && videoItem.player.embedHtml != null) {

            View yt_layout = findViewById(R.id.youtube_layout);
            if(yt_layout != null) {
                yt_layout.setVisibility(View.VISIBLE);

                yt_layout.setOnClickListener(v -> PinDetailPage.this.openVideo(videoItem,v));

                if(pin.pinYouTubes.size() > 1) {
                    findViewById(R.id.youtube_view_all).setOnClickListener(PinDetailPage.this::openAllVideos);
                }
                TextView tv = findViewById(R.id.youtube_label);
                if(tv != null) {
                    Drawable icon = tv.getCompoundDrawables()[0];
                    icon = AppUtils.tintDrawable(icon, getContext(), R.color.ic_dark_inactive);
                    tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }
            }
        }
    }

    private void setupTarget(final RoundedImageView imageView){
        new Target() {
            @Override
            public void onBitmapLoaded(Bitmap b, Picasso.LoadedFrom from) {
                imageView.setImageBitmap(b);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable drawable) {

            }

            @SuppressLint("NewApi")
            @Override
            public void onPrepareLoad(Drawable drawable) {

            }
        };
    }

    /**
     * Extras are added only when non-empty. A videoView analytics event, with the video id as
     * contentURL, is sent after the activity starts.
     */
    private void openVideo(VideoData.VideoItem videoItem, View v) {
        Intent intent = new Intent(getContext(), VideoActivity.class);
        if(StringUtils.isNotEmpty(videoItem.id)) {
            intent.putExtra("videoid", videoItem.id);
        }
        if(StringUtils.isNotEmpty(videoItem.snippet.title)) {
            intent.putExtra("name", videoItem.snippet.title);
        }
        getContext().startActivity(intent);

        AnalyticsEvent event = new AnalyticsEvent(pin);
        event.putParam("contentURL",videoItem.id);
        AppManager.executeInBackground("videoView",event);
    }

    private void openAllVideos(View v) {
        Intent intent = new Intent(getContext(), AllVideosActivity.class);
        // The whole pin goes to AllVideosActivity under "mYouTube".
        intent.putExtra("mYouTube",pin);
        getContext().startActivity(intent);
    }

    //MANUAL BONUS
    private void openShareBuzz(View view){
        // Started for result with code 193; with no pin nothing opens.
        Intent shareBuzz = new Intent(getContext(),ShareBuzzActivity.class);
        if(pin != null) {
            shareBuzz.putExtra("pin",pin);
            ((Activity) getContext()).startActivityForResult(shareBuzz, 193);
        }

    }

    private void showBonusInfo(String bonusName, String bonusDescription, View v){
        // Shows the name as title and the description as message, with a single OK button.
        DialogHelper.showConfirmDialog(getContext(),bonusName,bonusDescription,getResources().getString(R.string.ok),null, null);
    }

    /**
     * The response comes back to this page's onComplete under its own request id. The friend
     * section shows its loading state until the leaderboard or an error replaces it.
     */
    public void requestPinData() {
        if (!isLayoutSetup()) {
            return;
        }
        requested = true;
        ApiRequest request = ApiEndpoints.getPin(pin.id, getRequestID());

        AppManager.getRequestManager().getAsyncWithListener(request, (Activity) getContext(), this);
        showFriendsState(R.id.top_friends_loading);
    }

    @Override
    public void buildPage() {

        // Building only once makes this safe to call again from selectToolbarAndRefresh.
        if (isLayoutSetup()) {
            return;
        }

        // Removes the spinner placeholder, if any, before inflating the real layout.
        removeAllViews();
        addView(View.inflate(getContext(), R.layout.buzz_detail_page, null));

        pinBackground = findViewById(R.id.pin_background);
        bonusScrollView = findViewById(R.id.bonus_scrollview);
        bonusScrollContainer = findViewById(R.id.pin_bonus_scroll_container);

        coverPhoto = findViewById(R.id.pin_cover_photo);

        coverPhoto.setColorFilter(OVERLAY_COLOR, PorterDuff.Mode.MULTIPLY);

        pinView = findViewById(R.id.pin_item);

        impactConversionContainer = findViewById(R.id.impact_conversion_container_page);

        buzzButton = findButton(R.id.buzz_button);

        // This must follow the lookups above, because applyTransitionNames uses pinView and
        // coverPhoto.
        setupSharedTransition();

        // Filled before applyData and before any showFriendsState call from the request path,
        // which returns early while this is null.
        topFriendViews = new View[] { findViewById(R.id.follow_people_button), findViewById(R.id.top_friends_loading), findViewById(R.id.top_friends_container), findViewById(R.id.no_top_friends)};
        applyData();
        // Marked set only after data is applied; requestPinData depends on this flag.
        setIsLayoutSetup(true);

	}

     /**
      * Uses the pin held in AppManager.gameData rather than the response. It acts only when the
      * first user's pin records include the response's pin id.
      */
     public void updateRingProgress(BuzzResponse buzzRes) {
        if(buzzRes == null || buzzRes.response == null ||
                buzzRes.response.users == null || buzzRes.response.users.isEmpty() ||
                buzzRes.mPinID.isEmpty())
            return;
        HashMap<String, PinRecord> pins = buzzRes.response.users.get(0).pins;
        if(pins == null || pins.get(buzzRes.mPinID) == null || AppManager.gameData == null) {
            return;
        }
        Pin tempPin = AppManager.gameData.getPinFromId(buzzRes.mPinID);
         if(tempPin != null) {
             pinView.setRingProgress(tempPin);
        }
    }

    private void applyData() {

        // Binds whatever pin the page was constructed with; PinLoadTask later rebinds the ring,
        // buzz button and visibility from the reloaded pin.
        findTextView(R.id.pin_title).setText(pin.name);

        final int width = getResources().getDisplayMetrics().widthPixels;
        // From Lollipop on, the cover uses the transition-aware loader so the shared-element
        // animation has an image to work with.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            //noinspection unchecked
            coverPhoto.loadPhotoForTransition(pin.headlinePhoto,R.drawable.base_icon_mosaic,width,true);
        }else{
            coverPhoto.loadPhoto(pin.headlinePhoto,R.drawable.base_icon_mosaic,width,true);
        }



        pinView.pinImage.loadImage(pin.imageSizes);
        pinView.setRingProgress(pin);

    	pinView.setVisibility(View.VISIBLE);
        pinView.pinImage.setAlpha(1.0f);
        SponsorBinder.showSponsor(pin,pinView.sponsorView,(BaseActivity)getContext());


        bindBuzzButton();
        Toolbar toolbar = ((Activity)getContext()).findViewById(R.id.toolbar);
        if (toolbar != null) {
            //Link ScrollView to Toolbar
            bonusScrollView.setToolbar(toolbar);
        }

        // While the enter transition is running, this page's scroll view is marked selected so it
        // drives the toolbar.
        if(getContext() instanceof PinDetailActivity && !((PinDetailActivity) getContext()).enterTransitionDone) {
            //Link ScrollView Pin Page
            bonusScrollView.setIsSelected(true);
        }
        if (toolbar != null) {
            //Link TextView Title to ScrollView
            for (int i = 0; i < toolbar.getChildCount(); i++) {
                if (toolbar.getChildAt(i) == null) continue;
                if (!(toolbar.getChildAt(i) instanceof TextView)) continue;
                bonusScrollView.addFadingView(toolbar.getChildAt(i));
                break;
            }

            //Fake status bar linked to the ScrollView
            View statusbar = new View(getContext());
            statusbar.setBackgroundColor(getResources().getColor(R.color.primaryColor));
            statusbar.setAlpha(toolbar.getAlpha());
            statusbar.setMinimumHeight(AppUtils.getStatusBarHeight(getContext()));
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            params.height = AppUtils.getStatusBarHeight(getContext());
            addView(statusbar, params);

            bonusScrollView.addFadingView(statusbar);
        }


        // The tip is shown only while the "onboarding_buzz_pin" preference is false or missing,
        // anchored to the buzz button.
        boolean onboardingBuzzPin = AppManager.getPreferences().getBoolean("onboarding_buzz_pin",false);

        //Flag to see if tip should be presented to user
        if(!onboardingBuzzPin) {
            OnboardingTip tip = new OnboardingTip("onboarding_buzz_pin", "round_rect", 12f, getResources().getString(R.string.onboarding_buzz_pin));
            tip.setPlacement(8);
            OverlayActivity.showOverlay((Activity)getContext(),buzzButton,tip);
        }

        // A null level, or anything other than "full", hides the details and shows the private-pin
        // overlay.
        if(pin.maxVisibilityLevel!=null && pin.maxVisibilityLevel.equals("full")){
            findTextView(R.id.buzz_description).setText(Html.fromHtml(pin.description));

            TextView tv = findViewById(R.id.bonus_points_text);
            if(tv != null) {
                Drawable icon = tv.getCompoundDrawables()[0];
                icon = AppUtils.tintDrawable(icon, getContext(), R.color.ic_dark_inactive);
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }

            tv = findViewById(R.id.top_followers_text);
            if(tv != null) {
                Drawable icon = tv.getCompoundDrawables()[0];
                icon = AppUtils.tintDrawable(icon, getContext(), R.color.ic_dark_inactive);
                tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            }
            ArrayList<Challenge> challenges = ChallengeDataManager.activeChallengesForPinId(pin.id);
            //If an active challenge exists, inflate the challenge
            if (challenges != null && challenges.size() > 0) {
                findViewById(R.id.challenge_indicator_container).setVisibility(VISIBLE);
                LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                int margin = AppUtils.dpToPx(-8f,getResources().getDisplayMetrics());
                int iconSize = AppUtils.dpToPx(24f,getResources().getDisplayMetrics());

                LinearLayout layout = findViewById(R.id.challenge_indicator_container);
                TextView mainTitle = findViewById(R.id.challenge_indicators_title);
                TextView subText = findViewById(R.id.challenge_indicators_subtext);
                // The title names the first challenge plus a count of the others. Three challenges
                // use the plural string with 2; two use the singular string with 1.
                if (challenges.size() > 1) {
                    subText.setText(R.string.action_counts_toward_challenges);
                    String first = challenges.get(0).name;
                    if (challenges.size() > 2) {
                        mainTitle.setText(first.
                                concat(" ").
                                concat(getContext().getString(R.string.multiple_challenges_on_action_plural, challenges.size() - 1)));
                    } else {
                        mainTitle.setText(first.
                                concat(" ").
                                concat(getContext().getString(R.string.multiple_challenges_on_action, challenges.size() - 1)));
                    }

                } else {
                    subText.setText(R.string.action_counts_toward_challenge);
                    mainTitle.setText(challenges.get(0).name);
                }
                // Icons are 24 dp wide, and each one after the first gets a -8 dp left margin so
                // they overlap.
                int i = 0;
                for (Challenge c : challenges) {
                    View challengeImage = inflater.inflate(R.layout.profile_pic_challenge, layout, false);
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(iconSize, ViewGroup.LayoutParams.MATCH_PARENT);
                    if (i > 0)
                        p.setMargins(margin, 0, 0, 0);
                    challengeImage.setLayoutParams(p);
                    ChallengePicImageView roundedChallenge = challengeImage.findViewById(R.id.rounded_challenge_icon);
                    roundedChallenge.loadImage(c.imageSizes, R.drawable.content_pic_challenge, iconSize);

                    // Inserted at positions 0..n-1, so the icons keep list order and sit ahead of
                    // any children the container already has.
                    layout.addView(challengeImage, i);
                    i++;
                }

            } else {
                findViewById(R.id.challenge_indicator_container).setVisibility(GONE);
            }
        }
        else{
            findViewById(R.id.pin_detail_container).setVisibility(GONE);
            findViewById(R.id.private_pin_overlay).setVisibility(VISIBLE);

        }

    }
    /**
     * An ineligible pin shows its reason on a disabled button with a greyed icon. Bound again when
     * the pin is reloaded, e.g. after a buzz used up the pin's daily limit.
     */
    void bindBuzzButton() {
        if (pin.eligibility.eligible) {
            buzzButton.setOnClickListener(this::openShareBuzz);
            Drawable icon = buzzButton.getCompoundDrawables()[0];
            icon = AppUtils.tintDrawable(icon, getContext(), R.color.ic_light);
            buzzButton.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
        } else {
            buzzButton.setText(pin.eligibility.shortReason);
            buzzButton.setEnabled(false);

            Drawable icon = buzzButton.getCompoundDrawables()[0];
            icon = AppUtils.tintDrawable(icon, getContext(), R.color.ic_light_inactive);
            buzzButton.setCompoundDrawablesWithIntrinsicBounds(icon,null,null,null);
        }
    }

    public Pin getPin(){
        return pin;
    }

    /**
     * True once the page is built and its pin has yearly impact stats to convert.
     */
    public boolean hasImpactSection(){
        return impactConversionContainer != null && pin != null && pin.yearlyImpactStats != null;
    }


	/**
	 * Runs on the UI thread from PinFinishedTask after the reload; conversions are computed only
	 * when the app-wide conversion list is loaded.
	 */
	public void populateImpactStats(){
        ArrayList<ImpactConversion> impactList = new ArrayList<>();
        if(AppManager.impactConversions != null && !AppManager.impactConversions.isEmpty())
            impactList = ImpactConversion.conversionsForImpactStats(pin.yearlyImpactStats, AppManager.impactConversions);

        if(pin !=null && pin.yearlyImpactStats!=null && pin.yearlyImpactStats.impactStatTypes!=null && !pin.yearlyImpactStats.impactStatTypes.isEmpty() && (impactList !=null && !impactList.isEmpty()) ) {
            ArrayList<ImpactStatType> types = this.pin.yearlyImpactStats.impactStatTypes;

            // Defaults to the water string. Otherwise the type with the largest value above zero
            // wins, and ties keep the earlier one: values 0, 5, 5 pick the second type.
            String topImpactType = getResources().getString(R.string.water);
            float topImpactAmount = 0;

            for(ImpactStatType statType : this.pin.yearlyImpactStats.impactStatTypes){
                if(statType.value > topImpactAmount){
                    topImpactAmount = statType.value;
                    topImpactType = statType.impactType;
                }
            }

            // Binding must come before reloadConversions, whose count decides below whether the
            // section shows.
            impactConversionContainer.bindImpact(pin, getResources().getString(R.string.pin), topImpactType);
            impactConversionContainer.reloadConversions();

            ImpactStats stats = pin.yearlyImpactStats;
            // The section appears only with a non-empty info message and at least one conversion.
            if (stats != null && !stats.infoMessage.isEmpty() && impactConversionContainer.getImpactConversionsCount() > 0) {
                findViewById(R.id.stats_layout).setVisibility(View.VISIBLE);

                TextView tv = findViewById(R.id.impact_label_text);
                if(tv != null) {
                    Drawable icon = tv.getCompoundDrawables()[0];
                    icon = AppUtils.tintDrawable(icon, getContext(), R.color.ic_dark_inactive);
                    tv.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                }

                View paddingView = findViewById(R.id.impact_conversion_view_pager);
                if(paddingView != null){
                    // The pager is padded 52 dp on the left and 12 dp on the right.
                    float width = AppUtils.dpToPxFloat(52f);
                    paddingView.setPadding((int)width,paddingView.getPaddingTop(),(int)AppUtils.dpToPxFloat(12f),paddingView.getPaddingBottom());
                }


                // The dialog text is a leading line break, one line per stat, a blank line, then
                // the info message. Each stat line reads "<rounded value> <short unit> <of>
                // <type>".
                StringBuilder message = new StringBuilder(System.getProperty("line.separator"));
                if(pin.yearlyImpactStats != null) {
                    ArrayList<ImpactStatType> impactStatTypes = pin.yearlyImpactStats.impactStatTypes;
                    if (impactStatTypes != null) {
                        for (ImpactStatType statType : impactStatTypes) {
                            Quantity<?> quantity = AppUtils.toDisplayUnits(statType.getQuantity());
                            ImpactUnit unit = new ImpactUnit(quantity.getUnit());
                            // Stats rounding to zero in display units, e.g. 0.4, are left out of
                            // the message.
                            if(Math.round(quantity.getValue().doubleValue())>0) {
                                message.append(Math.round(quantity.getValue().doubleValue()))
                                        .append(" ")
                                        .append(unit.getShortDisplayName(quantity.getValue()))
                                        .append(" ")
                                        .append(getResources().getString(R.string.of))
                                        .append(" ")
                                        .append(statType.impactType)
                                        .append(System.getProperty("line.separator"));
                            }
                        }
                    }
                }

                message.append(System.getProperty("line.separator"));
                message.append(pin.yearlyImpactStats.infoMessage);

                findButton(R.id.spinner_info).setOnClickListener((v) -> this.showInfoDialog(v, message.toString()));
            }
        } else {
            // The section is hidden only when the pin has no impact types or no conversions apply.
            findViewById(R.id.stats_layout).setVisibility(View.GONE);
        }

	}


    @Override
    public void onComplete(int requestId, String json) {

        // Folds every page's pin-request id back to 0x12E0, e.g. 4835 becomes 4832, so one case
        // handles pin responses for every page.
        if(requestId >= 0x12E0){
            requestId = 0x12E0; //Hardcode number to tell what kind of request it is.
        }

        switch(requestId){
            // 583 is the video response, parsed off the UI thread by VideoLoadTask.
            case 583:
                new VideoLoadTask(json).execute();
                break;
            case 0x12E0:
                new PinFinishedTask(this,json).execute();
                break;
        }
        // The base class receives the folded id, not the original per-page one.
        super.onComplete(requestId, json);
    }

    @Override
    public void onError(int requestId, String json, String message) {
        // Ids are folded the same way as in onComplete; the base onError is not called.
        if(requestId >= 0x12E0){
            requestId = 0x12E0; //Hardcode number to tell what kind of request it is.
        }

        switch(requestId) {
            case 583: // YouTube
                ((Activity) getContext()).runOnUiThread(PinDetailPage.this::hideYoutubeOnUiThread);
                AppManager.logDebug(message);
                break;
            // A failed pin request switches the friend section from loading to the empty state;
            // the rest of the page keeps its initial binding.
            case 0x12E0:
                ((Activity) getContext()).runOnUiThread(PinDetailPage.this::showNoTopFriends);
        }
    }

    public void deselectToolbar(){
        // The scroll view exists only after buildPage, so this is a no-op on a spinner page.
        if(bonusScrollView != null)
            bonusScrollView.setIsSelected(false);
    }

    /**
     * Builds a placeholder page and sends its first request, then makes its scroll view drive and
     * refresh the toolbar.
     */
    public void selectToolbarAndRefresh(){
        buildPage();
        if(!requested)
            requestPinData();
        if(bonusScrollView!=null){
            bonusScrollView.setIsSelected(true);
            bonusScrollView.refreshToolbar();
        }
    }

    public void loadLeaderboard() {
        // With a null leaderboard the friend section keeps its loading state.
        if(pin.pinLeaderboard == null)
            return;
        Activity act = (Activity) getContext();
        act.runOnUiThread(PinDetailPage.this::populateFriendSection);
    }

}
