/*
 * Binds one milestone notification into this page's inflated layout: the header, title and message
 * texts, a picture, and an optional action button. The constructor inflates the views, and
 * setContent then fills them, so setContent must come after construction. A null notification or
 * null content leaves the page as it is.
 */
package com.lanretro.joulebug.pages;

import android.content.Intent;
import android.view.View;
import android.widget.Button;

import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.NotificationContent;
import com.lanretro.joulebug.data.NotificationResponse;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import java.util.ArrayList;

import app.account.AppUtils;
import app.util.StringUtils;

/**
 * One milestone notification: its header, picture, title and message, and a button that opens
 * the notification's target screen when the notification names one.
 */
public class MilestonePage extends MilestonePageType {
    private final MilestoneActivity activity;

    public MilestonePage(MilestoneActivity activity) {
        super(activity);
        this.activity = activity;
        // Inflating with this page as the root lets the find helpers in setContent reach the
        // layout's views.
        View.inflate(activity, R.layout.milestone_page, this);
    }

    public void setContent(NotificationResponse notification) {
        NotificationContent content = notification != null ? notification.content : null;
        if (content == null)
            return;
        findTextView(R.id.milestone_header).setText(content.headerText);
        findTextView(R.id.milestone_title).setText(content.title);
        findTextView(R.id.milestone_message).setText(content.message);
        // Pictures of the notification's subject, when present, are used instead of the content's
        // own image sizes.
        ArrayList<ImageSize> pictures = content.subjectPictureData != null ? content.subjectPictureData.imageSizes : content.imageSizes;
        ((DensityImageView) findViewById(R.id.milestone_image)).loadImage(pictures, R.drawable.content_medal,
                AppUtils.dpToPx(160f, getResources().getDisplayMetrics()));

        Button button = findButton(R.id.milestone_button);
        final Intent target = AppUtils.getTargetIntent(activity, content.targetView, content.title);
        // The button is shown only when there is both a target intent and button text with text in
        // it; otherwise it is hidden.
        if (target != null && StringUtils.hasText(content.button1Text)) {
            button.setText(content.button1Text);
            button.setVisibility(VISIBLE);
            button.setOnClickListener(v -> activity.startActivity(target));
        } else {
            button.setVisibility(GONE);
        }
    }
}
