/*
 * Shows one goal row: an icon and title for the goal type, a ticker counting up to the current
 * value, a ChallengeGoalMeter for the active level, a collapsible list of completed levels, and a
 * today line showing how far the challenge has run. bindCurrentGoal shows the goal directly.
 * bindComparedGoal animates the meter from the previous goal. When the new data has more completed
 * levels, particles fire, and 1500 ms later the meter re-runs with the new data and the list
 * expands if levels remain. A tap toggles the completed list.
 */
package com.lanretro.joulebug.compoundComponents;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GoalSummary;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ParticleEffect;
import com.lanretro.joulebug.ui.TickerView;

import animations.TextScaleAnimation;

import org.joda.time.DateTime;

public class GoalSummaryItem extends LinearLayout {
	private ImageView icon;
	private TextView titleText;
	private TickerView progressValue;
	private ChallengeGoalMeter goalMeter;
	private LinearLayout completedContainer;
	private RelativeLayout earnParticleContainer;

	private LinearLayout 	todayLineContainer;
	private TextView todayLeftText;				//animation + arbitrary text
	private TextView todayRightText;			//arbitrary text


	public GoalSummaryItem(Context context) {
		super(context);
		initViews();
	}
	public GoalSummaryItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	public GoalSummaryItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.challenge_goal_summary_item, this);
		setOrientation(VERTICAL);
		icon 				= findViewById(R.id.goal_icon);
		titleText 			= findViewById(R.id.goal_title);
		progressValue 		= findViewById(R.id.goal_progress_value);
		goalMeter 			= findViewById(R.id.active_goal_progressbar_layout);

		todayLeftText = findViewById(R.id.today_text_left);
		todayRightText = findViewById(R.id.today_text_right);

		completedContainer 	= findViewById(R.id.completed_goals_container);
		// This container is looked up inside goalMeter, so it must come from the meter's inflated
		// layout, not from this item's.
		earnParticleContainer = goalMeter.findViewById(R.id.earn_particle_container);

		todayLineContainer = findViewById(R.id.today_line_container);



		LinearLayout summaryLayout = findViewById(R.id.goal_summary_item);
		summaryLayout.setOnClickListener(v -> onSummaryClicked(v));
		summaryLayout.setOnLongClickListener(v -> onSummaryLongClicked(v));
	}

	private void onSummaryClicked(View view) {
		// Visibility decides the direction. A VISIBLE list collapses; any other state expands, and
		// expand sets it VISIBLE itself.
		if (completedContainer.getVisibility() == VISIBLE)		collapse(completedContainer);
		else 													expand(completedContainer);
	}
	private boolean onSummaryLongClicked(View view) {
		GoalSummary summary = new GoalSummary();
		// A long press replays a compared user-goal animation on GoalSummary's fake new and
		// previous goals. Returning true consumes the press, so no click follows.
		bindComparedGoal(GoalSummary.GoalType.USER, summary.fakeNewGoal(), summary.fakePreviousGoal(), "points");
		return true;
	}

	/**
	 * This adds one ChallengeGoalMeterComplete per level from getCompletedLevels(false). Each bar
	 * measures its level's value against the active level's value, so level 50 against active 200
	 * fills a quarter.
	 */
	private void addCompletedLevelViews(GoalSummary.GoalSummaryItem goalData, Boolean animated) {
		for(GoalSummary.GoalLevel level : goalData.getCompletedLevels(false)) {
			ChallengeGoalMeterComplete completedItem = new ChallengeGoalMeterComplete(getContext());
			completedItem.updateProgress(level.value, goalData.getActiveLevel().value, animated);
			completedContainer.addView(completedItem);
		}
	}
	/**
	 * The ticker counts from 0 to the current value, while setGoal animates the meter from zero
	 * over 500 ms.
	 */
	private void showGoal(GoalSummary.GoalSummaryItem goalData, String goalName) {
		progressValue.setStartValue(0);
		progressValue.setEndValue(goalData.currentValue);
		progressValue.start();
		goalMeter.setGoal(goalData, goalName);

		// The rows of an earlier goal are removed first, so rebinding neither duplicates them nor
		// keeps another goal's levels.
		completedContainer.removeAllViews();
		if(completedContainer.getChildCount() == 0)
			addCompletedLevelViews(goalData, true);
	}
	private void setupGoalType(GoalSummary.GoalType type) {
		switch(type) {
			case USER:
				titleText.setText(getResources().getString(R.string.user_goal));
				icon.setImageResource(R.drawable.ic_jb_profile_grayinactive_24dp);
			break;
			case TEAM:
				titleText.setText(getResources().getString(R.string.team_goal));
				icon.setImageResource(R.drawable.ic_jb_community_grayinactive_24dp);
				break;
			case CHALLENGE:
				titleText.setText(getResources().getString(R.string.challenge_goal));
				icon.setImageResource(R.drawable.ic_jb_challenge_grayinactive_24dp);
				break;
		}
	}

	/**
	 * percentOfTime is (now - start) / (end - start) over the millisecond values. For example, start 1000,
	 * end 3000 and now 1500 give 0.25. It goes below 0 before the start and above 1 after the end.
	 * Equal start and end divide by zero in float, giving Infinity or NaN without an exception.
	 * Before halfway the right text stays and the left is cleared; from halfway it is the reverse.
	 */
	public void animateTodayLabel(Challenge challenge) {
		DateTime now = new DateTime();
		long current = now.getMillis();
		long begin = new DateTime(challenge.startDate).getMillis();
		long end = new DateTime(challenge.endDate).getMillis();
		long diff = end - begin;
		long time = current - begin;
		// Both operands are cast to float so the ratio keeps its fraction. Long division would
		// give 0 for any time before the end.
		float percentOfTime = (float)time / (float)diff;

		if(percentOfTime < 0.5f) {
			todayRightText.setVisibility(VISIBLE);
			todayLeftText.setText("");
		}
		else {
			todayRightText.setText("");
			todayLeftText.setVisibility(VISIBLE);
		}


		// The scale runs in both branches, from 0 to percentOfTime over 1000 ms.
		Animation anim = new TextScaleAnimation(todayLeftText, 0f, percentOfTime);
		anim.setDuration(1000);
		todayLeftText.startAnimation(anim);
	}
	/**
	 * The list is hidden without animation and then refilled with animated bars by showGoal.
	 */
	public void bindCurrentGoal(GoalSummary.GoalType goalType, GoalSummary.GoalSummaryItem goalData, String goalName) {
		setupGoalType(goalType);
		completedContainer.setVisibility(View.GONE);
		showGoal(goalData, goalName);
	}
	/**
	 * ChallengeGoalSummary passes the previous summary's item as prevGoalData. Completed rows are
	 * rebuilt without animation on every call, and the list starts collapsed.
	 */
	public void bindComparedGoal(GoalSummary.GoalType goalType, GoalSummary.GoalSummaryItem currentGoalData, GoalSummary.GoalSummaryItem prevGoalData, String goalName) {
		setupGoalType(goalType);

		progressValue.setStartValue(0);
		progressValue.setEndValue(currentGoalData.currentValue);
		progressValue.start();

		completedContainer.setVisibility(View.GONE);
		completedContainer.removeAllViews();
		if(completedContainer.getChildCount() == 0)
			addCompletedLevelViews(currentGoalData, false);

		// This runs last, once the completed rows are rebuilt, because its delayed step may expand
		// that list.
		animateGoalChange(currentGoalData, prevGoalData, goalName);
	}
	/**
	 * GONE removes the line's space from the layout entirely, not just its drawing.
	 */
	public void setTodayLabelVisible(boolean state) {
		if(state)
			todayLineContainer.setVisibility(VISIBLE);
		else
			todayLineContainer.setVisibility(GONE);
	}

	/**
	 * The meter's maximum and label target come from the previous goal, and the bar animates to
	 * the current value. At the end the label compares those two values. For example, previous
	 * level 100 and current value 130 give a white "100 points" label with the check.
	 */
	private void animateGoalChange(GoalSummary.GoalSummaryItem currentGoalData, GoalSummary.GoalSummaryItem prevGoalData, String goalName) {
		Animation.AnimationListener listener = new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) { }
			@Override public void onAnimationRepeat(Animation animation) { }

			@Override
			public void onAnimationEnd(Animation animation) {
				//finish goalMeter label animation
				goalMeter.updateLabel(prevGoalData.getActiveLevel().value, currentGoalData.currentValue, goalName);

				// Particles fire only when the new data has more completed levels, for example 2
				// against 1. Equal counts stop here, leaving the meter on the previous level.
				if(currentGoalData.getCompletedLevels(true).size() > prevGoalData.getCompletedLevels(true).size()) {

					//trigger event to fire particles
					new ParticleEffect.Builder((Activity) getContext(), earnParticleContainer)
							.setColor(getResources().getColor(R.color.accentColor))
							.setDuration(1500)
							.build()
							.start();

					//wait for particles to finish, then fire event to update goal
					final long particleDuration = 1500;
					// The delay matches the particle duration, so the meter re-runs only after the
					// burst ends.
					new Handler().postDelayed(new Runnable() { @Override public void run() {
						onGoalMeterFilled(currentGoalData, goalName);
					} }, particleDuration);
				}
			}
		};

		goalMeter.setGoalWithAnimation(currentGoalData, prevGoalData, goalName, listener);
	}
	private void onGoalMeterFilled(GoalSummary.GoalSummaryItem itemData, String goalName) {
		int noOfLevels = itemData.levels.size();
		int noOfCompletedLevels = itemData.getCompletedLevels(true).size();

		// If every level is complete, the meter and the list are left as they are. Otherwise the
		// bar sweeps down from full against the new active level and the completed list expands.
		if(noOfCompletedLevels < noOfLevels) {
			goalMeter.setGoalAnimated(itemData, goalName);
			expand(completedContainer);
		}
	}

	/* animation */
	public static void collapse(final View v) {
		// The height shrinks linearly from the measured height. At the final frame the view turns
		// GONE instead of keeping a height of 0.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override	protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1f)		v.setVisibility(View.GONE);
				else {
					v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}
			@Override	public boolean willChangeBounds() { return true; }
		};

		// Collapse speed of 1dp/ms
		a.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}
	public static void expand(final View v) {
		// The view is measured at the parent's exact width with an unspecified height to get its
		// full content height. The cast requires the parent to be a View.
		v.measure(MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		v.getLayoutParams().height = 1;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation() {
			@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
				// At the end the height switches to WRAP_CONTENT, so the list follows later
				// content changes instead of keeping the measured pixel height.
				v.getLayoutParams().height = interpolatedTime == 1 ? RelativeLayout.LayoutParams.WRAP_CONTENT : (int) (targetHeight * interpolatedTime);
				v.requestLayout();
			}
			@Override public boolean willChangeBounds() { return true; }
		};

		// Expansion speed of 1dp/ms
		a.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(a);
	}
}
