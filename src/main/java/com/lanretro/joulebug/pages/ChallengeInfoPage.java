/*
 * Shows one challenge's details in a scroll view that stays behind a progress view until content
 * arrives. setupLayout must run first, because setContent does nothing before it or with a null
 * challenge. Each call to setContent rebinds the header, text, picture, goal summary and the three
 * info sections. It also remembers the goal summary it showed, so that the next call can animate
 * from it. When the target is the rules section, only the first content bound scrolls there.
 */
package com.lanretro.joulebug.pages;

import android.content.Context;
import android.text.TextUtils;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.compoundComponents.ChallengeGoalSummary;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GoalSummary;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengePicImageView;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;

import app.account.AppUtils;

/**
 * What a challenge is about: picture, description, goals, the basics, how to win and the rules.
 * A target section of "section_rules" scrolls to the rules.
 */
public class ChallengeInfoPage extends Page {
    /**
     * Set to null after the first scroll, so later refreshes keep the user's scroll position.
     */
    private String targetSection;
    /**
     * The summary handed to the goal view on the previous call; null until goals are first shown.
     */
    private GoalSummary shownGoals;

    public ChallengeInfoPage(Context context, String targetSection) {
        super(context);
        this.targetSection = targetSection;
    }

    public void setupLayout(BaseActivity activity) {
        inflate(getContext(), R.layout.challenge_info_page, this);
        setLayouts(new int[]{R.id.info_scroll_view, R.id.progress_layout});
        showView(R.id.progress_layout);
        setIsLayoutSetup(true);
    }

    /**
     * Shows the challenge. Goals shown before animate to their new values.
     */
    public void setContent(Challenge challenge) {
        if (!isLayoutSetup() || challenge == null) {
            return;
        }
        setChallenge(challenge);
        ((ChallengeStatusHeader) findViewById(R.id.challenge_status_header)).setChallenge(challenge);
        ((TextView) findViewById(R.id.challenge_header_title)).setText(challenge.name);
        ((TextView) findViewById(R.id.challenge_description)).setText(challenge.description);
        ((ChallengePicImageView) findViewById(R.id.rounded_challenge_icon)).loadImage(challenge.imageSizes,
                R.drawable.content_pic_challenge, AppUtils.dpToPx(62, getResources().getDisplayMetrics()));

        // Passing the last shown summary as the earlier one lets the view animate from it; if the
        // same object comes again, null is passed instead.
        if (challenge.goalsExists()) {
            ((ChallengeGoalSummary) findViewById(R.id.challenge_goal_summary)).bindSummary(challenge.goalSummary,
                    shownGoals != challenge.goalSummary ? shownGoals : null, challenge);
            shownGoals = challenge.goalSummary;
        }

        bindSection(R.id.info_basics, R.id.info_basics_text, challenge.basicsInfo);
        bindSection(R.id.info_how_to_win, R.id.info_how_to_win_text, challenge.howToWinInfo);
        bindSection(R.id.section_rules, R.id.info_rules_text, challenge.rulesInfo);
        showView(R.id.info_scroll_view);

        if ("section_rules".equals(targetSection)) {
            targetSection = null;
            ScrollView scrollView = findViewById(R.id.info_scroll_view);
            // Posted so the scroll runs after layout, when the rules section's top has its final
            // value.
            scrollView.post(() -> scrollView.scrollTo(0, findViewById(R.id.section_rules).getTop()));
        }
    }

    /**
     * A section shows its description, or its name when it has none; an empty one is hidden.
     */
    private void bindSection(int sectionId, int textId, Challenge.Info info) {
        // E.g. an info with an empty description and the name "Rules" shows "Rules"; a null info,
        // or one with both fields empty, hides the section.
        String text = info == null ? null : !TextUtils.isEmpty(info.description) ? info.description : info.name;
        findViewById(sectionId).setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        ((TextView) findViewById(textId)).setText(text);
    }
}
