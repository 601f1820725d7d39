/*
 * Full-screen view of one badge or medal, with sharing for badges and a redeem flow for the
 * viewer's own redeemable badges. loadContent runs on every onResume and picks the content: first
 * a badge id from a deep link or the "badgeID" extra, looked up through AppManager, then a
 * serialized "badge" extra, then a serialized "medal" extra. isMedal records which kind was found.
 * It fills the image, description and title, and for badges it also sets up the redeem button.
 * Redeeming goes from the button to a confirm dialog to redeemBadge and then a server call.
 * Success marks the record redeemed, saves the profile to disk and switches the button to its
 * redeemed state.
 */
package com.lanretro.joulebug.activity;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lanretro.joulebug.data.Badge;
import com.lanretro.joulebug.data.BadgeRecord;
import com.lanretro.joulebug.data.BasicContent;
import com.lanretro.joulebug.data.DeepLink;
import com.lanretro.joulebug.data.Medal;
import com.lanretro.joulebug.data.Response;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import api.ApiCallback;
import api.ApiEndpoints;
import api.ApiRequest;
import app.account.AppManager;
import app.account.AppUtils;
import app.analytics.DialogHelper;
import app.util.StringUtils;

public class TrophyCaseFullViewActivity extends BaseActivity {
    private TextView titleView;
    private TextView descriptionView;
    private DensityImageView badgeImage;
    private TextView redeemedView;
    private Button redeemButton;
    private boolean isMedal;
    private BasicContent content;
    private TextView multiplierView;

