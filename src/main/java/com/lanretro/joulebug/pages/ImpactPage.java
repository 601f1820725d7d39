/*
 * Fills a scrolling impact page for a challenge or a profile: score counters, a horizontal row of
 * impact-stat tiles with background images, a suggestion card and a private-visibility overlay.
 * setupLayout must run first and exactly once. It inflates the layout, caches every view field and
 * raises the layout-setup flag. setContent(Challenge) turns a challenge that has impact stats into
 * a Profile and passes it to setContent(Profile), then picks the overlay or the details block and
 * binds the suggestion card. setContent(Profile) does nothing until that flag is set; it fills the
 * counters, rebuilds the stat tiles and wires the info button, and tapping a tile opens
 * ImpactConversionsActivity for that stat.
 */
package com.lanretro.joulebug.pages;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanretro.joulebug.activity.BaseActivity;
import com.lanretro.joulebug.activity.ImpactConversionsActivity;
import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.ImageSize;
import com.lanretro.joulebug.data.ImpactStatType;
import com.lanretro.joulebug.data.ImpactUnit;
import com.lanretro.joulebug.data.Profile;
import com.lanretro.joulebug.data.Suggestion;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ChallengeStatusHeader;
import com.lanretro.joulebug.ui.LBScoreView;
import com.lanretro.joulebug.ui.SquareDensityImageView;
import com.github.ksoichiro.android.observablescrollview.ObservableScrollView;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import app.analytics.DialogHelper;

import java.text.NumberFormat;
import java.util.ArrayList;

import javax.measure.Quantity;

import app.util.StringUtils;

import app.account.AppUtils;

/**
 * Page supplies showView, setLayouts and the layout-setup flag that every public entry point here
 * checks or sets; onClick forwards a fixed set of button ids to the hosting context.
 */
public class ImpactPage extends Page implements View.OnClickListener {
    /**
     * Every view field below is assigned only in setupLayout, so each is null until that call has
     * run.
     */
    private ChallengeStatusHeader statusHeader;
    private View suggestionCell;
    private LBScoreView medalsScore;
    private LBScoreView membersScore;
    private LBScoreView buzzesScore;
    private LBScoreView badgesScore;
    private LBScoreView pinsScore;
    private LBScoreView pointsScore;
    private View statsParentContainer;
    private HorizontalScrollView statsScrollView;
    private View privateOverlay;
    private View impactDetails;

    /**
     * One Target per image slot, kept in fields so the page holds a strong reference to each load
     * callback while it runs; a later setupImpactStats pass reuses the same slot numbers and
     * replaces these references.
     */
    private Target statImageTarget0;
    private Target statImageTarget1;
    private Target statImageTarget2;
    private Target statImageTarget3;
    private Target statImageTarget4;
    private Target statImageTarget5;
    private Target statImageTarget6;
    private Target statImageTarget7;
    private Target statImageTarget8;
    private Target statImageTarget9;
    private Target statImageTarget10;

    /**
     * The constructors only forward to Page; no views exist until setupLayout is called.
     */
    public ImpactPage(Context context) {
        super(context);
    }

    public ImpactPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ImpactPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Shows the best "ChallengeStats" suggestion for this challenge in the suggestion card, or
     * hides the card when there is none.
     */
    private void bindSuggestion(Challenge challenge) {
        final Suggestion challengeSuggestion = Suggestion.getBestSuggestion("ChallengeStats", challenge);
        // A null result and an ineligible suggestion are treated alike: the card is collapsed and
        // no listeners are set.
        if (challengeSuggestion == null || !challengeSuggestion.isEligible()) {
            suggestionCell.setVisibility(View.GONE);
            return;
        }
        // Visibility is set back to VISIBLE on each bind because an earlier bind or a dismiss may
        // have collapsed the card.
        suggestionCell.setVisibility(VISIBLE);

        ((TextView) suggestionCell.findViewById(R.id.suggestion_title)).setText(challengeSuggestion.getTitleText());
        ((TextView) suggestionCell.findViewById(R.id.suggestion_body_text)).setText(challengeSuggestion.getBodyText());
        Button actionButton = suggestionCell.findViewById(R.id.suggestion_action_button);
        actionButton.setText(challengeSuggestion.getButtonText());
        // The action button's behavior comes entirely from the suggestion object; this page adds
        // nothing to it.
        actionButton.setOnClickListener(challengeSuggestion.getActionListener());

        // The listener captures this particular suggestion, so rebinding to a different challenge
        // replaces it and a dismiss always marks the suggestion that is currently shown.
        suggestionCell.findViewById(R.id.suggestion_dismiss_button).setOnClickListener(
                button -> dismissSuggestion(challengeSuggestion, button));
    }

