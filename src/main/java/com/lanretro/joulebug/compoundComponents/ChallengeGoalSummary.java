/*
 * Lays out up to three goal rows (challenge, user and team) and binds them from a GoalSummary. The
 * view starts hidden and shows only when the current summary reports goals, and each row shows
 * only when its goal has levels. With a previous summary, a row animates the change from the
 * earlier goal and hides its today line. Without one, it shows the current goal, animates the
 * today marker from the challenge's dates and shows that line.
 */
package com.lanretro.joulebug.compoundComponents;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lanretro.joulebug.data.Challenge;
import com.lanretro.joulebug.data.GoalSummary;
import com.lanretro.joulebug.pbj.carebug.R;

public class ChallengeGoalSummary extends LinearLayout {
	private GoalSummaryItem challengeItem;
	private GoalSummaryItem userItem;
	private GoalSummaryItem teamItem;


	public ChallengeGoalSummary(Context context) {
		super(context);
		initViews();
	}
	public ChallengeGoalSummary(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	public ChallengeGoalSummary(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initViews();
	}

	private void initViews() {
		setOrientation(VERTICAL);
		// The view starts GONE so nothing appears until bindSummary finds goals.
		setVisibility(GONE);
		LayoutInflater.from(getContext()).inflate(R.layout.challenge_goal_summary, this);
		challengeItem 	= findViewById(R.id.goal_challenge_item);
		userItem		= findViewById(R.id.goal_user_item);
		teamItem		= findViewById(R.id.goal_team_item);
	}

	/**
	 * Without a previous summary, the user and team rows also need challenge.isUserInChallenge().
	 * The challenge row does not. challenge is dereferenced only when prevSummary is null, because
	 * the && stops first otherwise. This method only ever sets VISIBLE, so a row shown by an
	 * earlier call stays shown after a later call whose goal has no levels.
	 */
	public void bindSummary(GoalSummary currentSummary, GoalSummary prevSummary, Challenge challenge) {
		if(currentSummary.goalsExists()) {
			setVisibility(VISIBLE);

			// Challenge goal
			if (currentSummary.challenge.levelsExist()) {
				if (prevSummary != null) {
					challengeItem.bindComparedGoal(GoalSummary.GoalType.CHALLENGE, currentSummary.challenge, prevSummary.challenge, currentSummary.comparisonUnitName);
					challengeItem.setTodayLabelVisible(false);
				}
				else {
					challengeItem.bindCurrentGoal(GoalSummary.GoalType.CHALLENGE, currentSummary.challenge, currentSummary.comparisonUnitName);
					challengeItem.animateTodayLabel(challenge);
					challengeItem.setTodayLabelVisible(true);
				}
				challengeItem.setVisibility(VISIBLE);
			}

			// User goal
			if (currentSummary.user.levelsExist() && (prevSummary != null || challenge.isUserInChallenge())) {
				if (prevSummary != null) {
					userItem.bindComparedGoal(GoalSummary.GoalType.USER, currentSummary.user, prevSummary.user, currentSummary.comparisonUnitName);
					userItem.setTodayLabelVisible(false);
				}
				else {
					userItem.bindCurrentGoal(GoalSummary.GoalType.USER, currentSummary.user, currentSummary.comparisonUnitName);
					userItem.animateTodayLabel(challenge);
					userItem.setTodayLabelVisible(true);
				}
				userItem.setVisibility(VISIBLE);
			}

			// Team goal
			if (currentSummary.team.levelsExist() && (prevSummary != null || challenge.isUserInChallenge())) {
				if (prevSummary != null) {
					teamItem.bindComparedGoal(GoalSummary.GoalType.TEAM, currentSummary.team, prevSummary.team, currentSummary.comparisonUnitName);
					teamItem.setTodayLabelVisible(false);
				}
				else {
					teamItem.bindCurrentGoal(GoalSummary.GoalType.TEAM, currentSummary.team, currentSummary.comparisonUnitName);
					teamItem.animateTodayLabel(challenge);
					teamItem.setTodayLabelVisible(true);
				}
				teamItem.setVisibility(VISIBLE);
			}
		}
	}
}