    @Override
    @SuppressLint({"MissingSuperCall"})
    protected void onCreate(Bundle savedInstanceState) {
        this.setupActivity(savedInstanceState, true, R.layout.activity_full_screen_badge, R.menu.activity_pin_detail);
        this.badgeImage = this.findViewById(R.id.fullscreen_badge_image);
        this.titleView = this.findTextView(R.id.fullscreen_title);
        this.descriptionView = this.findTextView(R.id.fullscreen_description);
        this.multiplierView = this.findTextView(R.id.multiplier_text);
        this.redeemButton = this.findViewById(R.id.fullscreen_redeem);
        this.redeemedView = this.findViewById(R.id.fullscreen_redeemed_at);
        this.switchableViewIds = new int[]{R.id.fullscreen_badge_view, R.id.progress_layout};
        this.showView(R.id.fullscreen_badge_view);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The share item is hidden for medals. Now that the menu exists, the share listener is
        // attached as well.
        if (menu.findItem(R.id.share_pin_detail) != null) {
            menu.findItem(R.id.share_pin_detail).setVisible(!this.isMedal);
            this.setShareListener();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        // Content is reloaded on each resume, so changes to AppManager's badge data or the
        // profile's badge records show up when the screen returns.
        this.loadContent();
        super.onResume();
    }

    /**
     * The confirm dialog is cancelled and a progress dialog is shown before the redeem request for
     * badge.id is posted. Both callback outcomes are moved onto the UI thread before any views are
     * touched.
     */
    private void redeemBadge(final Badge badge, final BadgeRecord record, DialogInterface dialog, int which) {
        dialog.cancel();
        this.progressDialog = DialogHelper.showProgressDialog(this.getString(R.string.loading), this);
        ApiRequest redeemReq = ApiEndpoints.redeemBadge(badge.id);
        AppManager.getRequestManager().postAsyncWithListener(redeemReq, this, new ApiCallback() {
            public void onError(int statusCode, final String jsonErrorResponse, String error) {
                // The error body is parsed as a Response, and its meta message is shown in a
                // dialog titled with the timeout string. A body without one shows the error text.
                Response res = AppUtils.parseJson(Response.class, jsonErrorResponse, false);
                final String message = res != null && res.meta != null ? res.meta.message : error;
                TrophyCaseFullViewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        dismissProgress();
                        DialogHelper.showConfirmDialog(TrophyCaseFullViewActivity.this, TrophyCaseFullViewActivity.this.getResources().getString(R.string.timeout), message, "Ok", null, null);
                    }
                });
            }

            // The record is marked redeemed before the profile is serialized to profile.json.
            // record comes from the current profile's badge map in updateRedeemButton, so the
            // saved copy includes the redemption. The button then shows the redeemed state and its
            // time.
            private void onRedeemed(BadgeRecord badgeRecord, Badge badge) {
                badgeRecord.redeem();
                AppUtils.writeToFile(AppManager.currentProfile.toString(), "profile.json");
                TrophyCaseFullViewActivity.this.showRedeemed(badge, badgeRecord);
                TrophyCaseFullViewActivity.this.progressDialog.dismiss();
            }

            private void dismissProgress() {
                TrophyCaseFullViewActivity.this.progressDialog.dismiss();
            }

            public void onComplete(int code, String msg) {
                TrophyCaseFullViewActivity.this.runOnUiThread(new Runnable() {
                    public void run() {
                        onRedeemed(record, badge);
                    }
                });
            }
        });
    }

    private static void cancelDialog(DialogInterface dialog, int which) {
        dialog.cancel();
    }

    /**
     * The title, text and confirm label come from the badge's modal fields. Confirm runs onRedeem,
     * and the other button only cancels the dialog.
     */
    private void confirmRedeem(Badge badge, DialogInterface.OnClickListener onRedeem, View view) {
        DialogHelper.showConfirmDialog(this, badge.modalTitle, badge.modalDescription, badge.modalConfirmText, onRedeem, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                cancelDialog(dialog, which);
            }
        });
    }

    /**
     * Only the share item is handled. For a Badge, the share template's BADGE_NAME, BADGE_URL,
     * APP_NAME and DOWNLOAD_URL placeholders are filled in and sent as a plain-text ACTION_SEND.
     * Any other content sends nothing. The method returns false in every case, which leaves the
     * click unconsumed.
     */
    private boolean onShareSelected(MenuItem item) {
        if (item == null || item.getItemId() != R.id.share_pin_detail) {
            return false;
        } else {
            Intent shareIntent = new Intent();
            if (this.content instanceof Badge) {
                shareIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.share_badge_message).replace("BADGE_NAME", this.content.name).replace("BADGE_URL", ((Badge) this.content).contentURL).replace("APP_NAME", this.getString(R.string.app_name)).replace("DOWNLOAD_URL", this.getString(R.string.app_download_url)));
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                this.startActivity(shareIntent);
            }

            return false;
        }
    }

    private void loadContent() {
        if (this.getIntent() == null) {
            return;
        }

        Intent intent = this.getIntent();
        String badgeID = null;
        // An id from the deep link takes precedence over the "badgeID" extra.
        DeepLink link = DeepLink.extractID(this, "badge");
        if (link != null && StringUtils.isNotEmpty(link.getId())) {
            badgeID = link.getId();
        } else {
            badgeID = this.getIntent().getStringExtra("badgeID");
        }

        Badge badge = (Badge) intent.getSerializableExtra("badge");
        Medal cont = (Medal) intent.getSerializableExtra("medal");
        boolean isOwn = intent.getBooleanExtra("is_own_content", false);
        // When an id is present, the serialized "badge" extra is ignored and the "medal" extra is
        // never checked. If the lookup fails, content keeps whatever it held before, which is null
        // on the first load.
        if (StringUtils.hasText(badgeID)) {
            badge = AppManager.findBadgeById(badgeID);
            if(badge != null) {
                this.content = badge;
                this.isMedal = false;
            }
            else {
                AppManager.logDebug("Unable to get badge from badgeID + JBApp.mBadges");
            }
        } else if (badge != null) {
            this.content = badge;
            this.isMedal = false;
        } else if (cont != null) {
            this.content = cont;
            this.isMedal = true;
        }

        if (this.content != null) {
            DisplayMetrics metrics = this.getResources().getDisplayMetrics();
            // The image width is the screen width minus 128dp. For example, a 1080px-wide screen
            // at density 3.0 loses 384px, which gives 696px.
            int imageSize = metrics.widthPixels - AppUtils.dpToPx(128.0F, metrics);
            this.descriptionView.setText(this.content.description);
            if (this.content instanceof Medal) {
                this.badgeImage.loadImage(this.content.imageSizes, R.drawable.content_medal, imageSize);
                Medal medal = (Medal) this.content;
                // The multiplier appears only when the medal was earned more than once: 3 fills
                // the medal_multiplier format with 3, while 1 hides the view with INVISIBLE,
                // keeping its space.
                if (medal.numberEarned > 1) {
                    this.multiplierView.setVisibility(View.VISIBLE);
                    this.multiplierView.setText(String.format(this.getString(R.string.medal_multiplier), new Object[]{medal.numberEarned}));
                } else {
                    this.multiplierView.setVisibility(View.INVISIBLE);
                }
            } else {
                this.badgeImage.loadImage(this.content.imageSizes, R.drawable.content_badge_unearned, imageSize);
            }

            if (this.content instanceof Badge) {
                if (!TextUtils.isEmpty(this.content.name)) {
                    this.titleView.setVisibility(View.VISIBLE);
                    this.titleView.setText(this.content.name);
                }

                // The redeem button is considered only for badges, and only when the intent's
                // is_own_content flag is set.
                this.updateRedeemButton(isOwn);
            }

            this.setShareListener();
            if (this.getSupportActionBar() != null) {
                this.getSupportActionBar().setTitle(this.content.name);
            }

        } else {
            AppManager.logDebug("Full Screen Content was null!");
        }
    }

    private void setShareListener() {
        // Medals get no share listener, which matches the hidden share item. Before the menu is
        // created there is no item yet; onPrepareOptionsMenu sets the listener then.
        if (!this.isMedal && this.shareMenuItem != null) {
            this.shareMenuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
                public boolean onMenuItemClick(MenuItem item) {
                    return TrophyCaseFullViewActivity.this.onShareSelected(item);
                }
            });
        }
    }

    /**
     * The button is shown only when isOwn is set, a current profile exists, that profile has a
     * record for this badge id, and both redemption texts are non-empty. Otherwise it is left as
     * the layout defines it. An unredeemed record gets the pre-redemption text and a live
     * listener; a redeemed one goes to showRedeemed.
     */
    public void updateRedeemButton(boolean isOwn) {
        if (isOwn && AppManager.currentProfile != null) {
            Badge badge = (Badge) this.content;
            BadgeRecord record = AppManager.currentProfile.badges.get(badge.id);
            if (record != null) {
                if (!TextUtils.isEmpty(badge.preRedemptionText) && !TextUtils.isEmpty(badge.postRedemptionText)) {
                    this.redeemButton.setVisibility(View.VISIBLE);
                    if (!record.isRedeemed()) {
                        this.redeemButton.setText(badge.preRedemptionText);
                        this.redeemButton.setEnabled(true);
                        this.setRedeemClickListener(badge, record);
                    } else {
                        this.showRedeemed(badge, record);
                    }

                }
            }
        }
    }

    /**
     * Redemption is shown by disabling the button, removing its click listener and swapping in the
     * post-redemption text. The REDEMPTION_DATE placeholder is replaced with the record's time in
     * the "M/d/yy H:m" pattern.
     */
    public void showRedeemed(Badge badge, BadgeRecord record) {
        this.redeemButton.setEnabled(false);
        this.redeemButton.setText(badge.postRedemptionText);
        this.redeemButton.setOnClickListener(null);
        this.redeemedView.setVisibility(View.VISIBLE);
        this.redeemedView.setText(this.getString(R.string.redeemed).replace("REDEMPTION_DATE", AppUtils.formatDate(record.getRedeemedAt(), "M/d/yy H:m")));
    }

    /**
     * A tap on the button only opens the confirmation. The captured badge and record reach
     * redeemBadge only when the user confirms.
     */
    public void setRedeemClickListener(final Badge badge, final BadgeRecord record) {
        DialogInterface.OnClickListener onRedeemListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                TrophyCaseFullViewActivity.this.redeemBadge(badge, record, dialog, which);
            }
        };
        this.redeemButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                TrophyCaseFullViewActivity.this.confirmRedeem(badge, onRedeemListener, v);
            }
        });
    }
}