    /**
     * Marks the suggestion read and collapses the card at once, without waiting for another bind.
     */
    private void dismissSuggestion(Suggestion suggestion, View button) {
        suggestion.markRead();
        suggestionCell.setVisibility(View.GONE);
    }

    /**
     * Starts ImpactConversionsActivity for one stat's impact type and the owning profile; the view
     * argument is not read.
     */
    private void openStatDetails(ImpactStatType statType, Profile profile, View view) {
        Intent intent = new Intent(getContext(), ImpactConversionsActivity.class);
        intent.putExtra("impact_category", statType.impactType);
        // The profile goes into the intent as an extra, so Profile must be a type that
        // Intent.putExtra accepts.
        intent.putExtra("profile_key", profile);
        // The hosting context is cast to BaseActivity, so this page must live inside one; its
        // isRootActivity flag is passed on to the new screen.
        intent.putExtra("root_activity", ((BaseActivity) getContext()).isRootActivity);
        getContext().startActivity(intent);
    }

    /**
     * Centers the stat tiles horizontally only when they fit without scrolling; when the row is
     * wider than the scroll view it stays left-aligned so scrolling starts at the first tile.
     */
    private void centerStatsContainer() {
        if (AppUtils.canScroll(statsScrollView)) {
            return;
        }
        ViewGroup container = findViewById(R.id.impact_stats_container);
        // The cast works because the container's parent is the HorizontalScrollView, which is a
        // FrameLayout and hands its children FrameLayout.LayoutParams.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) container.getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        // Setting the params again triggers a new layout pass so that the changed gravity takes
        // effect.
        container.setLayoutParams(params);
    }

    private void showInfoDialog(View view) {
        // Builds a fresh dialog on each tap; the view argument is not read.
        DialogHelper.buildImpactDialog(getContext()).show();
    }

    /**
     * Handles the two inner blocks of the page itself: exactly one of the details block and the
     * private overlay is visible, and the outer container is then shown through Page.
     */
    @Override
    public void showView(int layoutId) {
        if (layoutId == R.id.challenge_private_overlay) {
            impactDetails.setVisibility(GONE);
            privateOverlay.setVisibility(VISIBLE);
        } else if (layoutId == R.id.impact_details) {
            impactDetails.setVisibility(VISIBLE);
            privateOverlay.setVisibility(GONE);
        } else {
            // Any other id, such as the progress layout, is handled by Page alone, and the two
            // inner blocks keep their current visibility.
            super.showView(layoutId);
            return;
        }
        super.showView(R.id.impact_page_container);
    }

    /**
     * Passes taps on the four listed ids to the hosting context when it is a click listener, so
     * the activity decides what join, invite, member and info do; any other id is ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.spinner_info:
            case R.id.challenge_join_button:
            case R.id.challenge_invite_button:
            case R.id.challenge_member_button:
                if (getContext() instanceof View.OnClickListener) {
                    ((View.OnClickListener) getContext()).onClick(view);
                }
                break;
        }
    }

    /**
     * A null challenge changes nothing. Otherwise the order matters: setContent(Profile) shows the
     * page container, and showView below then chooses which inner block is visible.
     */
    public void setContent(Challenge challenge) {
        if (challenge == null) {
            return;
        }
        // A challenge without impact stats is never converted, so counters and tiles keep whatever
        // an earlier call set.
        if (challenge.impactStats != null) {
            setContent((Profile) challenge.adaptTo(Profile.class));
        }
        // The null check allows this to run before setupLayout has assigned the header.
        if (statusHeader != null) {
            statusHeader.setChallenge(challenge);
        }
        // Only the exact value "compact" shows the private overlay; any other value shows the full
        // details. maxVisibilityLevel must be non-null here.
        if (challenge.maxVisibilityLevel.equals("compact")) {
            showView(R.id.challenge_private_overlay);
        } else {
            showView(R.id.impact_details);
        }
        bindSuggestion(challenge);
    }

