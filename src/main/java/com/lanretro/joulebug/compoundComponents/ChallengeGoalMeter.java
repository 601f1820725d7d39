/*
 * Shows one goal as a progress bar whose maximum is the active level's value, with a label naming
 * that target and a check image once the target is reached. Callers choose one of three setters.
 * setGoal animates from zero and relabels at once. setGoalWithAnimation starts from the previous
 * goal's level and leaves the relabel to the listener passed in. setGoalAnimated runs from a full
 * bar down to the new value, then relabels and fires particles. Each setter stores activeLevel,
 * currentValue and goalName before animating, and the label updates read those fields.
 */
package com.lanretro.joulebug.compoundComponents;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.lanretro.joulebug.data.GoalSummary;
import com.lanretro.joulebug.pbj.carebug.R;
import com.lanretro.joulebug.ui.ColorTextSwitcher;
import com.lanretro.joulebug.ui.ParticleEffect;

import ui.ProgressBarAnimation;

import app.account.StyleableIds;

public class ChallengeGoalMeter extends RelativeLayout {
	private ProgressBar progressBar;
	private ImageView checkImage;
	private ColorTextSwitcher valueSwitcher;
	private RelativeLayout particleContainer;

	private String goalName;
	private int activeLevel;
	private int currentValue;


	/**
	 * Field initializers run after super(...) returns and before initViews, so getResources()
	 * already works here. White marks a reached target and dark an unreached one in updateLabel.
	 */
	final int colorWhite = getResources().getColor(R.color.white);
	final int colorDark = getResources().getColor(R.color.text_dark);


