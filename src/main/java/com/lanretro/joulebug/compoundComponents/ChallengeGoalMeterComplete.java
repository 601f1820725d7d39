/*
 * Shows one completed level as a bar with its value as text. updateProgress sets the text and the
 * maximum, then either animates the bar from 0 over 1000 ms or sets the progress directly.
 */
package com.lanretro.joulebug.compoundComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanretro.joulebug.pbj.carebug.R;

import ui.ProgressBarAnimation;

public class ChallengeGoalMeterComplete extends RelativeLayout {
	private ProgressBar progressBar;
	private TextView valueText;

	public ChallengeGoalMeterComplete(Context context) { super(context); initViews(); }
	public ChallengeGoalMeterComplete(Context context, AttributeSet attrs) { super(context, attrs); initViews(); }
	public ChallengeGoalMeterComplete(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); initViews(); }

	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.challenge_goal_meter_pb_complete, this);
		progressBar = findViewById(R.id.goal_progressbar);
		valueText = findViewById(R.id.goal_progressbar_value);
	}

	/**
	 * The if unboxes animate, so passing null throws NullPointerException. The maximum is set
	 * before the progress, so the value is measured against the new maximum.
	 */
	public void updateProgress(int progress, int max, Boolean animate) {
		valueText.setText(String.valueOf(progress));
		progressBar.setMax(max);

		if(animate) {
			Animation anim = new ProgressBarAnimation(progressBar, 0, progress);
			anim.setDuration(1000);
			progressBar.startAnimation(anim);
		}
		else progressBar.setProgress(progress);
	}
}