    /**
     * Starts the background-image load for the stat tile in image slot idx, using the Target field
     * of the same number. Slots 0 through 10 are handled; a larger idx matches no case and loads
     * nothing. Each branch is identical apart from its field.
     */
    private void loadBackgroundImage(int idx, int imageSize, SquareDensityImageView imageView, ArrayList<ImageSize> bgImage) {
        switch (idx) {
            case 0:
                statImageTarget0 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        // A loaded bitmap replaces the image view's content. A failed load and the
                        // prepare step do nothing, so on failure the tile keeps what it already
                        // showed.
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                // base_impact_bonus and the pixel size are passed along with the stat's image
                // sizes; the rest of the load is handled by SquareDensityImageView.load.
                imageView.load(statImageTarget0, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 1:
                statImageTarget1 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget1, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 2:
                statImageTarget2 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget2, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 3:
                statImageTarget3 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget3, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 4:
                statImageTarget4 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget4, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 5:
                statImageTarget5 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget5, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 6:
                statImageTarget6 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget6, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 7:
                statImageTarget7 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget7, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 8:
                statImageTarget8 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget8, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 9:
                statImageTarget9 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                imageView.load(statImageTarget9, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
            case 10:
                statImageTarget10 = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        imageView.setImageBitmap(bitmap);
                    }

                    @Override
                    public void onBitmapFailed(Exception e, Drawable errorDrawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {

                    }
                };
                // Slot 10 is the last one, so at most eleven tiles per pass get a background-image
                // load.
                imageView.load(statImageTarget10, bgImage, R.drawable.base_impact_bonus, imageSize);
                break;
        }
    }

    /**
     * Rebuilds the stat tile row from the profile's impact stat types: one inflated tile per
     * non-null entry, with unit label, name, formatted amount, an optional short unit, a colored
     * background, an image load and a tap handler.
     */
    private void setupImpactStats(final Profile profile) {
        // A null profile, null stats, a null list or an empty list hides the whole stats section
        // and leaves the old tiles in place.
        if (profile == null
                || profile.impactStats == null
                || profile.impactStats.impactStatTypes == null
                || profile.impactStats.impactStatTypes.size() == 0) {
            statsParentContainer.setVisibility(View.GONE);
            return;
        }
        final ArrayList<ImpactStatType> impactStatTypes = profile.impactStats.impactStatTypes;
        statsParentContainer.setVisibility(View.VISIBLE);
        ViewGroup statsContainer = this.findViewById(R.id.impact_stats_container);
        // Clearing first means repeated setContent calls replace the tiles rather than adding to
        // them.
        statsContainer.removeAllViewsInLayout(); // Remove any previously added views
        this.findViewById(R.id.impact_stats_loading).setVisibility(View.VISIBLE);
        // Counts image slots, not list positions. For stats [A without images, B with, C with], B
        // gets slot 0 and C gets slot 1.
        int imageIndex = 0;
        for (ImpactStatType statType : impactStatTypes) {
            if (statType == null) {
                // Skip null entries
                continue;
            }

            // The type color is read once per tile and used below as the placeholder background
            // shown before any image arrives.
            int typeColor = statType.getImpactColorForType(getContext());
            // Create a new view and add it to the container using the xml template
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            // Inflating with a null root means the XML root's layout attributes are not applied;
            // addView then gives the tile the container's default params.
            View statView = inflater.inflate(R.layout.impact_stat_item, null);
            if (statView != null) {
                TextView statUnitView = statView.findViewById(R.id.impact_stat_unit_label);
                if (statUnitView != null) {
                    // The label and the amount each convert the stat's quantity separately with
                    // toDisplayUnits, so both read from the same converted unit and value.
                    Quantity statQuantity = AppUtils.toDisplayUnits(statType.getQuantity());
                    ImpactUnit unit = statType.unit;
                    // When the stat carries a unit symbol, the label uses the unit of the
                    // converted quantity instead, which is the same quantity the amount below is read
                    // from.
                    if (unit.symbol != null) {
                        // A unit without a symbol keeps the stat's own unit for its name; only
                        // symbol-bearing units are rebuilt from the converted quantity's unit.
                        unit = new ImpactUnit(statQuantity.getUnit());
                    }
                    // The converted value is passed along with the unit. An empty or null name
                    // leaves the label's text unchanged.
                    String displayName = unit.getLongDisplayName(statQuantity.getValue());
                    if (StringUtils.hasText(displayName)) {
                        statUnitView.setText(displayName.toUpperCase());
                    }
                }

                TextView statTypeText = statView.findViewById(R.id.impact_stat_type_label);
                if (statTypeText != null) {
                    statTypeText.setText(statType.name);
                }

                TextView statAmountText = statView.findViewById(R.id.impact_stat_amount);
                if (statAmountText != null) {
                    Quantity quantity = AppUtils.toDisplayUnits(statType.getQuantity());
                    // A new formatter for each tile, using the default locale's separators.
                    NumberFormat numberFormatter = NumberFormat.getInstance();
                    // Together these settings print at most one decimal and drop a trailing zero,
                    // and the minimum integer digit keeps a leading zero: 3.0 prints as "3" and
                    // 0.46 as "0.5".
                    numberFormatter.setMaximumFractionDigits(1);
                    numberFormatter.setMinimumFractionDigits(0);
                    numberFormatter.setMinimumIntegerDigits(1);
                    // The number passes through AppUtils.formatValue before it is formatted; the
                    // shown digits come from that result, not from the raw quantity.
                    statAmountText.setText(numberFormatter.format(AppUtils.formatValue(quantity.getValue().doubleValue())));

                    // Set the tiny unit text over the number if it's big enough
                    TextView statSecondUnitView = statView.findViewById(R.id.impact_stat_unit_text);
                    // The threshold is checked against the raw quantity value, not the number after
                    // formatValue.
                    if (statSecondUnitView != null && quantity.getValue().doubleValue() >= 1000) {
                        // For a raw value of 1500 the check passes and the short unit text is
                        // shown. For 999.9 nothing is set, and the view keeps the visibility it
                        // has in the layout.
                        String shortUnitName = AppUtils.formatUnitText(quantity.getValue().doubleValue());
                        // additional exception. don't set if value is below 1000. (aka don't say 1000-)
                        statSecondUnitView.setText(shortUnitName);
                        statSecondUnitView.setVisibility(View.VISIBLE);
                    }
                }

                SquareDensityImageView imageView = statView.findViewById(R.id.impact_stat_background_image);
                // Tiles whose stat has no background image sizes get no placeholder color, no
                // image load and no slot number. The list must be non-null.
                if (imageView != null && statType.backgroundImageSizes.size() > 0) {
                    // Images are requested at 75 dp converted to pixels for the current display
                    // metrics.
                    int imageSize = AppUtils.dpToPx(75f, getResources().getDisplayMetrics());

                    ImageView backgroundView = statView.findViewById(R.id.impact_stat_background);
                    if (backgroundView != null) {
                        // Copy the color from the impact type color and use that for the default, as
                        // we won't know the background image yet.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            // View.setBackground exists from API 16 on, so older devices get the
                            // color through the ImageView's own drawable instead.
                            backgroundView.setBackground(new ColorDrawable(typeColor));
                        } else {
                            backgroundView.setImageDrawable(new ColorDrawable(typeColor));
                        }
                    }
                    // Called after the color is set, so a slow or failed load still leaves the
                    // colored placeholder showing.
                    loadBackgroundImage(imageIndex, imageSize, imageView, statType.backgroundImageSizes);
                    // Each stat with a background image gets its own image target slot
                    imageIndex++;
                }
                // The lambda captures this loop's statType and the profile, so each tile opens the
                // details for its own stat.
                statView.setOnClickListener(view -> openStatDetails(statType, profile, view));
            }
            statsContainer.addView(statView);
        }
        // If the container is empty now we should hide the parent
        if (statsContainer.getChildCount() == 0) {
            ((LinearLayout) statsScrollView.getParent()).setVisibility(View.GONE);
            // When every entry was null, the scroll view's LinearLayout parent is hidden and the
            // method returns here, before the loading indicator is hidden.
            return;
        }
        // Wait for layout before centering the content
        statsScrollView.post(this::centerStatsContainer);
        // Centering is posted so that it runs after the new tiles have been measured; canScroll
        // needs real widths to decide.
        this.findViewById(R.id.impact_stats_loading).setVisibility(View.GONE);
    }