	public ChallengeGoalMeter(Context context) { super(context); initViews(); }
	public ChallengeGoalMeter(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();

		// Only the two- and three-argument constructors read the first attribute of
		// StyleableIds.singleAttrIds. A meter built from code alone always starts with its labels
		// visible.
		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.singleAttrIds);
		applyStyle(a);
		a.recycle();
	}
	public ChallengeGoalMeter(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle); initViews();

		TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.singleAttrIds);
		applyStyle(a);
		a.recycle();
	}

	/**
	 * The label is the number, one space, then the name: 100 and "points" give "100 points".
	 */
	private String formatLabel(int value, String goalName) {
		return value + " " + goalName;
	}

	private void initViews() {
		// This must run before applyStyle or any setter, since all four view fields are assigned
		// only here.
		LayoutInflater.from(getContext()).inflate(R.layout.challenge_goal_meter_pb, this);
		progressBar 		= findViewById(R.id.goal_progressbar);
		checkImage 			= findViewById(R.id.goal_progressbar_check);
		valueSwitcher 		= findViewById(R.id.goal_progressbar_value);
		particleContainer 	= findViewById(R.id.new_goal_particle_container);
	}
	private void setLabelText(int levelValue, String goalName) {
		String label = formatLabel(levelValue, goalName);
		// This sets the target label before any animation; updateLabel later swaps it and applies
		// a color.
		valueSwitcher.setCurrentText(label);
	}
	private void animateTo(int newValue, int duration) {
		animateProgress(newValue, duration, null, null, null);
	}
	/**
	 * A null duration falls back to 1000 ms and a null animateParticles to false. Without
	 * particles the bar grows from 0 to newValue, and a given listener then decides what happens
	 * when it ends.
	 */
	private void animateProgress(int newValue, Integer durationInMillis, final Animation.AnimationListener listener, Boolean animateParticles, final String goalName) {
		//default values
		durationInMillis 	= durationInMillis != null ? durationInMillis : 1000;
		boolean showParticles = animateParticles != null ? animateParticles : false;

		if(!showParticles) {
			Animation anim = new ProgressBarAnimation(progressBar, 0, newValue);
			anim.setDuration(durationInMillis);

			if(listener != null) {
				anim.setAnimationListener(listener);
				progressBar.startAnimation(anim);
			}
			else {
				progressBar.startAnimation(anim);
				// With no listener the label changes as the animation starts, not when it ends.
				// For example, activeLevel 100 and newValue 120 show white text and the check at
				// once.
				updateLabel(activeLevel, newValue, this.goalName);
			}

		}

		// The particle path starts from getMax(), the active level the caller just set, and ends
		// at newValue.
		if(showParticles) {
			/* animate from full progress to the new value */
			Animation anim = new ProgressBarAnimation(progressBar, progressBar.getMax(), newValue);
			anim.setDuration(durationInMillis);

			Animation.AnimationListener endListener = new Animation.AnimationListener() {
				@Override public void onAnimationStart(Animation animation) { }
				@Override public void onAnimationRepeat(Animation animation) { }

				/* update the label and show particles */
				private void finishLabel(int value) {
					// This reads activeLevel and goalName from the fields when the animation ends,
					// so a setter called in between changes the label. The cast throws
					// ClassCastException unless the view's context is an Activity.
					updateLabel(activeLevel, value, ChallengeGoalMeter.this.goalName);

					//Show particles
					new ParticleEffect.Builder((Activity)getContext(), particleContainer)
							.setColor(colorWhite)
							.setDuration(500)
							.setLifetime(1500)
							.build()
							.start();}

				@Override
				public void onAnimationEnd(Animation animation) {
					// The zero delay still defers finishLabel to a later pass of the current
					// thread's looper, after onAnimationEnd returns.
					new Handler().postDelayed(new Runnable() { @Override public void run() { finishLabel(newValue); } }, 0);
				}
			};
			anim.setAnimationListener(endListener);
			progressBar.startAnimation(anim);
		}
	}

	public boolean hasGoalName() { return this.goalName != null; }


	/**
	 * This compares against the currentValue stored by the last setter. After setGoalWithAnimation
	 * that is the previous goal's value.
	 */
	public boolean isDifferentValue(int newValue) { return newValue != currentValue; }
	/**
	 * prevGoalData sets both the bar maximum and the label target. The bar then animates from 0 to
	 * the new goal's current value.
	 */
	public void setGoalWithAnimation(GoalSummary.GoalSummaryItem goalData, GoalSummary.GoalSummaryItem prevGoalData, String goalName, Animation.AnimationListener animationListener) {
		this.activeLevel = prevGoalData.getActiveLevel().value;
		this.currentValue = prevGoalData.currentValue;
		this.goalName = goalName;
		progressBar.setMax(activeLevel);
		setLabelText(activeLevel, this.goalName);
		animateProgress(goalData.currentValue, null, animationListener, null, null);
	}
	public void setGoal(GoalSummary.GoalSummaryItem goalData, String goalName) {
		this.activeLevel = goalData.getActiveLevel().value;
		this.currentValue = goalData.currentValue;
		this.goalName = goalName;
		progressBar.setMax(activeLevel);
		setLabelText(activeLevel, this.goalName);
		animateTo(goalData.currentValue, 500);
	}
	public void setGoalAnimated(GoalSummary.GoalSummaryItem goalData, String goalName) {
		this.activeLevel = goalData.getActiveLevel().value;
		this.currentValue = goalData.currentValue;
		this.goalName = goalName;
		this.progressBar.setMax(activeLevel);
		String label = formatLabel(activeLevel, this.goalName);
		animateProgress(goalData.currentValue, null, null, true, label);
	}

	/**
	 * When the first styled attribute is true, this hides the check and the label, just as
	 * hideLabels does.
	 */
	public void applyStyle(final TypedArray ta) {
		if (ta.getBoolean(0, false)){
			checkImage.setVisibility(INVISIBLE);
			valueSwitcher.setVisibility(INVISIBLE);
		}
	}
	public void hideLabels() {
		checkImage.setVisibility(INVISIBLE);
		valueSwitcher.setVisibility(INVISIBLE);
	}
	/**
	 * The label shows levelValue, the level target. A target at or below value counts
	 * as reached: white text with the check. Above it: dark text without the check. For example,
	 * target 100 with value 120 gives white plus check, and value 80 gives dark.
	 */
	public void updateLabel(int levelValue, int value, String goalName) {
		if(levelValue <= value) {
			String label = formatLabel(levelValue, goalName);
			valueSwitcher.switchText(label, colorWhite);
			checkImage.setVisibility(VISIBLE);
		} else {
			checkImage.setVisibility(INVISIBLE);
			valueSwitcher.switchText(formatLabel(levelValue, goalName), colorDark);
		}
	}
}
