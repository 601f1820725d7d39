/*
 * Builds the milestone's bonus page once, in its constructor, from the buzz response. Only the
 * first activity is used: its first action supplies the picture and title, and every one of its
 * actions can add one summary line.
 */
package com.lanretro.joulebug.pages;

import android.view.View;

import com.lanretro.joulebug.activity.MilestoneActivity;
import com.lanretro.joulebug.data.BuzzData;
import com.lanretro.joulebug.data.BuzzResponse;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.DensityImageView;

import app.account.AppUtils;
import app.util.StringUtils;

/**
 * The last page of the milestone screen after a buzz: the buzzed pin's picture and what the buzz
 * earned, one line per action of the posted buzz (e.g. the pin and any badge or bonus).
 */
public class BuzzBonusPage extends MilestonePageType {

    public BuzzBonusPage(MilestoneActivity activity, BuzzResponse response) {
        super(activity);
        View.inflate(activity, R.layout.buzz_bonus_page, this);
        BuzzData buzz = response.response.activities.isEmpty() ? null : response.response.activities.get(0);
        // An answer without activities, or a first activity without actions, leaves the page as
        // inflated, with nothing bound.
        if (buzz == null || buzz.actions.isEmpty())
            return;

        BuzzData.ActivityAction first = buzz.actions.get(0);
        ((DensityImageView) findViewById(R.id.buzz_bonus_image)).loadImage(first.content.imageSizes, R.drawable.content_pin,
                AppUtils.dpToPx(160f, getResources().getDisplayMetrics()));
        // The content's name is preferred; the action's title stands in when the name has no text.
        findTextView(R.id.buzz_bonus_title).setText(StringUtils.hasText(first.content.name) ? first.content.name : first.title);

        StringBuilder earned = new StringBuilder();
        for (BuzzData.ActivityAction action : buzz.actions) {
            String line = AppUtils.describeAction(action);
            // A multiplier of 2 turns a line L into "L x2"; a multiplier of 1 or less adds
            // nothing.
            if (action.actionMultiplier > 1)
                line += " x" + action.actionMultiplier;
            // Lines without text are skipped, and a newline goes only between kept lines, so the
            // text never starts with a blank line.
            if (StringUtils.hasText(line))
                earned.append(earned.length() > 0 ? "\n" : "").append(line);
        }
        findTextView(R.id.buzz_bonus_text).setText(earned);
        if (StringUtils.hasText(buzz.message))
            findTextView(R.id.buzz_bonus_message).setText(buzz.message);
    }
}