    /**
     * Wires the info button only for profiles with impact stats. The caller guarantees a non-null
     * profile, and without stats the button's listener is left as it was.
     */
    private void setupInfoButton(final Profile profile) {
        if (profile.impactStats == null) {
            return;
        }
        View infoButton = findView(R.id.impact_stats_info_button);
        infoButton.setOnClickListener(this::showInfoDialog);
    }

    /**
     * Fills the page from a profile. Calls made before setupLayout, or with a null profile, are
     * ignored, which is why setContent(Challenge) can call this safely at any time.
     */
    public void setContent(Profile profile) {
        if (!isLayoutSetup() || profile == null) {
            return;
        }

        // Switches from the progress layout shown by setupLayout to the page content.
        showView(R.id.impact_page_container);

        // Each counter is set whatever the content type; the branch below then hides the counter
        // that does not apply.
        pinsScore.setScore(profile.pinTotal);
        pointsScore.setScore(profile.score);
        buzzesScore.setScore(profile.buzzes);
        badgesScore.setScore(profile.badgeTotal);
        medalsScore.setScore(profile.medalTotal);
        membersScore.setScore(profile.membersCount);

        // A case-insensitive "User" hides the members count. Any other type, including a null or
        // empty one, hides the medals block and its divider instead.
        if (StringUtils.isNotEmpty(profile.contentType)
                && profile.contentType.equalsIgnoreCase("User")) {
            View memberCount = findViewById(R.id.members_count_container);
            if (memberCount != null) {
                memberCount.setVisibility(GONE);
            }
        } else {
            // Neither branch sets the other block back to visible, so a block hidden on one call
            // stays hidden on later calls with another content type.
            View medals = findViewById(R.id.medals_container);
            View medalsDivider = findViewById(R.id.medals_divider);
            if (medals != null) {
                medals.setVisibility(GONE);
            }
            if (medalsDivider != null) {
                medalsDivider.setVisibility(GONE);
            }
        }


        // Stat tiles are built after the counters, and the info button is wired after the tiles.
        setupImpactStats(profile);

        setupInfoButton(profile);
    }

    /**
     * Builds the view tree once. A null activity or a second call returns at once, and
     * setContent(Profile) stays a no-op until this finishes.
     */
    public void setupLayout(BaseActivity activity) {
        if (activity == null || isLayoutSetup()) {
            return;
        }
        // In scroll mode the inflated page is wrapped in an ObservableScrollView and registered
        // with Page through setUpScrollView, with the hosting context used as the BaseActivity.
        if (usesScrollView()) {
            ObservableScrollView scrollView = new ObservableScrollView(getContext());
            // fillViewport lets short content stretch to the scroll view's full height.
            scrollView.setFillViewport(true);
            scrollView.addView(View.inflate(getContext(), R.layout.impact_page, null));
            addView(scrollView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            setUpScrollView(scrollView, (BaseActivity) getContext(), null);

            // The two padding views are shown only in scroll mode, so the content starts below the
            // toolbar and the view pager.
            findViewById(R.id.toolbar_padding).setVisibility(VISIBLE);
            findViewById(R.id.view_pager_padding).setVisibility(VISIBLE);
        } else {
            // Without scroll mode the layout is added directly, and the padding views keep their
            // layout visibility.
            addView(View.inflate(getContext(), R.layout.impact_page, null));
        }

        // Registers the two top-level layouts that showView switches between through Page.
        setLayouts(new int[]{R.id.impact_page_container, R.id.progress_layout});

        // The lookups come after inflation; if one id were missing from impact_page, its field
        // would stay null.
        suggestionCell = findViewById(R.id.suggestion_cell_profile);
        statusHeader = findViewById(R.id.challenge_status_header);
        membersScore = findViewById(R.id.members);
        pointsScore = findViewById(R.id.points);
        badgesScore = findViewById(R.id.badges);
        buzzesScore = findViewById(R.id.buzzes);
        pinsScore = findViewById(R.id.pins);
        medalsScore = findViewById(R.id.medals);

        // Each of the six icon blocks below tints its label's start drawable with
        // ic_dark_inactive.
        TextView badgesIcon = findViewById(R.id.badges_text);
        if (badgesIcon != null) {
            // getCompoundDrawables always returns four slots (left, top, right, bottom), so the
            // length check always passes; slot 0 may itself be null.
            Drawable[] compoundDrawables = badgesIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0) {
                Drawable tintedIcon = AppUtils.tintDrawable(compoundDrawables[0], getContext(), R.color.ic_dark_inactive);
                // Only the tinted left drawable is set back; any top, right or bottom drawable on
                // the label is cleared.
                badgesIcon.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
            }
        }

        // Same tinting as for badges, applied to the pins label.
        TextView pinsIcon = findViewById(R.id.impact_pins_icon);
        if (pinsIcon != null) {
            Drawable[] compoundDrawables = pinsIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0) {
                Drawable tintedIcon = AppUtils.tintDrawable(compoundDrawables[0], getContext(), R.color.ic_dark_inactive);
                pinsIcon.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
            }
        }

        TextView pointIcon = findViewById(R.id.impact_points_icon);
        if (pointIcon != null) {
            Drawable[] compoundDrawables = pointIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0) {
                Drawable tintedIcon = AppUtils.tintDrawable(compoundDrawables[0], getContext(), R.color.ic_dark_inactive);
                pointIcon.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
            }
        }

        TextView membersIcon = findViewById(R.id.impact_members_icon);
        if (membersIcon != null) {
            Drawable[] compoundDrawables = membersIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0) {
                Drawable tintedIcon = AppUtils.tintDrawable(compoundDrawables[0], getContext(),
                        R.color.ic_dark_inactive);
                membersIcon.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
            }
        }

        TextView buzzesIcon = findViewById(R.id.impact_buzzes_icon);
        if (buzzesIcon != null) {
            Drawable[] compoundDrawables = buzzesIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0) {
                Drawable tintedIcon = AppUtils.tintDrawable(compoundDrawables[0], getContext(),
                        R.color.ic_dark_inactive);
                buzzesIcon.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
            }
        }

        TextView medalsIcon = findViewById(R.id.medals_text);
        if (medalsIcon != null) {
            Drawable[] compoundDrawables = medalsIcon.getCompoundDrawables();
            if (compoundDrawables.length > 0) {
                Drawable tintedIcon = AppUtils.tintDrawable(compoundDrawables[0], getContext(),
                        R.color.ic_dark_inactive);
                medalsIcon.setCompoundDrawablesWithIntrinsicBounds(tintedIcon, null, null, null);
            }
        }

        // These four views are used by setupImpactStats, centerStatsContainer and showView, so
        // they must be assigned before any setContent call.
        statsParentContainer = findViewById(R.id.impact_stats_parent_container);
        statsScrollView = findViewById(R.id.impact_stats_scroll_container);
        privateOverlay = findViewById(R.id.challenge_private_overlay);
        impactDetails = findViewById(R.id.impact_details);

        // The progress layout stays visible until setContent(Profile) switches to the page
        // container.
        showView(R.id.progress_layout);
        // The header is made visible with no null check, so the layout must contain
        // challenge_status_header.
        statusHeader.setVisibility(VISIBLE);

        // Called last, so isLayoutSetup reports true only once every field above is assigned.
        setIsLayoutSetup(true);
    }
}
